/*
 * Stand-in for the game: renders one frame's GUI. render sets the window viewport and the GUI's
 * orthographic projection and model-view, then runs the drawing the caller hands it.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;

public class GameRenderer {
    private final Minecraft minecraft;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void render(Runnable gui) {
        var window = minecraft.getWindow();
        RenderSystem.viewport(0, 0, window.getWidth(), window.getHeight());
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0.0F, window.getWidth(), window.getHeight(), 0.0F,
            1000.0F, 3000.0F));
        RenderSystem.getModelViewMatrix().translation(0.0F, 0.0F, -2000.0F);
        gui.run();
    }
}
