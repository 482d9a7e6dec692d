// Stand-in for Minecraft's NativeImageBackedTexture: owns its image.
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 extends class_1044 {
    private class_1011 image;

    /**
     * name is ignored, and nothing is uploaded to the GPU.
     */
    public class_1043(Supplier<String> name, class_1011 image) {
        this.image = image;
    }

    @Override
    public class_1011 image() {
        return image;
    }

    @Override
    public void close() {
        if (image != null) {
            image.close();
            image = null;
        }
    }
}
