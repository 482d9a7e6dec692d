// Stand-in for Minecraft's client player: its position and view, and chat lines sent to it.
package net.minecraft;

public class class_746 {
    public final double x = 0.0D;
    public final double y = 64.0D;
    public final double z = 0.0D;
    public final float yaw = 0.0F;
    public final float pitch = 0.0F;
    private final class_310 client;

    public class_746(class_310 client) {
        this.client = client;
    }

    public void method_7353(class_2561 message, boolean overlay) {
        client.say("[Chat] " + message.getString());
    }
}
