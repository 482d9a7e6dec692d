/*
 * A flat view of one capture's metadata plus the name of the folder it lives in. The compact
 * constructor builds a throwaway PanoramaMetadata just so that type's own checks run on the same
 * values. The folder must be non-null and non-blank. metadata() rebuilds a PanoramaMetadata from
 * the fields when the data has to be written back.
 */
package dev.dorrelia.data;

import java.util.Objects;

public record PanoramaRecord(
		String id,
		String name,
		String capturedAt,
		String server,
		String dimension,
		PanoramaMetadata.Position position,
		int faceSize,
		String folder
) {
	public PanoramaRecord {
		// Checks the fields as the metadata they are read from.
		new PanoramaMetadata(id, name, capturedAt, server, dimension, position, faceSize);
		folder = requireFolder(folder);
	}

	/**
	 * Rejects a null metadata with a named NullPointerException before any accessor is called on
	 * it.
	 */
	public PanoramaRecord(PanoramaMetadata metadata, String folder) {
		this(
				Objects.requireNonNull(metadata, "metadata").id(),
				metadata.name(),
				metadata.capturedAt(),
				metadata.server(),
				metadata.dimension(),
				metadata.position(),
				metadata.faceSize(),
				folder);
	}

	public PanoramaMetadata metadata() {
		return new PanoramaMetadata(id, name, capturedAt, server, dimension, position, faceSize);
	}

	private static String requireFolder(String value) {
		Objects.requireNonNull(value, "folder");
		if (value.isBlank()) {
			throw new IllegalArgumentException("folder must not be blank");
		}
		return value;
	}
}
