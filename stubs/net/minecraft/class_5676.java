// Stand-in for Minecraft's cycling button: a click moves to the next value and calls back.
package net.minecraft;

import java.util.List;
import java.util.function.Function;

public class class_5676<T> extends class_339 {
    private final class_2561 label;
    private final List<T> values;
    private final Function<T, class_2561> valueText;
    private final Function<T, class_7919> tooltips;
    private final UpdateCallback<T> callback;
    private T value;

    private class_5676(int x, int y, int width, int height, class_2561 label, Builder<T> builder, UpdateCallback<T> callback) {
        super(x, y, width, height);
        this.label = label;
        this.values = builder.values;
        this.valueText = builder.valueText;
        this.tooltips = builder.tooltips;
        this.callback = callback;
        setValue(builder.initial);
    }

    public static <T> Builder<T> method_32606(Function<T, class_2561> valueText, T initial) {
        return new Builder<>(valueText, initial);
    }

    public static Builder<Boolean> method_32614(boolean initial) {
        return method_32606((Boolean on) -> on ? class_5244.ON : class_5244.OFF, initial).method_32620(List.of(true, false));
    }

    private void setValue(T value) {
        this.value = value;
        method_47400(tooltips == null ? null : tooltips.apply(value));
    }

    @Override
    public String label() {
        return label.getString() + ": " + valueText.apply(value).getString();
    }

    @Override
    public void onClick() {
        // Always steps forward; Minecraft's button steps backward when Shift is held.
        setValue(values.get((values.indexOf(value) + 1) % values.size()));
        callback.onValueChange(this, value);
    }

    @FunctionalInterface
    public interface UpdateCallback<T> {
        void onValueChange(class_5676<T> button, T value);
    }

    public static final class Builder<T> {
        private final Function<T, class_2561> valueText;
        private final T initial;
        private List<T> values = List.of();
        private Function<T, class_7919> tooltips;

        private Builder(Function<T, class_2561> valueText, T initial) {
            this.valueText = valueText;
            this.initial = initial;
        }

        public Builder<T> method_32620(List<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        public Builder<T> method_32618(Function<T, class_7919> tooltips) {
            this.tooltips = tooltips;
            return this;
        }

        public class_5676<T> method_32617(int x, int y, int width, int height, class_2561 label, UpdateCallback<T> callback) {
            return new class_5676<>(x, y, width, height, label, this, callback);
        }
    }
}
