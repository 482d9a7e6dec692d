// Stand-in for Minecraft's resource pack: opens files at the root of a zip or a folder.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class class_3262 implements AutoCloseable {
    private final Path path;
    private ZipFile zip;

    public class_3262(Path path) {
        this.path = path;
    }

    public InputSupplier<InputStream> method_14410(String... segments) {
        // Segments are joined without checks, where the game validates each path segment before
        // opening a folder file.
        String name = String.join("/", segments);
        if (path == null) {
            return null;
        }
        if (Files.isDirectory(path)) {
            Path file = path.resolve(name);
            return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
        }
        try {
            if (zip == null) {
                zip = new ZipFile(path.toFile());
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        ZipEntry entry = zip.getEntry(name);
        return entry == null ? null : () -> zip.getInputStream(entry);
    }

    @Override
    public void close() throws IOException {
        if (zip != null) {
            zip.close();
        }
    }

    @FunctionalInterface
    public interface InputSupplier<T> {
        T get() throws IOException;
    }
}
