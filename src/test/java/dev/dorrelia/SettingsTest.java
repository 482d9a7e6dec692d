/*
 * Starts the game with settings outside their allowed values (face 999, supersampling 4, warm-up
 * 7) and checks that the settings screen shows corrected values, cycles each option when clicked,
 * keeps supersampling within the render size limit, and saves to the config file on Done. It also
 * checks that the key binds screen lists the gallery key J. It checks that the modmenu command
 * opens the gallery on top of the settings screen, and that Done in the gallery returns to
 * settings.
 */
package dev.dorrelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SettingsTest {
    @BeforeAll
    static void start() throws Exception {
        Game.start("{\"faceResolution\": 999, \"supersampling\": 4, \"warmupFramesPerFace\": 7}");
    }

    @BeforeEach
    void reset() throws Exception {
        Game.reset();
    }

    @Test
    void settingsCycleAndAreSavedOnDone() throws Exception {
        String out = Game.run("key J", "click Settings");
        // 999 falls back to 1024 and 4× stays, so 1024 × 4 = 4096 pixels are rendered per face.
        assertTrue(out.contains("Each face renders at 4096 × 4096 pixels\n  [Face Resolution: 1024 × 1024]"
                + " — Each cube face is saved at 1024 pixels square\n  [Supersampling: 4×]"), out);
        assertTrue(out.contains("[Warm-up Frames: 3]"), out);
        out = Game.run("click Face Resolution");
        // At 2048 a 4× factor would render 8192, so supersampling drops to 2× and the render stays
        // at 4096.
        assertTrue(out.contains("[Face Resolution: 2048 × 2048]") && out.contains("[Supersampling: 2×]"), out);
        assertTrue(Game.run("click Supersampling").contains("[Supersampling: 1×]"));
        assertTrue(Game.run("click Supersampling").contains("[Supersampling: 2×]"));
        // Warm-up cycles from 3 to 0, and auto-enable switches off.
        out = Game.run("click Warm-up Frames", "click Enable Packs Automatically");
        assertTrue(out.contains("[Warm-up Frames: 0]") && out.contains("[Enable Packs Automatically: OFF]"
                + " — New resource packs are only written to the folder"), out);
        assertTrue(Game.run("click Done").contains("Screen: Panorama Studio"));

        // Written when Done was clicked, so the file holds the cycled values, including the
        // auto-enable flag the start config never set.
        JsonObject saved = JsonParser.parseString(Files.readString(Game.dir.resolve("config/panorama_studio.json")))
                .getAsJsonObject();
        assertEquals(2048, saved.get("faceResolution").getAsInt());
        assertEquals(2, saved.get("supersampling").getAsInt());
        assertEquals(0, saved.get("warmupFramesPerFace").getAsInt());
        assertEquals(false, saved.get("autoEnableResourcePacks").getAsBoolean());
        assertTrue(Game.run("click Settings").contains("[Face Resolution: 2048 × 2048]"));
    }

    @Test
    void keyBindsListTheGalleryKey() throws Exception {
        String out = Game.run("key J", "click Settings", "click Key Binds");
        assertTrue(out.contains("Screen: Key Binds") && out.contains("Panorama Studio · Open Panorama Gallery: J"), out);
    }

    @Test
    void modMenuOpensTheGalleryOverTheOpenScreen() throws Exception {
        Game.run("key J", "click Settings");
        // modmenu opens the gallery while the settings screen is open, and Done goes back to that
        // screen rather than closing.
        assertTrue(Game.run("modmenu").contains("Screen: Panorama Studio"));
        assertTrue(Game.run("click Done").contains("Screen: Panorama Settings"));
    }
}
