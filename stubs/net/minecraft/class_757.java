// Stand-in for Minecraft's game renderer: renderWorld paints each framebuffer pixel with the colour of its view direction.
package net.minecraft;

import dev.tr7zw.entityculling.EntityCullingModBase;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.gl.program.ProgramUniforms;

import org.joml.Vector3f;

public class class_757 {
    private final class_310 client;
    private final class_4184 camera = new class_4184();
    private final Map<String, Boolean> flawlessFrames = new ConcurrentHashMap<>();
    private final ProgramUniforms irisUniforms;
    public int renderedFrames;
    private boolean field_4009 = true;
    private class_12335 panoramicParameters;

    public class_757(class_310 client) {
        this.client = client;
        irisUniforms = FabricLoader.getInstance().isModLoaded("iris") ? new ProgramUniforms() : null;
    }

    public class_4184 method_19418() {
        return camera;
    }

    public void method_35769(boolean enabled) {
        field_4009 = enabled;
    }

    public void method_76543(class_12335 parameters) {
        panoramicParameters = parameters;
    }

    public class_12335 method_76544() {
        return panoramicParameters;
    }

    public void method_76295(class_9779 tickCounter) {
        class_746 player = client.field_1724;
        if (player != null) {
            camera.method_19322(new class_243(player.x, player.y + 1.62D, player.z));
            camera.method_19325(player.yaw, player.pitch);
        }
    }

    private float method_3196(class_4184 camera, float tickDelta, boolean changingFov) {
        // Fixed at 70 here; Minecraft derives it from the field-of-view option and from effects
        // such as sprinting.
        return 70.0F;
    }

    public void method_3188(class_9779 tickCounter) {
        float fov = method_3196(camera, 1.0F, true);
        class_276 target = client.method_1522();
        int width = target.field_1482;
        int height = target.field_1481;
        double scale = Math.tan(Math.toRadians(fov) / 2.0D);
        Vector3f forward = camera.method_19335();
        Vector3f up = camera.up();
        Vector3f right = forward.cross(up, new Vector3f());
        for (int y = 0; y < height; y++) {
            // Maps row centres from +scale at the top to -scale at the bottom; with fov 70, scale
            // is tan 35° ≈ 0.700, so row 0 of 100 gives 0.99 × 0.700 ≈ 0.693.
            double screenY = (1.0D - 2.0D * (y + 0.5D) / height) * scale;
            for (int x = 0; x < width; x++) {
                double screenX = (2.0D * (x + 0.5D) / width - 1.0D) * scale * width / height;
                target.pixels[y * width + x] = colour(forward.x + right.x * screenX + up.x * screenY,
                        forward.y + right.y * screenX + up.y * screenY, forward.z + right.z * screenX + up.z * screenY);
            }
        }
        renderedFrames++;
        String iris = "not installed";
        if (irisUniforms != null) {
            int refreshes = irisUniforms.refreshes();
            irisUniforms.update();
            iris = irisUniforms.refreshes() > refreshes ? "refreshed" : "not refreshed";
        }
        EntityCullingModBase culling = EntityCullingModBase.instance;
        client.say(String.format(Locale.ROOT,
                "Rendered frame: yaw %.1f, pitch %.1f, fov %.2f; entity culling %s; flawless frames %s; Iris uniforms %s",
                camera.method_19330(), camera.method_19329(), fov,
                culling == null ? "not installed" : culling.config.skipEntityCulling
                        && culling.config.skipBlockEntityCulling ? "suspended" : "active",
                flawlessFrames.containsValue(true) ? "on" : "off", iris));
    }

    /** Hands out one mod's flawless-frames toggle, as renderer mods do for the frex_flawless_frames entry point. */
    public Consumer<Boolean> flawlessFramesToggle(String name) {
        return enabled -> {
            // put returns the previous value, so only a change is announced; the first call for a
            // name is announced even when it is off, since null differs from false.
            if (!Objects.equals(flawlessFrames.put(name, enabled), enabled)) {
                client.say("Flawless frames for " + name + ": " + (enabled ? "on" : "off"));
            }
        };
    }

    // The same world direction always gives the same colour: a gradient with darker lines every 30 degrees.
    private static int colour(double x, double y, double z) {
        double length = Math.sqrt(x * x + y * y + z * z);
        double yaw = Math.toDegrees(Math.atan2(x, z));
        double pitch = Math.toDegrees(Math.asin(y / length));
        boolean line = Math.abs(yaw - 30.0D * Math.rint(yaw / 30.0D)) < 0.5D
                || Math.abs(pitch - 30.0D * Math.rint(pitch / 30.0D)) < 0.5D;
        double shade = line ? 0.3D : 1.0D;
        return 0xFF000000 | channel(x / length, shade) << 16 | channel(y / length, shade) << 8 | channel(z / length, shade);
    }

    private static int channel(double component, double shade) {
        return (int) (shade * (127.5D + 127.0D * component));
    }
}
