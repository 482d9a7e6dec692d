// Stand-in for Minecraft's button widget and its builder.
package net.minecraft;

public class class_4185 extends class_339 {
    private final class_2561 message;
    private final PressAction onPress;

    private class_4185(int x, int y, int width, int height, class_2561 message, PressAction onPress) {
        super(x, y, width, height);
        this.message = message;
        this.onPress = onPress;
    }

    public static Builder method_46430(class_2561 message, PressAction onPress) {
        return new Builder(message, onPress);
    }

    @Override
    public String label() {
        return message.getString();
    }

    @Override
    public void onClick() {
        onPress.onPress(this);
    }

    @FunctionalInterface
    public interface PressAction {
        void onPress(class_4185 button);
    }

    public static final class Builder {
        private final class_2561 message;
        private final PressAction onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;
        private class_7919 tooltip;

        private Builder(class_2561 message, PressAction onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder method_46436(class_7919 tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        /**
         * The button gets no narration, unlike Minecraft's builder, which also passes a narration
         * supplier that defaults to reading the message.
         */
        public class_4185 method_46431() {
            class_4185 button = new class_4185(x, y, width, height, message, onPress);
            button.method_47400(tooltip);
            return button;
        }
    }
}
