/*
 * Turns a face size and supersampling factor into render sizes: each face is rendered about 9/8
 * larger per side, and the field of view is widened so that a centered cropSize square spans
 * exactly 90 degrees.
 */
package dev.dorrelia.capture;

public record CaptureGeometry(
        int faceSize,
        int supersampling,
        int renderSize,
        int readbackSize,
        int cropSize,
        float fieldOfView
) {
    public static final int MAX_RENDER_SIZE = 4096;
    private static final int OVERSCAN_NUMERATOR = 9;
    private static final int OVERSCAN_DENOMINATOR = 8;

    public static CaptureGeometry calculate(int faceSize, int supersampling) {
        if (faceSize <= 0) {
            throw new IllegalArgumentException("Face size must be positive");
        }
        if (supersampling <= 0) {
            throw new IllegalArgumentException("Supersampling must be positive");
        }
        // This is multiplied as a long so the product cannot overflow, and it caps faceSize at
        // 4096, so faceSize * 9 below fits in an int.
        if ((long) faceSize * supersampling > MAX_RENDER_SIZE) {
            throw new IllegalArgumentException("Capture exceeds the maximum render size");
        }

        // For example, faceSize 100 gives ceil(900 / 8) = 113; the border of 13 is odd, so the
        // size becomes 114.
        int desiredReadbackSize = Math.ceilDiv(faceSize * OVERSCAN_NUMERATOR, OVERSCAN_DENOMINATOR);
        // Keep the border around the crop even so it can be split equally on both sides
        if (((desiredReadbackSize - faceSize) & 1) != 0) {
            desiredReadbackSize++;
        }

        // The render is readbackSize * supersampling pixels wide, so readbackSize is capped here;
        // for example, faceSize 4096 at 1x is capped to 4096 and its crop shrinks to 4096 * 8 / 9
        // = 3640.
        int readbackSize = Math.min(desiredReadbackSize, MAX_RENDER_SIZE / supersampling);
        int cropSize;
        if (readbackSize == desiredReadbackSize) {
            cropSize = faceSize;
        } else {
            cropSize = readbackSize * OVERSCAN_DENOMINATOR / OVERSCAN_NUMERATOR;
            if (((readbackSize - cropSize) & 1) != 0) {
                cropSize--;
            }
        }
        if (cropSize <= 0 || cropSize > readbackSize) {
            throw new IllegalStateException("Could not calculate a valid panorama crop");
        }

        // For example, readback 1152 with crop 1024 gives 2 * atan(1.125), about 96.7 degrees.
        float fieldOfView = (float) Math.toDegrees(2.0D * Math.atan((double) readbackSize / cropSize));
        return new CaptureGeometry(
                faceSize,
                supersampling,
                readbackSize * supersampling,
                readbackSize,
                cropSize,
                fieldOfView
        );
    }
}
