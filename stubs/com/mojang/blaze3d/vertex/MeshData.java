/*
 * Stand-in for the game: a finished mesh in native memory, vertices and optional indices, owned
 * until closed.
 */
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

public class MeshData implements AutoCloseable {
    private ByteBuffer vertexBuffer;
    @Nullable
    private ByteBuffer indexBuffer;
    private final DrawState drawState;

    /** Both buffers must come from MemoryUtil.memAlloc; close frees them. */
    public MeshData(ByteBuffer vertexBuffer, @Nullable ByteBuffer indexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.indexBuffer = indexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer;
    }

    @Nullable
    public ByteBuffer indexBuffer() {
        return indexBuffer;
    }

    public DrawState drawState() {
        return drawState;
    }

    @Override
    public void close() {
        MemoryUtil.memFree(vertexBuffer);
        MemoryUtil.memFree(indexBuffer);
        vertexBuffer = null;
        indexBuffer = null;
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount,
                            VertexFormat.Mode mode, VertexFormat.IndexType indexType) {
    }
}
