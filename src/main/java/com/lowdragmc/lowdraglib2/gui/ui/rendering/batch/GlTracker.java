/*
 * Mirror of the GL state that GlStateManager does not remember but the batcher changes and must
 * put back: blend equation, polygon mode, scissor box, bound vertex array and array buffer, and
 * the 2D texture of each of the first twelve units. GlStateManagerMixin updates it after each
 * wrapped call; values still unknown (-1) are read from GL when first asked for.
 */
package com.lowdragmc.lowdraglib2.gui.ui.rendering.batch;

import com.mojang.blaze3d.platform.GlStateManager;

import java.util.Arrays;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.ApiStatus;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL30C;

@OnlyIn(Dist.CLIENT)
@ApiStatus.Internal
public final class GlTracker {
    // GL's initial values.
    public static int blendEquation = GL14C.GL_FUNC_ADD;
    public static int polygonMode = GL11C.GL_FILL;

    // A negative width means the box has not been seen yet.
    public static int scissorX;
    public static int scissorY;
    public static int scissorW = -1;
    public static int scissorH = -1;

    /** Texture bound to GL_TEXTURE_2D per unit, -1 where unknown. */
    public static final int[] textures = new int[12];
    public static int vertexArray = -1;
    private static int arrayBuffer = -1;

    static {
        Arrays.fill(textures, -1);
    }

    private GlTracker() {
    }

    public static int vertexArray() {
        if (vertexArray < 0) vertexArray = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
        return vertexArray;
    }

    public static int arrayBuffer() {
        if (arrayBuffer < 0) arrayBuffer = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
        return arrayBuffer;
    }

    public static void onBlendEquation(int mode) {
        blendEquation = mode;
    }

    public static void onPolygonMode(int mode) {
        polygonMode = mode;
    }

    public static void onScissorBox(int x, int y, int width, int height) {
        scissorX = x;
        scissorY = y;
        scissorW = width;
        scissorH = height;
    }

    public static void onBindVertexArray(int array) {
        vertexArray = array;
    }

    public static void onBindBuffer(int target, int buffer) {
        if (target == GL15C.GL_ARRAY_BUFFER) arrayBuffer = buffer;
    }

    public static void onBindTexture(int texture) {
        int unit = GlStateManager._getActiveTexture() - GL13C.GL_TEXTURE0;
        if (unit >= 0 && unit < textures.length) textures[unit] = texture;
    }

    /**
     * GL unbinds a deleted texture from the active unit only; other units that held it are no
     * longer known.
     */
    public static void onDeleteTexture(int texture) {
        int active = GlStateManager._getActiveTexture() - GL13C.GL_TEXTURE0;
        for (int unit = 0; unit < textures.length; unit++) {
            if (textures[unit] == texture) textures[unit] = unit == active ? 0 : -1;
        }
    }

    /** Reads the scissor box from GL if no _scissorBox call has been seen. */
    public static void ensureScissorBox() {
        if (scissorW >= 0) return;
        int[] box = new int[4];
        GL11C.glGetIntegerv(GL11C.GL_SCISSOR_BOX, box);
        onScissorBox(box[0], box[1], box[2], box[3]);
    }

    /** Sets the scissor box through GlStateManager unless it is already that box. */
    public static void scissorBox(int x, int y, int width, int height) {
        if (x != scissorX || y != scissorY || width != scissorW || height != scissorH) {
            GlStateManager._scissorBox(x, y, width, height);
        }
    }
}
