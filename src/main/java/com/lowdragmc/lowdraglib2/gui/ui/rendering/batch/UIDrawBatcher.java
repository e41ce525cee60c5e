/*
 * Defers eligible UI meshes drawn under an orthographic projection and replays them in merged
 * batches at barriers or at the end of the outermost frame. tryRecord filters each mesh, computes
 * a pixel rectangle clipped to viewport and scissor in place, copies the vertices into a
 * per-format CPU arena (expanding strips and fans, re-gathering indexed quads), and hands a merge
 * key plus that rectangle to the planner. flush asks the planner for an order and batch ranges,
 * concatenates each batch into its format's staging memory, uploads each used format once, and
 * issues one indexed draw per batch using the first command's render type and state. GL,
 * RenderSystem and the last applied shader's uniforms are saved before replay and restored
 * afterwards. All state is static and tied to the render thread, and the busy flag keeps recording
 * and flushing from re-entering each other.
 */
package com.lowdragmc.lowdraglib2.gui.ui.rendering.batch;

import com.lowdragmc.lowdraglib2.client.LDLibClientConfig;
import com.lowdragmc.lowdraglib2.core.mixins.accessor.ShaderInstanceAccessor;
import com.lowdragmc.lowdraglib2.core.mixins.accessor.UniformAccessor;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.UIRenderProfiler;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.GlStateBackup;

import org.jetbrains.annotations.ApiStatus;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.system.MemoryUtil;

/**
 * Opt in internal batcher for Minecraft UI draws.
 * <p>
 * Draws are recorded between barriers, planned into state compatible batches, uploaded to
 * one VBO per vertex format, and issued with one glDrawElementsBaseVertex call per batch.
 */
@OnlyIn(Dist.CLIENT)
@ApiStatus.Internal
public final class UIDrawBatcher {
    /**
     * System property consulted by isEnabled when no override is set; its value goes through
     * Boolean.parseBoolean, so any text other than a case-insensitive "true" disables batching.
     */
    public static final String PROPERTY = "ldlib2.ui.batching";

    /**
     * Null means no override, and isEnabled then falls through to the system property and finally
     * to the client config.
     */
    private static Boolean override;
    /**
     * Nesting depth of beginFrame calls; only the outermost begin arms recording and only the
     * matching end flushes.
     */
    private static int depth;
    /**
     * Count of active suspend calls; recording stays off while it is above zero, even inside a
     * frame.
     */
    private static int suspended;
    private static boolean recording;
    /**
     * Set while a mesh is being recorded and during flush, so draws issued from render type setup
     * or from replay are not captured and barrier does not re-enter flush.
     */
    private static boolean busy;
    /**
     * One-shot consumer taken and cleared by the next flush that has draws.
     */
    private static Consumer<String> planSink;

    /**
     * Number of recorded commands, used as the index into the parallel cmd arrays; it must match
     * the planner's size when flushing.
     */
    private static int count;
    /**
     * Parallel arrays indexed by command number, all doubled together by ensureCapacity once count
     * reaches their length.
     */
    private static RenderType[] cmdType = new RenderType[256];
    private static BatchState[] cmdState = new BatchState[256];
    private static FormatBuffer[] cmdBuffer = new FormatBuffer[256];
    // QUADS or TRIANGLES (strips and fans are expanded into triangles when recorded).
    private static VertexFormat.Mode[] cmdMode = new VertexFormat.Mode[256];
    /**
     * Byte offset into the owning FormatBuffer arena rather than an address, because the arena may
     * move when it is reallocated.
     */
    private static int[] cmdOffset = new int[256];
    /**
     * Vertex count after expansion; a strip of 6 vertices becomes 4 triangles and is stored here
     * as 12.
     */
    private static int[] cmdVertices = new int[256];

    /**
     * Receives one merge key and pixel rectangle per command and produces the draw order and the
     * batch ranges used by flush.
     */
    private static final UIBatchPlanner PLANNER = new UIBatchPlanner();
    // (render type, gl-state id) -> unique key for the merge comparison. Cleared every flush.
    private record Key(RenderType type, int state) {
    }

    /**
     * Gives each distinct render type and state pair a dense id in order of first appearance,
     * since the new id is the map size: the first pair gets 0, the next new pair 1.
     */
    private static final Map<Key, Integer> KEY_IDS = new HashMap<>();
    /**
     * One buffer per vertex format, kept across flushes so arenas, staging memory and GL objects
     * are reused until releaseBuffers.
     */
    private static final Map<VertexFormat, FormatBuffer> BUFFERS = new HashMap<>();
    private static final Saved SAVED = new Saved();

    /**
     * Scratch output of place holding the integer pixel rectangle minX, minY, maxX, maxY, read by
     * record right after place returns.
     */
    private static final int[] BOUNDS = new int[4];
    /**
     * Scratch float rectangle shared by the vertex scan and any render-type supplied DrawBounds.
     */
    private static final float[] WINDOW_BOUNDS = new float[4];
    /**
     * Single reusable view handed to DrawBounds implementations; it is only valid while place has
     * it set.
     */
    private static final View VIEW = new View();

    private UIDrawBatcher() {
    }

    public static void setOverride(Boolean enabled) {
        override = enabled;
    }

    /**
     * Precedence is the programmatic override, then the system property, then the client config.
     */
    public static boolean isEnabled() {
        if (override != null) return override;
        String property = System.getProperty(PROPERTY);
        if (property != null) return Boolean.parseBoolean(property);
        return LDLibClientConfig.uiBatching();
    }

    public static boolean isRecording() {
        return recording;
    }

    /**
     * Arms recording for one Minecraft frame. Nested calls are ignored.
     */
    public static void beginFrame() {
        RenderSystem.assertOnRenderThread();

        // Only the outermost call evaluates whether to record, so an active suspension or a
        // disabled setting keeps the whole frame unbatched.
        if (depth++ == 0) {
            recording = suspended == 0 && isEnabled();
            BatchState.forgetLast();
        }
    }

    /**
     * Flushes any pending draws and closes the matching {@link #beginFrame()}.
     */
    public static void endFrame() {
        // An endFrame without a matching beginFrame is ignored instead of driving depth negative.
        if (depth == 0) return;
        if (--depth == 0) {
            // recording is cleared even if the flush throws, so a failed frame does not leave
            // capture armed.
            try {
                flush(false);
            } finally {
                recording = false;
            }
        }
    }

    /**
     * Temporarily disables recording. Nested calls are supported.
     */
    public static void suspend() {
        // Pending draws are replayed first so that anything drawn directly while suspended lands
        // on top of them, preserving paint order.
        barrier();
        suspended++;
        recording = false;
    }

    public static void resume() {
        // Extra resume calls are ignored, and recording is re-armed only when the last suspension
        // ends inside a frame.
        if (suspended == 0) return;
        if (--suspended == 0 && depth > 0) {
            recording = isEnabled();
        }
    }

    /**
     * Executes all pending draws and keeps recording armed.
     */
    public static void barrier() {
        // Skipped while busy so a barrier triggered during recording or replay does not start a
        // nested flush.
        if (count > 0 && !busy) flush(true);
    }

    /**
     * Executes pending draws before a render type changes the shared ShaderInstance.
     */
    public static void barrierBeforeApply(ShaderInstance shader) {
        // Nothing is snapshotted when there is nothing to flush or a flush is already running.
        if (count == 0 || busy) return;

        // Flushing overwrites the shader's uniforms and samplers; put the caller's values back afterwards.
        var previous = ShaderSnapshot.of(shader);
        try {
            flush(true);
        } finally {
            previous.restore();
        }
    }

    public static boolean isBusy() {
        return busy;
    }

    /**
     * Arms one dump of the next non-empty flush. The sink receives the complete plan before draw execution.
     */
    public static void capturePlan(Consumer<String> sink) {
        // A later call replaces an earlier sink that has not fired yet.
        planSink = sink;
    }

    /**
     * Frees retained batch VBOs and CPU arenas between sessions.
     */
    @ApiStatus.Internal
    public static void releaseBuffers() {
        RenderSystem.assertOnRenderThread();
        // Freeing while commands are pending would leave their arena offsets pointing at released
        // memory.
        if (busy || count > 0) throw new IllegalStateException("UI draws are recorded and not replayed yet");
        BUFFERS.values().forEach(FormatBuffer::free);
        BUFFERS.clear();
    }

    /**
     * Builds one line per command with its state id, key, planner layer, pixel rectangle and
     * vertex count, then the batches as key x size, then each distinct state once in first-seen
     * order through the LinkedHashMap.
     */
    private static String describePlan() {
        var builder = new StringBuilder();
        builder.append("draws=").append(count).append(" batches=").append(PLANNER.batchCount()).append('\n');
        var states = new LinkedHashMap<Integer, BatchState>();
        for (int i = 0; i < count; i++) {
            states.putIfAbsent(cmdState[i].id, cmdState[i]);
            builder.append("%4d %-28s state=%-4d key=%-4d layer=%-4d x=[%d,%d) y=[%d,%d) vertices=%d\n".formatted(
                i, UIRenderProfiler.renderTypeName(cmdType[i]), cmdState[i].id, PLANNER.key(i),
                PLANNER.layer(i), PLANNER.minX(i), PLANNER.maxX(i), PLANNER.minY(i), PLANNER.maxY(i), cmdVertices[i]));
        }
        builder.append("batches:");
        for (int batch = 0; batch < PLANNER.batchCount(); batch++) {
            builder.append(' ').append(PLANNER.batchKey(batch)).append('x')
                .append(PLANNER.batchEnd(batch) - PLANNER.batchStart(batch));
        }
        builder.append('\n');
        states.forEach((id, state) -> builder.append("state ").append(id).append(": ")
            .append(state.describe()).append('\n'));
        return builder.toString();
    }

    /**
     * Tries to capture a UI mesh. The mesh is consumed only when it returns {@code true}.
     */
    public static boolean tryRecord(RenderType type, MeshData mesh) {
        // Returning false tells the caller to draw the mesh itself, which it still owns.
        if (!recording || busy) return false;

        MeshData.DrawState drawState = mesh.drawState();
        VertexFormat format = drawState.format();
        VertexFormat.Mode mode = drawState.mode();
        int vertexCount = drawState.vertexCount();

        // Any mesh that cannot be captured forces a barrier, so earlier recorded draws reach the
        // screen before the caller draws this one directly.
        if (!BatchableRenderTypes.isBatchable(type) ||
            format != type.format() || mode != type.mode() ||
            !format.contains(VertexFormatElement.POSITION) ||
            !supported(mode, vertexCount) ||
            !orthographic(RenderSystem.getProjectionMatrix())) {
            barrier();
            return false;
        }

        // The render type's state is set up around record so that BatchState.capture runs with
        // this type's setup in effect, and busy blocks re-entry while that happens.
        busy = true;
        try {
            type.setupRenderState();
            try {
                // Empty meshes are consumed without adding a command, yet still report success.
                if (vertexCount > 0) record(type, mesh, format, mode, vertexCount);
            } finally {
                type.clearRenderState();
            }
        } finally {
            busy = false;
            // The mesh is closed on every path past this point, including when place culls it,
            // because a true result means ownership was taken.
            mesh.close();
        }
        return true;
    }

    private static void record(RenderType type, MeshData mesh, VertexFormat format,
                               VertexFormat.Mode mode, int vertexCount) {
        long src = MemoryUtil.memAddress(mesh.vertexBuffer());
        int stride = format.getVertexSize();
        // A null state means the draw is clipped away completely, so it is dropped while tryRecord
        // still reports it as consumed.
        BatchState state = place(type, BatchState.capture(), src, format, mode, vertexCount);
        if (state == null) return;

        var buffer = BUFFERS.computeIfAbsent(format, FormatBuffer::new);
        ensureCapacity();
        int key = KEY_IDS.computeIfAbsent(new Key(type, state.id), ignored -> KEY_IDS.size());
        // The planner is reset when the first command after a flush is added, so it starts empty
        // for each recording window.
        if (count == 0) PLANNER.reset(64);
        // The offset is read before copying because copyVertices advances arenaUsed through
        // reserve.
        int offset = buffer.arenaUsed;
        VertexFormat.Mode recordedMode = copyVertices(buffer, mode, mesh, src, stride, vertexCount);

        cmdType[count] = type;
        cmdState[count] = state;
        cmdBuffer[count] = buffer;
        cmdMode[count] = recordedMode;
        cmdOffset[count] = offset;
        // Derived from the bytes actually written; a fan of 5 vertices writes 3 triangles, so 9
        // vertices are stored.
        cmdVertices[count] = (buffer.arenaUsed - offset) / stride;
        PLANNER.add(key, BOUNDS[0], BOUNDS[1], BOUNDS[2], BOUNDS[3]);
        count++;
    }

    /**
     * JOML names elements column then row, so this requires the bottom row to be 0, 0, 0, 1, which
     * means no perspective divide is involved.
     */
    private static boolean orthographic(Matrix4f projection) {
        return projection.m03() == 0.0F &&
            projection.m13() == 0.0F &&
            projection.m23() == 0.0F &&
            projection.m33() == 1.0F;
    }

    /**
     * Lists must hold whole primitives, while strips and fans accept any count because
     * copyVertices turns them into max(0, n - 2) triangles.
     */
    private static boolean supported(VertexFormat.Mode mode, int vertexCount) {
        return switch (mode) {
            case QUADS -> vertexCount % 4 == 0;
            case TRIANGLES -> vertexCount % 3 == 0;
            case TRIANGLE_STRIP, TRIANGLE_FAN -> true;
            default -> false;
        };
    }

    /**
     * Starts from the viewport rectangle, narrows it with bounds from the render type or from a
     * vertex scan, and returns null if nothing remains. Viewport 0,0,800,600 with bounds
     * 10.2..50.7 gives x in [10,51). A draw entirely inside the scissor gets a state without
     * scissor so it can merge with unclipped draws; otherwise the rectangle is clipped to the
     * scissor and the scissor is kept.
     */
    private static BatchState place(RenderType type, BatchState state, long src,
                                    VertexFormat format, VertexFormat.Mode mode, int vertexCount) {
        int minX = state.viewportX;
        int minY = state.viewportY;
        int maxX = minX + state.viewportW;
        int maxY = minY + state.viewportH;

        float[] bounds = WINDOW_BOUNDS;
        DrawBounds computed = BatchableRenderTypes.bounds(type);
        boolean computedBounds;
        // Render types without their own DrawBounds fall back to scanning vertex positions.
        if (computed == null) {
            computedBounds = vertexBounds(state, src, format, vertexCount, bounds);
        } else {
            // NaN pre-fill makes a compute that returns true without writing all four values fail
            // the range check in store.
            Arrays.fill(bounds, Float.NaN);
            VIEW.set(state, src, format, mode, vertexCount);
            try {
                computedBounds = computed.compute(VIEW, bounds) &&
                    store(bounds, bounds[0], bounds[1], bounds[2], bounds[3]);
            } finally {
                VIEW.clear();
            }
        }

        // When no bounds could be computed, the full viewport is kept as a conservative rectangle.
        if (computedBounds) {
            minX = Math.max(minX, (int) Math.floor(bounds[0]));
            minY = Math.max(minY, (int) Math.floor(bounds[1]));
            maxX = Math.min(maxX, (int) Math.ceil(bounds[2]));
            maxY = Math.min(maxY, (int) Math.ceil(bounds[3]));
        }
        if (minX >= maxX || minY >= maxY) return null;

        if (state.gl.scissorEnabled) {
            int sx0 = state.scissorX;
            int sy0 = state.scissorY;
            int sx1 = sx0 + state.scissorW;
            int sy1 = sy0 + state.scissorH;
            // Removing the scissor is only valid when the draw already lies within it, since
            // drawing without it then changes nothing.
            if (minX >= sx0 && minY >= sy0 && maxX <= sx1 && maxY <= sy1) {
                state = state.withoutScissor();
            } else {
                minX = Math.max(minX, sx0);
                minY = Math.max(minY, sy0);
                maxX = Math.min(maxX, sx1);
                maxY = Math.min(maxY, sy1);
                if (minX >= maxX || minY >= maxY) return null;
            }
        }

        BOUNDS[0] = minX;
        BOUNDS[1] = minY;
        BOUNDS[2] = maxX;
        BOUNDS[3] = maxY;
        return state;
    }

    /**
     * Takes the model-space box of all positions, transforms its eight corners by toWindow,
     * divides by w for non-affine transforms, and returns the 2D min and max of the results.
     */
    private static boolean vertexBounds(BatchState state, long src, VertexFormat format,
                                        int vertexCount, float[] out) {
        int stride = format.getVertexSize();
        float x0 = Float.POSITIVE_INFINITY;
        float y0 = Float.POSITIVE_INFINITY;
        float z0 = Float.POSITIVE_INFINITY;
        float x1 = Float.NEGATIVE_INFINITY;
        float y1 = Float.NEGATIVE_INFINITY;
        float z1 = Float.NEGATIVE_INFINITY;
        // Positions are read as three consecutive floats at the POSITION element offset of each
        // vertex.
        long p = src + format.getOffset(VertexFormatElement.POSITION);
        for (int i = 0; i < vertexCount; i++, p += stride) {
            float x = MemoryUtil.memGetFloat(p);
            float y = MemoryUtil.memGetFloat(p + 4L);
            float z = MemoryUtil.memGetFloat(p + 8L);
            if (x < x0) x0 = x;
            if (x > x1) x1 = x;
            if (y < y0) y0 = y;
            if (y > y1) y1 = y;
            if (z < z0) z0 = z;
            if (z > z1) z1 = z;
        }
        // Zero vertices also end here, because the infinities never get replaced.
        if (x0 > x1 || y0 > y1 || z0 > z1) return false; // no comparable position on some axis

        var m = state.toWindow;
        float sx0 = Float.POSITIVE_INFINITY, sy0 = Float.POSITIVE_INFINITY;
        float sx1 = Float.NEGATIVE_INFINITY, sy1 = Float.NEGATIVE_INFINITY;
        // The low three bits of c pick min or max per axis; c = 5 selects x1, y0, z1.
        for (int c = 0; c < 8; c++) {
            float x = (c & 1) == 0 ? x0 : x1;
            float y = (c & 2) == 0 ? y0 : y1;
            float z = (c & 4) == 0 ? z0 : z1;
            float px = m.m00() * x + m.m10() * y + m.m20() * z + m.m30();
            float py = m.m01() * x + m.m11() * y + m.m21() * z + m.m31();
            if (!state.affine) {
                float pw = m.m03() * x + m.m13() * y + m.m23() * z + m.m33();
                // A w that is near zero, negative or NaN puts a corner at or behind the eye plane,
                // so the scan gives up and the caller keeps the viewport.
                if (!(pw > 1.0e-6F)) return false;
                px /= pw;
                py /= pw;
            }
            sx0 = Math.min(sx0, px);
            sy0 = Math.min(sy0, py);
            sx1 = Math.max(sx1, px);
            sy1 = Math.max(sy1, py);
        }
        return store(out, sx0, sy0, sx1, sy1);
    }

    private static boolean store(float[] out, float minX, float minY, float maxX, float maxY) {
        // Rejects NaN and infinity (their comparisons are false), any coordinate of magnitude 1e8
        // or more, and inverted rectangles.
        if (!(Math.abs(minX) < 1.0E8F && Math.abs(minY) < 1.0E8F &&
            Math.abs(maxX) < 1.0E8F && Math.abs(maxY) < 1.0E8F) ||
            minX > maxX || minY > maxY) return false;
        out[0] = minX;
        out[1] = minY;
        out[2] = maxX;
        out[3] = maxY;
        return true;
    }

    /**
     * Writes the mesh into the arena in a form drawable with sequential indices and returns that
     * form: QUADS stay QUADS, everything else becomes TRIANGLES.
     */
    private static VertexFormat.Mode copyVertices(FormatBuffer buffer, VertexFormat.Mode mode,
                                                  MeshData mesh, long src, int stride, int vertexCount) {
        switch (mode) {
            case QUADS -> {
                ByteBuffer indexBuffer = mesh.indexBuffer();
                // Without an index buffer the quads are already in drawing order and are copied
                // unchanged.
                if (indexBuffer == null) {
                    MemoryUtil.memCopy(src, buffer.reserve(vertexCount * stride), (long) vertexCount * stride);
                    return VertexFormat.Mode.QUADS;
                }

                // With an index buffer, each quad's group is six indices, read at 12 bytes per
                // quad for SHORT and 24 for INT; its first index divided by 4 names the source
                // quad to copy. If quad 2's first index is 8, source quad 2 is copied into slot 2.
                int quads = vertexCount / 4;
                int quadBytes = stride * 4;
                long dst = buffer.reserve(quads * quadBytes);
                long indices = MemoryUtil.memAddress(indexBuffer);
                boolean shortIndices = mesh.drawState().indexType() == VertexFormat.IndexType.SHORT;
                for (int quad = 0; quad < quads; quad++) {
                    int first = shortIndices ?
                        Short.toUnsignedInt(MemoryUtil.memGetShort(indices + quad * 12L)) :
                        MemoryUtil.memGetInt(indices + quad * 24L);
                    MemoryUtil.memCopy(src + (first / 4) * (long) quadBytes,
                        dst + (long) quad * quadBytes, quadBytes);
                }
                return VertexFormat.Mode.QUADS;
            }
            case TRIANGLES -> {
                MemoryUtil.memCopy(src, buffer.reserve(vertexCount * stride), (long) vertexCount * stride);
                return VertexFormat.Mode.TRIANGLES;
            }
            default -> {
                // A strip or fan of n vertices yields n - 2 triangles, and fewer than 3 vertices
                // yield none.
                int triangles = Math.max(0, vertexCount - 2);
                long dst = buffer.reserve(triangles * 3 * stride);
                for (int triangle = 0; triangle < triangles; triangle++) {
                    int first;
                    int second;
                    int third;
                    if (mode == VertexFormat.Mode.TRIANGLE_FAN) {
                        first = 0;
                        second = triangle + 1;
                        third = triangle + 2;
                    } else if ((triangle & 1) == 0) {
                        first = triangle;
                        second = triangle + 1;
                        third = triangle + 2;
                    } else {
                        first = triangle + 1;
                        second = triangle;
                        third = triangle + 2;
                    }
                    long out = dst + (long) triangle * 3L * stride;
                    MemoryUtil.memCopy(src + (long) first * stride, out, stride);
                    MemoryUtil.memCopy(src + (long) second * stride, out + stride, stride);
                    MemoryUtil.memCopy(src + (long) third * stride, out + 2L * stride, stride);
                }
                return VertexFormat.Mode.TRIANGLES;
            }
        }
    }

    private static void ensureCapacity() {
        if (count < cmdType.length) return;
        int capacity = cmdType.length * 2;
        cmdType = Arrays.copyOf(cmdType, capacity);
        cmdState = Arrays.copyOf(cmdState, capacity);
        cmdBuffer = Arrays.copyOf(cmdBuffer, capacity);
        cmdMode = Arrays.copyOf(cmdMode, capacity);
        cmdOffset = Arrays.copyOf(cmdOffset, capacity);
        cmdVertices = Arrays.copyOf(cmdVertices, capacity);
    }

    /**
     * Runs the plan, stages and uploads vertices, draws each batch, then restores saved state and
     * clears all recording data even when drawing throws.
     */
    private static void flush(boolean barrier) {
        if (count == 0) return;
        if (barrier) UIRenderProfiler.onBarrierFlush();
        busy = true;
        SAVED.capture();
        // Capture the last applied shader's state before batch draws overwrite its uniforms.
        var appliedShader = ShaderInstanceAccessor.ldlib2$getLastAppliedShader();
        var appliedShaderState = appliedShader == null ? null : ShaderSnapshot.of(appliedShader);
        try {
            if (PLANNER.size() != count) {
                throw new IllegalStateException("UI batch planner holds " + PLANNER.size() + " draws, recorded " + count);
            }
            PLANNER.plan();
            int batchCount = PLANNER.batchCount();
            UIRenderProfiler.onBatchFlush(count, batchCount);
            // The sink is cleared before it is called, so it fires only once even if it throws.
            if (planSink != null) {
                var sink = planSink;
                planSink = null;
                sink.accept(describePlan());
            }

            int[] batchBase = new int[batchCount];
            int[] batchVertices = new int[batchCount];
            // Staging is rebuilt on every flush, while arena data stays intact until the finally
            // block.
            for (var buffer : BUFFERS.values()) {
                buffer.stagingUsed = 0;
            }

            // Each batch's commands are copied back to back into staging, and the batch's base
            // vertex is the staging size before it; a first batch of 12 vertices makes the second
            // batch's base 12.
            for (int batch = 0; batch < batchCount; batch++) {
                var buffer = cmdBuffer[PLANNER.order(PLANNER.batchStart(batch))];
                int stride = buffer.stride;
                batchBase[batch] = buffer.stagingUsed / stride;

                int vertexCount = 0;
                for (int position = PLANNER.batchStart(batch); position < PLANNER.batchEnd(batch); position++) {
                    int command = PLANNER.order(position);
                    // The planner must never group commands from different FormatBuffers, because
                    // a batch draws from a single VBO.
                    if (cmdBuffer[command] != buffer) throw new IllegalStateException("UI batch mixes vertex formats");
                    int bytes = cmdVertices[command] * stride;
                    MemoryUtil.memCopy(buffer.arena + cmdOffset[command], buffer.stage(bytes), bytes);
                    vertexCount += cmdVertices[command];
                }
                batchVertices[batch] = vertexCount;
            }

            // Each format with staged data is uploaded once per flush.
            for (var buffer : BUFFERS.values()) {
                if (buffer.stagingUsed > 0) buffer.upload();
            }

            var window = Minecraft.getInstance().getWindow();
            // The whole batch is drawn with the first command's type, state and mode; the recorded
            // mode depends only on the type's mode, so commands sharing a key share it.
            for (int batch = 0; batch < batchCount; batch++) {
                int command = PLANNER.order(PLANNER.batchStart(batch));
                draw(cmdType[command], cmdState[command], cmdMode[command],
                    cmdBuffer[command], batchBase[batch], batchVertices[batch], window);
            }
        } finally {
            // Textures are restored last because re-applying the shader binds its samplers and
            // would otherwise leave other textures bound.
            try {
                SAVED.restore();
                if (appliedShader != null) {
                    appliedShaderState.restore();
                    appliedShader.apply(); // re-apply with the restored uniform values
                }
                SAVED.restoreTextures();
            } finally {
                // References are cleared so the arrays do not keep render types or states alive,
                // and arenas are reset so the next recording overwrites them.
                for (int i = 0; i < count; i++) {
                    cmdType[i] = null;
                    cmdState[i] = null;
                    cmdBuffer[i] = null;
                }
                count = 0;
                KEY_IDS.clear();
                for (var buffer : BUFFERS.values()) buffer.arenaUsed = 0;
                PLANNER.reset(0);
                BatchState.forgetLast();
                busy = false;
            }
        }
    }

    /**
     * Applies the command's state and render type, loads default uniforms with the model-view and
     * projection captured at record time, binds the format's VAO and a sequential index buffer,
     * and draws from baseVertex inside the shared VBO.
     */
    private static void draw(RenderType type, BatchState state, VertexFormat.Mode mode,
                             FormatBuffer buffer, int baseVertex, int vertexCount,
                             Window window) {
        state.apply();
        type.setupRenderState();
        var shader = RenderSystem.getShader();
        // Without a shader the batch is skipped, but the render type state is still cleared.
        if (shader != null) {
            shader.setDefaultUniforms(mode, state.modelView, state.projection, window);
            shader.apply();
            if (GlTracker.vertexArray != buffer.vao) GlStateManager._glBindVertexArray(buffer.vao);
            var indices = RenderSystem.getSequentialBuffer(mode);
            // For QUADS, 8 vertices become 12 indices, six per quad; for TRIANGLES the count
            // equals the vertex count.
            int indexCount = mode.indexCount(vertexCount);
            indices.bind(indexCount);
            GL32C.glDrawElementsBaseVertex(mode.asGLMode, indexCount,
                indices.type().asGLType, 0L, baseVertex);
            UIRenderProfiler.onDrawCall();
            shader.clear();
        }
        type.clearRenderState();
    }

    /**
     * Exposes one mesh's raw vertices to a DrawBounds only while place has it set; every accessor
     * throws through checkValid once it is cleared.
     */
    private static final class View implements DrawVertices {
        private BatchState state;
        private long src;
        private VertexFormat format;
        private VertexFormat.Mode mode;
        private int vertexCount;

        void set(BatchState state, long src, VertexFormat format,
                 VertexFormat.Mode mode, int vertexCount) {
            this.state = state;
            this.src = src;
            this.format = format;
            this.mode = mode;
            this.vertexCount = vertexCount;
        }

        void clear() {
            this.state = null;
            this.src = 0L;
            this.format = null;
            this.mode = null;
            this.vertexCount = 0;
        }

        private void checkValid() {
            if (format == null) throw new IllegalStateException("DrawVertices used outside DrawBounds#compute");
        }

        @Override
        public VertexFormat format() {
            checkValid();
            return format;
        }

        @Override
        public VertexFormat.Mode mode() {
            checkValid();
            return mode;
        }

        @Override
        public int vertexCount() {
            checkValid();
            return vertexCount;
        }

        @Override
        public float getFloat(int vertex, VertexFormatElement element, int component) {
            checkValid();
            if (!format.contains(element)) throw new IllegalArgumentException(element + " is not in " + format);
            if (element.type() != VertexFormatElement.Type.FLOAT) {
                throw new IllegalArgumentException(element + " is not made of floats");
            }
            Objects.checkIndex(vertex, vertexCount);
            Objects.checkIndex(component, element.count());
            // The address is the vertex number times the stride, plus the element offset, plus 4
            // bytes per float component.
            return MemoryUtil.memGetFloat(src + (long) vertex * format.getVertexSize() +
                format.getOffset(element) + 4L * component);
        }

        @Override
        public Matrix4fc toWindow() {
            checkValid();
            return state.toWindow;
        }

        @Override
        public boolean isAffine() {
            checkValid();
            return state.affine;
        }

        @Override
        public boolean vertexBounds(float[] out) {
            checkValid();
            return UIDrawBatcher.vertexBounds(state, src, format, vertexCount, out);
        }
    }

    /**
     * The arena holds vertices in recording order, staging holds them regrouped by batch for
     * upload, and the VAO and VBO are created on the first upload.
     */
    private static final class FormatBuffer {
        final VertexFormat format;
        final int stride;

        long arena;
        int arenaCapacity;
        int arenaUsed;

        long staging;
        int stagingCapacity;
        int stagingUsed;

        int vao = -1;
        int vbo = -1;

        FormatBuffer(VertexFormat format) {
            this.format = format;
            this.stride = format.getVertexSize();
        }

        /**
         * Growth takes at least what is needed, at least 64 KiB, and otherwise doubles; needing 70
         * KiB from 64 KiB gives 128 KiB. The returned address is only valid until the next
         * reserve, since nmemRealloc may move the block.
         */
        long reserve(int bytes) {
            int needed = arenaUsed + bytes;
            if (needed > arenaCapacity) {
                int capacity = Math.max(needed, Math.max(64 * 1024, arenaCapacity * 2));
                arena = MemoryUtil.nmemRealloc(arena, capacity);
                if (arena == 0L) throw new OutOfMemoryError("UI batch vertex arena");
                arenaCapacity = capacity;
            }
            long address = arena + arenaUsed;
            arenaUsed = needed;
            return address;
        }

        long stage(int bytes) {
            int needed = stagingUsed + bytes;
            if (needed > stagingCapacity) {
                int capacity = Math.max(needed, Math.max(64 * 1024, stagingCapacity * 2));
                staging = MemoryUtil.nmemRealloc(staging, capacity);
                if (staging == 0L) throw new OutOfMemoryError("UI batch staging buffer");
                stagingCapacity = capacity;
            }
            long address = staging + stagingUsed;
            stagingUsed = needed;
            return address;
        }

        void upload() {
            // The VAO records the attribute layout against this VBO once, so later uploads only
            // rebind the buffer before replacing its data.
            if (vao < 0) {
                vao = GlStateManager._glGenVertexArrays();
                vbo = GlStateManager._glGenBuffers();
                GlStateManager._glBindVertexArray(vao);
                GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, vbo);
                List<VertexFormatElement> elements = format.getElements();
                for (int slot = 0; slot < elements.size(); slot++) {
                    var element = elements.get(slot);
                    GlStateManager._enableVertexAttribArray(slot);
                    element.setupBufferState(slot, format.getOffset(element), stride);
                }
            } else {
                GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, vbo);
            }
            // glBufferData reallocates the buffer store with exactly the staged bytes on each
            // upload.
            GL15C.nglBufferData(GL15C.GL_ARRAY_BUFFER, stagingUsed, staging, GL15C.GL_STREAM_DRAW);
            UIRenderProfiler.onBufferUpload();
        }

        void free() {
            if (vao >= 0) {
                GlStateManager._glDeleteVertexArrays(vao);
                GlStateManager._glDeleteBuffers(vbo);
                vao = -1;
                vbo = -1;
            }
            MemoryUtil.nmemFree(arena);
            MemoryUtil.nmemFree(staging);
            arena = 0L;
            staging = 0L;
            arenaCapacity = 0;
            stagingCapacity = 0;
            arenaUsed = 0;
            stagingUsed = 0;
        }
    }

    /**
     * Snapshot of GL and RenderSystem state taken before replay and written back afterwards, so
     * replayed batches leave no state behind.
     */
    private static final class Saved {
        final GlStateBackup gl = new GlStateBackup();
        final float[] color = new float[4];
        final float[] fog = new float[4];
        final Matrix4f textureMatrix = new Matrix4f();
        final int[] shaderTextures = new int[12];
        final int[] textures = new int[12];

        int blendEquation;
        int polygonMode;

        int scissorX;
        int scissorY;
        int scissorW;
        int scissorH;

        float fogStart;
        float fogEnd;
        FogShape fogShape;

        ShaderInstance shader;
        int activeTexture;
        int vertexArray;
        int arrayBuffer;

        void capture() {
            GlStateManager._backupGlState(gl);
            blendEquation = GlTracker.blendEquation;
            polygonMode = GlTracker.polygonMode;

            // The tracked scissor box is brought up to date before it is copied.
            GlTracker.ensureScissorBox();
            scissorX = GlTracker.scissorX;
            scissorY = GlTracker.scissorY;
            scissorW = GlTracker.scissorW;
            scissorH = GlTracker.scissorH;

            System.arraycopy(RenderSystem.getShaderColor(), 0, color, 0, 4);
            fogStart = RenderSystem.getShaderFogStart();
            fogEnd = RenderSystem.getShaderFogEnd();
            System.arraycopy(RenderSystem.getShaderFogColor(), 0, fog, 0, 4);
            fogShape = RenderSystem.getShaderFogShape();
            textureMatrix.set(RenderSystem.getTextureMatrix());
            shader = RenderSystem.getShader();
            for (int slot = 0; slot < shaderTextures.length; slot++) {
                shaderTextures[slot] = RenderSystem.getShaderTexture(slot);
            }
            activeTexture = GlStateManager._getActiveTexture();
            System.arraycopy(GlTracker.textures, 0, textures, 0, textures.length);
            vertexArray = GlTracker.vertexArray();
            arrayBuffer = GlTracker.arrayBuffer();
        }

        void restore() {
            GlStateManager._restoreGlState(gl);

            if (GlTracker.blendEquation != blendEquation) GlStateManager._blendEquation(blendEquation);
            if (GlTracker.polygonMode != polygonMode) GlStateManager._polygonMode(GL15C.GL_FRONT_AND_BACK, polygonMode);
            GlTracker.scissorBox(scissorX, scissorY, scissorW, scissorH);
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
            RenderSystem.setShaderFogColor(fog[0], fog[1], fog[2], fog[3]);
            RenderSystem.setShaderFogShape(fogShape);
            if (!RenderSystem.getTextureMatrix().equals(textureMatrix)) RenderSystem.setTextureMatrix(textureMatrix);
            var shader = this.shader;
            // The saved shader reference is dropped after restoring so the snapshot does not hold
            // it.
            if (RenderSystem.getShader() != shader) RenderSystem.setShader(() -> shader);
            this.shader = null;
            for (int slot = 0; slot < shaderTextures.length; slot++) {
                if (RenderSystem.getShaderTexture(slot) != shaderTextures[slot]) {
                    RenderSystem.setShaderTexture(slot, shaderTextures[slot]);
                }
            }

            GlStateManager._glBindVertexArray(vertexArray);
            GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, arrayBuffer);
            BufferUploader.invalidate();
        }

        /**
         * Rebinds only the units whose tracked texture differs from both the saved value and that
         * value clamped to zero, since negative saved entries are bound as texture 0, then
         * reselects the saved active unit.
         */
        void restoreTextures() {
            for (int slot = 0; slot < textures.length; slot++) {
                int texture = Math.max(0, textures[slot]);
                if (GlTracker.textures[slot] != textures[slot] && GlTracker.textures[slot] != texture) {
                    GlStateManager._activeTexture(GL15C.GL_TEXTURE0 + slot);
                    GlStateManager._bindTexture(texture);
                }
            }
            GlStateManager._activeTexture(activeTexture);
        }
    }

    /**
     * Copies every uniform's int and float buffer contents and the sampler map so that a flush can
     * overwrite them and restore can put them back.
     */
    private record ShaderSnapshot(ShaderInstance shader, Uniform[] uniforms, int[][] ints,
                                  float[][] floats, Map<String, Object> samplers) {
        static ShaderSnapshot of(ShaderInstance shader) {
            Map<String, Uniform> map = ((ShaderInstanceAccessor) shader).getUniformMap();
            Uniform[] uniforms = map.values().toArray(Uniform[]::new);
            int[][] ints = new int[uniforms.length][];
            float[][] floats = new float[uniforms.length][];
            for (int i = 0; i < uniforms.length; i++) {
                IntBuffer integers = uniforms[i].getIntBuffer();
                if (integers != null) {
                    ints[i] = new int[integers.capacity()];
                    integers.get(0, ints[i]);
                }
                FloatBuffer floating = uniforms[i].getFloatBuffer();
                if (floating != null) {
                    floats[i] = new float[floating.capacity()];
                    floating.get(0, floats[i]);
                }
            }
            return new ShaderSnapshot(shader, uniforms, ints, floats,
                new HashMap<>(((ShaderInstanceAccessor) shader).getSamplerMap()));
        }

        void restore() {
            for (int i = 0; i < uniforms.length; i++) {
                // Each uniform is marked dirty so the restored values are uploaded again the next
                // time the shader is applied.
                if (ints[i] != null) uniforms[i].getIntBuffer().put(0, ints[i]);
                if (floats[i] != null) uniforms[i].getFloatBuffer().put(0, floats[i]);
                ((UniformAccessor) uniforms[i]).ldlib2$markDirty();
            }
            Map<String, Object> map = ((ShaderInstanceAccessor) shader).getSamplerMap();
            map.clear();
            map.putAll(samplers);
        }
    }
}
