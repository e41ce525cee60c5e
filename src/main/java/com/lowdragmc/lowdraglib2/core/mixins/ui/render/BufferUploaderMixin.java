/*
 * Hooks the start of both buffer-uploader draw entry points and calls the batcher barrier there,
 * so UI draws still held back are issued before the incoming mesh. Only the shader-bound path also
 * counts an immediate draw for the profiler.
 */
package com.lowdragmc.lowdraglib2.core.mixins.ui.render;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.UIRenderProfiler;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.batch.UIDrawBatcher;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Flushes batched UI draws before immediate-mode draws.
 */
@Mixin(BufferUploader.class)
public abstract class BufferUploaderMixin {

    /**
     * The hook runs at HEAD, before vanilla binds or draws anything, so earlier batched UI
     * geometry lands first and keeps its painter's order.
     */
    @Inject(method = "drawWithShader", at = @At("HEAD"))
    private static void ldlib2$countImmediate(MeshData meshData, CallbackInfo ci) {
        UIDrawBatcher.barrier();
        UIRenderProfiler.onImmediateDraw();
    }

    @Inject(method = "draw", at = @At("HEAD"))
    private static void ldlib2$barrierDraw(MeshData meshData, CallbackInfo ci) {
        // The profiler does not count this path; only the barrier runs.
        UIDrawBatcher.barrier();
    }

}
