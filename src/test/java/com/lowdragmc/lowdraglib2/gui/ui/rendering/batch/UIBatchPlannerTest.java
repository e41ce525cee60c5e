/*
 * The planner's layering and merging: overlap puts a differently keyed command a layer up,
 * touching edges do not overlap, equal keys merge within a layer and continue across layers.
 */
package com.lowdragmc.lowdraglib2.gui.ui.rendering.batch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class UIBatchPlannerTest {

    /** Plans commands given as key, minX, minY, maxX, maxY. */
    static UIBatchPlanner plan(int[]... commands) {
        var planner = new UIBatchPlanner();
        planner.reset(commands.length);
        for (int[] c : commands) planner.add(c[0], c[1], c[2], c[3], c[4]);
        planner.plan();
        return planner;
    }

    static int[] layers(UIBatchPlanner planner) {
        return IntStream.range(0, planner.size()).map(planner::layer).toArray();
    }

    static int[] order(UIBatchPlanner planner) {
        return IntStream.range(0, planner.orderCount()).map(planner::order).toArray();
    }

    static String batches(UIBatchPlanner planner) {
        var builder = new StringBuilder();
        for (int b = 0; b < planner.batchCount(); b++) {
            builder.append(planner.batchKey(b)).append('x').append(planner.batchEnd(b) - planner.batchStart(b)).append(' ');
        }
        return builder.toString().trim();
    }

    @Test
    void disjointCommandsOfOneKeyMergeAcrossOtherKeys() {
        var planner = plan(new int[]{0, 0, 0, 10, 10}, new int[]{1, 20, 0, 30, 10}, new int[]{0, 40, 0, 50, 10});
        assertArrayEquals(new int[]{0, 0, 0}, layers(planner));
        assertArrayEquals(new int[]{0, 2, 1}, order(planner));
        assertEquals("0x2 1x1", batches(planner));
    }

    @Test
    void overlapLayersDifferentKeysAndKeepsEqualKeysTogether() {
        var planner = plan(new int[]{0, 0, 0, 10, 10}, new int[]{0, 5, 5, 15, 15},
            new int[]{1, 8, 8, 20, 20}, new int[]{0, 18, 18, 30, 30});
        assertArrayEquals(new int[]{0, 0, 1, 2}, layers(planner));
        assertEquals("0x2 1x1 0x1", batches(planner));
    }

    @Test
    void touchingEdgesDoNotOverlapButOnePixelDoes() {
        assertArrayEquals(new int[]{0, 0}, layers(plan(new int[]{0, 0, 0, 10, 10}, new int[]{1, 10, 0, 20, 10})));
        assertArrayEquals(new int[]{0, 0}, layers(plan(new int[]{0, 0, 0, 10, 10}, new int[]{1, 0, 10, 10, 20})));
        assertArrayEquals(new int[]{0, 1}, layers(plan(new int[]{0, 0, 0, 10, 10}, new int[]{1, 9, 9, 20, 20})));
    }

    @Test
    void flatCommandsWiderThanACellPlan() {
        // All bounds have zero height, so the union has none, yet the commands span three columns.
        var planner = plan(new int[]{0, 0, 5, 40, 5}, new int[]{1, 10, 5, 30, 5});
        assertArrayEquals(new int[]{0, 0}, layers(planner));
        assertEquals("0x1 1x1", batches(planner));
    }

    @Test
    void aKeyGoesLastInALayerWhenTheNextLayerStartsWithIt() {
        // Layer 0 holds A then B, layer 1 holds B then C: A, B, B, C in three batches.
        var planner = plan(new int[]{0, 0, 0, 10, 10}, new int[]{1, 100, 0, 110, 10},
            new int[]{1, 5, 5, 15, 15}, new int[]{2, 105, 5, 115, 15});
        assertArrayEquals(new int[]{0, 0, 1, 1}, layers(planner));
        assertArrayEquals(new int[]{0, 1, 2, 3}, order(planner));
        assertEquals("0x1 1x2 2x1", batches(planner));
    }

    @Test
    void commandsTooLargeForTheGridStillLayer() {
        // The large command spans more cells than the grid indexes and is scanned on its own.
        var planner = plan(new int[]{0, 0, 0, 10, 10}, new int[]{1, 0, 0, 2000, 2000},
            new int[]{0, 1990, 1990, 2000, 2000}, new int[]{1, 3000, 3000, 3010, 3010});
        assertArrayEquals(new int[]{0, 1, 2, 0}, layers(planner));
        assertEquals(4, Arrays.stream(order(planner)).distinct().count());
        assertEquals("0x1 1x2 0x1", batches(planner));
    }
}
