/*
 * Hooks the start of Iris's ProgramUniforms.update so that each new capture render token forces
 * one per-frame uniform refresh on that uniforms object. With @Pseudo and require = 0, a missing
 * target or method does not make the injection fail.
 */
package dev.dorrelia.mixin.client;

import dev.dorrelia.capture.PanoramaCaptureContext;
import dev.dorrelia.compat.IrisProgramUniformsCompat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Forces Iris to refresh per-frame uniforms whenever the capture render token changes. */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.gl.program.ProgramUniforms", remap = false)
@Environment(EnvType.CLIENT)
public abstract class IrisProgramUniformsMixin {
    /**
     * Kept per uniforms instance; starting at the inactive value means the first active token
     * always differs and triggers a refresh.
     */
    @Unique
    private long dorreLia$lastRenderToken = PanoramaCaptureContext.INACTIVE_RENDER_TOKEN;

    @Inject(method = "update", at = @At("HEAD"), require = 0, remap = false)
    private void dorreLia$refreshPerRenderUniforms(CallbackInfo callback) {
        long token = PanoramaCaptureContext.currentRenderToken();
        // The inactive token never forces a refresh, and later updates under the same token see an
        // equal value and skip, so each object refreshes once per token.
        if (token != PanoramaCaptureContext.INACTIVE_RENDER_TOKEN && token != dorreLia$lastRenderToken) {
            dorreLia$lastRenderToken = token;
            IrisProgramUniformsCompat.forcePerFrameRefresh(this);
        }
    }
}
