/*
 * Tests the cube-map image helpers. CubemapSeamBlender.blend must leave every edge and corner
 * pixel equal on all faces that meet there. CubemapStitcher.stitch must lay six square faces out
 * in a 2:1 image. Both must refuse a wrong number of faces or wrong sizes. The seam check maps
 * each border pixel to an integer point on a cube of half-size size − 1 using FRAMES, then groups
 * the colours by point.
 */
package dev.dorrelia.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

class CubemapTest {
    // Per face (front, right, back, left, up, down): centre, then the directions of growing x and growing y,
    // as CubemapStitcher projects them.
    private static final int[][][] FRAMES = {
            {{0, 0, 1}, {1, 0, 0}, {0, -1, 0}},
            {{1, 0, 0}, {0, 0, -1}, {0, -1, 0}},
            {{0, 0, -1}, {-1, 0, 0}, {0, -1, 0}},
            {{-1, 0, 0}, {0, 0, 1}, {0, -1, 0}},
            {{0, 1, 0}, {1, 0, 0}, {0, 0, 1}},
            {{0, -1, 0}, {1, 0, 0}, {0, 0, -1}}
    };

    @Test
    void blendingMakesEveryEdgeAndCornerPixelEqualWhereFacesMeet() {
        // Pixel x maps to 2x − 6, so coordinates run -6, -4 … 6 and border pixels land exactly on
        // the cube edges at ±6.
        int size = 7;
        // A fixed seed makes the random faces the same on every run.
        Random random = new Random(7);
        BufferedImage[] faces = new BufferedImage[6];
        for (int face = 0; face < 6; face++) {
            faces[face] = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    faces[face].setRGB(x, y, random.nextInt());
                }
            }
        }
        // blend changes the given images in place; the checks below read the same objects.
        CubemapSeamBlender.blend(faces);

        Map<List<Integer>, List<Integer>> colours = new HashMap<>();
        int last = size - 1;
        for (int face = 0; face < 6; face++) {
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Only border pixels are checked; an inner pixel belongs to a single face.
                    if (x != 0 && y != 0 && x != last && y != last) {
                        continue;
                    }
                    List<Integer> point = new ArrayList<>();
                    for (int axis = 0; axis < 3; axis++) {
                        int[][] frame = FRAMES[face];
                        // Centre × last + x-direction × (2x − last) + y-direction × (2y − last);
                        // for example, pixel (0, 0) of the front face maps to (-6, 6, 6).
                        point.add(frame[0][axis] * last + frame[1][axis] * (2 * x - last) + frame[2][axis] * (2 * y - last));
                    }
                    colours.computeIfAbsent(point, unused -> new ArrayList<>()).add(faces[face].getRGB(x, y));
                }
            }
        }
        // 12 edges with size − 2 inner pixels each, plus 8 corners: 12 × 5 + 8 = 68 points.
        assertEquals(12 * (size - 2) + 8, colours.size());
        // Each point must carry a single colour across its faces: two faces on an edge, three at a
        // corner.
        colours.forEach((point, shared) -> assertEquals(1, shared.stream().distinct().count(), point.toString()));
    }

    @Test
    void stitchingLaysTheFacesOutAroundA2To1Panorama() {
        int[] colours = {0xFF100000, 0xFF200000, 0xFF300000, 0xFF400000, 0xFF500000, 0xFF600000};
        BufferedImage[] faces = new BufferedImage[6];
        for (int face = 0; face < 6; face++) {
            faces[face] = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    faces[face].setRGB(x, y, colours[face]);
                }
            }
        }
        // Faces of 8 pixels give a 32 × 16 image, twice as wide as it is tall.
        BufferedImage panorama = CubemapStitcher.stitch(List.of(faces));
        assertEquals(32, panorama.getWidth());
        assertEquals(16, panorama.getHeight());
        // Sampled along the middle row, x 0, 8, 16 and 24 show faces 2, 3, 0 and 1; above and
        // below face 0 at x 16, the top row shows face 4 and the bottom row face 5.
        assertEquals(colours[0], panorama.getRGB(16, 8));
        assertEquals(colours[1], panorama.getRGB(24, 8));
        assertEquals(colours[2], panorama.getRGB(0, 8));
        assertEquals(colours[3], panorama.getRGB(8, 8));
        assertEquals(colours[4], panorama.getRGB(16, 0));
        assertEquals(colours[5], panorama.getRGB(16, 15));
    }

    @Test
    void badFacesAreRefused() {
        BufferedImage face = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        BufferedImage other = new BufferedImage(5, 5, BufferedImage.TYPE_INT_ARGB);
        BufferedImage wide = new BufferedImage(5, 4, BufferedImage.TYPE_INT_ARGB);
        BufferedImage tiny = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        // stitch refuses five faces, and faces whose sizes differ.
        assertThrows(IllegalArgumentException.class, () -> CubemapStitcher.stitch(face, face, face, face, face));
        assertThrows(IllegalArgumentException.class, () -> CubemapStitcher.stitch(face, face, face, face, face, other));
        // blend refuses a non-square face, and 1×1 faces.
        assertThrows(IllegalArgumentException.class, () -> CubemapSeamBlender.blend(face, face, face, face, face, wide));
        assertThrows(IllegalArgumentException.class, () -> CubemapSeamBlender.blend(tiny, tiny, tiny, tiny, tiny, tiny));
    }
}
