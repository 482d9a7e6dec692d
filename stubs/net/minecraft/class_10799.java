// Stand-in for Minecraft's render pipelines.
package net.minecraft;

public final class class_10799 {
    public static final Object field_56883 = "minecraft:pipeline/gui_textured";

    private class_10799() {
    }
}
