/*
 * The read-only view of one recorded mesh handed to a DrawBounds; it is valid only during
 * DrawBounds#compute.
 */
package com.lowdragmc.lowdraglib2.gui.ui.rendering.batch;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import org.joml.Matrix4fc;

public interface DrawVertices {
    VertexFormat format();

    VertexFormat.Mode mode();

    int vertexCount();

    /** One float component of a float element of the given vertex. */
    float getFloat(int vertex, VertexFormatElement element, int component);

    /** Maps vertex positions to window pixels: viewport x projection x model-view. */
    Matrix4fc toWindow();

    /** Whether {@link #toWindow()} needs no perspective divide. */
    boolean isAffine();

    /** The window-space box of all vertex positions, as {@link DrawBounds#compute} writes it. */
    boolean vertexBounds(float[] out);
}
