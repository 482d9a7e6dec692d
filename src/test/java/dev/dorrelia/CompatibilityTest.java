/*
 * Runs panorama captures with the iris and entityculling mods loaded and checks how a capture
 * works with each of them: flawless frames switching, entity culling being suspended and then
 * restored, and Iris uniforms being refreshed per pass. The client is started once for the class.
 * Before each test it is reset, joins the test world and presses J. Each test then clicks Capture
 * and asserts on the log text that comes back. A static flag, read by a toggle callback registered
 * at start, lets one test make a capture fail by swapping the world partway through.
 */
package dev.dorrelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorrelia.compat.FlawlessFramesCompat;
import dev.tr7zw.entityculling.EntityCullingModBase;

import net.minecraft.class_310;
import net.minecraft.class_638;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CompatibilityTest {
    private static class_310 client;
    /**
     * Read by the toggle registered in start; only the failure test sets it, and it clears it in a
     * finally so that later captures in this class run normally.
     */
    private static boolean changeWorldOnCapture;

    @BeforeAll
    static void start() throws Exception {
        client = Game.start(null, "iris", "entityculling");
        // A renderer toggle that moves the player to another world as soon as a capture starts, so that it fails.
        new FlawlessFramesCompat().accept(name -> enabled -> {
            // The callback runs on every toggle, so the swap happens only when flawless frames are
            // turned on, which is the start of a capture.
            if (enabled && changeWorldOnCapture) {
                // Replaces field_1687 with a class_638 for minecraft:the_end, which the capture
                // reports as a world change, as the failure test asserts.
                client.field_1687 = new class_638("minecraft:the_end");
            }
        });
    }

    @BeforeEach
    void reset() throws Exception {
        Game.reset();
        Game.run("join singleplayer Test World", "key J");
    }

    @Test
    void flawlessFramesIsOnOnlyWhileCapturing() throws Exception {
        String out = Game.run("click Capture");
        int on = out.indexOf("Flawless frames for panorama_studio: on");
        int off = out.indexOf("Flawless frames for panorama_studio: off");
        // Order check: the "on" line must come before the first Rendered frame line and the "off"
        // line after the last one.
        assertTrue(on >= 0 && on < out.indexOf("Rendered frame") && off > out.lastIndexOf("Rendered frame"), out);
        assertEquals(Game.count(out, "Rendered frame"), Game.count(out, "flawless frames on"));
    }

    @Test
    void entityCullingIsSuspendedWhileCapturingAndRestoredAfterEvenAFailure() throws Exception {
        EntityCullingModBase.Config config = EntityCullingModBase.instance.config;
        config.skipEntityCulling = false;
        config.skipBlockEntityCulling = true;
        String out = Game.run("click Capture");
        assertEquals(Game.count(out, "Rendered frame"), Game.count(out, "entity culling suspended"));
        assertTrue(out.contains("Entity Culling: skipEntityCulling=false, skipBlockEntityCulling=true"), out);

        // The first capture above left the flags as set; this one must fail, and the flags must
        // still read false and true afterwards.
        changeWorldOnCapture = true;
        try {
            out = Game.run("click Capture");
        } finally {
            changeWorldOnCapture = false;
        }
        assertTrue(out.contains("[Chat] Panorama capture failed: The world changed during panorama capture"), out);
        assertFalse(config.skipEntityCulling);
        assertTrue(config.skipBlockEntityCulling);
    }

    @Test
    void irisRefreshesItsUniformsForEveryPassOfOneClientFrame() throws Exception {
        String out = Game.run("click Capture");
        // Warm-up is 0, but with Iris each face gets one warm-up pass.
        assertEquals(12, Game.count(out, "Rendered frame"));
        // The refresh count matches the rendered pass count, one refresh per pass.
        assertEquals(12, Game.count(out, "Iris uniforms refreshed"));
    }
}
