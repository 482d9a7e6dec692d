/*
 * Narrows a list of records to one server or dimension and orders them by capture time, returning
 * an immutable list.
 */
package dev.dorrelia.data;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class PanoramaFilters {
	private static final Comparator<PanoramaRecord> CAPTURED_AT =
			Comparator.comparing(record -> Instant.parse(record.capturedAt()));

	private PanoramaFilters() {
	}

	public static List<PanoramaRecord> apply(
			List<PanoramaRecord> records,
			Mode mode,
			boolean newestFirst,
			String dimension,
			String server
	) {
		List<PanoramaRecord> filtered = new ArrayList<>(records);
		// A null server or dimension leaves the list unfiltered even in those modes.
		if (mode == Mode.SERVER && server != null) {
			filtered.removeIf(record -> !record.server().equals(server));
		} else if (mode == Mode.DIMENSION && dimension != null) {
			filtered.removeIf(record -> !record.dimension().equals(dimension));
		}

		Comparator<PanoramaRecord> comparator = CAPTURED_AT;
		// DIMENSION and SERVER always sort newest first; only DATE honours newestFirst.
		// Instant.parse throws on a capturedAt that is not an ISO-8601 instant.
		if (mode != Mode.DATE || newestFirst) {
			comparator = comparator.reversed();
		}
		filtered.sort(comparator);
		return List.copyOf(filtered);
	}

	public enum Mode {
		DATE,
		DIMENSION,
		SERVER
	}
}
