/*
 * Test helpers: render types of any mode on the example's colour shader, meshes from positions,
 * and pixel and plan reading for frames drawn through the example's game stand-in.
 */
package com.lowdragmc.lowdraglib2;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.batch.UIDrawBatcher;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import example.QuadsExample;

import net.minecraft.client.renderer.RenderType;

public final class TestFrames {
    public static final int SIZE = QuadsExample.SIZE;

    private TestFrames() {
    }

    /** An unmarked GUI-like render type of the given mode on the colour shader. */
    public static RenderType type(String name, VertexFormat.Mode mode) {
        return new RenderType(name, DefaultVertexFormat.POSITION_COLOR, mode, 256, false, false, () -> {
            RenderSystem.setShader(() -> QuadsExample.colorShader);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        }, RenderSystem::disableBlend);
    }

    /** A mesh of the given mode with one vertex per x, y pair, all of one colour. */
    public static MeshData mesh(VertexFormat.Mode mode, int argb, float... xy) {
        var builder = new BufferBuilder(mode, DefaultVertexFormat.POSITION_COLOR);
        for (int i = 0; i < xy.length; i += 2) builder.addVertex(xy[i], xy[i + 1], 0.0F).setColor(argb);
        return builder.build();
    }

    public static void draw(RenderType type, int argb, float... xy) {
        type.draw(mesh(type.mode(), argb, xy));
    }

    /** The 0xRRGGBB colour at GUI coordinates x, y of a frame's pixels. */
    public static int rgb(int[] pixels, int x, int y) {
        int rgba = pixels[(SIZE - 1 - y) * SIZE + x];
        return (rgba & 0xFF) << 16 | (rgba & 0xFF00) | (rgba >> 16) & 0xFF;
    }

    /** The plan of the first flush of a batched frame, or null when nothing was recorded. */
    public static String plan(Runnable drawing) {
        String[] plan = new String[1];
        UIDrawBatcher.capturePlan(text -> plan[0] = text);
        QuadsExample.frame(true, drawing);
        UIDrawBatcher.capturePlan(null);
        return plan[0];
    }
}
