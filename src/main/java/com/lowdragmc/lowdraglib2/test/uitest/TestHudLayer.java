/*
 * Holds at most one `ModularUI` in a static slot and, in a development environment only, registers
 * a HUD layer above all others that returns the slot's current value each time it is asked. `show`
 * and `hide` swap what the layer returns without registering it again. `show` removes any previous
 * UI first, and `hide` clears the slot before calling `onRemoved` on the UI it held.
 */
package com.lowdragmc.lowdraglib2.test.uitest;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.gui.hud.ModularHudLayer;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

import org.jetbrains.annotations.Nullable;

/**
 * A HUD layer that draws whatever {@link ModularUI} a scenario has shown on it.
 * <p>
 * Registered above every layer, so nothing vanilla draws can end up in front of the widgets.
 * It is only registered in a development environment.
 */
@EventBusSubscriber(modid = "ldlib2", value = Dist.CLIENT)
public final class TestHudLayer {
    @Nullable
    private static ModularUI shown;

    private TestHudLayer() {}

    @SubscribeEvent
    public static void register(RegisterGuiLayersEvent event) {
        if (Platform.isDevEnv()) {
            // The lambda reads `shown` on every call rather than capturing a UI, so later `show`
            // and `hide` calls take effect on this one layer.
            event.registerAboveAll(LDLib2.id("uitest_hud"), (ModularHudLayer) () -> shown);
        }
    }

    static void show(ModularUI ui) {
        // Replacing a UI calls `onRemoved` on the old one before the new one is stored.
        hide();
        shown = ui;
    }

    static void hide() {
        var ui = shown;
        // Cleared before `onRemoved` runs, so the layer no longer hands out a UI that is being
        // removed.
        shown = null;
        if (ui != null) {
            ui.onRemoved();
        }
    }
}
