/*
 * Registers a J key binding that opens DorreLiaScreen, and offers requestCapture, which checks
 * that a world is loaded and that no capture is busy before starting one through the shared
 * PanoramaCaptureService. Each outcome is handled back on the client through client.execute, where
 * a chat message is shown and one of the two callbacks runs.
 */
package dev.dorrelia;

import dev.dorrelia.capture.PanoramaCaptureService;
import dev.dorrelia.data.PanoramaRecord;
import dev.dorrelia.gui.DorreLiaScreen;

import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public final class DorreLiaClient implements ClientModInitializer {
    public static final String MOD_ID = "panorama_studio";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private static class_304 openGalleryKey;

    @Override
    public void onInitializeClient() {
        class_304.class_11900 category = class_304.class_11900.method_74698(
                class_2960.method_60655(MOD_ID, "general")
        );
        // The binding is stored so that the tick listener registered below can poll it.
        openGalleryKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.panorama_studio.open_gallery",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_J,
                category
        ));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Looping until method_1436 returns false handles every press it reports in this tick,
            // not just the first.
            while (openGalleryKey.method_1436()) {
                client.method_1507(new DorreLiaScreen(client.field_1755));
            }
        });

        LOGGER.info("Panorama Studio initialized");
    }

    /**
     * The callbacks may run synchronously when a precondition fails, or later on the client thread
     * once the capture finishes, so callers must handle both cases.
     */
    public static void requestCapture(
            class_310 client,
            Consumer<PanoramaRecord> onSuccess,
            Consumer<Throwable> onFailure
    ) {
        if (client.field_1724 == null || client.field_1687 == null) {
            onFailure.accept(new IllegalStateException("Join a world before taking a panorama"));
            return;
        }

        // A second request is rejected up front rather than starting a parallel capture; the
        // player is told in chat before onFailure runs.
        if (PanoramaCaptureService.getInstance().isBusy()) {
            client.field_1724.method_7353(class_2561.method_43471("panorama_studio.capture.busy"), false);
            onFailure.accept(new IllegalStateException("A panorama is already being processed"));
            return;
        }

        client.field_1724.method_7353(class_2561.method_43471("panorama_studio.capture.started"), false);
        // whenComplete can fire on whichever thread completed the future, so all handling is
        // posted through client.execute before it touches the player or the callbacks.
        PanoramaCaptureService.getInstance().capture(client).whenComplete((record, throwable) ->
                client.execute(() -> {
                    if (throwable != null) {
                        // A failure in a dependent stage arrives wrapped in CompletionException,
                        // so it is unwrapped and callers and the chat message see the real cause.
                        Throwable cause = throwable instanceof CompletionException
                                && throwable.getCause() != null
                                ? throwable.getCause()
                                : throwable;
                        // An exception may have no message, so its class name is shown instead of
                        // null.
                        String message = cause.getMessage() == null
                                ? cause.getClass().getSimpleName()
                                : cause.getMessage();
                        // Checked again because the player may have left the world during the
                        // capture; the callback still fires either way.
                        if (client.field_1724 != null) {
                            client.field_1724.method_7353(
                                    class_2561.method_43469("panorama_studio.capture.failed", message),
                                    false
                            );
                        }
                        onFailure.accept(cause);
                        return;
                    }

                    if (client.field_1724 != null) {
                        client.field_1724.method_7353(
                                class_2561.method_43469("panorama_studio.capture.success", record.name()),
                                false
                        );
                    }
                    onSuccess.accept(record);
                }));
    }
}
