/*
 * Casting a class_757 instance to this interface lets client code read its field_4009 flag through
 * a generated getter without modifying it.
 */
package dev.dorrelia.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the game renderer's block-outline flag. */
@Mixin(class_757.class)
@Environment(EnvType.CLIENT)
public interface GameRendererAccessor {
    @Accessor("field_4009")
    boolean dorreLia$getRenderBlockOutline();
}
