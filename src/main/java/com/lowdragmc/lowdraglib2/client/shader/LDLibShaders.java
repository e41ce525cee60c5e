/*
 * The library's shader vertex elements: the corner radius and the shape (half width, half height,
 * offset) of an SDF rect, carried by every vertex of its quad.
 */
package com.lowdragmc.lowdraglib2.client.shader;

import com.mojang.blaze3d.vertex.VertexFormatElement;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class LDLibShaders {
    public static final VertexFormatElement SDF_RADIUS = VertexFormatElement.register(
        10, 0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 4);
    public static final VertexFormatElement SDF_SHAPE = VertexFormatElement.register(
        11, 0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 3);

    private LDLibShaders() {
    }
}
