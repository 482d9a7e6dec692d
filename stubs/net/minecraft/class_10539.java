// Stand-in for Minecraft's texture contents: an image and its metadata.
package net.minecraft;

public record class_10539(class_1011 image, class_1084 metadata) implements AutoCloseable {
    public static class_10539 method_65870() {
        return new class_10539(new class_1011(16, 16, false), null);
    }

    @Override
    public void close() {
        image.close();
    }
}
