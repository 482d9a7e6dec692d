// Stand-in for Minecraft's cube-map renderer: draws the registered texture by telling what it shows.
package net.minecraft;

import java.util.Locale;

public class class_751 {
    private final class_2960 id;

    public class_751(class_2960 id) {
        this.id = id;
    }

    public void method_3156(class_310 client, float pitch, float yaw) {
        client.drawing.add(String.format(Locale.ROOT, "[cube map %s, %s, pitch %.1f, yaw %.1f]", id,
                client.method_1531().size(id), pitch, yaw));
    }

    public void close() {
    }
}
