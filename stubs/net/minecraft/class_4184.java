// Stand-in for Minecraft's camera: position, yaw and pitch (yaw 0 faces +Z, yaw 90 faces -X, pitch 90 looks down).
package net.minecraft;

import org.joml.Vector3f;

public class class_4184 {
    private class_243 position = new class_243(0.0D, 0.0D, 0.0D);
    private float yaw;
    private float pitch;

    public class_243 method_71156() {
        return position;
    }

    public float method_19330() {
        return yaw;
    }

    public float method_19329() {
        return pitch;
    }

    /**
     * A new vector is built from yaw and pitch on each call, whereas Minecraft's camera returns
     * one it keeps and updates on rotation.
     */
    public Vector3f method_19335() {
        return direction(yaw, pitch);
    }

    Vector3f up() {
        return direction(yaw, pitch - 90.0F);
    }

    protected void method_19325(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    protected void method_19322(class_243 position) {
        this.position = position;
    }

    private static Vector3f direction(float yaw, float pitch) {
        double yawRadians = Math.toRadians(yaw);
        double pitchRadians = Math.toRadians(pitch);
        return new Vector3f((float) (-Math.sin(yawRadians) * Math.cos(pitchRadians)), (float) -Math.sin(pitchRadians),
                (float) (Math.cos(yawRadians) * Math.cos(pitchRadians)));
    }
}
