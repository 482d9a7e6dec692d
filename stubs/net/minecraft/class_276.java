// Stand-in for Minecraft's framebuffer: a plain ARGB pixel array.
package net.minecraft;

public class class_276 {
    public int field_1482;
    public int field_1481;
    public int[] pixels;

    public class_276(int width, int height) {
        method_1234(width, height);
    }

    public void method_1234(int width, int height) {
        field_1482 = width;
        field_1481 = height;
        pixels = new int[width * height];
    }
}
