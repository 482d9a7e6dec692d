/*
 * Checks the Make Pack flow of the gallery: from a capture's faces it writes a zip resource pack
 * into the game's pack folder, names it from the typed text, and enables it unless the config's
 * auto-enable flag is off. Before each test the library and pack folder are emptied, the pack
 * selection is cleared, auto-enable is turned back on, and one Nether capture named Sunset is
 * written. Tests inspect the zip's entries and pack.mcmeta, the enabled pack ids and the saved
 * options.txt.
 */
package dev.dorrelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dorrelia.config.ConfigManager;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import net.minecraft.class_3288;
import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ResourcePackTest {
    private static class_310 client;
    /**
     * Folder returned by method_1479; the tests expect the new zip to appear here and list its
     * contents.
     */
    private static Path packs;
    private Path capture;

    @BeforeAll
    static void start() throws Exception {
        client = Game.start(null);
        packs = client.method_1479();
    }

    @BeforeEach
    void reset() throws Exception {
        Game.reset();
        // The same two calls as in the Faithful setup below; with an empty list, each test starts
        // with only vanilla enabled, as the auto-enable-off test asserts.
        client.method_1520().method_14445();
        client.method_1520().method_14447(List.of());
        // The config object is shared across tests and one test turns this off, so it is restored
        // here.
        ConfigManager.get().autoEnableResourcePacks = true;
        capture = Game.panorama("a", "Sunset", "2026-01-01T10:00:00Z", "Alpha Server", "minecraft:the_nether");
    }

    @Test
    void makePackWritesATitleScreenPackAndEnablesIt() throws Exception {
        // The name field starts filled with the capture's name.
        assertTrue(Game.run("key J", "click Make Pack").contains("[Resource pack name: \"Sunset\"]"));
        String out = Game.run("type My Sunset", "click Create");
        assertTrue(out.indexOf("Making resource pack…") < out.indexOf("Made resource pack My Sunset.zip"), out);
        assertTrue(out.contains("Resources reloaded with packs [vanilla, file/My Sunset.zip]"), out);
        // The folder holds exactly this one zip and nothing beside it.
        assertEquals(List.of(packs.resolve("My Sunset.zip")), Game.files(packs));

        try (ZipFile zip = new ZipFile(packs.resolve("My Sunset.zip").toFile())) {
            String background = "assets/minecraft/textures/gui/title/background/panorama_";
            // Exactly nine entries: pack.mcmeta, pack.png, a panorama_studio.generated entry, and
            // the six title-screen panorama faces.
            assertEquals(Set.of("pack.mcmeta", "pack.png", "panorama_studio.generated", background + "0.png",
                    background + "1.png", background + "2.png", background + "3.png", background + "4.png",
                    background + "5.png"), Collections.list(zip.entries()).stream().map(ZipEntry::getName).collect(Collectors.toSet()));
            JsonObject pack = JsonParser.parseReader(new InputStreamReader(zip.getInputStream(zip.getEntry("pack.mcmeta")),
                    StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("pack");
            assertEquals(75, pack.get("pack_format").getAsInt());
            assertEquals("[75,0]", pack.get("min_format").toString());
            assertEquals("[75,0]", pack.get("max_format").toString());
            // The description is built from the typed name, the capture's dimension shown as "the
            // Nether", and its server.
            assertEquals("My Sunset — captured in the Nether on Alpha Server. Made with Panorama Studio.",
                    pack.getAsJsonObject("description").get("text").getAsString());
            // The icon is 128 pixels wide, whatever the size of the faces it comes from.
            assertEquals(128, ImageIO.read(zip.getInputStream(zip.getEntry("pack.png"))).getWidth());
            // Faces are copied byte for byte: panorama_3.png is identical to the capture's
            // face_3.png.
            assertTrue(Arrays.equals(Files.readAllBytes(capture.resolve("face_3.png")),
                    zip.getInputStream(zip.getEntry(background + "3.png")).readAllBytes()));
        }
        assertEquals(List.of("vanilla", "file/My Sunset.zip"), enabled());
        // options.txt is rewritten with the new selection; vanilla is not listed there.
        assertTrue(Files.readString(client.field_1697.toPath().resolve("options.txt"))
                .startsWith("resourcePacks:[\"file/My Sunset.zip\"]"));
    }

    @Test
    void aNewPackReplacesPacksTheModMadeBeforeAndKeepsOthers() throws Exception {
        // Faithful is a folder pack that the mod did not make; it must stay enabled, ahead of the
        // new pack.
        Files.createDirectories(packs.resolve("Faithful"));
        Files.writeString(packs.resolve("Faithful/pack.mcmeta"), "{}");
        client.method_1520().method_14445();
        client.method_1520().method_14447(List.of("file/Faithful"));
        Game.run("key J", "click Make Pack", "type My Sunset", "click Create");
        assertEquals(List.of("vanilla", "file/Faithful", "file/My Sunset.zip"), enabled());

        // Reusing the name gives the suffix (2); the earlier generated pack drops out of the
        // enabled list, and Faithful keeps its place.
        String out = Game.run("click Make Pack", "type My Sunset", "click Create");
        assertTrue(out.contains("Made resource pack My Sunset (2).zip"), out);
        assertEquals(List.of("vanilla", "file/Faithful", "file/My Sunset (2).zip"), enabled());
        assertTrue(Files.readString(client.field_1697.toPath().resolve("options.txt"))
                .startsWith("resourcePacks:[\"file/Faithful\",\"file/My Sunset (2).zip\"]"));
    }

    @Test
    void withAutoEnableOffThePackIsOnlyWritten() throws Exception {
        ConfigManager.get().autoEnableResourcePacks = false;
        // ??? has nothing usable as a file name, so the pack falls back to panorama.zip.
        String out = Game.run("key J", "click Make Pack", "type ???", "click Create");
        assertTrue(out.contains("Made resource pack panorama.zip"), out);
        assertFalse(out.contains("Resources reloaded"), out);
        assertEquals(List.of(packs.resolve("panorama.zip")), Game.files(packs));
        // With auto-enable off, only vanilla stays enabled and no reload happens.
        assertEquals(List.of("vanilla"), enabled());
    }

    private static List<String> enabled() {
        // Ids of the enabled packs in their order, with vanilla first in each assertion here.
        return client.method_1520().method_14444().stream().map(class_3288::method_14463).toList();
    }
}
