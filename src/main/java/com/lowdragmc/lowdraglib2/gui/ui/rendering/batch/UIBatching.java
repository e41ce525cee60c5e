/*
 * A static front for UI draw batching. Marking render types as batchable, with an optional bounds
 * extractor, goes to BatchableRenderTypes, while recording checks, flushing and suspended drawing
 * go to UIDrawBatcher.
 */
package com.lowdragmc.lowdraglib2.gui.ui.rendering.batch;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.RenderType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * One-stop entry point for UI draw batching.
 *
 * <p>Whether a {@link RenderType} takes part is decided by
 * {@link BatchableRenderTypes#isBatchable(RenderType)}; other types opt in via {@link #batchable}.
 */
@OnlyIn(Dist.CLIENT)
public final class UIBatching {

    private UIBatching() {}

    /** Marks the given {@link RenderType} as batchable. */
    public static <T extends RenderType> T batchable(T type) {
        // Registers the type without a bounds extractor.
        return batchable(type, null);
    }

    /**
     * As {@link #batchable(RenderType)}, with an optional {@linkplain DrawBounds bounds extractor}
     * for the type's draws.
     */
    public static <T extends RenderType> T batchable(T type, @Nullable DrawBounds bounds) {
        BatchableRenderTypes.mark(type, bounds);
        // Returns the same instance, so a RenderType can be wrapped where it is declared.
        return type;
    }

    public static boolean isBatchable(RenderType type) {
        return BatchableRenderTypes.isBatchable(type);
    }

    public static boolean isRecording() {
        return UIDrawBatcher.isRecording();
    }

    /**
     * Drains every pending draw now through {@link UIDrawBatcher#barrier()}. Must be called on the
     * render thread.
     */
    public static void flush() {
        RenderSystem.assertOnRenderThread();
        UIDrawBatcher.barrier();
    }

    /**
     * Runs {@code drawing} with batching suspended, so its draws happen immediately; batching is
     * resumed afterwards even if {@code drawing} throws. Must be called on the render thread.
     */
    public static void drawImmediately(Runnable drawing) {
        RenderSystem.assertOnRenderThread();
        // suspend is called before the try, so resume runs only if suspend returned normally.
        UIDrawBatcher.suspend();
        try {
            drawing.run();
        } finally {
            UIDrawBatcher.resume();
        }
    }

}
