// Stand-in for Minecraft's resource-pack manager: the built-in vanilla pack and the zips and folders of the pack folder.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class class_3283 {
    private static final String VANILLA = "vanilla";
    private final Path folder;
    private final Map<String, class_3288> profiles = new LinkedHashMap<>();
    private List<class_3288> enabled = new ArrayList<>();

    public class_3283(Path folder) {
        this.folder = folder;
    }

    public void method_14445() {
        List<String> selection = enabled.stream().map(class_3288::method_14463).toList();
        profiles.clear();
        profiles.put(VANILLA, new class_3288(VANILLA, null));
        if (Files.isDirectory(folder)) {
            try (Stream<Path> paths = Files.list(folder)) {
                // Any subfolder or .zip is listed here without being read; Minecraft's provider
                // skips entries that lack valid pack metadata.
                paths.filter(path -> Files.isDirectory(path) || path.getFileName().toString().endsWith(".zip")).sorted()
                        .forEach(path -> profiles.put("file/" + path.getFileName(), new class_3288("file/" + path.getFileName(), path)));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        method_14447(selection);
    }

    public Collection<String> method_29206() {
        return List.copyOf(profiles.keySet());
    }

    public boolean method_29207(String id) {
        return profiles.containsKey(id);
    }

    public Collection<class_3288> method_14444() {
        return List.copyOf(enabled);
    }

    public void method_14447(Collection<String> ids) {
        List<class_3288> selection = new ArrayList<>();
        if (profiles.containsKey(VANILLA)) {
            selection.add(profiles.get(VANILLA));
        }
        ids.stream().map(profiles::get).filter(profile -> profile != null && !selection.contains(profile))
                .forEach(selection::add);
        enabled = selection;
    }

    public boolean method_49427(String id) {
        class_3288 profile = profiles.get(id);
        if (profile == null || enabled.contains(profile)) {
            return false;
        }
        enabled = new ArrayList<>(enabled);
        enabled.add(profile);
        return true;
    }
}
