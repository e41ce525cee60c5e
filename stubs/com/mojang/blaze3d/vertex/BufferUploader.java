/*
 * Stand-in for the game: uploads a MeshData into its format's vertex array and draws it, either
 * with the current shader's default uniforms (drawWithShader) or with whatever program is in use
 * (draw). The mesh is closed afterwards.
 */
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL15C;

public final class BufferUploader {
    // format -> vertex array, vertex buffer, element buffer
    private static final Map<VertexFormat, int[]> BUFFERS = new HashMap<>();

    private BufferUploader() {
    }

    /** Nothing is cached between draws here, since every upload binds its own vertex array. */
    public static void invalidate() {
    }

    public static void drawWithShader(MeshData meshData) {
        var shader = RenderSystem.getShader();
        var mode = meshData.drawState().mode();
        shader.setDefaultUniforms(mode, RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(),
            Minecraft.getInstance().getWindow());
        shader.apply();
        draw(meshData);
        shader.clear();
    }

    public static void draw(MeshData meshData) {
        var state = meshData.drawState();
        var format = state.format();
        int[] buffers = BUFFERS.computeIfAbsent(format, ignored -> new int[]{
            GlStateManager._glGenVertexArrays(), GlStateManager._glGenBuffers(), GlStateManager._glGenBuffers()});
        GlStateManager._glBindVertexArray(buffers[0]);
        GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, buffers[1]);
        GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, meshData.vertexBuffer(), GL15C.GL_STREAM_DRAW);
        var elements = format.getElements();
        for (int slot = 0; slot < elements.size(); slot++) {
            GlStateManager._enableVertexAttribArray(slot);
            elements.get(slot).setupBufferState(slot, format.getOffset(elements.get(slot)), format.getVertexSize());
        }
        VertexFormat.IndexType indexType;
        if (meshData.indexBuffer() != null) {
            GlStateManager._glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, buffers[2]);
            GL15C.glBufferData(GL15C.GL_ELEMENT_ARRAY_BUFFER, meshData.indexBuffer(), GL15C.GL_STREAM_DRAW);
            indexType = state.indexType();
        } else {
            var sequential = RenderSystem.getSequentialBuffer(state.mode());
            sequential.bind(state.indexCount());
            indexType = sequential.type();
        }
        GlStateManager._drawElements(state.mode().asGLMode, state.indexCount(), indexType.asGLType, 0L);
        meshData.close();
    }
}
