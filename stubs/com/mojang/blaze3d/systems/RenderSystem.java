/*
 * Stand-in for the game: the render thread's shared drawing state (matrices, shader, shader
 * colour, fog, shader textures) and the sequential index buffers meshes are drawn with.
 */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.system.MemoryUtil;

/**
 * Unlike the game's RenderSystem, no setter in this stub queues its change for later when called
 * off the render thread, and enableBlend and the other state calls skip the render-thread
 * assertion.
 */
public final class RenderSystem {
    private static Thread renderThread;
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final Matrix4f TEXTURE_MATRIX = new Matrix4f();
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final float[] FOG_COLOR = {0.0F, 0.0F, 0.0F, 0.0F};
    private static final int[] SHADER_TEXTURES = new int[12];
    private static final Map<VertexFormat.Mode, AutoStorageIndexBuffer> SEQUENTIAL = new EnumMap<>(VertexFormat.Mode.class);
    private static float fogStart;
    private static float fogEnd = 1.0F;
    private static FogShape fogShape = FogShape.SPHERE;
    @Nullable
    private static ShaderInstance shader;

    private RenderSystem() {
    }

    /** Makes the calling thread the render thread. */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static void assertOnRenderThread() {
        if (Thread.currentThread() != renderThread) throw new IllegalStateException("Rendersystem called from wrong thread");
    }

    public static Matrix4f getProjectionMatrix() {
        return PROJECTION;
    }

    /**
     * The game replaces its projection matrix with a fresh copy, so a matrix fetched earlier keeps
     * its values; this stub overwrites one shared instance in place, so earlier results change
     * too.
     */
    public static void setProjectionMatrix(Matrix4f projection) {
        PROJECTION.set(projection);
    }

    /** The live model-view matrix; callers change it in place. */
    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW;
    }

    public static Matrix4f getTextureMatrix() {
        return TEXTURE_MATRIX;
    }

    public static void setTextureMatrix(Matrix4f matrix) {
        TEXTURE_MATRIX.set(matrix);
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static float getShaderFogStart() {
        return fogStart;
    }

    public static void setShaderFogStart(float start) {
        fogStart = start;
    }

    public static float getShaderFogEnd() {
        return fogEnd;
    }

    public static void setShaderFogEnd(float end) {
        fogEnd = end;
    }

    public static float[] getShaderFogColor() {
        return FOG_COLOR;
    }

    public static void setShaderFogColor(float red, float green, float blue, float alpha) {
        FOG_COLOR[0] = red;
        FOG_COLOR[1] = green;
        FOG_COLOR[2] = blue;
        FOG_COLOR[3] = alpha;
    }

    public static FogShape getShaderFogShape() {
        return fogShape;
    }

    public static void setShaderFogShape(FogShape shape) {
        fogShape = shape;
    }

    @Nullable
    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static int getShaderTexture(int slot) {
        return SHADER_TEXTURES[slot];
    }

    public static void setShaderTexture(int slot, int texture) {
        SHADER_TEXTURES[slot] = texture;
    }

    public static void enableBlend() {
        GlStateManager._enableBlend();
    }

    public static void disableBlend() {
        GlStateManager._disableBlend();
    }

    public static void defaultBlendFunc() {
        GlStateManager._blendFuncSeparate(GL11C.GL_SRC_ALPHA, GL11C.GL_ONE_MINUS_SRC_ALPHA, GL11C.GL_ONE, GL11C.GL_ZERO);
    }

    public static void enableScissor(int x, int y, int width, int height) {
        GlStateManager._enableScissorTest();
        GlStateManager._scissorBox(x, y, width, height);
    }

    public static void disableScissor() {
        GlStateManager._disableScissorTest();
    }

    public static void viewport(int x, int y, int width, int height) {
        GlStateManager._viewport(x, y, width, height);
    }

    public static void clearColor(float red, float green, float blue, float alpha) {
        GlStateManager._clearColor(red, green, blue, alpha);
    }

    public static void clear(int mask, boolean checkError) {
        GlStateManager._clear(mask, checkError);
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(VertexFormat.Mode mode) {
        return SEQUENTIAL.computeIfAbsent(mode, AutoStorageIndexBuffer::new);
    }

    /** An element buffer of 0, 1, 2, ... (or 0, 1, 2, 2, 3, 0 per quad) grown on demand. */
    public static final class AutoStorageIndexBuffer {
        private static final int[] QUAD = {0, 1, 2, 2, 3, 0};
        private final VertexFormat.Mode mode;
        private int name;
        private int indexCount;

        AutoStorageIndexBuffer(VertexFormat.Mode mode) {
            this.mode = mode;
        }

        /** Binds the buffer as the element array buffer, holding at least indexCount indices. */
        public void bind(int indexCount) {
            if (name == 0) name = GlStateManager._glGenBuffers();
            GlStateManager._glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, name);
            if (indexCount <= this.indexCount) return;
            int count = Math.max(indexCount, this.indexCount * 2);
            var indices = MemoryUtil.memAllocInt(count);
            for (int i = 0; i < count; i++) {
                indices.put(i, mode == VertexFormat.Mode.QUADS ? i / 6 * 4 + QUAD[i % 6] : i);
            }
            GL15C.glBufferData(GL15C.GL_ELEMENT_ARRAY_BUFFER, indices, GL15C.GL_STATIC_DRAW);
            MemoryUtil.memFree(indices);
            this.indexCount = count;
        }

        /**
         * Always INT in this stub; the game's buffer uses SHORT indices while its capacity fits in
         * 16 bits.
         */
        public VertexFormat.IndexType type() {
            return VertexFormat.IndexType.INT;
        }
    }
}
