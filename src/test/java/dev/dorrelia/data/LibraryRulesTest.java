/*
 * Unit tests for the library's file rules, run in a JUnit temporary folder: sorting and filtering
 * of records by date, dimension and server; cleaning of file names; which folders may be deleted;
 * load order, with unreadable metadata skipped; and the required fields of PanoramaMetadata.
 */
package dev.dorrelia.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeParseException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryRulesTest {
    /**
     * Shared by every record built here; only the id, date, server and dimension vary.
     */
    private static final PanoramaMetadata.Position ORIGIN = new PanoramaMetadata.Position(0.0D, 64.0D, 0.0D);

    /**
     * JUnit injects a fresh temporary directory for each test and deletes it afterwards.
     */
    @TempDir
    Path root;

    @Test
    void filtersKeepOneDimensionOrServerAndSortByDate() {
        PanoramaRecord first = record("a", "2026-01-01T00:00:00Z", "Alpha", "minecraft:overworld");
        PanoramaRecord second = record("b", "2026-01-02T00:00:00Z", "Beta", "minecraft:the_nether");
        PanoramaRecord third = record("c", "2026-01-03T00:00:00Z", "Alpha", "minecraft:the_nether");
        List<PanoramaRecord> all = List.of(second, first, third);
        // In DATE mode, true gives newest first and false oldest first; null dimension and server
        // drop nothing.
        assertEquals(List.of(third, second, first), PanoramaFilters.apply(all, PanoramaFilters.Mode.DATE, true, null, null));
        assertEquals(List.of(first, second, third), PanoramaFilters.apply(all, PanoramaFilters.Mode.DATE, false, null, null));
        // In DIMENSION mode only the dimension argument filters, so Beta is ignored, and the
        // result is newest first even with false.
        assertEquals(List.of(third, second),
                PanoramaFilters.apply(all, PanoramaFilters.Mode.DIMENSION, false, "minecraft:the_nether", "Beta"));
        // SERVER mode keeps only the Alpha records; with a null server nothing is dropped.
        assertEquals(List.of(third, first), PanoramaFilters.apply(all, PanoramaFilters.Mode.SERVER, true, null, "Alpha"));
        assertEquals(List.of(third, second, first), PanoramaFilters.apply(all, PanoramaFilters.Mode.SERVER, true, null, null));
    }

    @Test
    void fileNamesAreSanitized() {
        // Colon, slash and question mark become underscores, and the surrounding spaces are
        // trimmed.
        assertEquals("My_Pano_ra_ma", PathNames.sanitizeFileName("  My: Pano/ra?ma  "));
        // A run of spaces collapses to one.
        assertEquals("a b", PathNames.sanitizeFileName("a    b"));
        // Leading and trailing dots are removed.
        assertEquals("hidden", PathNames.sanitizeFileName("..hidden."));
        // A reserved device name gets a leading underscore, even when it has an extension.
        assertEquals("_con.zip", PathNames.sanitizeFileName("con.zip"));
        // A name with nothing usable, or null, becomes panorama.
        assertEquals("panorama", PathNames.sanitizeFileName("???"));
        assertEquals("panorama", PathNames.sanitizeFileName(null));
        // Long names are cut to 96 characters.
        assertEquals(96, PathNames.sanitizeFileName("x".repeat(200)).length());
    }

    @Test
    void onlyAFolderDirectlyInTheLibraryIsDeleted() throws IOException {
        Path folder = Files.createDirectories(root.resolve("library/capture/nested"));
        Files.writeString(folder.resolve("face_0.png"), "x");
        Path library = root.resolve("library");
        // The library's parent, a nested folder and a missing folder all throw IOException; only a
        // folder directly inside the library is deleted, along with its contents.
        assertThrows(IOException.class, () -> PanoramaFiles.deleteCaptureFolder(library, root));
        assertThrows(IOException.class, () -> PanoramaFiles.deleteCaptureFolder(library, folder));
        assertThrows(IOException.class, () -> PanoramaFiles.deleteCaptureFolder(library, library.resolve("missing")));
        PanoramaFiles.deleteCaptureFolder(library, library.resolve("capture"));
        assertFalse(Files.exists(library.resolve("capture")));
    }

    @Test
    void libraryLoadsNewestFirstAndSkipsBrokenMetadata() throws IOException {
        PanoramaLibrary library = new PanoramaLibrary(root);
        PanoramaRecord old = record("old", "2026-01-01T00:00:00Z", "Alpha", "minecraft:overworld");
        PanoramaRecord recent = record("recent", "2026-02-01T00:00:00Z", "Alpha", "minecraft:overworld");
        library.write(library.createCaptureFolder("old"), old.metadata());
        library.write(library.createCaptureFolder("recent"), recent.metadata());
        // broken has no capturedAt, and empty has no metadata file; load skips both.
        Files.writeString(library.createCaptureFolder("broken").resolve(PanoramaLibrary.METADATA_FILE),
                "{\"id\": \"broken\", \"name\": \"Broken\", \"position\": {\"x\": 0, \"y\": 0, \"z\": 0}}");
        library.createCaptureFolder("empty");
        // Listed newest first, whatever the order in which they were written.
        assertEquals(List.of("recent", "old"), library.load().stream().map(PanoramaRecord::id).toList());
        // A folder name that climbs out with .. is refused when it is resolved.
        assertThrows(IOException.class, () -> library.folder(new PanoramaRecord(old.metadata(), "../outside")));
    }

    @Test
    void metadataRefusesAMissingField() {
        // A null id, name, capturedAt or position throws NullPointerException in the constructor.
        assertThrows(NullPointerException.class,
                () -> new PanoramaMetadata(null, "n", "2026-01-01T00:00:00Z", "s", "d", ORIGIN, 8));
        assertThrows(NullPointerException.class,
                () -> new PanoramaMetadata("i", null, "2026-01-01T00:00:00Z", "s", "d", ORIGIN, 8));
        assertThrows(NullPointerException.class, () -> new PanoramaMetadata("i", "n", null, "s", "d", ORIGIN, 8));
        // capturedAt must parse as a date-time; yesterday throws DateTimeParseException.
        assertThrows(DateTimeParseException.class, () -> new PanoramaMetadata("i", "n", "yesterday", "s", "d", ORIGIN, 8));
        assertThrows(NullPointerException.class,
                () -> new PanoramaMetadata("i", "n", "2026-01-01T00:00:00Z", "s", "d", null, 8));
    }

    private static PanoramaRecord record(String id, String capturedAt, String server, String dimension) {
        // The id serves as the metadata id, the name and the second record argument, the one that
        // folder() resolves, as the ../outside case shows.
        return new PanoramaRecord(new PanoramaMetadata(id, id, capturedAt, server, dimension, ORIGIN, 8), id);
    }
}
