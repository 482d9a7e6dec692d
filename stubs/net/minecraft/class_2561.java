// Stand-in for Minecraft's text: literal, or translatable through the loaded en_us.json files.
package net.minecraft;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class class_2561 {
    public static final Map<String, String> LANGUAGE = new ConcurrentHashMap<>();
    private final String value;
    private final Object[] arguments;

    private class_2561(String value, Object[] arguments) {
        this.value = value;
        this.arguments = arguments;
    }

    public static class_2561 method_43471(String key) {
        return new class_2561(key, new Object[0]);
    }

    public static class_2561 method_43469(String key, Object... arguments) {
        return new class_2561(key, arguments);
    }

    public static class_2561 method_43470(String text) {
        return new class_2561(text, null);
    }

    public String getString() {
        if (arguments == null) {
            return value;
        }
        String template = LANGUAGE.getOrDefault(value, value);
        Object[] texts = Arrays.stream(arguments)
                .map(argument -> argument instanceof class_2561 text ? text.getString() : String.valueOf(argument))
                .toArray();
        // Any java.util.Formatter pattern works here, where the game substitutes only %s and %n$s.
        return texts.length == 0 ? template : String.format(Locale.ROOT, template, texts);
    }
}
