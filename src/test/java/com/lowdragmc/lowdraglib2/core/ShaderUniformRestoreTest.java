/*
 * ShaderInstanceRenderMixin: applying a shader while draws are recorded flushes them first, and
 * the uniforms the caller set on the shader survive the flush's own uniform values.
 */
package com.lowdragmc.lowdraglib2.core;

import static com.lowdragmc.lowdraglib2.TestFrames.rgb;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.UIRenderProfiler;

import example.QuadsExample;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL20C;

class ShaderUniformRestoreTest {

    @Test
    void applyFlushesAndKeepsTheCallersUniforms() {
        float[] uploaded = new float[4];
        float[] kept = new float[4];
        UIRenderProfiler.start(false);
        int[] pixels = QuadsExample.frame(true, () -> {
            QuadsExample.quad(QuadsExample.BATCHED, 0, 0, 64, 64, 0xFFFF0000);
            var shader = QuadsExample.colorShader;
            shader.COLOR_MODULATOR.set(0.25F, 0.5F, 0.75F, 1.0F);
            shader.apply();
            shader.COLOR_MODULATOR.getFloatBuffer().get(0, kept);
            GL20C.glGetUniformfv(shader.getId(), GL20C.glGetUniformLocation(shader.getId(), "ColorModulator"), uploaded);
            shader.clear();
        });
        var result = UIRenderProfiler.stop();
        assertEquals(1, result.barrierFlushes()[0]);
        // The recorded quad was drawn before the apply, with the colour modulator of its own draw.
        assertEquals(0xFF0000, rgb(pixels, 10, 10));
        assertArrayEquals(new float[]{0.25F, 0.5F, 0.75F, 1.0F}, kept);
        assertArrayEquals(new float[]{0.25F, 0.5F, 0.75F, 1.0F}, uploaded);
    }
}
