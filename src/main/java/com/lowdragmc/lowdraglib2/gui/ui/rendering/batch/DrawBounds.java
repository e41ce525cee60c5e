/*
 * Computes the window-space rectangle a draw covers, for render types marked with
 * UIBatching.batchable. The batcher uses it to decide which draws may be reordered into a batch.
 */
package com.lowdragmc.lowdraglib2.gui.ui.rendering.batch;

/**
 * Bounds extractor of a batchable render type.
 */
@FunctionalInterface
public interface DrawBounds {
    /**
     * Writes {@code minX, minY, maxX, maxY} in window pixels into {@code out} and returns true,
     * or returns false when the draw's bounds are unknown, so the whole viewport is assumed.
     */
    boolean compute(DrawVertices draw, float[] out);
}
