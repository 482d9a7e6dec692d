/*
 * Checks capture metadata at construction. id, name, capturedAt and position must not be null, and
 * capturedAt must parse as an ISO-8601 instant, or a DateTimeParseException is thrown.
 */
package dev.dorrelia.data;

import java.time.Instant;
import java.util.Objects;

/** What a capture's metadata.json holds. */
public record PanoramaMetadata(
		String id,
		String name,
		String capturedAt,
		String server,
		String dimension,
		Position position,
		int faceSize
) {
	public PanoramaMetadata {
		Objects.requireNonNull(id, "id");
		Objects.requireNonNull(name, "name");
		Instant.parse(Objects.requireNonNull(capturedAt, "capturedAt"));
		Objects.requireNonNull(position, "position");
	}

	public record Position(double x, double y, double z) {
	}
}
