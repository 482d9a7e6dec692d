package dev.dorrelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import dev.dorrelia.capture.CaptureGeometry;
import dev.dorrelia.data.PanoramaMetadata;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * One client is started for the whole class; each test begins with no screen, no world and an
 * empty library.
 */
class CaptureTest {
    private static class_310 client;

    @BeforeAll
    static void start() throws Exception {
        client = Game.start(null);
    }

    @BeforeEach
    void reset() throws Exception {
        Game.reset();
    }

    @Test
    void jOpensTheGalleryAndEscapeClosesIt() throws Exception {
        String gallery = Game.run("key J");
        assertTrue(gallery.contains("Screen: Panorama Studio\n  Panorama Studio\n  0 panoramas\n  No panoramas yet"), gallery);
        assertTrue(gallery.contains("[Capture] (inactive)"), gallery);
        assertTrue(Game.run("key ESCAPE").contains("No screen open"));
        assertTrue(Game.run("key J").contains("Screen: Panorama Studio"));
    }

    @Test
    void captureSavesSixBlendedFacesAPreviewAndMetadata() throws Exception {
        String out = Game.run("join singleplayer Test World", "key J", "click Capture");
        assertTrue(out.contains("[Chat] Capturing panorama…"), out);
        assertTrue(out.contains("[Chat] Saved panorama Panorama "), out);
        // The FOV mixin makes every pass render with the overscan field of view.
        String fov = String.format(Locale.ROOT, "fov %.2f;", CaptureGeometry.calculate(512, 1).fieldOfView());
        // Game.start sets supersampling 1 and no warm-up, so each of the six faces renders exactly
        // once.
        assertEquals(6, Game.count(out, "Rendered frame:"));
        assertEquals(6, Game.count(out, fov));

        Path folder = single(Game.library());
        BufferedImage front = Game.read(folder.resolve("face_0.png"));
        BufferedImage left = Game.read(folder.resolve("face_3.png"));
        for (int face = 0; face < 6; face++) {
            assertEquals(512, Game.read(folder.resolve("face_" + face + ".png")).getWidth());
        }
        // Face 0's first column and face 3's last column lie on the same cube edge, so with a
        // correct crop they match pixel for pixel in every row.
        for (int y = 0; y < 512; y++) {
            assertEquals(front.getRGB(0, y), left.getRGB(511, y));
        }
        BufferedImage preview = Game.read(folder.resolve("preview.png"));
        // For 512 px faces the preview is expected at 2048 × 1024, twice as wide as it is tall.
        assertEquals(2048, preview.getWidth());
        assertEquals(1024, preview.getHeight());
        PanoramaMetadata metadata = new Gson().fromJson(Files.readString(folder.resolve("metadata.json")), PanoramaMetadata.class);
        assertEquals("Singleplayer — Test World", metadata.server());
        assertEquals("minecraft:overworld", metadata.dimension());
        // The exact y is checked here; the gallery line below shows it rounded to one decimal,
        // 65.62 → 65.6.
        assertEquals(65.62D, metadata.position().y(), 1.0E-9D);
        assertEquals(512, metadata.faceSize());

        // Hovering the info lines shows them in full.
        String gallery = Game.run("clickat 300 120");
        assertTrue(gallery.contains("[image panorama_studio:preview/"), gallery);
        // The list entry shows only the first 22 characters of the generated name after the ▶
        // mark.
        assertTrue(gallery.contains("[▶ " + metadata.name().substring(0, 22)), gallery);
        assertTrue(gallery.contains("Singleplayer — Test World · Overworld / 0.0, 65.6, 0.0 · 512 px faces"), gallery);
    }

    @Test
    void aCaptureAskedForWhileOneRunsIsRefused() throws Exception {
        // A server and dimension unlike singleplayer, so the saved metadata proves which request
        // was captured.
        Game.run("join server Hypixel mc.hypixel.net", "dimension minecraft:the_nether");
        List<Throwable> failures = new ArrayList<>();
        // Both requests are made before the game runs another command, so the second finds the
        // first still pending and fails through its failure callback.
        DorreLiaClient.requestCapture(client, record -> { }, failures::add);
        DorreLiaClient.requestCapture(client, record -> { }, failures::add);
        String out = Game.run("key J");
        assertEquals(1, failures.size());
        assertEquals("A panorama is already being processed", failures.getFirst().getMessage());
        assertTrue(out.contains("[Chat] A panorama is already being processed"), out);

        PanoramaMetadata metadata = new Gson().fromJson(
                Files.readString(single(Game.library()).resolve("metadata.json")), PanoramaMetadata.class);
        assertEquals("Hypixel", metadata.server());
        assertEquals("minecraft:the_nether", metadata.dimension());
    }

    /**
     * Asserts the folder holds exactly one entry and returns it.
     */
    private static Path single(Path folder) throws Exception {
        List<Path> all = Game.files(folder);
        assertEquals(1, all.size());
        return all.getFirst();
    }
}
