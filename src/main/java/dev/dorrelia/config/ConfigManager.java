/*
 * Loads the Panorama Studio JSON config once, during class initialization, from the loader's
 * config directory, and serves that single in-memory instance. save writes it back after
 * validating. Both load and save call validate, so the stored and returned values stay within the
 * allowed sets. A missing, empty or unreadable file falls back to defaults, and read errors are
 * logged.
 */
package dev.dorrelia.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.dorrelia.DorreLiaClient;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public final class ConfigManager {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("panorama_studio.json");
	/**
	 * Static initializers run in textual order, so GSON and PATH must stay above this line.
	 * Otherwise load would see them as null.
	 */
	private static PanoramaConfig config = load();

	private ConfigManager() {
	}

	public static PanoramaConfig get() { return config; }

	public static void save() {
		// Validating before writing keeps out-of-range values edited in memory from being
		// persisted.
		config.validate();
		try {
			Files.createDirectories(PATH.getParent());
			try (Writer writer = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) {
				GSON.toJson(config, writer);
			}
		} catch (IOException exception) {
			DorreLiaClient.LOGGER.error("Could not save Panorama Studio config", exception);
		}
	}

	private static PanoramaConfig load() {
		if (Files.isRegularFile(PATH)) {
			try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
				// Gson returns null for an empty document, which falls through to defaults.
				PanoramaConfig parsed = GSON.fromJson(reader, PanoramaConfig.class);
				if (parsed != null) {
					parsed.validate();
					return parsed;
				}
			} catch (Exception exception) {
				DorreLiaClient.LOGGER.warn("Could not read Panorama Studio config; using defaults", exception);
			}
		}
		PanoramaConfig defaults = new PanoramaConfig();
		defaults.validate();
		return defaults;
	}
}
