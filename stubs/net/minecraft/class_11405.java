// Stand-in for Minecraft's reloadable texture: applying contents closes the old ones first; closing closes the contents.
package net.minecraft;

import java.io.IOException;

public abstract class class_11405 extends class_1044 {
    private class_10539 contents;

    public class_11405(class_2960 id) {
    }

    public abstract class_10539 method_65809(class_3300 resourceManager) throws IOException;

    public void method_65857(class_10539 contents) {
        close();
        this.contents = contents;
    }

    @Override
    public class_1011 image() {
        return contents == null ? null : contents.image();
    }

    @Override
    public void close() {
        if (contents != null) {
            contents.close();
            contents = null;
        }
    }
}
