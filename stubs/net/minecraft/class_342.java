// Stand-in for Minecraft's text field: its text, maximum length and changed listener.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private final class_2561 message;
    private String text = "";
    private int maxLength = 32;
    private Consumer<String> listener;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height);
        this.message = message;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
    }

    public void method_1852(String value) {
        // Only the length is checked here; Minecraft's field also refuses text that its predicate
        // rejects.
        text = value.length() > maxLength ? value.substring(0, maxLength) : value;
        if (listener != null) {
            listener.accept(text);
        }
    }

    public void method_1863(Consumer<String> listener) {
        this.listener = listener;
    }

    public String method_1882() {
        return text;
    }

    @Override
    public String label() {
        return message.getString() + ": \"" + text + "\"";
    }

    @Override
    public void onClick() {
    }
}
