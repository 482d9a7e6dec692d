// Stand-in for Minecraft's NativeImage: ARGB pixels read from and written to real PNG files.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * useStb is ignored, and the pixels live in a Java array rather than native memory.
     */
    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static class_1011 method_4309(InputStream input) throws IOException {
        BufferedImage image = ImageIO.read(input);
        if (image == null) {
            throw new IOException("Not a PNG image");
        }
        class_1011 result = new class_1011(image.getWidth(), image.getHeight(), false);
        image.getRGB(0, 0, result.width, result.height, result.pixels, 0, result.width);
        return result;
    }

    public int method_4307() {
        return width;
    }

    public int method_4323() {
        return height;
    }

    /**
     * There is no bounds check, so an x past the width reads from the next row, where the game's
     * image throws.
     */
    public int get(int x, int y) {
        return pixels()[y * width + x];
    }

    public void set(int x, int y, int colour) {
        pixels()[y * width + x] = colour;
    }

    public void method_4314(Path path) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels(), 0, width);
        ImageIO.write(image, "PNG", path.toFile());
    }

    public void method_4300(int x, int y, int regionWidth, int regionHeight, class_1011 target) {
        // Uses nearest-neighbour sampling, where the game's resize filters.
        for (int targetY = 0; targetY < target.height; targetY++) {
            for (int targetX = 0; targetX < target.width; targetX++) {
                target.set(targetX, targetY, get(x + targetX * regionWidth / target.width,
                        y + targetY * regionHeight / target.height));
            }
        }
    }

    public void method_47594(class_1011 target, int sourceX, int sourceY, int targetX, int targetY, int regionWidth,
                             int regionHeight, boolean flipX, boolean flipY) {
        for (int row = 0; row < regionHeight; row++) {
            for (int column = 0; column < regionWidth; column++) {
                target.set(targetX + (flipX ? regionWidth - 1 - column : column),
                        targetY + (flipY ? regionHeight - 1 - row : row), get(sourceX + column, sourceY + row));
            }
        }
    }

    private int[] pixels() {
        if (pixels == null) {
            throw new IllegalStateException("Image is closed");
        }
        return pixels;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
