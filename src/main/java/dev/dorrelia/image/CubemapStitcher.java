/*
 * Resamples six cubemap faces into one equirectangular image four face widths wide and two high.
 * stitch validates the faces, then for each output pixel turns its centre into a latitude and
 * longitude, builds the unit view direction, lets project pick the face whose axis dominates with
 * coordinates in -1..1, and reads the colour there through sampleBilinear. The middle column looks
 * along +Z onto FRONT, with longitude near -π at the left edge and near +π at the right.
 */
package dev.dorrelia.image;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Objects;

/**
 * Converts six cubemap faces into an equirectangular panorama.
 */
public final class CubemapStitcher {
	/**
	 * Required face count, also checked by CubemapSeamBlender.
	 */
	public static final int FACE_COUNT = 6;

	private static final int FRONT = 0;
	private static final int RIGHT = 1;
	private static final int BACK = 2;
	private static final int LEFT = 3;
	private static final int UP = 4;
	private static final int DOWN = 5;

	private CubemapStitcher() {
	}

	/**
	 * @param faces exactly six square images in Minecraft's cubemap order
	 *              (Front, Right, Back, Left, Top, Bottom)
	 * @return a 2:1 equirectangular panorama
	 */
	public static BufferedImage stitch(List<BufferedImage> faces) {
		Objects.requireNonNull(faces, "faces");
		// Copies the list into an array and uses the varargs overload, so the same validation
		// applies.
		return stitch(faces.toArray(BufferedImage[]::new));
	}

	/**
	 * @param faces exactly six square images in Minecraft's cubemap order
	 *              (Front, Right, Back, Left, Top, Bottom)
	 * @return a 2:1 equirectangular panorama
	 */
	public static BufferedImage stitch(BufferedImage... faces) {
		int faceSize = validateFaces(faces);
		// multiplyExact throws ArithmeticException rather than wrapping on overflow; a face size
		// of 256 gives a 1024 × 512 output.
		int outputWidth = Math.multiplyExact(faceSize, 4);
		int outputHeight = Math.multiplyExact(faceSize, 2);
		BufferedImage output = new BufferedImage(outputWidth, outputHeight, BufferedImage.TYPE_INT_ARGB);

		for (int y = 0; y < outputHeight; y++) {
			// Latitude at the row's centre runs from just under +π/2 on the top row to just above
			// -π/2 on the bottom, so the top of the image looks along +Y.
			double latitude = Math.PI * (0.5D - ((y + 0.5D) / outputHeight));
			double cosLatitude = Math.cos(latitude);
			double directionY = Math.sin(latitude);

			for (int x = 0; x < outputWidth; x++) {
				// Longitude at the column's centre spans -π to +π; at 0 the direction has no X
				// part and positive Z, and at +π/2 it points along +X onto RIGHT.
				double longitude = (Math.PI * 2.0D * ((x + 0.5D) / outputWidth)) - Math.PI;
				// Scaling by cosLatitude keeps the direction unit length, so the component project
				// divides by is never zero.
				double directionX = Math.sin(longitude) * cosLatitude;
				double directionZ = Math.cos(longitude) * cosLatitude;
				FaceCoordinate coordinate = project(directionX, directionY, directionZ);
				output.setRGB(x, y, sampleBilinear(faces[coordinate.face()], coordinate.u(), coordinate.v()));
			}
		}
		return output;
	}

	private static int validateFaces(BufferedImage[] faces) {
		Objects.requireNonNull(faces, "faces");
		if (faces.length != FACE_COUNT) {
			throw new IllegalArgumentException("Expected exactly six cubemap faces, got " + faces.length);
		}

		int faceSize = -1;
		for (int index = 0; index < faces.length; index++) {
			BufferedImage face = Objects.requireNonNull(faces[index], "faces[" + index + "]");
			if (face.getWidth() != face.getHeight()) {
				throw new IllegalArgumentException("Cubemap face " + index + " is not square");
			}
			if (faceSize == -1) {
				faceSize = face.getWidth();
			} else if (face.getWidth() != faceSize) {
				throw new IllegalArgumentException("All cubemap faces must have the same dimensions");
			}
		}
		// Only zero-width faces fail here; a 1 × 1 face is accepted, unlike in CubemapSeamBlender.
		if (faceSize <= 0) {
			throw new IllegalArgumentException("Cubemap faces must not be empty");
		}
		return faceSize;
	}

	/**
	 * Chooses the face whose axis has the largest absolute component, testing X, then Y, then Z,
	 * so ties on a cube edge go to the earlier axis. Dividing by that component puts u and v in
	 * -1..1; direction (1, 0, 0) gives RIGHT with u = 0 and v = 0, its centre. Side faces negate y
	 * because v = -1 maps to pixel row 0.
	 */
	private static FaceCoordinate project(double x, double y, double z) {
		double absoluteX = Math.abs(x);
		double absoluteY = Math.abs(y);
		double absoluteZ = Math.abs(z);

		if (absoluteX >= absoluteY && absoluteX >= absoluteZ) {
			if (x >= 0.0D) {
				return new FaceCoordinate(RIGHT, -z / absoluteX, -y / absoluteX);
			}
			return new FaceCoordinate(LEFT, z / absoluteX, -y / absoluteX);
		}
		if (absoluteY >= absoluteX && absoluteY >= absoluteZ) {
			if (y >= 0.0D) {
				return new FaceCoordinate(UP, x / absoluteY, z / absoluteY);
			}
			return new FaceCoordinate(DOWN, x / absoluteY, -z / absoluteY);
		}
		if (z >= 0.0D) {
			return new FaceCoordinate(FRONT, x / absoluteZ, -y / absoluteZ);
		}
		return new FaceCoordinate(BACK, -x / absoluteZ, -y / absoluteZ);
	}

	/**
	 * Maps u and v from -1..1 to 0..size - 1 so -1 and +1 land on the first and last pixel
	 * centres; with size 256, u = 0 gives pixelX 127.5, reading columns 127 and 128 at weight 0.5
	 * each.
	 */
	private static int sampleBilinear(BufferedImage image, double normalizedU, double normalizedV) {
		double pixelX = clamp((normalizedU + 1.0D) * 0.5D, 0.0D, 1.0D) * (image.getWidth() - 1);
		double pixelY = clamp((normalizedV + 1.0D) * 0.5D, 0.0D, 1.0D) * (image.getHeight() - 1);
		int x0 = (int) Math.floor(pixelX);
		int y0 = (int) Math.floor(pixelY);
		// At the far edge x0 is already the last column, so x1 is held there instead of leaving
		// the image; a 1 × 1 face always reads pixel (0, 0).
		int x1 = Math.min(x0 + 1, image.getWidth() - 1);
		int y1 = Math.min(y0 + 1, image.getHeight() - 1);
		double xWeight = pixelX - x0;
		double yWeight = pixelY - y0;

		int topLeft = image.getRGB(x0, y0);
		int topRight = image.getRGB(x1, y0);
		int bottomLeft = image.getRGB(x0, y1);
		int bottomRight = image.getRGB(x1, y1);
		int alpha = interpolateChannel(topLeft, topRight, bottomLeft, bottomRight, 24, xWeight, yWeight);
		int red = interpolateChannel(topLeft, topRight, bottomLeft, bottomRight, 16, xWeight, yWeight);
		int green = interpolateChannel(topLeft, topRight, bottomLeft, bottomRight, 8, xWeight, yWeight);
		int blue = interpolateChannel(topLeft, topRight, bottomLeft, bottomRight, 0, xWeight, yWeight);
		return (alpha << 24) | (red << 16) | (green << 8) | blue;
	}

	/**
	 * The four weights sum to 1, so the rounded result stays within 0..255 and can be shifted back
	 * into place without masking.
	 */
	private static int interpolateChannel(
		int topLeft,
		int topRight,
		int bottomLeft,
		int bottomRight,
		int shift,
		double xWeight,
		double yWeight
	) {
		double inverseX = 1.0D - xWeight;
		double inverseY = 1.0D - yWeight;
		double value =
			((topLeft >>> shift) & 0xFF) * inverseX * inverseY
				+ ((topRight >>> shift) & 0xFF) * xWeight * inverseY
				+ ((bottomLeft >>> shift) & 0xFF) * inverseX * yWeight
				+ ((bottomRight >>> shift) & 0xFF) * xWeight * yWeight;
		return (int) Math.round(value);
	}

	/**
	 * Used by sampleBilinear to keep the normalised position within 0..1 so pixel indices stay
	 * inside the image.
	 */
	private static double clamp(double value, double minimum, double maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	/**
	 * Face index with normalised u and v in -1..1, as produced by project.
	 */
	private record FaceCoordinate(int face, double u, double v) {
	}
}
