/*
 * Shared test harness. start launches the game with a fresh temporary game directory and a config
 * file. run sends text commands and joins their printed output. reset closes the screen, leaves
 * the world and deletes the library and resource-pack folders between tests. panorama writes a
 * complete capture folder (six faces, a preview and metadata.json), so that tests need no real
 * capture, and count counts the output lines that contain a phrase. The static dir is set by start
 * and read by library, reset and the tests, so start must run before any other member.
 */
package dev.dorrelia;

import com.google.gson.Gson;

import dev.dorrelia.data.PanoramaMetadata;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.class_310;
import net.minecraft.client.main.Main;

/** Starts the game stand-in with the mod, once per test JVM (surefire forks one per test class), and plays it. */
final class Game {
    /**
     * Root of the temporary game directory; it is null until start has run.
     */
    static Path dir;

    private Game() {
    }

    /** Starts with small, quick captures (512 px faces, no supersampling or warm-up) unless config is given. */
    static class_310 start(String config, String... mods) throws Exception {
        dir = Files.createTempDirectory("panorama-studio");
        Files.createDirectories(dir.resolve("config"));
        // The config is written before Main.start so that the game reads it at launch.
        Files.writeString(dir.resolve("config/panorama_studio.json"), config != null ? config
                : "{\"faceResolution\": 512, \"supersampling\": 1, \"warmupFramesPerFace\": 0}");
        // --mods is passed only when mods are named, joined with commas.
        Main.start(mods.length == 0 ? new String[]{"--gameDir", dir.toString()}
                : new String[]{"--gameDir", dir.toString(), "--mods", String.join(",", mods)});
        return Main.client();
    }

    static String run(String... commands) throws InterruptedException {
        StringBuilder out = new StringBuilder();
        for (String command : commands) {
            // Outputs are appended in command order, so tests can compare indexOf positions across
            // several commands in one call.
            out.append(Main.command(command));
        }
        return out.toString();
    }

    static List<Path> files(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            // Closed by try-with-resources; the list follows the order of Files.list, which is not
            // specified.
            return files.toList();
        }
    }

    static Path library() {
        return dir.resolve("screenshots/panorama_studio");
    }

    /** Closes the screen, leaves the world and empties the library and resource-pack folder. */
    static void reset() throws IOException {
        Main.client().method_1507(null);
        Main.client().leave();
        for (Path folder : new Path[]{library(), dir.resolve("resourcepacks")}) {
            if (Files.exists(folder)) {
                try (Stream<Path> paths = Files.walk(folder)) {
                    // Reverse order puts each path's children before the path itself, so each
                    // directory is already empty when its turn comes.
                    paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            }
        }
    }

    /** A capture folder made by hand: face i is 8×8 of red (i + 1) * 40, with a 16×8 preview. */
    static Path panorama(String id, String name, String capturedAt, String server, String dimension) throws IOException {
        Path folder = Files.createDirectories(library().resolve(id));
        for (int face = 0; face < 6; face++) {
            // Face 0 gets red 40 and face 5 gets red 240, fully opaque; the viewer test reads
            // these values back.
            write(solid(8, 8, 0xFF000000 | (face + 1) * 40 << 16), folder.resolve("face_" + face + ".png"));
        }
        write(solid(16, 8, 0xFF3080C0), folder.resolve("preview.png"));
        // Position and the final argument are the same for every capture made here; only the five
        // parameters vary.
        Files.writeString(folder.resolve("metadata.json"), new Gson().toJson(new PanoramaMetadata(
                id, name, capturedAt, server, dimension, new PanoramaMetadata.Position(1.0D, 2.0D, 3.0D), 8)));
        return folder;
    }

    static BufferedImage solid(int width, int height, int colour) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, colour);
            }
        }
        return image;
    }

    static void write(BufferedImage image, Path path) throws IOException {
        ImageIO.write(image, "PNG", path.toFile());
    }

    static BufferedImage read(Path path) throws IOException {
        return ImageIO.read(path.toFile());
    }

    static long count(String text, String part) {
        // Counts lines, not occurrences: a line that contains the phrase twice counts once.
        return text.lines().filter(line -> line.contains(part)).count();
    }
}
