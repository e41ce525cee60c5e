/*
 * Injects into the GL state wrapper in several ways. Before each indexed draw it bumps the
 * profiler's draw-call count. After binds, blend equation, polygon mode, scissor and texture
 * deletes, it reports the new value to GlTracker. At the head of calls that change the viewport,
 * framebuffers, texture contents or parameters or stencil state, or that clear or read pixels
 * back, it calls the batcher barrier so pending UI draws are issued under the old state. Tracking
 * hooks use TAIL and barrier hooks use HEAD. With remap = false, target names are used exactly as
 * written, without remapping.
 */
package com.lowdragmc.lowdraglib2.core.mixins.ui.render;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.UIRenderProfiler;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.batch.GlTracker;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.batch.UIDrawBatcher;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Flushes batched UI draws before GL state changes, and mirrors state changes
 * into {@link GlTracker}.
 */
@Mixin(value = GlStateManager.class, remap = false)
public abstract class GlStateManagerMixin {

    // UIRenderProfiler draw-call counter
    @Inject(method = "_drawElements", at = @At("HEAD"))
    private static void ldlib2$countDraw(int mode, int count, int type, long indices, CallbackInfo ci) {
        // Counts each call that reaches _drawElements, whatever code issued it.
        UIRenderProfiler.onDrawCall();
    }

    // GL state tracking
    @Inject(method = "_blendEquation", at = @At("TAIL"))
    private static void ldlib2$trackBlendEquation(int mode, CallbackInfo ci) {
        // Runs at TAIL, so GlTracker mirrors the value only after the wrapper has actually passed
        // it to GL.
        GlTracker.onBlendEquation(mode);
    }

    @Inject(method = "_polygonMode", at = @At("TAIL"))
    private static void ldlib2$trackPolygonMode(int face, int mode, CallbackInfo ci) {
        // The face argument is not passed on; only the mode reaches the tracker.
        GlTracker.onPolygonMode(mode);
    }

    @Inject(method = "_scissorBox", at = @At("TAIL"))
    private static void ldlib2$trackScissorBox(int x, int y, int width, int height, CallbackInfo ci) {
        // All four box values are forwarded unchanged.
        GlTracker.onScissorBox(x, y, width, height);
    }

    @Inject(method = "_glBindVertexArray", at = @At("TAIL"))
    private static void ldlib2$trackVertexArray(int array, CallbackInfo ci) {
        // Reports the vertex array id that is now bound, including 0.
        GlTracker.onBindVertexArray(array);
    }

    @Inject(method = "_glBindBuffer", at = @At("TAIL"))
    private static void ldlib2$trackBuffer(int target, int buffer, CallbackInfo ci) {
        // The target goes along with the id, because a buffer binding belongs to one target, for
        // example the array buffer rather than the element array buffer.
        GlTracker.onBindBuffer(target, buffer);
    }

    @Inject(method = "_bindTexture", at = @At("TAIL"))
    private static void ldlib2$trackTexture(int texture, CallbackInfo ci) {
        // Reports the texture id that is now bound on the active unit.
        GlTracker.onBindTexture(texture);
    }

    /**
     * Flushes first, because pending batched draws may still sample this texture id and must be
     * issued while it is valid.
     */
    @Inject(method = "_deleteTexture", at = @At("HEAD"))
    private static void ldlib2$barrierDeleteTexture(int texture, CallbackInfo ci) {
        UIDrawBatcher.barrier();
    }

    @Inject(method = "_deleteTexture", at = @At("TAIL"))
    private static void ldlib2$trackDeleteTexture(int texture, CallbackInfo ci) {
        // Reported only after the delete, so the tracker learns of it once the id is gone.
        GlTracker.onDeleteTexture(texture);
    }

    @Inject(method = "_deleteTextures", at = @At("HEAD"))
    private static void ldlib2$barrierDeleteTextures(int[] textures, CallbackInfo ci) {
        // A single barrier covers the whole array, not one per texture.
        UIDrawBatcher.barrier();
    }

    @Inject(method = "_deleteTextures", at = @At("TAIL"))
    private static void ldlib2$trackDeleteTextures(int[] textures, CallbackInfo ci) {
        // Each id is reported separately, in array order; an empty array reports nothing.
        for (int texture : textures) {
            GlTracker.onDeleteTexture(texture);
        }
    }

    // Deferred-state barriers. The viewport barrier only fires when the viewport actually changes.
    @Inject(method = "_viewport", at = @At("HEAD"))
    private static void ldlib2$barrierViewport(int x, int y, int width, int height, CallbackInfo ci) {
        // Compares against the wrapper's viewport before the call overwrites it. For example,
        // setting 0,0,1920,1080 when it is already 0,0,1920,1080 skips the flush, so repeated
        // identical viewport calls do not split a batch.
        if (x != GlStateManager.Viewport.x() || y != GlStateManager.Viewport.y()
                || width != GlStateManager.Viewport.width() || height != GlStateManager.Viewport.height()) {
            UIDrawBatcher.barrier();
        }
    }

    @Inject(method = "_glBindFramebuffer", at = @At("HEAD"))
    private static void ldlib2$barrierBindFramebuffer(int target, int framebuffer, CallbackInfo ci) {
        // Every framebuffer bind flushes, even a rebind of the current one, so batched draws land
        // in the target they were recorded for.
        UIDrawBatcher.barrier();
    }

    @Inject(method = "_clear", at = @At("HEAD"))
    private static void ldlib2$barrierClear(int mask, boolean checkError, CallbackInfo ci) {
        // A clear must not run ahead of draws still held in the batch, or it would be applied
        // before them.
        UIDrawBatcher.barrier();
    }

    // Barriers before framebuffer, texture and stencil mutations.
    @Inject(method = "_glBlitFrameBuffer", at = @At("HEAD"))
    private static void ldlib2$barrierBlit(int srcX0, int srcY0, int srcX1, int srcY1,
                                           int dstX0, int dstY0, int dstX1, int dstY1,
                                           int mask, int filter, CallbackInfo ci) {
        // A blit reads and writes framebuffer contents, so pending UI draws must already be in
        // them.
        UIDrawBatcher.barrier();
    }

    @Inject(method = "_readPixels(IIIIIILjava/nio/ByteBuffer;)V", at = @At("HEAD"))
    private static void ldlib2$barrierReadPixels(int x, int y, int width, int height,
                                                 int format, int type, ByteBuffer pixels, CallbackInfo ci) {
        // Pixels read back must already include the pending UI draws; this overload is picked by
        // its ByteBuffer descriptor.
        UIDrawBatcher.barrier();
    }

    @Inject(method = "_readPixels(IIIIIIJ)V", at = @At("HEAD"))
    private static void ldlib2$barrierReadPixelsAddress(int x, int y, int width, int height,
                                                        int format, int type, long pixels, CallbackInfo ci) {
        // Same barrier for the overload that writes to a raw memory address.
        UIDrawBatcher.barrier();
    }

    @Inject(method = "_getTexImage", at = @At("HEAD"))
    private static void ldlib2$barrierGetTexImage(int tex, int level, int format, int type,
                                                  long pixels, CallbackInfo ci) {
        // Reading a texture's image back likewise needs the earlier draws issued first.
        UIDrawBatcher.barrier();
    }

    @Inject(method = "_texImage2D", at = @At("HEAD"))
    private static void ldlib2$barrierTexImage(int target, int level, int internalFormat,
                                               int width, int height, int border, int format,
                                               int type, @Nullable IntBuffer pixels, CallbackInfo ci) {
        // Redefining texture storage may replace data that pending draws still sample, so those
        // draws go out first.
        UIDrawBatcher.barrier();
    }

    @Inject(method = "_texSubImage2D", at = @At("HEAD"))
    private static void ldlib2$barrierTexSubImage(int target, int level, int xOffset, int yOffset,
                                                  int width, int height, int format, int type,
                                                  long pixels, CallbackInfo ci) {
        // A partial upload can overwrite texels that batched draws still refer to.
        UIDrawBatcher.barrier();
    }

    @Inject(method = "_upload", at = @At("HEAD"))
    private static void ldlib2$barrierUpload(int level, int xOffset, int yOffset, int width,
                                             int height, NativeImage.Format format,
                                             IntBuffer pixels, Consumer<IntBuffer> output,
                                             CallbackInfo ci) {
        // The same reasoning applies to image uploads made through the native image path.
        UIDrawBatcher.barrier();
    }

    @Inject(method = "_glCopyTexSubImage2D", at = @At("HEAD"))
    private static void ldlib2$barrierCopyTexSubImage(int target, int level, int xOffset, int yOffset,
                                                      int x, int y, int width, int height, CallbackInfo ci) {
        // The copy source is the current framebuffer, so it must already hold the pending draws.
        UIDrawBatcher.barrier();
    }

    @Inject(method = "_texParameter(IIF)V", at = @At("HEAD"))
    private static void ldlib2$barrierTexParameterF(int target, int parameterName, float parameter, CallbackInfo ci) {
        // Filter or wrap changes would otherwise apply to draws recorded before them; this is the
        // float overload.
        UIDrawBatcher.barrier();
    }

    @Inject(method = "_texParameter(III)V", at = @At("HEAD"))
    private static void ldlib2$barrierTexParameterI(int target, int parameterName, int parameter, CallbackInfo ci) {
        // The same barrier for the integer overload of texParameter.
        UIDrawBatcher.barrier();
    }

    @Inject(method = "_glFramebufferTexture2D", at = @At("HEAD"))
    private static void ldlib2$barrierFramebufferTexture(int target, int attachment, int texTarget,
                                                         int texture, int level, CallbackInfo ci) {
        // Changing an attachment changes where later draws go, so earlier ones are flushed to the
        // old attachment.
        UIDrawBatcher.barrier();
    }

    @Inject(method = "_glFramebufferRenderbuffer", at = @At("HEAD"))
    private static void ldlib2$barrierFramebufferRenderbuffer(int target, int attachment,
                                                              int renderBufferTarget, int renderBuffer,
                                                              CallbackInfo ci) {
        // Same as the texture attachment case, but for a renderbuffer.
        UIDrawBatcher.barrier();
    }

    @Inject(method = "_glDeleteFramebuffers", at = @At("HEAD"))
    private static void ldlib2$barrierDeleteFramebuffers(int frameBuffer, CallbackInfo ci) {
        // Pending draws may target the framebuffer being deleted.
        UIDrawBatcher.barrier();
    }

    @Inject(method = "_stencilFunc", at = @At("HEAD"))
    private static void ldlib2$barrierStencilFunc(int func, int ref, int mask, CallbackInfo ci) {
        // Stencil state is not mirrored into GlTracker here; instead each change flushes, so
        // earlier draws keep the stencil test they were recorded under.
        UIDrawBatcher.barrier();
    }

    @Inject(method = "_stencilMask", at = @At("HEAD"))
    private static void ldlib2$barrierStencilMask(int mask, CallbackInfo ci) {
        // The same reasoning as stencilFunc, applied to the stencil write mask.
        UIDrawBatcher.barrier();
    }

    @Inject(method = "_stencilOp", at = @At("HEAD"))
    private static void ldlib2$barrierStencilOp(int sfail, int dpfail, int dppass, CallbackInfo ci) {
        // The same reasoning, applied to the stencil fail and pass operations.
        UIDrawBatcher.barrier();
    }
}
