/*
 * Stand-in for the game: the thin layer every GL call goes through. Each method passes straight to
 * OpenGL; the viewport and the active texture unit are remembered as the game remembers them.
 */
package com.mojang.blaze3d.platform;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.function.Consumer;

import net.neoforged.neoforge.client.GlStateBackup;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL32C;

/**
 * Unlike the game's GlStateManager, this stub never asserts the render thread and caches no blend,
 * scissor, blend-function or texture-binding state, so every call reaches OpenGL even when it
 * would change nothing.
 */
public final class GlStateManager {
    private static int activeTexture = GL14C.GL_TEXTURE0;

    private GlStateManager() {
    }

    public static void _drawElements(int mode, int count, int type, long indices) {
        GL11C.glDrawElements(mode, count, type, indices);
    }

    public static void _blendEquation(int mode) {
        GL14C.glBlendEquation(mode);
    }

    public static void _polygonMode(int face, int mode) {
        GL11C.glPolygonMode(face, mode);
    }

    public static void _scissorBox(int x, int y, int width, int height) {
        GL11C.glScissor(x, y, width, height);
    }

    public static void _glBindVertexArray(int array) {
        GL30C.glBindVertexArray(array);
    }

    public static void _glBindBuffer(int target, int buffer) {
        GL15C.glBindBuffer(target, buffer);
    }

    public static void _bindTexture(int texture) {
        // The game's version remembers the binding for each texture unit and skips the GL call
        // when the texture is already bound to the active unit; this stub binds every time.
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture);
    }

    public static void _deleteTexture(int texture) {
        // The game's version also clears any remembered unit binding that held the deleted
        // texture; this stub remembers no bindings, so there is nothing to clear.
        GL11C.glDeleteTextures(texture);
    }

    public static void _deleteTextures(int[] textures) {
        GL11C.glDeleteTextures(textures);
    }

    public static void _viewport(int x, int y, int width, int height) {
        Viewport.set(x, y, width, height);
        GL11C.glViewport(x, y, width, height);
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
        GL30C.glBindFramebuffer(target, framebuffer);
    }

    public static void _clear(int mask, boolean checkError) {
        GL11C.glClear(mask);
        if (checkError) GL11C.glGetError();
    }

    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0,
                                          int dstX1, int dstY1, int mask, int filter) {
        GL30C.glBlitFramebuffer(srcX0, srcY0, srcX1, srcY1, dstX0, dstY0, dstX1, dstY1, mask, filter);
    }

    public static void _readPixels(int x, int y, int width, int height, int format, int type, ByteBuffer pixels) {
        GL11C.glReadPixels(x, y, width, height, format, type, pixels);
    }

    public static void _readPixels(int x, int y, int width, int height, int format, int type, long pixels) {
        GL11C.glReadPixels(x, y, width, height, format, type, pixels);
    }

    public static void _getTexImage(int tex, int level, int format, int type, long pixels) {
        GL11C.glGetTexImage(tex, level, format, type, pixels);
    }

    public static void _texImage2D(int target, int level, int internalFormat, int width, int height, int border,
                                   int format, int type, @Nullable IntBuffer pixels) {
        GL11C.glTexImage2D(target, level, internalFormat, width, height, border, format, type, pixels);
    }

    public static void _texSubImage2D(int target, int level, int xOffset, int yOffset, int width, int height,
                                      int format, int type, long pixels) {
        GL11C.glTexSubImage2D(target, level, xOffset, yOffset, width, height, format, type, pixels);
    }

    /** Uploads RGBA pixels into the bound 2D texture, then hands the pixels to output. */
    public static void _upload(int level, int xOffset, int yOffset, int width, int height,
                               NativeImage.Format format, IntBuffer pixels, Consumer<IntBuffer> output) {
        // The game's upload also sets the unpack row length to width and resets the row and pixel
        // skips before this call; this stub leaves the pixel store state as it finds it.
        GL11C.glTexSubImage2D(GL11C.GL_TEXTURE_2D, level, xOffset, yOffset, width, height,
            format.glFormat(), GL11C.GL_UNSIGNED_BYTE, pixels);
        output.accept(pixels);
    }

    public static void _glCopyTexSubImage2D(int target, int level, int xOffset, int yOffset,
                                            int x, int y, int width, int height) {
        GL11C.glCopyTexSubImage2D(target, level, xOffset, yOffset, x, y, width, height);
    }

    public static void _texParameter(int target, int parameterName, float parameter) {
        GL11C.glTexParameterf(target, parameterName, parameter);
    }

    public static void _texParameter(int target, int parameterName, int parameter) {
        GL11C.glTexParameteri(target, parameterName, parameter);
    }

    public static void _glFramebufferTexture2D(int target, int attachment, int texTarget, int texture, int level) {
        GL30C.glFramebufferTexture2D(target, attachment, texTarget, texture, level);
    }

    public static void _glFramebufferRenderbuffer(int target, int attachment, int renderBufferTarget,
                                                  int renderBuffer) {
        GL30C.glFramebufferRenderbuffer(target, attachment, renderBufferTarget, renderBuffer);
    }

    public static void _glDeleteFramebuffers(int frameBuffer) {
        GL30C.glDeleteFramebuffers(frameBuffer);
    }

    public static void _stencilFunc(int func, int ref, int mask) {
        GL11C.glStencilFunc(func, ref, mask);
    }

    public static void _stencilMask(int mask) {
        GL11C.glStencilMask(mask);
    }

    public static void _stencilOp(int sfail, int dpfail, int dppass) {
        GL11C.glStencilOp(sfail, dpfail, dppass);
    }

    public static int _getActiveTexture() {
        return activeTexture;
    }

    public static void _activeTexture(int texture) {
        if (texture != activeTexture) {
            activeTexture = texture;
            GL14C.glActiveTexture(texture);
        }
    }

    public static int _genTexture() {
        return GL11C.glGenTextures();
    }

    public static int _glGenVertexArrays() {
        return GL30C.glGenVertexArrays();
    }

    public static int _glGenBuffers() {
        return GL15C.glGenBuffers();
    }

    public static void _glDeleteVertexArrays(int array) {
        GL30C.glDeleteVertexArrays(array);
    }

    public static void _glDeleteBuffers(int buffer) {
        GL15C.glDeleteBuffers(buffer);
    }

    public static void _enableVertexAttribArray(int index) {
        GL20C.glEnableVertexAttribArray(index);
    }

    public static void _glUseProgram(int program) {
        GL20C.glUseProgram(program);
    }

    public static void _enableBlend() {
        GL11C.glEnable(GL11C.GL_BLEND);
    }

    public static void _disableBlend() {
        GL11C.glDisable(GL11C.GL_BLEND);
    }

    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        GL14C.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }

    public static void _enableScissorTest() {
        GL11C.glEnable(GL11C.GL_SCISSOR_TEST);
    }

    public static void _disableScissorTest() {
        GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
    }

    public static void _clearColor(float red, float green, float blue, float alpha) {
        GL11C.glClearColor(red, green, blue, alpha);
    }

    /** Reads the state GlStateBackup holds back from GL. */
    public static void _backupGlState(GlStateBackup state) {
        state.blendEnabled = GL11C.glIsEnabled(GL11C.GL_BLEND);
        state.blendSrcRgb = GL11C.glGetInteger(GL14C.GL_BLEND_SRC_RGB);
        state.blendDestRgb = GL11C.glGetInteger(GL14C.GL_BLEND_DST_RGB);
        state.blendSrcAlpha = GL11C.glGetInteger(GL14C.GL_BLEND_SRC_ALPHA);
        state.blendDestAlpha = GL11C.glGetInteger(GL14C.GL_BLEND_DST_ALPHA);
        state.depthEnabled = GL11C.glIsEnabled(GL11C.GL_DEPTH_TEST);
        state.depthMask = GL11C.glGetBoolean(GL11C.GL_DEPTH_WRITEMASK);
        state.depthFunc = GL11C.glGetInteger(GL11C.GL_DEPTH_FUNC);
        state.cullEnabled = GL11C.glIsEnabled(GL11C.GL_CULL_FACE);
        state.scissorEnabled = GL11C.glIsEnabled(GL11C.GL_SCISSOR_TEST);
        int[] mask = new int[4];
        GL11C.glGetIntegerv(GL11C.GL_COLOR_WRITEMASK, mask);
        state.colorMaskRed = mask[0] != 0;
        state.colorMaskGreen = mask[1] != 0;
        state.colorMaskBlue = mask[2] != 0;
        state.colorMaskAlpha = mask[3] != 0;
    }

    public static void _restoreGlState(GlStateBackup state) {
        enable(GL11C.GL_BLEND, state.blendEnabled);
        GL14C.glBlendFuncSeparate(state.blendSrcRgb, state.blendDestRgb, state.blendSrcAlpha, state.blendDestAlpha);
        enable(GL11C.GL_DEPTH_TEST, state.depthEnabled);
        GL11C.glDepthMask(state.depthMask);
        GL11C.glDepthFunc(state.depthFunc);
        enable(GL11C.GL_CULL_FACE, state.cullEnabled);
        enable(GL11C.GL_SCISSOR_TEST, state.scissorEnabled);
        GL11C.glColorMask(state.colorMaskRed, state.colorMaskGreen, state.colorMaskBlue, state.colorMaskAlpha);
    }

    private static void enable(int capability, boolean enabled) {
        if (enabled) GL11C.glEnable(capability);
        else GL11C.glDisable(capability);
    }

    /** The viewport last set through _viewport. */
    public static final class Viewport {
        private static int x;
        private static int y;
        private static int width;
        private static int height;

        private Viewport() {
        }

        static void set(int x, int y, int width, int height) {
            Viewport.x = x;
            Viewport.y = y;
            Viewport.width = width;
            Viewport.height = height;
        }

        public static int x() {
            return x;
        }

        public static int y() {
            return y;
        }

        public static int width() {
            return width;
        }

        public static int height() {
            return height;
        }
    }
}
