// Stand-in for Minecraft's screenshot recorder: hands over the framebuffer's pixels, shrunk by averaging.
package net.minecraft;

import java.util.function.Consumer;

public class class_318 {
    public static void method_71641(class_276 target, int downscale, Consumer<class_1011> consumer) {
        int width = target.field_1482 / downscale;
        int height = target.field_1481 / downscale;
        int samples = downscale * downscale;
        class_1011 image = new class_1011(width, height, false);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int[] sums = new int[4];
                for (int dy = 0; dy < downscale; dy++) {
                    for (int dx = 0; dx < downscale; dx++) {
                        int colour = target.pixels[(y * downscale + dy) * target.field_1482 + x * downscale + dx];
                        for (int channel = 0; channel < 4; channel++) {
                            sums[channel] += colour >>> (channel * 8) & 0xFF;
                        }
                    }
                }
                int average = 0;
                for (int channel = 0; channel < 4; channel++) {
                    average |= (sums[channel] + samples / 2) / samples << (channel * 8);
                }
                image.set(x, y, average);
            }
        }
        // The consumer runs right away on the caller's thread, whereas Minecraft hands the image
        // over only after the GPU copy finishes.
        consumer.accept(image);
    }
}
