/*
 * Builds cube-map texture contents from six square PNG faces in a capture folder, stacked into one
 * tall strip in LAYER_FACE_ORDER order. Loading stops with an empty result once close() sets the
 * disposed flag.
 */
package dev.dorrelia.render;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_10539;
import net.minecraft.class_1084;
import net.minecraft.class_11405;
import net.minecraft.class_12253;
import net.minecraft.class_2960;
import net.minecraft.class_3300;

@Environment(EnvType.CLIENT)
public final class FileCubeMapTexture extends class_11405 {
	// Capture face index for each cube map layer, in layer order.
	private static final int[] LAYER_FACE_ORDER = new int[]{1, 3, 5, 4, 0, 2};
	private final Path captureFolder;
	/**
	 * Volatile so a close() from another thread is seen by the repeated checks in method_65809,
	 * which then return class_10539.method_65870() instead of finishing.
	 */
	private volatile boolean disposed;
	// Set while the superclass applies contents, so its internal close() does not mark this texture disposed.
	private boolean applying;

	public FileCubeMapTexture(class_2960 identifier, Path captureFolder) {
		super(identifier);
		this.captureFolder = captureFolder;
	}

	public class_10539 method_65809(class_3300 resourceManager) throws IOException {
		if (this.disposed) return class_10539.method_65870();

		class_1011 strip = null;
		try {
			int faceSize = -1;
			// Layer n takes face_<LAYER_FACE_ORDER[n]>.png and is copied at offset layer *
			// faceSize along the strip, so with 256-pixel faces face_4 (layer 3) starts at 768 in
			// a strip 1536 long.
			for (int layer = 0; layer < LAYER_FACE_ORDER.length; layer++) {
				if (this.disposed) return class_10539.method_65870();

				Path facePath = this.captureFolder.resolve("face_" + LAYER_FACE_ORDER[layer] + ".png");
				// One missing face fails the whole load, and the finally block frees the partly
				// filled strip.
				if (!Files.isRegularFile(facePath)) {
					throw new IOException("Missing panorama face: " + facePath.getFileName());
				}

				try (InputStream input = Files.newInputStream(facePath); class_1011 face = class_1011.method_4309(input)) {
					if (this.disposed) return class_10539.method_65870();
					if (layer == 0) {
						faceSize = face.method_4307();
						// The first face fixes the size every later face must match.
						if (faceSize <= 0 || faceSize != face.method_4323()) {
							throw new IOException("Panorama faces must be non-empty square images");
						}
						strip = new class_1011(faceSize, faceSize * LAYER_FACE_ORDER.length, false);
					} else if (face.method_4307() != faceSize || face.method_4323() != faceSize) {
						throw new IOException("Panorama faces have different dimensions");
					}
					face.method_47594(strip, 0, 0, 0, layer * faceSize, faceSize, faceSize, false, true);
				}
			}

			if (this.disposed) return class_10539.method_65870();
			class_10539 contents = new class_10539(strip, new class_1084(true, false, class_12253.field_64077, 0.0F));
			// Clearing strip passes ownership to contents, so the finally block does not close the
			// returned image.
			strip = null;
			return contents;
		} finally {
			if (strip != null) strip.close();
		}
	}

	@Override
	public void method_65857(class_10539 contents) {
		// Contents arriving after disposal are never passed on, so they are closed here to free
		// them.
		if (this.disposed) {
			contents.close();
			return;
		}

		this.applying = true;
		try {
			super.method_65857(contents);
		} finally {
			this.applying = false;
		}
	}

	@Override
	public void close() {
		// A close() called while applying leaves disposed false, so later loads still run.
		if (!this.applying) this.disposed = true;
		super.close();
	}
}
