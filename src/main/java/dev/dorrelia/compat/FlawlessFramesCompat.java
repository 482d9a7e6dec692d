/*
 * Collects the per-renderer toggle callbacks that a registrar hands out and broadcasts the capture
 * state to all of them. accept asks the registrar for a toggle under this mod's id and stores it.
 * A toggle that arrives while capture is active is switched on immediately. setActive records the
 * state and pushes it to every stored toggle, catching each failure so the remaining toggles still
 * get the call.
 */
package dev.dorrelia.compat;

import dev.dorrelia.DorreLiaClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class FlawlessFramesCompat implements Consumer<Function<String, Consumer<Boolean>>> {
	/**
	 * A copy-on-write list lets setActive iterate while accept adds toggles from another thread.
	 */
	private static final List<Consumer<Boolean>> TOGGLES = new CopyOnWriteArrayList<>();
	private static volatile boolean active;

	@Override
	public void accept(Function<String, Consumer<Boolean>> registrar) {
		Consumer<Boolean> toggle = registrar.apply(DorreLiaClient.MOD_ID);
		if (toggle != null) {
			TOGGLES.add(toggle);
			if (active) {
				toggle.accept(true);
			}
		}
	}

	public static void setActive(boolean enabled) {
		active = enabled;
		for (Consumer<Boolean> toggle : TOGGLES) {
			try {
				toggle.accept(enabled);
			} catch (Throwable throwable) {
				DorreLiaClient.LOGGER.warn("A renderer rejected the flawless-frames capture toggle", throwable);
			}
		}
	}
}
