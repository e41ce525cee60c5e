/*
 * GlStateManagerMixin keeps GlTracker equal to what GL holds, and a flush leaves the tracked state
 * as it found it.
 */
package com.lowdragmc.lowdraglib2.gui.ui.rendering.batch;

import static example.QuadsExample.BATCHED;
import static example.QuadsExample.frame;
import static example.QuadsExample.quad;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.platform.GlStateManager;

import example.QuadsExample;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;

class GlTrackerTest {

    /**
     * Reads the scissor box straight from GL as x, y, width, height, to compare against the
     * tracked fields.
     */
    static int[] scissorBox() {
        int[] box = new int[4];
        GL11C.glGetIntegerv(GL11C.GL_SCISSOR_BOX, box);
        return box;
    }

    /**
     * GL_POLYGON_MODE fills two ints; only the first is compared with the tracker.
     */
    static int polygonMode() {
        int[] modes = new int[2];
        GL11C.glGetIntegerv(GL11C.GL_POLYGON_MODE, modes);
        return modes[0];
    }

    /**
     * Puts back fill mode, additive blending, the full window scissor and texture unit 0 through
     * GlStateManager, so both GL and the tracker match before the next test.
     */
    @AfterEach
    void reset() {
        GlStateManager._polygonMode(GL11C.GL_FRONT_AND_BACK, GL11C.GL_FILL);
        GlStateManager._blendEquation(GL14C.GL_FUNC_ADD);
        GlStateManager._scissorBox(0, 0, QuadsExample.SIZE, QuadsExample.SIZE);
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
    }

    @Test
    void mirrorsTheGlCallsItWraps() {
        QuadsExample.start();
        // Each state is changed through GlStateManager and then compared with what GL itself
        // reports, so a missed or wrong mirror shows up right away.
        GlStateManager._blendEquation(GL14C.GL_FUNC_REVERSE_SUBTRACT);
        assertEquals(GL11C.glGetInteger(GL20C.GL_BLEND_EQUATION_RGB), GlTracker.blendEquation);
        GlStateManager._polygonMode(GL11C.GL_FRONT_AND_BACK, GL11C.GL_LINE);
        assertEquals(polygonMode(), GlTracker.polygonMode);
        GlStateManager._scissorBox(1, 2, 3, 4);
        assertArrayEquals(scissorBox(), new int[]{GlTracker.scissorX, GlTracker.scissorY, GlTracker.scissorW, GlTracker.scissorH});

        // A fresh vertex array is bound first, so the element array buffer binding that follows
        // belongs to it.
        int vao = GlStateManager._glGenVertexArrays();
        GlStateManager._glBindVertexArray(vao);
        int buffer = GlStateManager._glGenBuffers();
        GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, buffer);
        GlStateManager._glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, GlStateManager._glGenBuffers());
        assertEquals(GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING), GlTracker.vertexArray());
        assertEquals(GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING), GlTracker.arrayBuffer());

        int first = GlStateManager._genTexture();
        int second = GlStateManager._genTexture();
        // The same texture is bound on units 4 and 3, leaving unit 3 active. The delete below then
        // runs while unit 3 is active.
        GlStateManager._activeTexture(GL13C.GL_TEXTURE4);
        GlStateManager._bindTexture(first);
        GlStateManager._activeTexture(GL13C.GL_TEXTURE3);
        GlStateManager._bindTexture(first);
        assertEquals(first, GlTracker.textures[3]);
        assertEquals(first, GlTracker.textures[4]);
        GlStateManager._deleteTextures(new int[]{first});
        // GL unbinds it from the active unit; unit 4's binding is no longer known.
        assertEquals(GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D), GlTracker.textures[3]);
        assertEquals(-1, GlTracker.textures[4]);
        // The second texture is bound on unit 3 and removed with the single-texture delete. The
        // tracker must then report 0 for that unit.
        GlStateManager._bindTexture(second);
        GlStateManager._deleteTexture(second);
        assertEquals(0, GlTracker.textures[3]);
    }

    @Test
    void aFlushPutsTheTrackedStateBack() {
        int vao = GlStateManager._glGenVertexArrays();
        int buffer = GlStateManager._glGenBuffers();
        int texture = GlStateManager._genTexture();
        // The quad is half-transparent red, so a reverse-subtract blend or line polygon mode
        // applied to it would change the pixels. The batching-off frame is the reference.
        int[] off = frame(false, () -> quad(BATCHED, 0, 0, 64, 64, 0x80FF0000));
        int[] on = frame(true, () -> {
            quad(BATCHED, 0, 0, 64, 64, 0x80FF0000);
            // None of these flushes; the recorded quad is drawn with the state it was recorded in.
            GlStateManager._polygonMode(GL11C.GL_FRONT_AND_BACK, GL11C.GL_LINE);
            GlStateManager._blendEquation(GL14C.GL_FUNC_REVERSE_SUBTRACT);
            GlStateManager._scissorBox(5, 6, 7, 8);
            GlStateManager._glBindVertexArray(vao);
            GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, buffer);
            GlStateManager._activeTexture(GL13C.GL_TEXTURE2);
            GlStateManager._bindTexture(texture);
        });
        // Equal pixels show that the recorded quad was drawn with the state it was recorded in,
        // not the state set after it.
        assertArrayEquals(off, on);
        // After the frame, GL still holds every value set inside it. The flush restored what it
        // found rather than leaving its own state.
        assertEquals(GL11C.GL_LINE, polygonMode());
        assertEquals(GL14C.GL_FUNC_REVERSE_SUBTRACT, GL11C.glGetInteger(GL20C.GL_BLEND_EQUATION_RGB));
        assertArrayEquals(new int[]{5, 6, 7, 8}, scissorBox());
        assertEquals(vao, GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING));
        assertEquals(buffer, GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING));
        assertEquals(GL13C.GL_TEXTURE2, GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE));
        assertEquals(texture, GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D));
    }
}
