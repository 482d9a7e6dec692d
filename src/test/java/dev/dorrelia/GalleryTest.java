/*
 * Drives the gallery screen with text commands against capture folders made by hand, and checks
 * its printed layout, filters, sorting, paging, rename, delete and the cube-map viewer. Each test
 * starts from an empty library after Game.reset, writes panoramas with Game.panorama, opens the
 * gallery with key J and asserts on the text that the commands return. The texture manager of the
 * started client is kept so that tests can see preview and viewer textures registered while they
 * are shown and released once their screen closes.
 */
package dev.dorrelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1011;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GalleryTest {
    /**
     * Queried with the ids built by preview() and by the viewer test, to check which textures are
     * registered at a given moment.
     */
    private static class_1060 textures;

    @BeforeAll
    static void start() throws Exception {
        class_310 client = Game.start(null);
        textures = client.method_1531();
    }

    @BeforeEach
    void reset() throws Exception {
        Game.reset();
    }

    @Test
    void browseFilterAndPage() throws Exception {
        Game.panorama("a", "Alpha", "2026-01-01T10:00:00Z", "Alpha Server", "minecraft:overworld");
        Game.panorama("b", "Bravo", "2026-01-02T10:00:00Z", "Alpha Server", "minecraft:the_nether");
        Game.panorama("c", "Charlie", "2026-01-03T10:00:00Z", "Beta Server", "minecraft:the_end");
        Game.panorama("d", "Delta", "2026-01-04T10:00:00Z", "Singleplayer — W", "minecraft:overworld");
        Game.panorama("e", "Echo", "2026-01-05T10:00:00Z", "Beta Server", "mymod:moon");

        String out = Game.run("key J");
        // The first page lists only Echo and Delta, with Echo, the newest, selected (the ▶
        // marker); ◀ is inactive on the first page.
        assertTrue(out.contains("5 panoramas\n  [image panorama_studio:preview/65, 16×8"), out);
        assertTrue(out.contains("[▶ Echo]\n  [Delta]\n  [◀] (inactive)\n  [▶]\n"), out);
        out = Game.run("click ▶");
        assertTrue(out.contains("[▶ Charlie]\n  [Bravo]\n  [◀]\n  [▶]\n"), out);
        // After moving to the second page, Echo is no longer shown and its preview texture is
        // gone.
        assertNull(textures.get(preview("e")));
        assertTrue(Game.run("click Bravo").contains("Alpha Server · Nether"));

        // Sort: Date cycles the mode to Dimension; the button text is cut short, and the full
        // label follows the dash.
        assertTrue(Game.run("click Sort: Date").contains("[Filter: Dimension]\n  [All dimensio] — All dimensions"));
        // Each click steps the dimension choice on: All dimensions to Overworld keeps Alpha and
        // Delta (2 of 5), and then Nether keeps only Bravo (1 of 5).
        assertTrue(Game.run("click All dimensions").contains("2 of 5 panoramas"));
        assertTrue(Game.run("click Overworld").contains("1 of 5 panoramas"));
        // Past The End come the other dimensions found in the library, here mymod:moon; clicking
        // it brings back all five.
        assertTrue(Game.run("click Nether", "click The End").contains("[mymod:moon]"));
        assertTrue(Game.run("click mymod:moon").contains("5 panoramas"));
        // In Server mode, All servers steps to Alpha Server, which keeps Alpha and Bravo, newest
        // first, with Bravo still selected.
        assertTrue(Game.run("click Filter: Dimension").contains("[Filter: Server]\n  [All servers]"));
        out = Game.run("click All servers");
        assertTrue(out.contains("2 of 5 panoramas") && out.contains("[Alpha Server]\n  [▶ Bravo]\n  [Alpha]"), out);
        // Leaving Server mode returns to Date; Newest flips to Oldest, so Alpha is listed first
        // while Bravo stays selected.
        out = Game.run("click Filter: Server", "click Newest");
        assertTrue(out.contains("[Oldest]\n  [Alpha]\n  [▶ Bravo]"), out);

        // At this height all five fit on one page, so both page buttons are inactive.
        out = Game.run("size 854 800");
        assertTrue(out.contains("[Alpha]\n  [▶ Bravo]\n  [Charlie]\n  [Delta]\n  [Echo]\n  [◀] (inactive)\n  [▶] (inactive)"), out);
        Game.run("size 854 480");
        assertTrue(Game.run("click Open Folder").contains("Opened folder " + Game.library()));
        // The preview of the selected Bravo is registered while the gallery is open and released
        // once ESCAPE closes it.
        assertNotNull(textures.get(preview("b")));
        Game.run("key ESCAPE");
        assertNull(textures.get(preview("b")));
    }

    @Test
    void openFolderMakesTheLibraryFolderBeforeAnyCapture() throws Exception {
        // The library was deleted by reset and nothing was captured, so the Open Folder click
        // itself must create the folder.
        assertTrue(Game.run("key J", "click Open Folder").contains("Opened folder " + Game.library()));
        assertTrue(Files.isDirectory(Game.library()));
    }

    @Test
    void renameKeepsTheNewNameAndRefusesAnEmptyOne() throws Exception {
        Path folder = Game.panorama("a", "Alpha", "2026-01-01T10:00:00Z", "Alpha Server", "minecraft:overworld");
        assertTrue(Game.run("key J", "click Rename").contains("[Panorama name: \"Alpha\"]"));
        // Typing an empty name leaves the Rename button inactive, so the empty name cannot be
        // applied.
        assertTrue(Game.run("type ", "click Rename").contains("[Rename] (inactive)"));
        String out = Game.run("type Sunrise Peak", "click Rename");
        assertTrue(out.contains("[▶ Sunrise Peak]") && out.contains("Panorama renamed"), out);
        // The new name is written into the capture's metadata.json, not only shown on screen.
        assertTrue(Files.readString(folder.resolve("metadata.json")).contains("\"name\": \"Sunrise Peak\""));
    }

    @Test
    void deleteAsksFirstThenRemovesTheFolder() throws Exception {
        Game.panorama("a", "Alpha", "2026-01-01T10:00:00Z", "Alpha Server", "minecraft:overworld");
        Path bravo = Game.panorama("b", "Bravo", "2026-01-02T10:00:00Z", "Alpha Server", "minecraft:the_nether");
        // Bravo is the newest, so it is the selected entry that Delete acts on.
        String out = Game.run("key J", "click Delete");
        assertTrue(out.contains("Delete \"Bravo\"?\n  Its faces, preview and details will be removed."), out);
        assertTrue(Game.run("click Back").contains("2 panoramas"));
        // The first click opens the prompt again and the second confirms it; Alpha then becomes
        // the selection.
        out = Game.run("click Delete", "click Delete");
        assertTrue(out.contains("1 panoramas") && out.contains("Deleted Bravo") && out.contains("[▶ Alpha]"), out);
        assertFalse(Files.exists(bravo));
    }

    @Test
    void viewerShowsTheCubeMapTurnsWithDragsAndReleasesItOnDone() throws Exception {
        Game.panorama("a", "Alpha", "2026-01-01T10:00:00Z", "Alpha Server", "minecraft:overworld");
        // The click at 300, 70 opens the viewer for the only panorama; it shows Loading… before
        // the cube map line.
        String out = Game.run("key J", "clickat 300 70");
        // Same scheme as preview(): the hex hashCode of the capture id, under viewer/ instead of
        // preview/.
        class_2960 id = class_2960.method_60655("panorama_studio", "viewer/" + Integer.toHexString("a".hashCode()));
        assertTrue(out.indexOf("Loading…") < out.indexOf("[cube map " + id + ", 8×48, pitch 0.0, yaw -0.0]"), out);
        assertTrue(out.contains("Drag to look around"), out);
        class_1011 strip = textures.get(id).image();
        // Face held by each layer of the 8×48 strip: layer 0 holds face 1, so its first pixel
        // should carry red (1 + 1) × 40 = 80.
        int[] layerFaces = {1, 3, 5, 4, 0, 2};
        for (int layer = 0; layer < 6; layer++) {
            // Bits 16 to 23 of the pixel read from the strip are compared with the face's red
            // value.
            assertEquals((layerFaces[layer] + 1) * 40, strip.get(0, layer * 8) >> 16 & 0xFF);
        }
        // A drag of 100 right and 50 up gives yaw -30 and pitch -15, which is 0.3 degrees per
        // pixel, with the sign reversed for yaw.
        assertTrue(Game.run("drag 100 -50").contains("pitch -15.0, yaw -30.0]"));
        // Adding to the earlier drag, yaw -30 − 210 = -240 wraps to 120, and pitch -15 + 300 is
        // held at 89.
        assertTrue(Game.run("drag 700 1000").contains("pitch 89.0, yaw 120.0]"));
        assertTrue(Game.run("click Reset View").contains("pitch 0.0, yaw -0.0]"));
        assertTrue(Game.run("click Done").contains("Screen: Panorama Studio"));
        // Done releases both the viewer texture and its image, so reading the strip kept from
        // before now throws.
        assertNull(textures.get(id));
        assertThrows(IllegalStateException.class, () -> strip.get(0, 0));
    }

    @Test
    void viewerShowsWhyAPanoramaCannotOpen() throws Exception {
        Path folder = Game.panorama("a", "Alpha", "2026-01-01T10:00:00Z", "Alpha Server", "minecraft:overworld");
        // With one face file removed, the viewer names the missing file and draws no cube map.
        Files.delete(folder.resolve("face_3.png"));
        String out = Game.run("key J", "clickat 300 70");
        assertTrue(out.contains("Could not open the panorama: Missing panorama face: face_3.png"), out);
        assertFalse(out.contains("[cube map"), out);
    }

    /**
     * Builds the gallery's preview texture id: panorama_studio:preview/ followed by the hex
     * hashCode of the capture id.
     */
    private static class_2960 preview(String id) {
        return class_2960.method_60655("panorama_studio", "preview/" + Integer.toHexString(id.hashCode()));
    }
}
