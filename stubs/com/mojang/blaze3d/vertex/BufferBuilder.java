/*
 * Stand-in for the game: writes vertices of one format into native memory and builds a MeshData.
 */
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * Setting an element the format lacks throws in this stub, where the game's builder ignores it; a
 * vertex may also leave elements unset as zeros, where the game throws for missing elements.
 */
public class BufferBuilder {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final int stride;
    private ByteBuffer buffer;
    private int vertices;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
        this.stride = format.getVertexSize();
        this.buffer = MemoryUtil.memCalloc(stride * 64);
    }

    public BufferBuilder addVertex(float x, float y, float z) {
        if ((vertices + 1) * stride > buffer.capacity()) {
            int old = buffer.capacity();
            buffer = MemoryUtil.memRealloc(buffer, old * 2);
            MemoryUtil.memSet(MemoryUtil.memAddress(buffer) + old, 0, old);
        }
        vertices++;
        return put(VertexFormatElement.POSITION, x, y, z);
    }

    /** Sets the current vertex's colour from 0xAARRGGBB. */
    public BufferBuilder setColor(int argb) {
        int at = element(VertexFormatElement.COLOR);
        buffer.put(at, (byte) (argb >> 16)).put(at + 1, (byte) (argb >> 8))
            .put(at + 2, (byte) argb).put(at + 3, (byte) (argb >>> 24));
        return this;
    }

    public BufferBuilder setUv(float u, float v) {
        return put(VertexFormatElement.UV0, u, v);
    }

    /** Sets float components of any element of the current vertex. */
    public BufferBuilder put(VertexFormatElement element, float... values) {
        int at = element(element);
        for (int i = 0; i < values.length; i++) buffer.putFloat(at + 4 * i, values[i]);
        return this;
    }

    private int element(VertexFormatElement element) {
        if (vertices == 0 || !format.contains(element)) throw new IllegalStateException("No " + element + " to set");
        return (vertices - 1) * stride + format.getOffset(element);
    }

    /** Returns the mesh, or null when no vertex was added. */
    @Nullable
    public MeshData build() {
        if (vertices == 0) {
            MemoryUtil.memFree(buffer);
            return null;
        }
        var vertexBuffer = MemoryUtil.memRealloc(buffer, vertices * stride);
        return new MeshData(vertexBuffer, null, new MeshData.DrawState(format, vertices,
            mode.indexCount(vertices), mode, VertexFormat.IndexType.INT));
    }
}
