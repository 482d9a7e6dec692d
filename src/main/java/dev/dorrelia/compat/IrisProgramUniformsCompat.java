/*
 * Forces Iris to re-evaluate its per-frame uniforms by writing Integer.MIN_VALUE into the int
 * field lastFrame of a given program-uniforms object. The field is found by reflection and cached
 * together with the runtime class it was found for; a call with a different class searches again
 * and replaces the cache. Any failure sets disabled, after which every later call returns at once,
 * so the refresh simply stops while capture continues.
 */
package dev.dorrelia.compat;

import dev.dorrelia.DorreLiaClient;

import java.lang.reflect.Field;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class IrisProgramUniformsCompat {
	private static volatile Class<?> runtimeClass;
	private static volatile Field lastFrame;
	private static volatile boolean disabled;

	private IrisProgramUniformsCompat() {
	}

	public static void forcePerFrameRefresh(Object programUniforms) {
		if (disabled) {
			return;
		}
		try {
			// A null argument also lands in the catch and disables the feature for the rest of the
			// session.
			findLastFrame(programUniforms.getClass()).setInt(programUniforms, Integer.MIN_VALUE);
		} catch (Throwable throwable) {
			disabled = true;
			DorreLiaClient.LOGGER.warn("Iris changed its per-frame uniform cache; continuing panorama capture without the optional per-face refresh", throwable);
		}
	}

	private static Field findLastFrame(Class<?> type) throws NoSuchFieldException {
		Field cached = lastFrame;
		// Lock-free fast path. The field and its class are two separate volatile reads, and both
		// must match before the cached field is reused.
		if (cached != null && runtimeClass == type) {
			return cached;
		}

		synchronized (IrisProgramUniformsCompat.class) {
			// Re-checks under the lock so two threads missing the cache together do only one
			// search.
			cached = lastFrame;
			if (cached != null && runtimeClass == type) {
				return cached;
			}

			for (Class<?> current = type; current != null; current = current.getSuperclass()) {
				try {
					Field field = current.getDeclaredField("lastFrame");
					// setInt needs a real int field. A wrong type or an inaccessible field throws
					// inside the try and is swallowed, so superclasses are still searched.
					if (field.getType() != int.class || !field.trySetAccessible()) {
						throw new NoSuchFieldException("Iris ProgramUniforms.lastFrame is not an accessible int");
					}
					runtimeClass = type;
					lastFrame = field;
					return field;
				} catch (NoSuchFieldException ignored) {
				}
			}
		}
		throw new NoSuchFieldException("Iris ProgramUniforms.lastFrame");
	}
}
