// Stand-in for Minecraft's game options: key bindings and the resource-pack lists of options.txt.
package net.minecraft;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class class_315 {
    private static final Gson GSON = new Gson();
    private static final String RESOURCE_PACKS = "resourcePacks:";
    public final List<String> field_1887 = new ArrayList<>();
    public final List<String> field_1846 = new ArrayList<>();
    public final List<class_304> keyBindings = new ArrayList<>();
    private final Path file;

    public class_315(Path file) {
        this.file = file;
        try {
            if (Files.isRegularFile(file)) {
                // Only the resourcePacks line is read; incompatibleResourcePacks and every other
                // option are ignored.
                Files.readAllLines(file).stream().filter(line -> line.startsWith(RESOURCE_PACKS)).forEach(line ->
                        JsonParser.parseString(line.substring(RESOURCE_PACKS.length())).getAsJsonArray()
                                .forEach(id -> field_1887.add(id.getAsString())));
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public void method_1640() {
        try {
            Files.createDirectories(file.getParent());
            // Writes only the two pack lists and drops any other line of the file, where the game
            // writes every option.
            Files.writeString(file, RESOURCE_PACKS + GSON.toJson(field_1887) + "\nincompatibleResourcePacks:"
                    + GSON.toJson(field_1846) + "\n");
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** As the game does: takes the lists from the manager's enabled packs, saves them, and reloads if they changed. */
    public void method_49598(class_3283 packs) {
        List<String> before = List.copyOf(field_1887);
        field_1887.clear();
        field_1846.clear();
        for (class_3288 pack : packs.method_14444()) {
            if (!pack.method_14465()) {
                field_1887.add(pack.method_14463());
            }
        }
        method_1640();
        if (!before.equals(field_1887)) {
            class_310.method_1551().method_1521();
        }
    }
}
