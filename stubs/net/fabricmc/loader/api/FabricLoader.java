// Stand-in for Fabric Loader: knows the installed mods, their fabric.mod.json entry points and the config folder.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import net.minecraft.class_2561;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Set<String> mods = new CopyOnWriteArraySet<>(List.of("minecraft", "java", "fabricloader", "fabric-api"));
    private final List<JsonObject> metadata = new ArrayList<>();
    private Path gameDir = Path.of(".");

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** Reads every fabric.mod.json on the class path and the English texts of those mods; other mods count as installed. */
    public void start(Path gameDir, Collection<String> otherMods) {
        this.gameDir = gameDir;
        mods.addAll(otherMods);
        try {
            // Mods come only from fabric.mod.json files on the system class path, whereas Fabric
            // Loader also scans the game's mods folder.
            for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
                try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                    metadata.add(mod);
                    String id = mod.get("id").getAsString();
                    mods.add(id);
                    try (InputStream lang = ClassLoader.getSystemResourceAsStream("assets/" + id + "/lang/en_us.json")) {
                        if (lang != null) {
                            JsonParser.parseReader(new InputStreamReader(lang, StandardCharsets.UTF_8)).getAsJsonObject()
                                    .entrySet().forEach(entry -> class_2561.LANGUAGE.put(entry.getKey(), entry.getValue().getAsString()));
                        }
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public boolean isModLoaded(String id) {
        return mods.contains(id);
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (JsonObject mod : metadata) {
            JsonObject all = mod.getAsJsonObject("entrypoints");
            if (all == null || !all.has(key)) {
                continue;
            }
            for (JsonElement entry : all.getAsJsonArray(key)) {
                try {
                    // Each entry is read as a plain class name, whereas Fabric Loader also accepts
                    // object entries with a language adapter and Class::member references, which
                    // fail here.
                    entrypoints.add(type.cast(Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("Could not create entry point " + entry, exception);
                }
            }
        }
        return entrypoints;
    }
}
