/*
 * Counts what the render mixins and the UI batcher report: draw calls, immediate draws, shader
 * applies, render type draws (drawn and recorded), barrier and batch flushes, batched commands,
 * batches and buffer uploads. Between start and stop the counts are kept per frame, a frame ending
 * where the frame hook calls onFrameEnd.
 */
package com.lowdragmc.lowdraglib2.gui.ui.rendering;

import com.lowdragmc.lowdraglib2.core.mixins.accessor.RenderStateShardAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class UIRenderProfiler {
    private static final int DRAW_CALLS = 0;
    private static final int IMMEDIATE_DRAWS = 1;
    private static final int SHADER_APPLIES = 2;
    private static final int RENDER_TYPE_DRAWS = 3;
    private static final int RECORDED_DRAWS = 4;
    private static final int BARRIER_FLUSHES = 5;
    private static final int BATCH_FLUSHES = 6;
    private static final int BATCHED_COMMANDS = 7;
    private static final int BATCHES = 8;
    private static final int UPLOADS = 9;
    private static final String[] NAMES = {"drawCalls", "immediateDraws", "shaderApplies", "renderTypeDraws",
        "recordedDraws", "barrierFlushes", "batchFlushes", "batchedCommands", "batches", "uploads"};

    private static final List<int[]> FRAMES = new ArrayList<>();
    private static int[] frame = new int[NAMES.length];
    private static boolean running;
    private static boolean log;
    /** Depth of RenderType.draw calls running their own body, whose uploads are not immediate draws. */
    private static int renderTypeDepth;

    private UIRenderProfiler() {
    }

    /** Starts a new profile; with log set, each frame's counts are also printed when it ends. */
    public static void start(boolean log) {
        FRAMES.clear();
        frame = new int[NAMES.length];
        UIRenderProfiler.log = log;
        running = true;
    }

    /** Stops profiling and returns the counts of every frame that ended since start. */
    public static Result stop() {
        running = false;
        return new Result(FRAMES.toArray(int[][]::new));
    }

    public static void onFrameEnd() {
        if (!running) return;
        FRAMES.add(frame);
        if (log) System.out.println("UI frame " + FRAMES.size() + ": " + describe(frame));
        frame = new int[NAMES.length];
    }

    public static void onDrawCall() {
        frame[DRAW_CALLS]++;
    }

    /** A BufferUploader.drawWithShader call; the ones RenderType.draw makes are counted as its draw. */
    public static void onImmediateDraw() {
        if (renderTypeDepth == 0) frame[IMMEDIATE_DRAWS]++;
    }

    public static void onShaderApply() {
        frame[SHADER_APPLIES]++;
    }

    public static void onRenderTypeRecorded(RenderType type) {
        frame[RECORDED_DRAWS]++;
    }

    public static void onRenderTypeDraw(RenderType type) {
        frame[RENDER_TYPE_DRAWS]++;
        renderTypeDepth++;
    }

    public static void onRenderTypeDrawEnd() {
        if (renderTypeDepth > 0) renderTypeDepth--;
    }

    public static void onBarrierFlush() {
        frame[BARRIER_FLUSHES]++;
    }

    public static void onBatchFlush(int commands, int batches) {
        frame[BATCH_FLUSHES]++;
        frame[BATCHED_COMMANDS] += commands;
        frame[BATCHES] += batches;
    }

    public static void onBufferUpload() {
        frame[UPLOADS]++;
    }

    public static String renderTypeName(RenderType type) {
        return ((RenderStateShardAccessor) type).ldlib2$getName();
    }

    private static String describe(int[] counts) {
        var builder = new StringBuilder();
        for (int i = 0; i < NAMES.length; i++) {
            builder.append(i == 0 ? "" : " ").append(NAMES[i]).append('=').append(counts[i]);
        }
        return builder.toString();
    }

    /** Per-frame counts, one array entry per profiled frame. */
    public record Result(int[][] frames) {
        public int[] drawCalls() {
            return column(DRAW_CALLS);
        }

        public int[] immediateDraws() {
            return column(IMMEDIATE_DRAWS);
        }

        public int[] shaderApplies() {
            return column(SHADER_APPLIES);
        }

        public int[] renderTypeDraws() {
            return column(RENDER_TYPE_DRAWS);
        }

        public int[] recordedDraws() {
            return column(RECORDED_DRAWS);
        }

        public int[] barrierFlushes() {
            return column(BARRIER_FLUSHES);
        }

        public int[] batchedCommands() {
            return column(BATCHED_COMMANDS);
        }

        public int[] batches() {
            return column(BATCHES);
        }

        public int[] uploads() {
            return column(UPLOADS);
        }

        private int[] column(int index) {
            return Arrays.stream(frames).mapToInt(counts -> counts[index]).toArray();
        }

        public static Stats stats(int[] values) {
            var summary = Arrays.stream(values).summaryStatistics();
            if (summary.getCount() == 0) return new Stats(0, 0, 0.0);
            return new Stats(summary.getMin(), summary.getMax(), summary.getAverage());
        }

        @Override
        public String toString() {
            var builder = new StringBuilder();
            for (int i = 0; i < frames.length; i++) builder.append("frame ").append(i + 1).append(": ")
                .append(describe(frames[i])).append('\n');
            return builder.toString();
        }
    }

    /** Min, max and mean of one count over the profiled frames; all 0 when there were none. */
    public record Stats(int min, int max, double mean) {
    }
}
