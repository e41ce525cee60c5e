/*
 * Remembers which render types take part in UI batching, and their bounds extractor, in the two
 * fields RenderTypeMixin adds to every RenderType.
 */
package com.lowdragmc.lowdraglib2.gui.ui.rendering.batch;

import net.minecraft.client.renderer.RenderType;

import org.jetbrains.annotations.Nullable;

public final class BatchableRenderTypes {
    /** Batch class of a marked render type; unmarked ones keep the default 0. */
    private static final byte BATCHABLE = 1;

    private BatchableRenderTypes() {
    }

    public static void mark(RenderType type, @Nullable DrawBounds bounds) {
        var holder = (Holder) type;
        holder.ldlib2$setBatchClass(BATCHABLE);
        holder.ldlib2$setDrawBounds(bounds);
    }

    public static boolean isBatchable(RenderType type) {
        return ((Holder) type).ldlib2$batchClass() == BATCHABLE;
    }

    @Nullable
    public static DrawBounds bounds(RenderType type) {
        return ((Holder) type).ldlib2$drawBounds();
    }

    /**
     * Implemented by every RenderType through RenderTypeMixin.
     */
    public interface Holder {
        byte ldlib2$batchClass();

        void ldlib2$setBatchClass(byte value);

        @Nullable
        DrawBounds ldlib2$drawBounds();

        void ldlib2$setDrawBounds(@Nullable DrawBounds bounds);
    }
}
