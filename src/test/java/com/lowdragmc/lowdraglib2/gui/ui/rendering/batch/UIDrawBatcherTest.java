/*
 * Batching through RenderType.draw inside GameRenderer.render frames: merged draws give the same
 * pixels as the same draws made one by one, and whatever the batcher cannot take or must not pass
 * flushes the recorded draws first.
 */
package com.lowdragmc.lowdraglib2.gui.ui.rendering.batch;

import static com.lowdragmc.lowdraglib2.TestFrames.draw;
import static com.lowdragmc.lowdraglib2.TestFrames.mesh;
import static com.lowdragmc.lowdraglib2.TestFrames.plan;
import static com.lowdragmc.lowdraglib2.TestFrames.rgb;
import static com.lowdragmc.lowdraglib2.TestFrames.type;
import static example.QuadsExample.BATCHED;
import static example.QuadsExample.PLAIN;
import static example.QuadsExample.SDF;
import static example.QuadsExample.frame;
import static example.QuadsExample.quad;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.UIRenderProfiler;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import example.QuadsExample;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryUtil;

class UIDrawBatcherTest {
    /**
     * Strip, fan and triangle render types are made batchable so these non-quad modes reach the
     * batcher and must be expanded.
     */
    static final RenderType STRIP = UIBatching.batchable(type("strip", VertexFormat.Mode.TRIANGLE_STRIP));
    static final RenderType FAN = UIBatching.batchable(type("fan", VertexFormat.Mode.TRIANGLE_FAN));
    static final RenderType TRIANGLES = UIBatching.batchable(type("triangles", VertexFormat.Mode.TRIANGLES));

    /** Draws the frame with batching off and on, requires equal pixels, and returns the batched ones. */
    static int[] sameBothWays(Runnable drawing) {
        // The one-by-one frame is drawn first and serves as the reference for the batched one.
        int[] off = frame(false, drawing);
        int[] on = frame(true, drawing);
        assertArrayEquals(off, on, "batched pixels differ from the one-by-one frame");
        return on;
    }

    /**
     * Profiles exactly one frame, so each array in the result has a single entry at index 0.
     */
    static UIRenderProfiler.Result profile(boolean batching, Runnable drawing) {
        UIRenderProfiler.start(false);
        frame(batching, drawing);
        return UIRenderProfiler.stop();
    }

    @Test
    void batchedFrameHasTheSamePixelsInFewerDrawCalls() {
        // Translucent SDF quads overlap the batched ones, forcing layers; the two SDF quads do not
        // overlap each other.
        Runnable drawing = () -> {
            quad(BATCHED, 4, 4, 60, 60, 0xFF3060C0);
            quad(SDF, 12, 12, 52, 52, 0xC0F0A020);
            quad(BATCHED, 70, 4, 120, 60, 0xFF20A060);
            quad(BATCHED, 20, 20, 40, 40, 0x80FF00FF);
            quad(SDF, 70, 70, 120, 120, 0xA04080F0);
            quad(BATCHED, 4, 70, 60, 120, 0xFFC03040);
        };
        sameBothWays(drawing);
        var off = profile(false, drawing);
        var on = profile(true, drawing);
        // Unbatched, each of the six quads is its own draw call; batched, all six are recorded
        // first.
        assertEquals(6, off.drawCalls()[0]);
        assertEquals(6, on.recordedDraws()[0]);
        // Layer 0: both batched groups merge, layer 1: both sdf quads, layer 2: the last batched quad.
        assertEquals(3, on.drawCalls()[0]);
        assertEquals(3, on.batches()[0]);
    }

    @Test
    void plainDrawFlushesFirstAndKeepsOrder() {
        // The plain quad sits between two batched quads it overlaps. The pixel checks prove draw
        // order: green over red at 20, 20, blue over green at 44, 44, and red alone at 2, 2.
        int[] pixels = sameBothWays(() -> {
            quad(BATCHED, 0, 0, 64, 64, 0xFFFF0000);
            quad(PLAIN, 16, 16, 48, 48, 0xFF00FF00);
            quad(BATCHED, 40, 40, 60, 60, 0xFF0000FF);
        });
        assertEquals(0x00FF00, rgb(pixels, 20, 20));
        assertEquals(0x0000FF, rgb(pixels, 44, 44));
        assertEquals(0xFF0000, rgb(pixels, 2, 2));
        // The plain quad forces one barrier flush of the red quad, and it is the only draw that
        // goes through RenderType.draw directly.
        var on = profile(true, () -> {
            quad(BATCHED, 0, 0, 64, 64, 0xFFFF0000);
            quad(PLAIN, 16, 16, 48, 48, 0xFF00FF00);
        });
        assertEquals(1, on.barrierFlushes()[0]);
        assertEquals(1, on.renderTypeDraws()[0]);
    }

    @Test
    void rawUploaderDrawsAndGlStateChangesFlushFirst() {
        int[] pixels = sameBothWays(() -> {
            quad(BATCHED, 0, 0, 64, 64, 0xFFFF0000);
            RenderSystem.setShader(() -> QuadsExample.colorShader);
            // The raw uploader draw must flush the red quad first, so green ends up on top at 10,
            // 10.
            BufferUploader.drawWithShader(mesh(VertexFormat.Mode.QUADS, 0xFF00FF00, 8, 8, 8, 24, 24, 24, 24, 8));
            quad(BATCHED, 16, 16, 32, 32, 0xFF0000FF);
            // The viewport halves: the quads before it must still be drawn with the whole window.
            GlStateManager._viewport(0, 0, 64, 64);
            quad(BATCHED, 0, 0, 128, 128, 0x8000FFFF);
            GlStateManager._viewport(0, 0, 128, 128);
        });
        assertEquals(0x00FF00, rgb(pixels, 10, 10));
        assertEquals(0x0000FF, rgb(pixels, 20, 20));
        // The viewport 0, 0, 64, 64 is the window's lower left quarter.
        assertTrue(rgb(pixels, 20, 100) != 0);
        assertEquals(0, rgb(pixels, 100, 100));
        // 40, 40 is outside the quarter viewport and outside the blue quad, so the red shows
        // through.
        assertEquals(0xFF0000, rgb(pixels, 40, 40));
    }

    @Test
    void scissoredDrawsKeepTheScissorOnlyWhenTheyCrossIt() {
        // The green quad lies wholly inside the scissor; the blue one crosses its corner at 96,
        // 96.
        Runnable drawing = () -> {
            quad(BATCHED, 0, 0, 20, 20, 0xFFFF0000);
            // Window coordinates: x 32..96, y 32..96 is GUI y 32..96 too on a 128 window.
            RenderSystem.enableScissor(32, 32, 64, 64);
            quad(BATCHED, 40, 40, 60, 60, 0xFF00FF00);
            quad(BATCHED, 80, 80, 120, 120, 0xFF0000FF);
            RenderSystem.disableScissor();
        };
        int[] pixels = sameBothWays(drawing);
        assertEquals(0x0000FF, rgb(pixels, 90, 90));
        assertEquals(0, rgb(pixels, 100, 100));
        String plan = plan(drawing);
        // Collects the state ids of the plan's commands in order.
        List<String> states = new ArrayList<>();
        for (String line : plan.split("\n")) {
            if (line.contains("state=")) states.add(line.replaceAll(".*state=(\\d+).*", "$1"));
        }
        // The first two states are equal because a draw wholly inside the scissor does not need
        // it. The crossing blue quad keeps the scissor and gets a different state.
        assertEquals(states.get(0), states.get(1), plan);
        assertFalse(states.get(0).equals(states.get(2)), plan);
        // The blue quad, GUI y 80..120, is window y 8..48. Clipped to the scissor x 32..96 and y
        // 32..96, it becomes x 80..96 and y 32..48.
        assertTrue(plan.contains("x=[80,96) y=[32,48)"), plan);
        assertTrue(plan.contains("scissor=[32,32 64x64]"), plan);
    }

    @Test
    void stripsFansTrianglesAndIndexedQuadsAreExpandedInOrder() {
        Runnable drawing = () -> {
            // Six strip vertices make four triangles (12 vertices), and five fan vertices make
            // three (9 vertices).
            draw(STRIP, 0xC0FF0000, 0, 0, 0, 40, 30, 0, 30, 40, 60, 0, 60, 40);
            draw(FAN, 0xC000FF00, 20, 20, 20, 0, 0, 20, 20, 40, 40, 20);
            draw(TRIANGLES, 0x800000FF, 10, 10, 50, 10, 30, 50);
            // Two overlapping quads whose indices draw the second one first.
            var quads = mesh(VertexFormat.Mode.QUADS, 0xFFFFFFFF, 70, 70, 70, 110, 110, 110, 110, 70,
                80, 80, 80, 120, 120, 120, 120, 80);
            var vertices = quads.vertexBuffer();
            // The vertex stride is 16 bytes, with the colour after the three position floats at
            // offset 12. This turns the first quad's four vertices translucent blue.
            for (int vertex = 0; vertex < 4; vertex++) vertices.putInt(vertex * 16 + 12, 0xC00000FF);
            // 24 bytes hold the 12 short indices of two quads drawn as triangle pairs, second quad
            // first. The flip makes the buffer readable from its start.
            var indices = MemoryUtil.memAlloc(24);
            for (int index : new int[]{4, 5, 6, 6, 7, 4, 0, 1, 2, 2, 3, 0}) indices.putShort((short) index);
            indices.flip();
            var state = quads.drawState();
            BATCHED.draw(new MeshData(vertices, indices, new MeshData.DrawState(state.format(), 8, 12,
                VertexFormat.Mode.QUADS, VertexFormat.IndexType.SHORT)));
        };
        sameBothWays(drawing);
        String plan = plan(drawing);
        assertTrue(plan.contains("strip") && plan.contains("vertices=12"), plan);
        assertTrue(plan.contains("vertices=9"), plan);
        assertTrue(plan.contains("vertices=8"), plan);
    }

    @Test
    void meshesTheBatcherCannotTakeAreDrawnDirectly() {
        // A DEBUG_LINES type, a mesh whose mode differs from its type's, and a perspective
        // projection are each expected to bypass recording.
        var lines = UIBatching.batchable(type("lines", VertexFormat.Mode.DEBUG_LINES));
        var result = profile(true, () -> {
            draw(lines, 0xFFFFFFFF, 0, 0, 10, 10);
            // A mesh whose mode differs from its render type's.
            BATCHED.draw(mesh(VertexFormat.Mode.TRIANGLES, 0xFFFFFFFF, 0, 0, 0, 10, 10, 0));
            var projection = new Matrix4f(RenderSystem.getProjectionMatrix());
            RenderSystem.setProjectionMatrix(new Matrix4f().perspective(1.0F, 1.0F, 0.1F, 10.0F));
            quad(BATCHED, 0, 0, 10, 10, 0xFFFFFFFF);
            // The saved projection is restored so later draws and frames use the window's own.
            RenderSystem.setProjectionMatrix(projection);
        });
        // Nothing is recorded, and all three meshes are drawn directly through RenderType.draw.
        assertEquals(0, result.recordedDraws()[0]);
        assertEquals(3, result.renderTypeDraws()[0]);
        assertEquals(3, result.drawCalls()[0]);
    }

    @Test
    void drawsClippedAwayAreConsumedWithoutADraw() {
        // A quad wholly outside the 128 pixel window is recorded but clipped away, so no draw call
        // is made.
        var result = profile(true, () -> quad(BATCHED, 200, 200, 220, 220, 0xFFFFFFFF));
        assertEquals(1, result.recordedDraws()[0]);
        assertEquals(0, result.drawCalls()[0]);
        // A quad left of the window yields no plan at all.
        assertNull(plan(() -> quad(BATCHED, -40, 0, -20, 20, 0xFFFFFFFF)));
    }

    @Test
    void drawImmediatelyDrawsBetweenTheRecordedDrawsAndResumes() {
        int[] pixels = sameBothWays(() -> {
            quad(BATCHED, 0, 0, 64, 64, 0xFFFF0000);
            UIBatching.drawImmediately(() -> {
                // Inside drawImmediately, draws must not be recorded while the batcher is enabled.
                assertFalse(UIBatching.isRecording() && UIDrawBatcher.isEnabled());
                quad(BATCHED, 16, 16, 48, 48, 0xFF00FF00);
            });
            quad(BATCHED, 40, 40, 60, 60, 0xFF0000FF);
        });
        assertEquals(0x00FF00, rgb(pixels, 20, 20));
        assertEquals(0x0000FF, rgb(pixels, 44, 44));
        var recorded = new boolean[2];
        frame(true, () -> {
            // An exception from the immediate drawing still propagates, and recording resumes
            // afterwards, as recorded[0] shows.
            assertThrows(IllegalStateException.class, () -> UIBatching.drawImmediately(() -> {
                throw new IllegalStateException("drawing failed");
            }));
            recorded[0] = UIBatching.isRecording();
            // Suspends nest: after two suspends and one resume, recording is still off. The extra
            // third resume is expected to leave nothing pending, since recording is off once the
            // frame ends.
            UIDrawBatcher.suspend();
            UIDrawBatcher.suspend();
            UIDrawBatcher.resume();
            recorded[1] = UIBatching.isRecording();
            UIDrawBatcher.resume();
            UIDrawBatcher.resume();
        });
        assertTrue(recorded[0]);
        assertFalse(recorded[1]);
        assertFalse(UIBatching.isRecording());
    }

    @Test
    void suspendedFramesAreNotRecorded() {
        // Suspending before the frame keeps its draws out of recording. The finally block resumes
        // so later tests record again.
        UIDrawBatcher.suspend();
        try {
            assertEquals(0, profile(true, () -> quad(BATCHED, 0, 0, 10, 10, 0xFFFFFFFF)).recordedDraws()[0]);
        } finally {
            UIDrawBatcher.resume();
        }
        assertEquals(1, profile(true, () -> quad(BATCHED, 0, 0, 10, 10, 0xFFFFFFFF)).recordedDraws()[0]);
    }

    @Test
    void flushDrainsPendingDrawsAndKeepsRecording() {
        boolean[] seen = new boolean[2];
        var result = profile(true, () -> {
            quad(BATCHED, 0, 0, 10, 10, 0xFFFFFFFF);
            // A mid-frame flush leaves recording on and the batcher not busy. The two quads then
            // form two batches, with the flush counted as one barrier.
            UIBatching.flush();
            seen[0] = UIBatching.isRecording();
            seen[1] = UIDrawBatcher.isBusy();
            quad(BATCHED, 0, 0, 10, 10, 0xFFFFFFFF);
        });
        assertTrue(seen[0]);
        assertFalse(seen[1]);
        assertEquals(2, result.batches()[0]);
        assertEquals(1, result.barrierFlushes()[0]);
    }

    @Test
    void capturePlanFiresOnceForTheNextFlushWithDraws() {
        List<String> plans = new ArrayList<>();
        // The capture is one-shot and ignores flushes without recorded draws. The plain-only frame
        // does not fire it, the two-quad frame does, and the third frame adds nothing.
        UIDrawBatcher.capturePlan(plans::add);
        frame(true, () -> quad(PLAIN, 0, 0, 10, 10, 0xFFFFFFFF));
        assertTrue(plans.isEmpty());
        frame(true, () -> {
            quad(BATCHED, 0, 0, 10, 10, 0xFFFFFFFF);
            quad(BATCHED, 20, 0, 30, 10, 0xFFFFFFFF);
        });
        frame(true, () -> quad(BATCHED, 0, 0, 10, 10, 0xFFFFFFFF));
        assertEquals(1, plans.size());
        assertTrue(plans.get(0).startsWith("draws=2 batches=1\n"), plans.get(0));
        assertTrue(plans.get(0).contains("batches: 0x2\n"), plans.get(0));
    }

    @Test
    void releaseBuffersRefusesWhileDrawsArePending() {
        Runnable drawing = () -> quad(BATCHED, 0, 0, 30, 30, 0xFFFF0000);
        int[] before = frame(true, drawing);
        frame(true, () -> {
            drawing.run();
            // Releasing buffers while a draw is pending must throw.
            assertThrows(IllegalStateException.class, UIDrawBatcher::releaseBuffers);
        });
        // Between frames, release succeeds. The next frame must give the same pixels, so the
        // buffers are set up again on use.
        UIDrawBatcher.releaseBuffers();
        assertArrayEquals(before, frame(true, drawing));
    }
}
