/*
 * Tracks one panorama render at a time in static state: begin claims the single slot and returns a
 * Session, which issues a new render token for each pass and frees the slot on close. The two
 * getters are lock-free volatile reads, while every write happens under the class lock.
 */
package dev.dorrelia.capture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class PanoramaCaptureContext {
    /**
     * The token counter starts at 1 and only counts up, so this value means that no render pass
     * has begun.
     */
    public static final long INACTIVE_RENDER_TOKEN = Long.MIN_VALUE;

    private static long nextSessionId;
    private static long nextRenderToken;
    private static long activeSessionId;
    private static volatile long activeRenderToken = INACTIVE_RENDER_TOKEN;
    private static volatile float activeFieldOfView = Float.NaN;

    private PanoramaCaptureContext() {
    }

    public static synchronized Session begin(float fieldOfView) {
        // The range matches CaptureGeometry's 2 * atan(readback / crop) with readback >= crop,
        // which always gives at least 90 and less than 180 degrees.
        if (!Float.isFinite(fieldOfView) || fieldOfView < 90.0F || fieldOfView >= 180.0F) {
            throw new IllegalArgumentException("Invalid panorama field of view: " + fieldOfView);
        }
        if (activeSessionId != 0L) {
            throw new IllegalStateException("A panorama render context is already active");
        }

        // Session ids start at 1, which leaves 0 to mean that no session is active.
        long sessionId = ++nextSessionId;
        activeSessionId = sessionId;
        // No token is reported for the new session until its first beginRenderPass.
        activeRenderToken = INACTIVE_RENDER_TOKEN;
        activeFieldOfView = fieldOfView;
        return new Session(sessionId);
    }

    public static long currentRenderToken() {
        return activeRenderToken;
    }

    public static float currentFieldOfView() {
        return activeFieldOfView;
    }

    @Environment(EnvType.CLIENT)
    public static final class Session implements AutoCloseable {
        private final long sessionId;
        private boolean closed;

        private Session(long sessionId) {
            this.sessionId = sessionId;
        }

        public void beginRenderPass() {
            synchronized (PanoramaCaptureContext.class) {
                if (closed || activeSessionId != sessionId) {
                    throw new IllegalStateException("The panorama render context is no longer active");
                }
                activeRenderToken = ++nextRenderToken;
            }
        }

        @Override
        public void close() {
            synchronized (PanoramaCaptureContext.class) {
                if (closed) {
                    return;
                }
                closed = true;
                // Only the session that still owns the slot resets the shared state, and the
                // closed flag makes repeated close calls do nothing.
                if (activeSessionId == sessionId) {
                    activeSessionId = 0L;
                    activeRenderToken = INACTIVE_RENDER_TOKEN;
                    activeFieldOfView = Float.NaN;
                }
            }
        }
    }
}
