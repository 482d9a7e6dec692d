/*
 * Blends six equal square cubemap faces in place so that pixels standing for the same spot on the
 * cube share one colour. blend validates the faces, then averages each of the twelve shared edges
 * pixel by pixel, skipping the end pixels, and finally averages each of the eight corner pixels
 * across its three faces. Every face edge appears in exactly one pair and edges skip index 0 and
 * last, so the two passes touch disjoint pixels and their order does not matter. Face indices use
 * the same FRONT to DOWN numbering as CubemapStitcher.
 */
package dev.dorrelia.image;

import java.awt.image.BufferedImage;
import java.util.Objects;

/**
 * Averages the shared edge and corner pixels of adjacent cubemap faces so that
 * neighbouring faces meet without visible seams.
 */
public final class CubemapSeamBlender {
	private static final int FRONT = 0;
	private static final int RIGHT = 1;
	private static final int BACK = 2;
	private static final int LEFT = 3;
	private static final int UP = 4;
	private static final int DOWN = 5;

	private CubemapSeamBlender() {
	}

	public static void blend(BufferedImage... faces) {
		int size = validate(faces);
		// Highest pixel index; with size 2 it is 1, the edge loops run zero times and only the
		// eight corners are blended.
		int last = size - 1;

		// Each call pairs one edge of two neighbouring faces; reversed is true where the second
		// edge is walked from the far end, as for RIGHT's top against UP's right side.
		blendEdge(faces, FRONT, Edge.LEFT, LEFT, Edge.RIGHT, false, last);
		blendEdge(faces, FRONT, Edge.RIGHT, RIGHT, Edge.LEFT, false, last);
		blendEdge(faces, FRONT, Edge.TOP, UP, Edge.BOTTOM, false, last);
		blendEdge(faces, FRONT, Edge.BOTTOM, DOWN, Edge.TOP, false, last);
		blendEdge(faces, RIGHT, Edge.RIGHT, BACK, Edge.LEFT, false, last);
		blendEdge(faces, RIGHT, Edge.TOP, UP, Edge.RIGHT, true, last);
		blendEdge(faces, RIGHT, Edge.BOTTOM, DOWN, Edge.RIGHT, false, last);
		blendEdge(faces, BACK, Edge.RIGHT, LEFT, Edge.LEFT, false, last);
		blendEdge(faces, BACK, Edge.TOP, UP, Edge.TOP, true, last);
		blendEdge(faces, BACK, Edge.BOTTOM, DOWN, Edge.BOTTOM, true, last);
		blendEdge(faces, LEFT, Edge.TOP, UP, Edge.LEFT, false, last);
		blendEdge(faces, LEFT, Edge.BOTTOM, DOWN, Edge.LEFT, true, last);

		// Each corner is a unique intersection of three world-space faces.
		blendCorner(faces, point(FRONT, last, 0), point(RIGHT, 0, 0), point(UP, last, last));
		blendCorner(faces, point(FRONT, 0, 0), point(LEFT, last, 0), point(UP, 0, last));
		blendCorner(faces, point(FRONT, last, last), point(RIGHT, 0, last), point(DOWN, last, 0));
		blendCorner(faces, point(FRONT, 0, last), point(LEFT, last, last), point(DOWN, 0, 0));
		blendCorner(faces, point(BACK, 0, 0), point(RIGHT, last, 0), point(UP, last, 0));
		blendCorner(faces, point(BACK, last, 0), point(LEFT, 0, 0), point(UP, 0, 0));
		blendCorner(faces, point(BACK, 0, last), point(RIGHT, last, last), point(DOWN, last, last));
		blendCorner(faces, point(BACK, last, last), point(LEFT, 0, last), point(DOWN, 0, last));
	}

	private static void blendEdge(
		BufferedImage[] faces,
		int firstFace,
		Edge firstEdge,
		int secondFace,
		Edge secondEdge,
		boolean reversed,
		int last
	) {
		// Index runs from 1 to last - 1 so corner pixels are left for blendCorner's three-way
		// average; with reversed, index 1 on the first edge meets last - 1 on the second.
		for (int index = 1; index < last; index++) {
			Point first = firstEdge.point(firstFace, index, last);
			Point second = secondEdge.point(secondFace, reversed ? last - index : index, last);
			// Both pixels receive the same averaged colour, so the seam reads identically from
			// either face.
			int color = average(faces[first.face()].getRGB(first.x(), first.y()), faces[second.face()].getRGB(second.x(), second.y()));
			faces[first.face()].setRGB(first.x(), first.y(), color);
			faces[second.face()].setRGB(second.x(), second.y(), color);
		}
	}

	/**
	 * All three pixels are read before any is written, so the average uses the colours left by the
	 * edge pass, which never touches corners.
	 */
	private static void blendCorner(BufferedImage[] faces, Point first, Point second, Point third) {
		int color = average(
			faces[first.face()].getRGB(first.x(), first.y()),
			faces[second.face()].getRGB(second.x(), second.y()),
			faces[third.face()].getRGB(third.x(), third.y())
		);
		faces[first.face()].setRGB(first.x(), first.y(), color);
		faces[second.face()].setRGB(second.x(), second.y(), color);
		faces[third.face()].setRGB(third.x(), third.y(), color);
	}

	/**
	 * Sums each 8-bit channel separately and divides rounding to nearest: adding length / 2 first
	 * turns reds 10 and 13 into (23 + 1) / 2 = 12, and alphas 255, 255, 0 into (510 + 1) / 3 =
	 * 170. Alpha is taken with >>> so a set top bit is not sign-extended.
	 */
	private static int average(int... colors) {
		int alpha = 0;
		int red = 0;
		int green = 0;
		int blue = 0;
		for (int color : colors) {
			alpha += color >>> 24;
			red += (color >>> 16) & 0xFF;
			green += (color >>> 8) & 0xFF;
			blue += color & 0xFF;
		}

		int rounding = colors.length / 2;
		return (((alpha + rounding) / colors.length) << 24)
			| (((red + rounding) / colors.length) << 16)
			| (((green + rounding) / colors.length) << 8)
			| ((blue + rounding) / colors.length);
	}

	private static Point point(int face, int x, int y) {
		return new Point(face, x, y);
	}

	/**
	 * Requires exactly CubemapStitcher.FACE_COUNT non-null faces, all square and of one size, and
	 * at least 2 so the first and last rows and columns differ; returns that size.
	 */
	private static int validate(BufferedImage[] faces) {
		Objects.requireNonNull(faces, "faces");
		if (faces.length != CubemapStitcher.FACE_COUNT) {
			throw new IllegalArgumentException("Expected exactly six cubemap faces, got " + faces.length);
		}

		int size = -1;
		for (int face = 0; face < faces.length; face++) {
			BufferedImage image = Objects.requireNonNull(faces[face], "faces[" + face + "]");
			if (image.getWidth() != image.getHeight()) {
				throw new IllegalArgumentException("Cubemap face " + face + " is not square");
			}
			if (size < 0) {
				size = image.getWidth();
			} else if (size != image.getWidth()) {
				throw new IllegalArgumentException("All cubemap faces must have the same dimensions");
			}
		}
		if (size < 2) {
			throw new IllegalArgumentException("Cubemap faces must be at least 2 × 2");
		}
		return size;
	}

	/**
	 * Maps a position along one edge of a face to pixel coordinates: LEFT and RIGHT walk down
	 * column 0 or last, TOP and BOTTOM walk across row 0 or last.
	 */
	private enum Edge {
		LEFT { @Override Point point(int face, int index, int last) { return new Point(face, 0, index); } },
		RIGHT { @Override Point point(int face, int index, int last) { return new Point(face, last, index); } },
		TOP { @Override Point point(int face, int index, int last) { return new Point(face, index, 0); } },
		BOTTOM { @Override Point point(int face, int index, int last) { return new Point(face, index, last); } };

		abstract Point point(int face, int index, int last);
	}

	/**
	 * A pixel location: index into the faces array plus x and y.
	 */
	private record Point(int face, int x, int y) {
	}
}
