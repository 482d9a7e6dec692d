/*
 * Chooses an unused ZIP name in the pack folder and packs a folder's regular files into it. Each
 * entry is named by the file's path relative to that folder. write truncates any existing archive,
 * so nextAvailable supplies a path that no file holds yet.
 */
package dev.dorrelia.pack;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Names and writes the ZIP archive of an exported resource pack. */
public final class ResourcePackArchive {
    private ResourcePackArchive() {}

    public static Path nextAvailable(Path packRoot, String baseName) {
        Path archive = packRoot.resolve(baseName + ".zip");
        // With base Pack, where Pack.zip and Pack (2).zip already exist, the loop returns Pack
        // (3).zip.
        for (int number = 2; Files.exists(archive); number++) {
            archive = packRoot.resolve(baseName + " (" + number + ").zip");
        }
        return archive;
    }

    public static void write(Path folder, Path archive) throws IOException {
        List<Path> files;
        try (Stream<Path> stream = Files.walk(folder)) {
            // Sorting gives the same entry order on every run.
            files = stream.filter(Files::isRegularFile).sorted().toList();
        }
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
            for (Path file : files) {
                // Backslashes become slashes, so entry names built on Windows still use the
                // forward slashes ZIP expects.
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }
}
