/*
 * Manages the on-disk library of captures, where each capture is a folder directly under root
 * holding metadata.json and preview.png. load scans the folders and turns each readable metadata
 * file into a record that remembers its folder name. rename rewrites the metadata and delete
 * removes the folder through PanoramaFiles. Both of these, and preview, go through folder, which
 * resolves a record's folder name and rejects anything that is not a direct child of root.
 * createCaptureFolder applies the same rule to new captures.
 */
package dev.dorrelia.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.dorrelia.DorreLiaClient;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class PanoramaLibrary {
	public static final String METADATA_FILE = "metadata.json";
	public static final String PREVIEW_FILE = "preview.png";
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private final Path root;

	public PanoramaLibrary(class_310 client) {
		// The root is screenshots/panorama_studio under the directory that client.field_1697
		// refers to.
		this(client.field_1697.toPath().resolve("screenshots").resolve("panorama_studio"));
	}

	public PanoramaLibrary(Path root) {
		// Normalizing once lets the later equals and startsWith checks compare against this exact
		// form.
		this.root = root.toAbsolutePath().normalize();
	}

	public Path root() { return root; }

	public Path createCaptureFolder(String captureId) throws IOException {
		Files.createDirectories(root);
		// The sanitized id cannot contain separators, and the parent check catches anything that
		// would still leave root.
		Path folder = root.resolve(PathNames.sanitizeFileName(captureId)).normalize();
		if (!folder.getParent().equals(root)) {
			throw new IOException("Invalid capture folder");
		}
		// createDirectory throws if the folder already exists, so a repeated capture id fails
		// instead of writing into an old capture.
		return Files.createDirectory(folder);
	}

	public List<PanoramaRecord> load() {
		if (!Files.isDirectory(root)) {
			return List.of();
		}

		List<PanoramaRecord> records = new ArrayList<>();
		try (Stream<Path> paths = Files.list(root)) {
			// Folders whose metadata is missing or unreadable are skipped. A failure while listing
			// keeps whatever records were collected so far.
			paths.filter(Files::isDirectory)
					.forEach(folder -> read(folder).ifPresent(records::add));
		} catch (IOException exception) {
			DorreLiaClient.LOGGER.warn("Could not scan the panorama library", exception);
		}
		// Sorts by the capturedAt text in reverse string order, not by parsed time.
		records.sort(Comparator.comparing(PanoramaRecord::capturedAt).reversed());
		return List.copyOf(records);
	}

	public void write(Path folder, PanoramaMetadata metadata) throws IOException {
		Files.createDirectories(folder);
		// Truncates and overwrites any existing metadata.json.
		try (Writer writer = Files.newBufferedWriter(folder.resolve(METADATA_FILE), StandardCharsets.UTF_8)) {
			GSON.toJson(metadata, writer);
		}
	}

	public PanoramaRecord rename(PanoramaRecord record, String name) throws IOException {
		// A null name counts as empty. After stripping, names longer than 80 UTF-16 units are cut,
		// so a 100-character name keeps its first 80.
		String bounded = name == null ? "" : name.strip();
		if (bounded.isBlank()) {
			throw new IOException("The panorama name cannot be empty");
		}
		if (bounded.length() > 80) {
			bounded = bounded.substring(0, 80);
		}

		PanoramaMetadata old = record.metadata();
		// Only the name changes; every other metadata field is copied unchanged.
		PanoramaMetadata updated = new PanoramaMetadata(
				old.id(), bounded, old.capturedAt(), old.server(), old.dimension(), old.position(), old.faceSize());
		write(folder(record), updated);
		// The record keeps its folder name, since only the file's contents changed.
		return new PanoramaRecord(updated, record.folder());
	}

	public void delete(PanoramaRecord record) throws IOException {
		PanoramaFiles.deleteCaptureFolder(root, folder(record));
	}

	public Path folder(PanoramaRecord record) throws IOException {
		// record.folder is arbitrary text, so a value such as "../x" normalizes outside root and
		// is rejected here.
		Path folder = root.resolve(record.folder()).normalize();
		if (!folder.startsWith(root) || !folder.getParent().equals(root)) {
			throw new IOException("Panorama path escapes the library");
		}
		return folder;
	}

	public Path preview(PanoramaRecord record) throws IOException {
		return folder(record).resolve(PREVIEW_FILE);
	}

	/**
	 * Returns empty when metadata.json is missing or parses to null. A parse error or a record
	 * whose values fail validation is logged and skipped instead of aborting the scan.
	 */
	private Optional<PanoramaRecord> read(Path folder) {
		Path metadata = folder.resolve(METADATA_FILE);
		if (!Files.isRegularFile(metadata)) {
			return Optional.empty();
		}
		try (Reader reader = Files.newBufferedReader(metadata, StandardCharsets.UTF_8)) {
			PanoramaMetadata parsed = GSON.fromJson(reader, PanoramaMetadata.class);
			if (parsed == null) {
				return Optional.empty();
			}
			return Optional.of(new PanoramaRecord(parsed, folder.getFileName().toString()));
		} catch (Exception exception) {
			DorreLiaClient.LOGGER.warn("Skipping invalid panorama metadata at {}", metadata, exception);
			return Optional.empty();
		}
	}
}
