/*
 * The frame hook: one GameRenderer.render call is one UI batching frame, and one profiler frame.
 */
package com.lowdragmc.lowdraglib2.core.mixins.ui.render;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.UIRenderProfiler;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.batch.UIDrawBatcher;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {

    /**
     * Runs at the start of every render call, so the batcher's frame is open before that call
     * makes any UI draw.
     */
    @Inject(method = "render", at = @At("HEAD"))
    private void ldlib2$beginFrame(CallbackInfo ci) {
        UIDrawBatcher.beginFrame();
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void ldlib2$endFrame(CallbackInfo ci) {
        // The batcher's frame is ended before the profiler closes its frame, so any counts
        // reported while ending the batch frame are stored with this frame, not the next one.
        UIDrawBatcher.endFrame();
        UIRenderProfiler.onFrameEnd();
    }
}
