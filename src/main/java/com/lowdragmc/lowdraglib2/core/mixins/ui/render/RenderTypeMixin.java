/*
 * Gives every render type two extra fields, a byte batch class and nullable draw bounds, reached
 * through the BatchableRenderTypes.Holder interface. It also wraps RenderType.draw so the UI
 * batcher can take over a draw. When the batcher records the mesh, the vanilla draw is cancelled
 * and the profiler logs a recorded draw. Otherwise the profiler logs a normal draw and the vanilla
 * body runs.
 */
package com.lowdragmc.lowdraglib2.core.mixins.ui.render;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.UIRenderProfiler;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.batch.BatchableRenderTypes;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.batch.DrawBounds;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.batch.UIDrawBatcher;
import com.mojang.blaze3d.vertex.MeshData;

import net.minecraft.client.renderer.RenderType;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RenderType.class)
public abstract class RenderTypeMixin implements BatchableRenderTypes.Holder {

    /**
     * Java zero-initialises this field, so it reads 0 until ldlib2$setBatchClass stores a value.
     */
    @Unique
    private byte ldlib2$batchClass;
    /**
     * Null until set, and a caller may set it back to null.
     */
    @Unique
    @Nullable
    private DrawBounds ldlib2$drawBounds;

    @Override
    public byte ldlib2$batchClass() {
        return ldlib2$batchClass;
    }

    @Override
    public void ldlib2$setBatchClass(byte value) {
        ldlib2$batchClass = value;
    }

    @Override
    @Nullable
    public DrawBounds ldlib2$drawBounds() {
        return ldlib2$drawBounds;
    }

    @Override
    public void ldlib2$setDrawBounds(@Nullable DrawBounds bounds) {
        ldlib2$drawBounds = bounds;
    }

    // Widget batching: record the draw and skip it when the batcher accepts it
    @Inject(method = "draw", at = @At("HEAD"), cancellable = true)
    private void ldlib2$enterDraw(MeshData meshData, CallbackInfo ci) {
        // The cast goes through Object because the compiler sees this as the mixin class, not
        // RenderType.
        var type = (RenderType) (Object) this;
        // If the batcher accepts the mesh, cancelling at HEAD skips the whole vanilla draw.
        if (UIDrawBatcher.tryRecord(type, meshData)) {
            UIRenderProfiler.onRenderTypeRecorded(type);
            ci.cancel();
        } else {
            UIRenderProfiler.onRenderTypeDraw(type);
        }
    }

    @Inject(method = "draw", at = @At("RETURN"))
    private void ldlib2$exitDraw(MeshData meshData, CallbackInfo ci) {
        // Reached only when the vanilla body runs to its return. A draw cancelled at HEAD never
        // gets here, so onRenderTypeDrawEnd pairs only with onRenderTypeDraw.
        UIRenderProfiler.onRenderTypeDrawEnd();
    }
}
