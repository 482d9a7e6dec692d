/*
 * Turns arbitrary text into a single path segment usable as a file name. sanitizeFileName applies
 * NFKC normalization, collapses each run of control or forbidden characters into one underscore
 * and each whitespace run into one space, and drops leading dots. It then trims spaces and dots
 * from both ends, caps the result at 96 code points and prefixes an underscore onto reserved
 * Windows device names. A null, empty or dot-only result becomes "panorama". safeResolve joins the
 * sanitized name onto a directory and checks that the result stays inside it.
 */
package dev.dorrelia.data;

import java.nio.file.Path;
import java.text.Normalizer;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public final class PathNames {
	private static final String FALLBACK_NAME = "panorama";
	private static final String INVALID_CHARACTERS = "<>:\"/\\|?*";
	private static final int MAX_CODE_POINTS = 96;
	private static final Set<String> WINDOWS_RESERVED_NAMES = Set.of(
			"CON", "PRN", "AUX", "NUL",
			"COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
			"LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"
	);

	private PathNames() {
	}

	public static String sanitizeFileName(String input) {
		if (input == null) {
			return FALLBACK_NAME;
		}

		// NFKC folds compatibility forms, such as fullwidth "／", into their plain characters,
		// which are then caught by the invalid-character check.
		String normalized = Normalizer.normalize(input, Normalizer.Form.NFKC).strip();
		StringBuilder builder = new StringBuilder(normalized.length());
		boolean needsSeparator = false;
		boolean emittedReplacement = false;

		for (int index = 0; index < normalized.length(); ) {
			int codePoint = normalized.codePointAt(index);
			index += Character.charCount(codePoint);

			// Invalid characters at the very start emit nothing, and a run of them emits a single
			// underscore, so "a<>b" becomes "a_b".
			if (isInvalid(codePoint)) {
				if (!emittedReplacement && !builder.isEmpty()) {
					builder.append('_');
				}
				emittedReplacement = true;
				needsSeparator = false;
				continue;
			}

			// A space is written only before the next kept character, so trailing whitespace
			// vanishes. Whitespace next to an underscore is dropped too, so "a / b" becomes "a_b".
			if (Character.isWhitespace(codePoint)) {
				needsSeparator = !builder.isEmpty();
				continue;
			}

			// Dots are skipped only while nothing has been kept yet, so ".hidden" becomes
			// "hidden".
			if (codePoint == '.' && builder.isEmpty()) {
				continue;
			}

			if (needsSeparator && !emittedReplacement) {
				builder.append(' ');
			}
			builder.appendCodePoint(codePoint);
			emittedReplacement = false;
			needsSeparator = false;
		}

		// Trims again after the cut, because cutting at 96 code points can leave a space or dot at
		// the new end.
		String name = trimUnsafeEdges(builder.toString());
		name = limitCodePoints(name, MAX_CODE_POINTS);
		name = trimUnsafeEdges(name);

		if (name.isEmpty() || name.equals(".") || name.equals("..")) {
			return FALLBACK_NAME;
		}

		// The base is the text before the first dot, compared in upper case, so "con.txt" becomes
		// "_con.txt".
		int extensionIndex = name.indexOf('.');
		String base = extensionIndex < 0 ? name : name.substring(0, extensionIndex);
		if (WINDOWS_RESERVED_NAMES.contains(base.toUpperCase(Locale.ROOT))) {
			name = "_" + name;
		}
		return name;
	}

	public static String sanitizeName(String input) {
		return sanitizeFileName(input);
	}

	public static Path safeResolve(Path directory, String name) {
		Objects.requireNonNull(directory, "parent");
		Path normalizedDirectory = directory.toAbsolutePath().normalize();
		// Because the sanitized name contains no separators and is never "." or "..", it normally
		// resolves to a direct child of the directory.
		Path resolved = normalizedDirectory.resolve(sanitizeFileName(name)).normalize();
		if (!resolved.startsWith(normalizedDirectory)) {
			throw new IllegalArgumentException("Resolved path escapes its parent");
		}
		return resolved;
	}

	private static boolean isInvalid(int codePoint) {
		return Character.isISOControl(codePoint) || codePoint == 0 || INVALID_CHARACTERS.indexOf(codePoint) >= 0;
	}

	private static String trimUnsafeEdges(String value) {
		int start = 0;
		int end = value.length();
		while (start < end && isUnsafeEdge(value.charAt(start))) {
			start++;
		}
		while (end > start && isUnsafeEdge(value.charAt(end - 1))) {
			end--;
		}
		return value.substring(start, end);
	}

	private static boolean isUnsafeEdge(char value) {
		return value == ' ' || value == '.';
	}

	/**
	 * Counts and cuts by code points so a surrogate pair is never split at the limit.
	 */
	private static String limitCodePoints(String value, int maximumCodePoints) {
		int count = value.codePointCount(0, value.length());
		if (count <= maximumCodePoints) {
			return value;
		}
		int end = value.offsetByCodePoints(0, maximumCodePoints);
		return value.substring(0, end);
	}
}
