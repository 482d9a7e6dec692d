/*
 * Replaces the result of class_757's method_3196 with the field of view supplied by
 * PanoramaCaptureContext, and leaves the original method to run whenever the context gives no
 * usable value.
 */
package dev.dorrelia.mixin.client;

import dev.dorrelia.capture.PanoramaCaptureContext;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class GameRendererFovMixin {
    @Inject(method = "method_3196", at = @At("HEAD"), cancellable = true)
    private void dorreLia$useOverscanFov(
            class_4184 camera,
            float partialTick,
            boolean useFovSetting,
            CallbackInfoReturnable<Float> callback
    ) {
        float fov = PanoramaCaptureContext.currentFieldOfView();
        // A NaN or infinite value means no override, so the original method runs; any finite value
        // cancels it and is returned unchanged, and the camera, tick and setting arguments are
        // ignored.
        if (Float.isFinite(fov)) {
            callback.setReturnValue(fov);
        }
    }
}
