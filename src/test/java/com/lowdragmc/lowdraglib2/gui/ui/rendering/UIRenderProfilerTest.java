/*
 * The profiler counts what the mixins and the batcher report, one entry per frame between start
 * and stop.
 */
package com.lowdragmc.lowdraglib2.gui.ui.rendering;

import static example.QuadsExample.BATCHED;
import static example.QuadsExample.PLAIN;
import static example.QuadsExample.frame;
import static example.QuadsExample.quad;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lowdragmc.lowdraglib2.TestFrames;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexFormat;

import example.QuadsExample;

import org.junit.jupiter.api.Test;

class UIRenderProfilerTest {

    @Test
    void countsEachFrameBetweenStartAndStop() {
        // Four draws per frame: two batched quads side by side, a plain quad, and a raw uploader
        // draw through the colour shader. Each frame expectation below is for the batching-on
        // frame first and the batching-off frame second.
        Runnable drawing = () -> {
            quad(BATCHED, 0, 0, 10, 10, -1);
            quad(BATCHED, 20, 0, 30, 10, -1);
            quad(PLAIN, 40, 0, 50, 10, -1);
            RenderSystem.setShader(() -> QuadsExample.colorShader);
            BufferUploader.drawWithShader(TestFrames.mesh(VertexFormat.Mode.QUADS, -1, 60, 0, 60, 10, 70, 10, 70, 0));
        };
        // The frames before start and after stop are not counted, so the result holds exactly two
        // entries.
        frame(true, drawing);
        UIRenderProfiler.start(false);
        frame(true, drawing);
        frame(false, drawing);
        var result = UIRenderProfiler.stop();
        frame(true, drawing);

        assertEquals(2, result.frames().length);
        // With batching on, the two batched quads merge into one draw, plus the plain quad and the
        // raw draw, giving 3. With batching off, all four draw one by one.
        assertArrayEquals(new int[]{3, 4}, result.drawCalls());
        // Only the two batched quads are recorded, and only while batching is on.
        assertArrayEquals(new int[]{2, 0}, result.recordedDraws());
        // With batching on, only the plain quad reaches RenderType.draw directly. Off, all three
        // quads do; the raw uploader draw is not counted here.
        assertArrayEquals(new int[]{1, 3}, result.renderTypeDraws());
        // Only the raw uploader draw is immediate; RenderType.draw's own upload is its draw.
        assertArrayEquals(new int[]{1, 1}, result.immediateDraws());
        // The plain quad's draw flushes the two batched quads.
        assertArrayEquals(new int[]{1, 0}, result.barrierFlushes());
        // The two recorded quads become one batch with a single upload; the frame without batching
        // has none.
        assertArrayEquals(new int[]{2, 0}, result.batchedCommands());
        assertArrayEquals(new int[]{1, 0}, result.batches());
        assertArrayEquals(new int[]{1, 0}, result.uploads());
        // Stats are min, max and mean: for {3, 4} that is 3, 4 and (3 + 4) / 2 = 3.5.
        assertEquals(new UIRenderProfiler.Stats(3, 4, 3.5), UIRenderProfiler.Result.stats(result.drawCalls()));
        // An empty sample yields zeros rather than a division by zero.
        assertEquals(new UIRenderProfiler.Stats(0, 0, 0.0), UIRenderProfiler.Result.stats(new int[0]));
    }
}
