/*
 * Unit tests for capture rules that need no running game: the overscan, crop and render sizes of
 * CaptureGeometry and the inputs it refuses, the fallbacks of PanoramaConfig.validate, and the
 * one-session rule and render tokens of PanoramaCaptureContext.
 */
package dev.dorrelia.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorrelia.config.PanoramaConfig;

import org.junit.jupiter.api.Test;

class CaptureRulesTest {
    @Test
    void geometryOverscansAndCropsBackToTheFace() {
        // A 1024 face at 2× reads back 1152, a 64-pixel border on each side, and renders 1152 × 2
        // = 2304. The view widens to 2·atan(1152/1024) so that the 1024 crop covers exactly 90
        // degrees.
        CaptureGeometry geometry = CaptureGeometry.calculate(1024, 2);
        assertEquals(1152, geometry.readbackSize());
        assertEquals(1024, geometry.cropSize());
        assertEquals(2304, geometry.renderSize());
        assertEquals(Math.toDegrees(2.0D * Math.atan(1152.0D / 1024.0D)), geometry.fieldOfView(), 1.0E-4D);
        // The border around the crop stays even.
        assertEquals(564, CaptureGeometry.calculate(500, 1).readbackSize());
    }

    @Test
    void geometryAtTheRenderCapCropsLessThanTheFace() {
        // At 2048 × 2 the render is already 4096, so the readback is 2048 and the crop shrinks to
        // 1820, about 2048 × 1024 / 1152, with a border of 114 on each side.
        CaptureGeometry capped = CaptureGeometry.calculate(2048, 2);
        assertEquals(4096, capped.renderSize());
        assertEquals(2048, capped.readbackSize());
        assertEquals(1820, capped.cropSize());
        // The readback is 819, which is 4096 / 5 rounded down; 728 would leave an odd border, so
        // the crop is 727, with 46 on each side.
        CaptureGeometry odd = CaptureGeometry.calculate(800, 5);
        assertEquals(819, odd.readbackSize());
        assertEquals(727, odd.cropSize());
    }

    @Test
    void geometryRefusesBadSizes() {
        assertThrows(IllegalArgumentException.class, () -> CaptureGeometry.calculate(0, 1));
        assertThrows(IllegalArgumentException.class, () -> CaptureGeometry.calculate(512, 0));
        // calculate refuses 2048 at 4×, while config validation lowers the factor instead.
        assertThrows(IllegalArgumentException.class, () -> CaptureGeometry.calculate(2048, 4));
    }

    @Test
    void configValidationFallsBackToAllowedValues() {
        PanoramaConfig config = new PanoramaConfig();
        config.faceResolution = 999;
        config.supersampling = 3;
        config.warmupFramesPerFace = 7;
        // 999 falls back to 1024, 3 becomes 2 and 7 becomes 3.
        config.validate();
        assertEquals(1024, config.faceResolution);
        assertEquals(2, config.supersampling);
        assertEquals(3, config.warmupFramesPerFace);

        config.faceResolution = 2048;
        config.supersampling = 4;
        config.warmupFramesPerFace = -1;
        // With 2048 faces, 4× is lowered to 2×, and a warm-up of -1 is raised to 0.
        config.validate();
        assertEquals(2, config.supersampling);
        assertEquals(0, config.warmupFramesPerFace);
    }

    @Test
    void captureContextAllowsOneSessionWithAValidFieldOfView() {
        // 89.9, 180 and NaN are all refused as fields of view.
        assertThrows(IllegalArgumentException.class, () -> PanoramaCaptureContext.begin(89.9F));
        assertThrows(IllegalArgumentException.class, () -> PanoramaCaptureContext.begin(180.0F));
        assertThrows(IllegalArgumentException.class, () -> PanoramaCaptureContext.begin(Float.NaN));

        PanoramaCaptureContext.Session session = PanoramaCaptureContext.begin(100.0F);
        assertEquals(100.0F, PanoramaCaptureContext.currentFieldOfView());
        // A second begin while a session is open throws.
        assertThrows(IllegalStateException.class, () -> PanoramaCaptureContext.begin(100.0F));
        // Until the first render pass the token still has the inactive value.
        assertEquals(PanoramaCaptureContext.INACTIVE_RENDER_TOKEN, PanoramaCaptureContext.currentRenderToken());
        session.beginRenderPass();
        long first = PanoramaCaptureContext.currentRenderToken();
        session.beginRenderPass();
        // Each render pass gets a new token.
        assertNotEquals(first, PanoramaCaptureContext.currentRenderToken());

        session.close();
        // After close, the field of view reads NaN, the token is inactive again, and the closed
        // session refuses further passes.
        assertTrue(Float.isNaN(PanoramaCaptureContext.currentFieldOfView()));
        assertEquals(PanoramaCaptureContext.INACTIVE_RENDER_TOKEN, PanoramaCaptureContext.currentRenderToken());
        assertThrows(IllegalStateException.class, session::beginRenderPass);
        // A new session can begin once the old one is closed; it is closed at once so that no
        // session stays open.
        PanoramaCaptureContext.begin(120.0F).close();
    }
}
