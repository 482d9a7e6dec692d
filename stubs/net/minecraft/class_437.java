// Stand-in for Minecraft's screen: holds its widgets, hands clicks to the widget under them, and closes on Escape.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

public class class_437 {
    public class_310 field_22787;
    public int field_22789;
    public int field_22790;
    public class_327 field_22793;
    protected final class_2561 field_22785;
    private final List<class_339> widgets = new ArrayList<>();
    private class_342 focused;

    protected class_437(class_2561 title) {
        field_22785 = title;
    }

    public final void init(class_310 client, int width, int height) {
        field_22787 = client;
        field_22789 = width;
        field_22790 = height;
        field_22793 = client.textRenderer;
        method_41843();
    }

    protected void method_25426() {
    }

    protected void method_41843() {
        widgets.clear();
        focused = null;
        method_25426();
    }

    protected <T extends class_339> T method_37063(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void method_48265(class_339 widget) {
        if (widget instanceof class_342 field) {
            focused = field;
        }
    }

    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        for (class_339 widget : widgets) {
            // Records each widget's description where Minecraft would render the widget.
            graphics.add(widget.describe());
        }
    }

    public void method_25420(class_332 graphics, int mouseX, int mouseY, float delta) {
    }

    public void method_25393() {
    }

    public boolean method_25402(class_11909 click, boolean doubleClick) {
        for (class_339 widget : widgets) {
            if (widget.field_22763 && widget.contains(click.comp_4798(), click.comp_4799())) {
                if (widget instanceof class_342 field) {
                    focused = field;
                }
                widget.onClick();
                return true;
            }
        }
        return false;
    }

    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        // Always false here; Minecraft forwards drags to the focused element while a button is
        // held.
        return false;
    }

    public boolean method_25406(class_11909 click) {
        return false;
    }

    public boolean keyPressed(int key) {
        // Only Escape is handled; Minecraft's screens also move focus with Tab and the arrow keys.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        return false;
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public void method_25432() {
    }

    public void method_49589() {
    }

    public class_2561 title() {
        return field_22785;
    }

    public List<class_339> widgets() {
        return List.copyOf(widgets);
    }

    public class_342 focused() {
        return focused;
    }
}
