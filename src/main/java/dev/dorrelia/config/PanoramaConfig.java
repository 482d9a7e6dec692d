/*
 * Capture settings mapped to and from JSON by Gson. validate snaps each field to an allowed value.
 */
package dev.dorrelia.config;

import dev.dorrelia.capture.CaptureGeometry;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class PanoramaConfig {
	public int faceResolution = 1024;
	public int supersampling = 2;
	public int warmupFramesPerFace = 1;
	public boolean autoEnableResourcePacks = true;

	public void validate() {
		faceResolution = switch (faceResolution) {
			case 512, 1024, 2048 -> faceResolution;
			default -> 1024;
		};
		supersampling = switch (supersampling) {
			case 1, 2, 4 -> supersampling;
			default -> 2;
		};
		// Halves supersampling until the render size fits the limit or supersampling reaches 1.
		// For example, 2048 × 4 drops to 2048 × 2 and then to 2048 × 1 for as long as each product
		// still exceeds MAX_RENDER_SIZE.
		while (faceResolution * supersampling > CaptureGeometry.MAX_RENDER_SIZE && supersampling > 1) {
			supersampling /= 2;
		}
		// Keeps between 0 and 3 warm-up frames; for example, 7 becomes 3 and -1 becomes 0.
		warmupFramesPerFace = Math.clamp(warmupFramesPerFace, 0, 3);
	}
}
