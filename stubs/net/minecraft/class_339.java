// Stand-in for Minecraft's clickable widget: bounds, active flag and tooltip.
package net.minecraft;

public abstract class class_339 {
    public boolean field_22763 = true;
    /**
     * The bounds are fixed here, unlike Minecraft's widget, which can be moved and resized.
     */
    protected final int x;
    protected final int y;
    protected final int width;
    protected final int height;
    protected class_7919 tooltip;

    protected class_339(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void method_47400(class_7919 tooltip) {
        this.tooltip = tooltip;
    }

    public abstract String label();

    public abstract void onClick();

    public boolean contains(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public double centerX() {
        return x + width / 2.0D;
    }

    public double centerY() {
        return y + height / 2.0D;
    }

    public String describe() {
        return "[" + label() + "]" + (field_22763 ? "" : " (inactive)")
                + (tooltip == null ? "" : " — " + tooltip.text().getString());
    }
}
