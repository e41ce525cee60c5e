/*
 * A dev-only client scenario that runs batched UI rendering comparisons with an Iris shader pack
 * active, and skips unless Iris is loaded and its selected pack exists. It stores whether shaders
 * were on, turns them on, waits until the pack is in use, then drops the `UIDrawBatcher` buffers.
 * It then runs the shared widget and code scenes from `UIBatchingEquivalenceScenario`, shows the
 * widget scene on the HUD through `TestHudLayer`, and compares after 30 frames. Steps pass state
 * to the teardowns through `ctx.put` and `ctx.state()` under the two key constants.
 */
package com.lowdragmc.lowdraglib2.test.uitest;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.batch.UIDrawBatcher;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;

import java.nio.file.Files;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.api.v0.IrisApi;
import net.neoforged.fml.ModList;

/**
 * Batched widget rendering under an Iris shader pack: the widget and code scenes in a screen,
 * and the widgets drawn on the HUD.
 * <p>
 * The shader setting and the HUD visibility are put back in teardown.
 */
@LDLRegisterClient(
        name = "ui_batching_shader_pack",
        group = "ldlib2",
        registry = "ldlib2:ui_scenario",
        environment = RegistrationEnvironment.DEV_ONLY
)
public class UIBatchingShaderPackScenario implements UIScenario {

    /**
     * Keys into the scenario's shared state, written by steps and read back by the teardowns.
     */
    private static final String WAS_ENABLED = "shader_pack_was_enabled";
    private static final String HID_GUI = "hid_gui";

    @Override
    public void configure(ScenarioOptions options) {
        // Settle time 0 and a 60-second timeout. `&&` checks `isLoaded` first, so `ShaderPacks` is
        // never touched when Iris is absent.
        options.tags("rendering", "visual").defaultSettleMs(0).defaultTimeoutMs(60_000)
                .skipUnless(ModList.get().isLoaded("iris") && ShaderPacks.selectedPackPresent(),
                        "needs Iris, with the shader pack selected in its config present under shaderpacks/");
    }

    @Override
    public void define(ScenarioBuilder s) {
        // Remember whether shaders were on, then turn the selected pack on.
        s.step("turn the shader pack on", ctx -> {
            // Stored before anything changes, so the teardown can restore the user's setting.
            ctx.put(WAS_ENABLED, ShaderPacks.enabled());
            ShaderPacks.setEnabled(true);
        }).waitUntil("the pack is in use", ctx -> ShaderPacks.inUse())
                // Replay buffers built before the pack was in use are dropped.
                .step("drop the replay buffers", ctx -> UIDrawBatcher.releaseBuffers());

        // Both scenes pass an empty lambda as the third argument.
        UIBatchingEquivalenceScenario.scene(s, "shader_pack_widgets",
                UIRenderBenchScenario::widgetScene, ctx -> {
                });
        UIBatchingEquivalenceScenario.scene(s, "shader_pack_code",
                UIRenderBenchScenario::codeScene, ctx -> {
                });

        // The widgets on the HUD, with no screen open.
        s.group("shader_pack_hud", g -> {
            g.step("show the widgets on the HUD", ctx -> {
                // The HUD comparison needs no open screen covering it.
                ctx.require("no screen covers the HUD", ctx.screen() == null);
                // The player's `hideGui` value is saved before it is forced off, because the HUD
                // is not drawn while it is on.
                ctx.put(HID_GUI, ctx.mc().options.hideGui);
                ctx.mc().options.hideGui = false;
                var ui = UIRenderBenchScenario.widgetScene(ctx);
                // The scene is given an opaque backdrop before it goes on the HUD.
                UIBatchingEquivalenceScenario.opaqueBackdrop(ui);
                TestHudLayer.show(ui);
            }).frames(30);

            UIBatchingEquivalenceScenario.compare(g, "shader_pack_hud");
        });

        s.teardown("take the HUD down", ctx -> {
            TestHudLayer.hide();
            // The `instanceof` test skips the restore when the HUD step never ran and nothing was
            // stored.
            if (ctx.state().get(HID_GUI) instanceof Boolean hid) {
                ctx.mc().options.hideGui = hid;
            }
        });
        s.teardown("put the shader pack setting back", ctx -> {
            // Skipped when the first step never stored a value, or when the current setting
            // already matches, so the pack is not reapplied needlessly.
            if (ctx.state().get(WAS_ENABLED) instanceof Boolean was && was != ShaderPacks.enabled()) {
                ShaderPacks.setEnabled(was);
            }
        });
    }

    /**
     * All of Iris is behind this class, which {@link #configure} only reaches after
     * {@link ModList#isLoaded} has found Iris, so the scenario still loads without it.
     */
    private static final class ShaderPacks {

        static boolean selectedPackPresent() {
            // The configured name is optional; it must be set and must resolve to an existing
            // entry under the shaderpacks folder.
            var name = Iris.getIrisConfig().getShaderPackName();
            return name.isPresent() && Files.exists(Iris.getShaderpacksDirectory().resolve(name.get()));
        }

        static boolean enabled() {
            return IrisApi.getInstance().getConfig().areShadersEnabled();
        }

        static void setEnabled(boolean enabled) {
            // Changes the setting and applies it.
            IrisApi.getInstance().getConfig().setShadersEnabledAndApply(enabled);
        }

        static boolean inUse() {
            return IrisApi.getInstance().isShaderPackInUse();
        }
    }
}
