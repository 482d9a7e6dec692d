/*
 * Casting a class_4184 instance to this interface lets client code call its rotation and position
 * setters directly; the dorreLia$ prefix keeps these added names apart from the target's own
 * methods.
 */
package dev.dorrelia.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the camera's rotation and position setters. */
@Mixin(class_4184.class)
@Environment(EnvType.CLIENT)
public interface CameraAccessor {
    @Invoker("method_19325")
    void dorreLia$setRotation(float yaw, float pitch);

    @Invoker("method_19322")
    void dorreLia$setPosition(class_243 position);
}
