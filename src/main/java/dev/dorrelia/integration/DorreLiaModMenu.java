/*
 * Registers a Mod Menu integration whose config screen factory builds a DorreLiaScreen from the
 * parent screen that Mod Menu passes in.
 */
package dev.dorrelia.integration;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.dorrelia.gui.DorreLiaScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Optional Mod Menu entry point. */
@Environment(EnvType.CLIENT)
public final class DorreLiaModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return DorreLiaScreen::new;
    }
}
