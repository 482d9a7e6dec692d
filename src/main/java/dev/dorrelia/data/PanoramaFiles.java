/*
 * Deletes one capture folder and everything inside it, but only when that folder is a direct child
 * of the given library root. Both paths are made absolute and normalized before comparing, so ".."
 * segments cannot point the delete outside the root.
 */
package dev.dorrelia.data;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public final class PanoramaFiles {
	private PanoramaFiles() {
	}

	public static void deleteCaptureFolder(Path root, Path captureFolder) throws IOException {
		Path normalizedRoot = Objects.requireNonNull(root, "root").toAbsolutePath().normalize();
		Path normalizedFolder = Objects.requireNonNull(captureFolder, "captureFolder").toAbsolutePath().normalize();
		// The parent check also rejects the root itself and anything nested deeper than one level.
		if (!normalizedFolder.startsWith(normalizedRoot) || !Objects.equals(normalizedFolder.getParent(), normalizedRoot)) {
			throw new IOException("Invalid panorama folder");
		}
		// NOFOLLOW_LINKS makes a link count as existing even when its target is gone.
		if (!Files.exists(normalizedFolder, LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("The panorama folder no longer exists");
		}

		List<Path> paths;
		try (Stream<Path> stream = Files.walk(normalizedFolder)) {
			// A child path sorts after its parent, so reverse order lists every entry before its
			// directory, and each directory is already empty when its turn comes.
			paths = stream.sorted(Comparator.reverseOrder()).toList();
		}
		for (Path path : paths) {
			Files.deleteIfExists(path);
		}
	}
}
