/*
 * Edits the shared PanoramaConfig from ConfigManager through cycling buttons for face resolution,
 * supersampling, warm-up frames per face and automatic resource-pack enabling, plus a button that
 * opens a keybinds screen. Each button writes straight into the live config object. Nothing is
 * saved until the screen closes, when ConfigManager.save runs before returning to the parent.
 * Changes to resolution and supersampling call config.validate and then schedule one deferred
 * widget rebuild, so every button reads the possibly adjusted values again. Each frame, the header
 * shows the render size that CaptureGeometry computes from the current resolution and
 * supersampling.
 */
package dev.dorrelia.gui;

import dev.dorrelia.capture.CaptureGeometry;
import dev.dorrelia.config.ConfigManager;
import dev.dorrelia.config.PanoramaConfig;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_5676;
import net.minecraft.class_6599;
import net.minecraft.class_7919;

@Environment(EnvType.CLIENT)
public final class PanoramaSettingsScreen extends class_437 {
    private final class_437 parent;
    private boolean rebuildScheduled;

    public PanoramaSettingsScreen(class_437 parent) {
        super(class_2561.method_43471("panorama_studio.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // The buttons start from values read here, once per init. That is why a rebuild is needed
        // before they show values that validation changed.
        PanoramaConfig config = ConfigManager.get();
        // Widgets use a width of up to 360 while the drawn panel reaches 392, so the controls are
        // inset from the border.
        int panelWidth = Math.min(360, field_22789 - 32);
        int left = (field_22789 - panelWidth) / 2;
        int top = panelTop();
        // The first row starts 46 below the panel top, under the title at top+12 and the render
        // size at top+25. Rows are 24 apart, with extra gaps before the keybinds and done buttons.
        int y = top + 46;

        // Resolution choices are limited to 512, 1024 and 2048, each labelled as a square, for
        // example "1024 × 1024".
        method_37063(class_5676.method_32606(
                (Integer value) -> class_2561.method_43470(value + " × " + value), config.faceResolution)
                .method_32620(List.of(512, 1024, 2048))
                .method_32618(value -> class_7919.method_47407(
                        class_2561.method_43469("panorama_studio.settings.resolution.tooltip", value)))
                .method_32617(left, y, panelWidth, 20, class_2561.method_43471("panorama_studio.settings.resolution"),
                        (button, value) -> {
                            config.faceResolution = value;
                            // Validation runs right after the assignment, so any settings that
                            // depend on resolution are checked against the new value. The rebuild
                            // then refreshes every button's displayed value.
                            config.validate();
                            scheduleWidgetRebuild();
                        }));
        method_37063(class_5676.method_32606((Integer value) -> class_2561.method_43470(value + "×"),
                        config.supersampling)
                .method_32620(List.of(1, 2, 4))
                .method_32618(value -> class_7919.method_47407(
                        class_2561.method_43469("panorama_studio.settings.supersampling.tooltip", value)))
                .method_32617(left, y + 24, panelWidth, 20,
                        class_2561.method_43471("panorama_studio.settings.supersampling"),
                        (button, value) -> {
                            config.supersampling = value;
                            config.validate();
                            // If validation altered the chosen supersampling, it drops to 1 rather
                            // than keeping validate's value. For example, picking 4 that validate
                            // rejects leaves supersampling at 1.
                            if (config.supersampling != value) {
                                config.supersampling = 1;
                            }
                            scheduleWidgetRebuild();
                        }));
        // Warm-up frames range from 0 to 3 and are written directly, with no validate call and no
        // rebuild.
        method_37063(class_5676.method_32606((Integer value) -> class_2561.method_43470(Integer.toString(value)),
                        config.warmupFramesPerFace)
                .method_32620(List.of(0, 1, 2, 3))
                .method_32618(value -> class_7919.method_47407(
                        class_2561.method_43469("panorama_studio.settings.warmup.tooltip", value)))
                .method_32617(left, y + 48, panelWidth, 20,
                        class_2561.method_43471("panorama_studio.settings.warmup"),
                        (button, value) -> config.warmupFramesPerFace = value));
        method_37063(class_5676.method_32614(config.autoEnableResourcePacks)
                .method_32618(value -> class_7919.method_47407(class_2561.method_43471(
                        value ? "panorama_studio.settings.auto_enable.tooltip.on"
                                : "panorama_studio.settings.auto_enable.tooltip.off")))
                .method_32617(left, y + 72, panelWidth, 20,
                        class_2561.method_43471("panorama_studio.settings.auto_enable"),
                        (button, value) -> config.autoEnableResourcePacks = value));
        // Opens a screen built with this one as its parent and the client's options.
        method_37063(class_4185.method_46430(class_2561.method_43471("panorama_studio.settings.keybinds"),
                        button -> field_22787.method_1507(
                                new class_6599(this, field_22787.field_1690)))
                .method_46436(class_7919.method_47407(
                        class_2561.method_43471("panorama_studio.settings.keybinds.tooltip")))
                .method_46434(left, y + 104, panelWidth, 20).method_46431());
        // The done button goes through the close method, so it saves the config like any other
        // close.
        method_37063(class_4185.method_46430(class_5244.field_24334, button -> method_25419())
                .method_46434(left, y + 136, panelWidth, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        int panelWidth = Math.min(392, field_22789 - 16);
        int left = (field_22789 - panelWidth) / 2;
        int top = panelTop();
        PanoramaConfig config = ConfigManager.get();
        // The render size is recomputed from the config every frame, so the header updates as soon
        // as a value cycles, without waiting for the rebuild.
        int renderSize = CaptureGeometry.calculate(config.faceResolution, config.supersampling).renderSize();
        graphics.method_25294(left, top, left + panelWidth, top + 204, 0xB0181B24);
        graphics.method_73198(left, top, panelWidth, 204, 0xFF4B90C8);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, top + 12, 0xFFFFFFFF);
        graphics.method_27534(field_22793,
                class_2561.method_43469("panorama_studio.settings.render_size", renderSize),
                field_22789 / 2, top + 25, 0xFF9CC8E8);
        super.method_25394(graphics, mouseX, mouseY, delta);
    }

    private int panelTop() {
        // Centres the 204-pixel panel but keeps it at least 16 pixels from the top. A height of
        // 200 gives 16 instead of -2.
        return Math.max(16, (field_22790 - 204) / 2);
    }

    // Queues at most one widget rebuild, skipped if this screen is no longer shown.
    private void scheduleWidgetRebuild() {
        // Several changes within one tick share a single queued rebuild.
        if (rebuildScheduled) {
            return;
        }
        rebuildScheduled = true;
        field_22787.method_63588(() -> {
            // The flag is cleared before rebuilding so that later changes can queue a rebuild
            // again.
            rebuildScheduled = false;
            // Skips the rebuild if another screen, such as the keybinds screen, replaced this one
            // before the task ran.
            if (field_22787.field_1755 == this) {
                method_41843();
            }
        });
    }

    @Override
    public void method_25419() {
        // Saving happens here, before the screen leaves. It is the only point in this screen where
        // changes are written out.
        ConfigManager.save();
        field_22787.method_1507(parent);
    }
}
