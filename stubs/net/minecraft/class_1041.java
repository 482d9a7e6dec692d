// Stand-in for Minecraft's window: its framebuffer size.
package net.minecraft;

public class class_1041 {
    private int framebufferWidth;
    private int framebufferHeight;

    /**
     * Unlike Minecraft's window, no native window is opened; the size is just stored.
     */
    public class_1041(int width, int height) {
        framebufferWidth = width;
        framebufferHeight = height;
    }

    public int method_4489() {
        return framebufferWidth;
    }

    public int method_4506() {
        return framebufferHeight;
    }

    public void method_35642(int width) {
        framebufferWidth = width;
    }

    public void method_35643(int height) {
        framebufferHeight = height;
    }
}
