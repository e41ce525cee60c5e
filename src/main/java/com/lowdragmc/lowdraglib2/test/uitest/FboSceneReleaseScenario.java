/*
 * A dev-only client scenario that needs a world and checks which framebuffer stays bound after
 * `FBOWorldSceneRenderer.releaseFBO`. Each check runs inside a `RenderTargetScope.capture()`
 * block, closed when the check returns. The first check binds an unrelated target, releases a
 * scene built on a second target, and passes if the unrelated target is still current. The second
 * check binds the scene's own target, releases the scene, and passes if that target's id is no
 * longer current.
 */
package com.lowdragmc.lowdraglib2.test.uitest;

import com.lowdragmc.lowdraglib2.client.RenderTargetScope;
import com.lowdragmc.lowdraglib2.client.scene.FBOWorldSceneRenderer;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.mojang.blaze3d.pipeline.TextureTarget;

import net.minecraft.client.Minecraft;

/**
 * Releasing an {@link FBOWorldSceneRenderer} while some target is bound for write.
 * <p>
 * If another target is being drawn into, it stays bound. If the scene's own target is bound,
 * releasing it does not leave the deleted framebuffer bound.
 */
@LDLRegisterClient(
        name = "fbo_scene_release",
        group = "ldlib2",
        registry = "ldlib2:ui_scenario",
        environment = RegistrationEnvironment.DEV_ONLY
)
public class FboSceneReleaseScenario implements UIScenario {

    @Override
    public void configure(ScenarioOptions options) {
        options.tags("render").requiresWorld(true);
    }

    @Override
    public void define(ScenarioBuilder s) {
        // Each check's boolean return value is its pass or fail result.
        s.check("a scene released while another target is drawn into leaves that target bound", ctx -> {
            try (var ignored = RenderTargetScope.capture()) {
                var drawingInto = new TextureTarget(16, 16, true, Minecraft.ON_OSX);
                // The scene's own target is never bound in this check, so only `drawingInto` is
                // bound during the release.
                var scene = new FBOWorldSceneRenderer(ctx.mc().level, new TextureTarget(16, 16, true, Minecraft.ON_OSX));

                drawingInto.bindWrite(false);
                scene.releaseFBO();
                // Read before `destroyBuffers`, while `drawingInto`'s id still names a live
                // framebuffer.
                boolean kept = RenderTargetScope.currentFramebuffer() == drawingInto.frameBufferId;

                // Only `drawingInto` is freed here; the scene's target is left to `releaseFBO`.
                drawingInto.destroyBuffers();
                return kept;
            }
        }).check("one released while its own target is bound does not bind the deleted one again", ctx -> {
            try (var ignored = RenderTargetScope.capture()) {
                var own = new TextureTarget(16, 16, true, Minecraft.ON_OSX);
                var scene = new FBOWorldSceneRenderer(ctx.mc().level, own);

                own.bindWrite(false);
                // The id is taken before the release, so the comparison uses the number the target
                // had while bound.
                int id = own.frameBufferId;
                scene.releaseFBO();
                return RenderTargetScope.currentFramebuffer() != id;
            }
        });
    }
}
