// Stand-in for Minecraft's common screen texts.
package net.minecraft;

public final class class_5244 {
    /**
     * These are fixed English, unlike Minecraft's translatable texts.
     */
    public static final class_2561 field_24334 = class_2561.method_43470("Done");
    public static final class_2561 field_24335 = class_2561.method_43470("Cancel");
    public static final class_2561 ON = class_2561.method_43470("ON");
    public static final class_2561 OFF = class_2561.method_43470("OFF");

    private class_5244() {
    }
}
