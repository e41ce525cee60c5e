/*
 * Draw bounds: SdfRectBounds reads the SDF elements to bound a rect tighter than its quad, and
 * declines to the vertex box; a render type's own DrawBounds narrows a draw's rectangle, and one
 * that reports nothing or writes nothing leaves the whole viewport.
 */
package com.lowdragmc.lowdraglib2.gui.ui.rendering.batch;

import static com.lowdragmc.lowdraglib2.TestFrames.plan;
import static com.lowdragmc.lowdraglib2.TestFrames.type;
import static example.QuadsExample.BATCHED;
import static example.QuadsExample.SDF;
import static example.QuadsExample.quad;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowdragmc.lowdraglib2.client.shader.LDLibShaders;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class DrawBoundsTest {

    @Test
    void sdfRectsAreBoundedByTheirRectWidenedByAboutAPixel() {
        // GUI y 16..48 is window y 80..112 on the 128 pixel window.
        String plan = plan(() -> {
            quad(SDF, 16, 16, 48, 48, 0xFFFFFFFF);
            quad(BATCHED, 16, 16, 48, 48, 0xFFFFFFFF);
        });
        assertTrue(plan.contains("key=0    layer=0    x=[15,49) y=[79,113)"), plan);
        assertTrue(plan.contains("x=[16,48) y=[80,112)"), plan);
    }

    @Test
    void sdfQuadIsRecoveredFromItsCornersOrDeclined() {
        float[] out = new float[4];
        // Corners 0..3 of a 20 by 10 quad at 100, 50 with local coordinates centred on it; a rect
        // filling it is bounded by the quad plus the slack.
        float[] window = {100, 50, 100, 60, 120, 60, 120, 50};
        float[] local = {-10, -5, -10, 5, 10, 5, 10, -5};
        assertTrue(SdfRectBounds.quad(window, local, 10, 5, out));
        assertArrayEquals(new float[]{99.5F, 49.5F, 120.5F, 60.5F}, out, 0.01F);
        // A rect smaller than its quad is bounded by the rect plus the antialiasing reach.
        assertTrue(SdfRectBounds.quad(window, local, 4, 2, out));
        assertArrayEquals(new float[]{104.499F, 51.499F, 115.501F, 58.501F}, out, 0.01F);
        // Declined: negative size, corners that share no edge, a diagonal off the plane.
        assertFalse(SdfRectBounds.quad(window, local, -1, 5, out));
        assertFalse(SdfRectBounds.quad(window, new float[]{0, 0, 1, 1, 2, 2, 3, 3}, 10, 5, out));
        assertFalse(SdfRectBounds.quad(new float[]{100, 50, 100, 60, 140, 70, 120, 50}, local, 10, 5, out));
    }

    @Test
    void sdfBoundsFallBackToTheVertexBoxWhenTheQuadsDoNotFit() {
        // The colour format has no SDF elements.
        var plain = UIBatching.batchable(type("sdf_without_elements", VertexFormat.Mode.QUADS), SdfRectBounds.DRAW_BOUNDS);
        assertTrue(plan(() -> quad(plain, 16, 16, 48, 48, 0xFFFFFFFF)).contains("x=[16,48) y=[80,112)"));
        // Vertices of one quad disagreeing on the radius.
        String plan = plan(() -> {
            var builder = new com.mojang.blaze3d.vertex.BufferBuilder(VertexFormat.Mode.QUADS, example.QuadsExample.SDF_FORMAT);
            float[][] corners = {{16, 16, -16, -16}, {16, 48, -16, 16}, {48, 48, 16, 16}, {48, 16, 16, -16}};
            for (int i = 0; i < 4; i++) {
                float radius = i == 2 ? 6 : 4;
                builder.addVertex(corners[i][0], corners[i][1], 0).setColor(-1).setUv(corners[i][2], corners[i][3])
                    .put(LDLibShaders.SDF_RADIUS, radius, radius, radius, radius)
                    .put(LDLibShaders.SDF_SHAPE, 16, 16, 0);
            }
            SDF.draw(builder.build());
        });
        assertTrue(plan.contains("x=[16,48) y=[80,112)"), plan);
    }

    @Test
    void renderTypeBoundsNarrowOrLeaveTheViewport() {
        var padded = UIBatching.batchable(type("padded", VertexFormat.Mode.QUADS), (draw, out) -> {
            if (!draw.vertexBounds(out)) return false;
            out[0] -= 3;
            out[2] += 3;
            return true;
        });
        var unbounded = UIBatching.batchable(type("unbounded", VertexFormat.Mode.QUADS), (draw, out) -> false);
        var lazy = UIBatching.batchable(type("lazy", VertexFormat.Mode.QUADS), (draw, out) -> true);
        String plan = plan(() -> {
            quad(padded, 16, 16, 48, 48, 0xFFFFFFFF);
            quad(unbounded, 16, 16, 48, 48, 0xFFFFFFFF);
            quad(lazy, 16, 16, 48, 48, 0xFFFFFFFF);
        });
        assertTrue(plan.contains("key=0    layer=0    x=[13,51) y=[80,112)"), plan);
        assertTrue(plan.contains("key=1    layer=1    x=[0,128) y=[0,128)"), plan);
        assertTrue(plan.contains("key=2    layer=2    x=[0,128) y=[0,128)"), plan);
    }

    @Test
    void theViewIsReadableOnlyDuringCompute() {
        var kept = new AtomicReference<DrawVertices>();
        var read = new float[3];
        var keeping = UIBatching.batchable(type("keeping", VertexFormat.Mode.QUADS), (draw, out) -> {
            kept.set(draw);
            read[0] = draw.getFloat(2, VertexFormatElement.POSITION, 0);
            read[1] = draw.getFloat(2, VertexFormatElement.POSITION, 1);
            read[2] = draw.vertexCount();
            assertThrows(IllegalArgumentException.class, () -> draw.getFloat(0, VertexFormatElement.UV0, 0));
            assertThrows(IllegalArgumentException.class, () -> draw.getFloat(0, VertexFormatElement.COLOR, 0));
            assertThrows(IndexOutOfBoundsException.class, () -> draw.getFloat(4, VertexFormatElement.POSITION, 0));
            return false;
        });
        plan(() -> quad(keeping, 16, 20, 48, 40, 0xFFFFFFFF));
        assertArrayEquals(new float[]{48, 40, 4}, read);
        assertThrows(IllegalStateException.class, () -> kept.get().vertexCount());
    }
}
