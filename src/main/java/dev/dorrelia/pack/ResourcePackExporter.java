/*
 * Turns a capture folder's cube faces into a zipped title-screen resource pack and can then select
 * it and reload resources. export runs exportFiles on a background executor and then, when
 * auto-enable is configured, runs enable on the client executor. Files are staged in hidden
 * temporary paths beside the target archive and moved into place only after the zip is complete,
 * and the finally block removes the leftovers. enable rebuilds the pack selection without earlier
 * generated packs, recognised by a marker file, saves it and reloads, and it restores the previous
 * selection if the reload fails or times out.
 */
package dev.dorrelia.pack;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.dorrelia.DorreLiaClient;
import dev.dorrelia.config.ConfigManager;
import dev.dorrelia.data.PanoramaLibrary;
import dev.dorrelia.data.PanoramaRecord;
import dev.dorrelia.data.PathNames;
import dev.dorrelia.image.CubemapStitcher;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_3262;
import net.minecraft.class_3283;
import net.minecraft.class_3288;

/** Exports generated cube maps as a title-screen resource pack and optionally enables it. */
@Environment(EnvType.CLIENT)
public final class ResourcePackExporter {
    /**
     * Pretty-printed so the written pack.mcmeta stays readable.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Marker file name written into every generated pack; isGenerated tests for it so that
     * enabling a new pack drops earlier exports from the selection.
     */
    private static final String GENERATED_MARKER = "panorama_studio.generated";

    private ResourcePackExporter() {}

    /**
     * The display name, pack root and auto-enable setting are all read on the calling thread
     * before any async work starts. The future yields the published archive path, or fails if
     * writing, discovery, enabling or the reload fails.
     */
    public static CompletableFuture<Path> export(
            class_310 client,
            Path captureFolder,
            PanoramaRecord record,
            String requestedName
    ) {
        // For example, null or "   " becomes "My Panorama", and "  Sunset " becomes "Sunset".
        String displayName = requestedName == null || requestedName.isBlank() ? "My Panorama" : requestedName.strip();
        Path packRoot = client.method_1479();
        boolean enable = ConfigManager.get().autoEnableResourcePacks;
        return CompletableFuture.supplyAsync(() -> {
            try {
                return exportFiles(packRoot, captureFolder, record, displayName);
            } catch (IOException exception) {
                // Supplier cannot throw checked exceptions, so the IOException is wrapped and
                // becomes the cause of the failed future.
                throw new CompletionException(exception);
            }
        }, class_156.method_27958()).thenComposeAsync(packFolder -> {
            if (!enable) return CompletableFuture.completedFuture(packFolder);
            try {
                // enable reports failures it detects early as IOException, which is converted into
                // a failed future here.
                return enable(client, packFolder.getFileName().toString()).thenApply(ignored -> packFolder);
            } catch (IOException exception) {
                return CompletableFuture.failedFuture(exception);
            }
        }, client);
    }

    /**
     * Returns the final archive path; a failure at any step leaves nothing at that path.
     */
    private static Path exportFiles(
            Path packRoot,
            Path captureFolder,
            PanoramaRecord record,
            String displayName
    ) throws IOException {
        String baseName = PathNames.sanitizeFileName(displayName);
        Path archivePath = ResourcePackArchive.nextAvailable(packRoot, baseName);
        // Eight characters of a random UUID keep the temporary names of separate exports apart.
        // For an archive named A and id .tmp-1a2b3c4d, the folder is ".A.tmp-1a2b3c4d-contents"
        // and the staging zip is ".A.tmp-1a2b3c4d".
        String temporaryId = ".tmp-" + UUID.randomUUID().toString().substring(0, 8);
        Path packFolder = archivePath.resolveSibling("." + archivePath.getFileName()
                + temporaryId + "-contents");
        Path temporaryArchive = archivePath.resolveSibling("." + archivePath.getFileName() + temporaryId);
        // Set only after the move succeeds; until then, the finally block treats the staging zip
        // as garbage.
        boolean published = false;
        try {
            // Faces go to the vanilla title panorama location as panorama_0.png, panorama_1.png
            // and so on, so the pack overrides the menu background.
            Path output = packFolder.resolve("assets/minecraft/textures/gui/title/background");
            Files.createDirectories(output);
            for (int face = 0; face < CubemapStitcher.FACE_COUNT; face++) {
                Path source = captureFolder.resolve("face_" + face + ".png");
                // Any missing face aborts before the metadata or zip are written, and the partial
                // folder is still deleted.
                if (!Files.isRegularFile(source)) {
                    throw new IOException("Missing captured cube face: " + source.getFileName());
                }
                Files.copy(source, output.resolve("panorama_" + face + ".png"),
                        StandardCopyOption.COPY_ATTRIBUTES);
            }
            writeMetadata(packFolder, displayName, record);
            writePackIcon(captureFolder.resolve(PanoramaLibrary.PREVIEW_FILE), packFolder.resolve("pack.png"));
            // The zip is built only once the faces, metadata and icon are all in the folder, and
            // it is then moved onto the final name.
            ResourcePackArchive.write(packFolder, temporaryArchive);
            publish(temporaryArchive, archivePath);
            published = true;
        } finally {
            // The staging folder is deleted on success and on failure alike.
            deleteTemporary(packFolder);
            if (!published) deleteTemporaryFile(temporaryArchive);
        }
        return archivePath;
    }

    private static void writeMetadata(Path packFolder, String displayName, PanoramaRecord record)
            throws IOException {
        JsonObject pack = new JsonObject();
        JsonObject description = new JsonObject();
        // For example, the name Sunset, the dimension minecraft:the_nether and a blank server give
        // "Sunset — captured in the Nether on an unknown world." followed by the fixed closing
        // sentence.
        String server = record.server().isBlank() ? "an unknown world" : record.server();
        description.addProperty("text", displayName + " — captured in " + friendlyDimension(record.dimension())
                + " on " + server + ". Made with Panorama Studio.");
        pack.add("description", description);
        // Format 75 is written both as [major, minor] arrays in min_format and max_format and as
        // the plain pack_format number.
        pack.add("min_format", version(75, 0));
        pack.add("max_format", version(75, 0));
        pack.addProperty("pack_format", 75);
        JsonObject root = new JsonObject();
        root.add("pack", pack);
        try (Writer writer = Files.newBufferedWriter(packFolder.resolve("pack.mcmeta"), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        }
        // Only the presence of this file matters to isGenerated; its text is not read back.
        Files.writeString(packFolder.resolve(GENERATED_MARKER), "Panorama Studio 1\n",
                StandardCharsets.UTF_8);
    }

    private static JsonArray version(int major, int minor) {
        JsonArray value = new JsonArray();
        value.add(major);
        value.add(minor);
        return value;
    }

    /**
     * Center-crops the preview to its largest square and scales that to 128×128 with bicubic
     * interpolation. For a 1920×1080 preview, size is 1080, x is 420 and y is 0. A missing
     * preview, an undecodable image (read returns null) or an IOException simply leaves the pack
     * without pack.png.
     */
    private static void writePackIcon(Path preview, Path destination) {
        if (!Files.isRegularFile(preview)) return;
        try {
            BufferedImage source = ImageIO.read(preview.toFile());
            if (source == null) return;
            int size = Math.min(source.getWidth(), source.getHeight());
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;
            BufferedImage icon = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = icon.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            graphics.drawImage(source, 0, 0, 128, 128, x, y, x + size, y + size, null);
            graphics.dispose();
            ImageIO.write(icon, "PNG", destination.toFile());
        } catch (IOException ignored) {}
    }

    private static CompletableFuture<Void> enable(class_310 client, String fileName)
            throws IOException {
        class_3283 packs = client.method_1520();
        // The IDs before the rescan and the old selection are captured first; oldSelection is what
        // the rollback restores.
        Set<String> before = new HashSet<>(packs.method_29206());
        List<String> oldSelection = packs.method_14444().stream()
                .map(class_3288::method_14463)
                .toList();
        packs.method_14445();
        // selectedId always ends up as this value, for example "file/Sunset.zip".
        String discoveredId = "file/" + fileName;
        String selectedId = packs.method_29206().stream()
                .filter(id -> !before.contains(id))
                .filter(id -> id.equals(discoveredId))
                .findFirst()
                .orElse(discoveredId);
        // If the ID is unknown after the rescan, this throws synchronously, before the selection
        // is touched.
        if (!packs.method_29207(selectedId)) {
            throw new IOException("Minecraft did not discover the generated resource pack");
        }
        // Every currently selected pack that carries the marker is dropped, so an earlier export
        // cannot override the new one.
        List<String> selected = packs.method_14444().stream()
                .filter(value -> !isGenerated(value))
                .map(class_3288::method_14463)
                .collect(Collectors.toCollection(ArrayList::new));
        packs.method_14447(selected);
        // The selection was already replaced above, so a false result here leaves it without any
        // generated pack.
        if (!packs.method_49427(selectedId)) {
            throw new IOException("Minecraft could not enable the generated resource pack");
        }
        // A reload that fails or runs past 120 seconds completes exceptionally. The rollback then
        // restores oldSelection and writes it via method_49598 through client.method_63588, and
        // the returned future still fails.
        return saveSelectionAndReload(client, packs)
                .orTimeout(120, TimeUnit.SECONDS)
                .whenComplete((value, throwable) -> {
                    if (throwable != null) {
                        client.method_63588(() -> {
                            packs.method_14447(oldSelection);
                            client.field_1690.method_49598(packs);
                        });
                    }
        });
    }

    /**
     * Both option lists are cleared first so they mirror the current selection exactly, in the
     * order method_14444 gives. Packs where method_14465 is true are skipped, and field_1846 gets
     * only those whose method_14460().method_14437() is false.
     */
    private static CompletableFuture<Void> saveSelectionAndReload(
            class_310 client,
            class_3283 packs
    ) {
        client.field_1690.field_1887.clear();
        client.field_1690.field_1846.clear();
        for (class_3288 pack : packs.method_14444()) {
            if (pack.method_14465()) continue;
            client.field_1690.field_1887.add(pack.method_14463());
            if (!pack.method_14460().method_14437()) {
                client.field_1690.field_1846.add(pack.method_14463());
            }
        }
        client.field_1690.method_1640();
        return client.method_1521();
    }

    /**
     * The pack resources are opened in try-with-resources so they are always closed. Any exception
     * is logged at debug level and counts as not generated, which keeps an unreadable pack
     * selected.
     */
    private static boolean isGenerated(class_3288 pack) {
        try (class_3262 resources = pack.method_14458()) {
            return resources.method_14410(GENERATED_MARKER) != null;
        } catch (Exception exception) {
            DorreLiaClient.LOGGER.debug("Could not inspect resource pack {}", pack.method_14463(), exception);
            return false;
        }
    }

    /**
     * The fallback is a plain move without REPLACE_EXISTING, so it fails if the destination
     * already exists.
     */
    private static void publish(Path temporary, Path destination) throws IOException {
        try {
            Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(temporary, destination);
        }
    }

    /**
     * Deletes children before their parents by walking in reverse path order. Failures are logged
     * rather than thrown, so cleanup in finally neither hides an earlier exception nor fails an
     * export that was already published.
     */
    private static void deleteTemporary(Path temporary) {
        if (!Files.exists(temporary)) return;
        try {
            List<Path> paths;
            try (Stream<Path> stream = Files.walk(temporary)) {
                paths = stream.sorted(Comparator.reverseOrder()).toList();
            }
            for (Path path : paths) {
                Files.deleteIfExists(path);
            }
        } catch (IOException exception) {
            DorreLiaClient.LOGGER.warn("Could not clean up temporary resource-pack folder {}", temporary, exception);
        }
    }

    /**
     * An already absent file is not an error; other failures are only logged.
     */
    private static void deleteTemporaryFile(Path temporary) {
        try {
            Files.deleteIfExists(temporary);
        } catch (IOException exception) {
            DorreLiaClient.LOGGER.warn("Could not clean up temporary resource-pack ZIP {}",
                    temporary, exception);
        }
    }

    /**
     * Maps the three vanilla dimension IDs to readable names; any other ID, such as "mymod:sky",
     * is returned unchanged.
     */
    private static String friendlyDimension(String id) {
        return switch (id) {
            case "minecraft:overworld" -> "the Overworld";
            case "minecraft:the_nether" -> "the Nether";
            case "minecraft:the_end" -> "the End";
            default -> id;
        };
    }
}
