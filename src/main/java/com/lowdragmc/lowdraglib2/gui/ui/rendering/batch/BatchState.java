/*
 * The draw state a recorded UI mesh depends on beyond its render type: viewport, scissor, the GL
 * state GlStateBackup holds, blend equation, polygon mode, shader, shader colour, fog, texture
 * matrix, shader textures and the model-view and projection matrices. Equal states captured in one
 * recording window are the same instance with the same id, so the batcher can merge their draws;
 * forgetLast starts a new window. apply puts a state back before its batch is drawn.
 */
package com.lowdragmc.lowdraglib2.gui.ui.rendering.batch;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.GlStateBackup;

import org.jetbrains.annotations.ApiStatus;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;

@OnlyIn(Dist.CLIENT)
@ApiStatus.Internal
public final class BatchState {
    /** States of the current recording window by content. */
    private static final Map<BatchState, BatchState> SEEN = new HashMap<>();
    /** Ids keep counting across windows, so a plan never shows one id for two states. */
    private static int nextId;

    int id;
    final int viewportX;
    final int viewportY;
    final int viewportW;
    final int viewportH;
    int scissorX;
    int scissorY;
    int scissorW;
    int scissorH;
    final GlStateBackup gl = new GlStateBackup();
    final int blendEquation;
    final int polygonMode;
    final ShaderInstance shader;
    final float[] color;
    final float[] fogColor;
    final float fogStart;
    final float fogEnd;
    final FogShape fogShape;
    final Matrix4f textureMatrix;
    final int[] shaderTextures = new int[12];
    final Matrix4f modelView;
    final Matrix4f projection;
    /** Model space to window pixels: viewport x projection x model-view. */
    final Matrix4f toWindow;
    final boolean affine;
    private int[] key;

    private BatchState() {
        viewportX = GlStateManager.Viewport.x();
        viewportY = GlStateManager.Viewport.y();
        viewportW = GlStateManager.Viewport.width();
        viewportH = GlStateManager.Viewport.height();
        GlStateManager._backupGlState(gl);
        // The box only matters while the scissor test is on.
        if (gl.scissorEnabled) {
            GlTracker.ensureScissorBox();
            scissorX = GlTracker.scissorX;
            scissorY = GlTracker.scissorY;
            scissorW = GlTracker.scissorW;
            scissorH = GlTracker.scissorH;
        }
        blendEquation = GlTracker.blendEquation;
        polygonMode = GlTracker.polygonMode;
        shader = RenderSystem.getShader();
        color = RenderSystem.getShaderColor().clone();
        fogColor = RenderSystem.getShaderFogColor().clone();
        fogStart = RenderSystem.getShaderFogStart();
        fogEnd = RenderSystem.getShaderFogEnd();
        fogShape = RenderSystem.getShaderFogShape();
        textureMatrix = new Matrix4f(RenderSystem.getTextureMatrix());
        for (int slot = 0; slot < shaderTextures.length; slot++) {
            shaderTextures[slot] = RenderSystem.getShaderTexture(slot);
        }
        modelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        toWindow = new Matrix4f()
            .translation(viewportX + viewportW / 2.0F, viewportY + viewportH / 2.0F, 0.0F)
            .scale(viewportW / 2.0F, viewportH / 2.0F, 1.0F)
            .mul(projection)
            .mul(modelView);
        affine = toWindow.m03() == 0.0F && toWindow.m13() == 0.0F && toWindow.m23() == 0.0F && toWindow.m33() == 1.0F;
    }

    /** The current state, as the instance already seen in this window when there is one. */
    public static BatchState capture() {
        return intern(new BatchState());
    }

    /** Starts a new recording window: states captured from now on get new ids. */
    public static void forgetLast() {
        SEEN.clear();
    }

    private static BatchState intern(BatchState state) {
        var gl = state.gl;
        var ints = new int[]{state.viewportX, state.viewportY, state.viewportW, state.viewportH,
            state.scissorX, state.scissorY, state.scissorW, state.scissorH,
            gl.blendEnabled ? 1 : 0, gl.blendSrcRgb, gl.blendDestRgb, gl.blendSrcAlpha, gl.blendDestAlpha,
            gl.depthEnabled ? 1 : 0, gl.depthMask ? 1 : 0, gl.depthFunc, gl.cullEnabled ? 1 : 0,
            gl.scissorEnabled ? 1 : 0, gl.colorMaskRed ? 1 : 0, gl.colorMaskGreen ? 1 : 0,
            gl.colorMaskBlue ? 1 : 0, gl.colorMaskAlpha ? 1 : 0, state.blendEquation, state.polygonMode,
            Float.floatToIntBits(state.fogStart), Float.floatToIntBits(state.fogEnd)};
        var floats = new float[8 + 48];
        System.arraycopy(state.color, 0, floats, 0, 4);
        System.arraycopy(state.fogColor, 0, floats, 4, 4);
        state.textureMatrix.get(floats, 8);
        state.modelView.get(floats, 24);
        state.projection.get(floats, 40);
        int[] key = Arrays.copyOf(ints, ints.length + 12 + floats.length);
        System.arraycopy(state.shaderTextures, 0, key, ints.length, 12);
        for (int i = 0; i < floats.length; i++) key[ints.length + 12 + i] = Float.floatToIntBits(floats[i]);
        state.key = key;
        return SEEN.computeIfAbsent(state, ignored -> {
            state.id = nextId++;
            return state;
        });
    }

    /**
     * The same state with the scissor test off, for a draw that lies inside the scissor box. It is
     * captured again, so it must be called while this state is still the current one, as
     * UIDrawBatcher.place does right after capture.
     */
    public BatchState withoutScissor() {
        var state = new BatchState();
        state.gl.scissorEnabled = false;
        state.scissorX = 0;
        state.scissorY = 0;
        state.scissorW = 0;
        state.scissorH = 0;
        return intern(state);
    }

    /** Puts this state back: GL state, viewport, scissor box and RenderSystem's values. */
    public void apply() {
        GlStateManager._restoreGlState(gl);
        if (GlTracker.blendEquation != blendEquation) GlStateManager._blendEquation(blendEquation);
        if (GlTracker.polygonMode != polygonMode) GlStateManager._polygonMode(GL11C.GL_FRONT_AND_BACK, polygonMode);
        if (viewportX != GlStateManager.Viewport.x() || viewportY != GlStateManager.Viewport.y() ||
            viewportW != GlStateManager.Viewport.width() || viewportH != GlStateManager.Viewport.height()) {
            GlStateManager._viewport(viewportX, viewportY, viewportW, viewportH);
        }
        if (gl.scissorEnabled) GlTracker.scissorBox(scissorX, scissorY, scissorW, scissorH);
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
        RenderSystem.setShaderFogColor(fogColor[0], fogColor[1], fogColor[2], fogColor[3]);
        RenderSystem.setShaderFogStart(fogStart);
        RenderSystem.setShaderFogEnd(fogEnd);
        RenderSystem.setShaderFogShape(fogShape);
        RenderSystem.setTextureMatrix(textureMatrix);
        for (int slot = 0; slot < shaderTextures.length; slot++) {
            RenderSystem.setShaderTexture(slot, shaderTextures[slot]);
        }
    }

    public String describe() {
        return "viewport=[%d,%d %dx%d] scissor=%s blend=%s depth=%s cull=%s shader=%s color=%s textures=%s".formatted(
            viewportX, viewportY, viewportW, viewportH,
            gl.scissorEnabled ? "[%d,%d %dx%d]".formatted(scissorX, scissorY, scissorW, scissorH) : "off",
            gl.blendEnabled ? "on" : "off", gl.depthEnabled ? "on" : "off", gl.cullEnabled ? "on" : "off",
            shader == null ? "none" : shader.getName(), Arrays.toString(color), Arrays.toString(shaderTextures));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BatchState state && state.shader == shader && state.fogShape == fogShape &&
            Arrays.equals(state.key, key);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(key) * 31 + System.identityHashCode(shader);
    }
}
