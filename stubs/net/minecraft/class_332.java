// Stand-in for Minecraft's draw context: records the texts, images and tooltips a screen draws, in order.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class class_332 {
    public final List<String> lines = new ArrayList<>();
    private final class_310 client;

    public class_332(class_310 client) {
        this.client = client;
    }

    public void add(String line) {
        lines.add(line);
    }

    /**
     * Fills draw and record nothing in this stub; Minecraft's fill paints the rectangle.
     */
    public void method_25294(int x1, int y1, int x2, int y2, int colour) {
    }

    public void method_73198(int x, int y, int width, int height, int colour) {
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int x, int y, int colour) {
        add(text.getString());
    }

    public void method_25300(class_327 textRenderer, String text, int x, int y, int colour) {
        add(text);
    }

    public void method_27535(class_327 textRenderer, class_2561 text, int x, int y, int colour) {
        add(text.getString());
    }

    public void method_25303(class_327 textRenderer, String text, int x, int y, int colour) {
        add(text);
    }

    public void method_25302(Object pipeline, class_2960 id, int x, int y, float u, float v, int width, int height,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        // Records a line of text instead of drawing, and ignores the u, v and region arguments.
        add("[image " + id + ", " + client.method_1531().size(id) + ", drawn " + width + "×" + height + "]");
    }

    public void method_51434(class_327 textRenderer, List<class_2561> lines, int x, int y) {
        add("Tooltip: " + lines.stream().map(class_2561::getString).collect(Collectors.joining(" / ")));
    }

    public void method_71276(class_2561 text, int x, int y) {
        add("Tooltip: " + text.getString());
    }
}
