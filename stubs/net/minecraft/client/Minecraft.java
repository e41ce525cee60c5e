/*
 * Stand-in for the game: owns the window and the main render target (a colour and depth-stencil
 * framebuffer that stays bound), and the game renderer.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.GameRenderer;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;

public class Minecraft {
    private static Minecraft instance;

    public final GameRenderer gameRenderer;
    private final Window window;
    private final int mainRenderTarget;

    /**
     * Takes just the window size, where the game's constructor takes a GameConfig.
     */
    public Minecraft(int width, int height) {
        RenderSystem.initRenderThread();
        window = new Window(width, height);
        int color = GlStateManager._genTexture();
        GlStateManager._bindTexture(color);
        GlStateManager._texImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8, width, height, 0,
            GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, null);
        GlStateManager._bindTexture(0);
        int depth = GL30C.glGenRenderbuffers();
        GL30C.glBindRenderbuffer(GL30C.GL_RENDERBUFFER, depth);
        GL30C.glRenderbufferStorage(GL30C.GL_RENDERBUFFER, GL30C.GL_DEPTH24_STENCIL8, width, height);
        mainRenderTarget = GL30C.glGenFramebuffers();
        GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, mainRenderTarget);
        GlStateManager._glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0,
            GL11C.GL_TEXTURE_2D, color, 0);
        GlStateManager._glFramebufferRenderbuffer(GL30C.GL_FRAMEBUFFER, GL30C.GL_DEPTH_STENCIL_ATTACHMENT,
            GL30C.GL_RENDERBUFFER, depth);
        gameRenderer = new GameRenderer(this);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    /**
     * Gives the raw GL framebuffer name, where the game's getMainRenderTarget returns a
     * RenderTarget object.
     */
    public int getMainRenderTarget() {
        return mainRenderTarget;
    }
}
