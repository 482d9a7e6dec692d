// Stand-in for Minecraft's text renderer: every character is 6 pixels wide.
package net.minecraft;

public class class_327 {
    private static final int CHARACTER_WIDTH = 6;

    public int method_1727(String text) {
        // Counts 6 pixels per code point; Minecraft measures each glyph's own width.
        return text.codePointCount(0, text.length()) * CHARACTER_WIDTH;
    }

    public int method_27525(class_2561 text) {
        return method_1727(text.getString());
    }

    public String method_27523(String text, int width) {
        int characters = Math.max(0, width / CHARACTER_WIDTH);
        return text.codePointCount(0, text.length()) <= characters ? text
                : text.substring(0, text.offsetByCodePoints(0, characters));
    }
}
