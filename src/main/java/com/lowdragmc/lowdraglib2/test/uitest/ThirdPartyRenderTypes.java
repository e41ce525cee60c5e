/*
 * Declares five render types with identical position-color, translucent, no-depth-test state. Four
 * are passed through `UIBatching.batchable` with differing bounds functions and one is left
 * unwrapped. Only `PADDED`'s bounds function calls `probe`, which counts the call, keeps the view,
 * and checks its format, mode, vertex count, affinity, reported bounds and refused reads.
 * Mismatches are added to `PROBLEMS`. Callers read `PROBLEMS`, `probes` and `kept` afterwards, and
 * `keptViewRefused` tests the view kept from the last probe. None of this static state is reset
 * here.
 */
package com.lowdragmc.lowdraglib2.test.uitest;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.batch.DrawBounds;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.batch.DrawVertices;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.batch.UIBatching;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4fc;

/**
 * Render types declared the way a mod outside LDLib2 declares them.
 * <p>
 * All share one GUI-like shape: position-color quads, translucent, no depth test. Some go through
 * {@link UIBatching#batchable}, with or without a bounds function of their own.
 */
final class ThirdPartyRenderTypes extends RenderType {

    /**
     * The only one of the five not passed through `UIBatching.batchable`.
     */
    static final RenderType UNMARKED = guiLike("ldlib2_test_unmarked");

    /**
     * Marked batchable with no bounds function of its own.
     */
    static final RenderType MARKED = UIBatching.batchable(guiLike("ldlib2_test_marked"));

    /**
     * Its bounds function reports no bounds.
     */
    static final RenderType UNBOUNDED = UIBatching.batchable(guiLike("ldlib2_test_unbounded"), (d, o) -> false);

    /**
     * Its bounds reach three pixels past the vertex positions.
     */
    static final RenderType PADDED = UIBatching.batchable(guiLike("ldlib2_test_padded"), padded(3));

    /**
     * Its bounds function reports success without writing any bounds.
     */
    static final RenderType LAZY = UIBatching.batchable(guiLike("ldlib2_test_lazy"), (d, o) -> true);

    /**
     * Filled by `expect` and `expectThrows` with one message per mismatch; nothing here clears it.
     */
    static final List<String> PROBLEMS = new ArrayList<>();

    /**
     * Incremented once per `probe` call, and `probe` is reached only through `PADDED`'s bounds
     * function.
     */
    static int probes;

    /**
     * The last view handed to a bounds function, kept past the pass that gave it out.
     */
    static DrawVertices kept;

    /**
     * Subclassing `RenderType` gives access to its protected `create` and state constants; this
     * constructor is not called here.
     */
    private ThirdPartyRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                  boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }

    /**
     * A GUI-like render type, unbatched.
     */
    private static RenderType guiLike(String name) {
        // Buffer size 256, no crumbling, no sort on upload. The state sets the GUI shader,
        // translucent blending and no depth test.
        return create(name, DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 256, false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(RENDERTYPE_GUI_SHADER)
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setDepthTestState(NO_DEPTH_TEST)
                        .createCompositeState(false));
    }

    /**
     * Widens every side by `pad`. The output is laid out as [minX, minY, maxX, maxY], as `probe`
     * compares it, so vertex bounds [10, 20, 30, 40] with pad 3 become [7, 17, 33, 43].
     */
    private static DrawBounds padded(float pad) {
        return (draw, out) -> {
            probe(draw);
            // When the view reports no bounds, this reports none too rather than padding unset
            // values.
            if (!draw.vertexBounds(out)) {
                return false;
            }
            out[0] -= pad;
            out[1] -= pad;
            out[2] += pad;
            out[3] += pad;
            return true;
        };
    }

    /**
     * Whether the kept view refuses to be read once its pass is over.
     */
    static boolean keptViewRefused() {
        // Assumes a probe has already run; `kept` is read without a null check.
        try {
            // Any successful read means the view was still readable, so false is returned.
            kept.vertexCount();
            return false;
        } catch (IllegalStateException expected) {
            return true;
        }
    }

    /**
     * Checks the view's accessors against the draw it describes, recording every mismatch
     * in {@link #PROBLEMS}.
     */
    private static void probe(DrawVertices draw) {
        probes++;
        // Overwritten on every probe, so it holds the view from the latest call.
        kept = draw;

        int count = draw.vertexCount();
        expect(draw.format() == DefaultVertexFormat.POSITION_COLOR, "format " + draw.format());
        expect(draw.mode() == VertexFormat.Mode.QUADS, "mode " + draw.mode());
        // QUADS use four vertices per quad, so two quads give 8, and zero is flagged as well.
        expect(count > 0 && count % 4 == 0, "vertex count " + count);
        expect(draw.isAffine(), "a GUI draw is affine");

        // The positions folded through the view's matrix into window space, to compare with
        // the bounds the view reports.
        Matrix4fc m = draw.toWindow();
        // Starting at the infinities lets the first vertex set both the minimum and the maximum.
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        for (int v = 0; v < count; v++) {
            float x = draw.getFloat(v, VertexFormatElement.POSITION, 0);
            float y = draw.getFloat(v, VertexFormatElement.POSITION, 1);
            float z = draw.getFloat(v, VertexFormatElement.POSITION, 2);
            // Uses only the affine part of the matrix (column 3 is the translation), which holds
            // because the view is checked as affine. A pure translation by (5, 7) maps (1, 2, 0)
            // to (6, 9).
            float wx = m.m00() * x + m.m10() * y + m.m20() * z + m.m30();
            float wy = m.m01() * x + m.m11() * y + m.m21() * z + m.m31();
            minX = Math.min(minX, wx);
            minY = Math.min(minY, wy);
            maxX = Math.max(maxX, wx);
            maxY = Math.max(maxY, wy);
        }
        // `vertexBounds` fills this array in place.
        float[] bounds = new float[4];
        expect(draw.vertexBounds(bounds), "vertexBounds of a GUI quad");
        // A tolerance of 1e-3 absorbs float rounding between the two ways of computing the same
        // bounds.
        expect(Math.abs(bounds[0] - minX) < 1e-3f && Math.abs(bounds[1] - minY) < 1e-3f
                        && Math.abs(bounds[2] - maxX) < 1e-3f && Math.abs(bounds[3] - maxY) < 1e-3f,
                "vertexBounds [%s, %s, %s, %s] vs positions [%s, %s, %s, %s]"
                        .formatted(bounds[0], bounds[1], bounds[2], bounds[3], minX, minY, maxX, maxY));

        // Absent and non-float elements, and reads past the end, must be refused.
        expectThrows(IllegalArgumentException.class,
                () -> draw.getFloat(0, VertexFormatElement.UV0, 0), "an element the format lacks");
        expectThrows(IllegalArgumentException.class,
                () -> draw.getFloat(0, VertexFormatElement.COLOR, 0), "an element made of bytes");
        // `count` is one past the last valid vertex index.
        expectThrows(IndexOutOfBoundsException.class,
                () -> draw.getFloat(count, VertexFormatElement.POSITION, 0), "a vertex past the end");
        // POSITION has three components (0 to 2), so index 3 is past its end.
        expectThrows(IndexOutOfBoundsException.class,
                () -> draw.getFloat(0, VertexFormatElement.POSITION, 3), "a component past the element");
    }

    /**
     * Records instead of throwing, so one probe reports every mismatch, not just the first.
     */
    private static void expect(boolean condition, String what) {
        if (!condition) {
            PROBLEMS.add(what);
        }
    }

    /**
     * A missing exception, or any other `RuntimeException` type, is recorded with its text. A
     * `Runnable` cannot throw checked exceptions, so those cannot occur.
     */
    private static void expectThrows(Class<? extends RuntimeException> type, Runnable read, String what) {
        try {
            read.run();
            PROBLEMS.add(what + ": no " + type.getSimpleName());
        } catch (RuntimeException e) {
            if (!type.isInstance(e)) {
                PROBLEMS.add(what + ": " + e);
            }
        }
    }
}
