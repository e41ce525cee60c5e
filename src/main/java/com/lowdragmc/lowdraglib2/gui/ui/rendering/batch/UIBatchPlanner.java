/*
 * Plans the draw order for recorded commands, each an integer key with a half-open integer
 * rectangle. plan runs in sequence: ensure sizes the per-command scratch, assignLayers gives each
 * command a layer by testing it against earlier overlapping commands found through a uniform grid
 * plus a list of large commands, group links commands with equal layer and key into groups in
 * first-seen order, and emit walks layers upward. For each layer, emit orders the groups so keys
 * continue across layer boundaries, and it opens a new batch whenever the key changes. Callers
 * reset, add each command, call plan, then read the results through the accessors.
 */
package com.lowdragmc.lowdraglib2.gui.ui.rendering.batch;

import java.util.Arrays;

import org.jetbrains.annotations.ApiStatus;

/**
 * Turns recorded {@code (key, bounds)} commands into the order in which they draw: overlap layers
 * from bottom to top, same-keyed groups merged within each layer, consecutive equal keys forming
 * one batch.
 */
@ApiStatus.Internal
public final class UIBatchPlanner {

    /**
     * A command's bound may cover at most this many cells before it moves to the linear big list.
     * It also sets the target grid size: about 64 cells along the longer side.
     */
    private static final int BIG_CELLS = 64;

    private int n;
    private int[] key = new int[0];
    private int[] x0 = new int[0], y0 = new int[0], x1 = new int[0], y1 = new int[0];
    private int[] layer = new int[0];
    // candidate-query scratch: spatial grid over the recorded bounds
    private int[] stamp = new int[0];
    /**
     * Head node of each cell's list, -1 when empty; nodeCmd and nodeNext form singly linked lists
     * in one shared pool.
     */
    private int[] cellHead = new int[0];
    private int[] nodeCmd = new int[0], nodeNext = new int[0];
    private int nodeCount;
    // commands whose cell span exceeds BIG_CELLS: linear-scanned instead of indexed
    private int[] big = new int[0];
    private int bigCount;
    // plan results
    private int[] order = new int[0];
    private int orderCount;
    private int[] batchStart = new int[0], batchKey = new int[0];
    private int batchCount;
    // grouping scratch
    private int[] groupKey = new int[0], groupHead = new int[0], groupTail = new int[0], groupNextInLayer = new int[0];
    /** Groups of the layer currently being emitted. */
    private int[] layerGroups = new int[0];
    private int[] layerFirstGroup = new int[0], layerLastGroup = new int[0];
    private int[] cmdNext = new int[0];
    private int groupCount, maxLayer;

    /**
     * Only the input count is cleared; arrays are kept, and capacity pre-sizes only the input
     * arrays.
     */
    public void reset(int capacity) {
        n = 0;
        grow(capacity);
    }

    private void grow(int capacity) {
        if (key.length >= capacity) return;
        // Growth at least doubles, so repeated add costs amortised constant time; length 8 asked
        // for 9 becomes 16.
        int length = Math.max(capacity, key.length * 2);
        key = Arrays.copyOf(key, length);
        x0 = Arrays.copyOf(x0, length);
        y0 = Arrays.copyOf(y0, length);
        x1 = Arrays.copyOf(x1, length);
        y1 = Arrays.copyOf(y1, length);
    }

    /** Records one command; min inclusive, max exclusive. */
    public void add(int keyId, int minX, int minY, int maxX, int maxY) {
        if (n == key.length) grow(n + 1);
        key[n] = keyId;
        x0[n] = minX;
        y0[n] = minY;
        x1[n] = maxX;
        y1[n] = maxY;
        n++;
    }

    public int size() {
        return n;
    }

    /**
     * Computes layers, the draw order and its batches. Safe to call with no recorded commands.
     */
    public void plan() {
        orderCount = 0;
        batchCount = 0;
        // With no commands both counts are zero and all scratch is left as it was.
        if (n == 0) return;
        ensure();
        assignLayers();
        group();
        emit();
    }

    public int orderCount() {
        return orderCount;
    }

    public int order(int i) {
        return order[i];
    }

    public int batchCount() {
        return batchCount;
    }

    public int batchStart(int b) {
        return batchStart[b];
    }

    /**
     * Exclusive end in order; the last batch ends at orderCount.
     */
    public int batchEnd(int b) {
        return b + 1 < batchCount ? batchStart[b + 1] : orderCount;
    }

    /** The key of batch {@code b}. */
    public int batchKey(int b) {
        return batchKey[b];
    }

    public int layer(int i) {
        return layer[i];
    }

    /** The key command {@code i} was recorded with. */
    public int key(int i) {
        return key[i];
    }

    /** The recorded bounds of command {@code i}. */
    public int minX(int i) { return x0[i]; }
    public int minY(int i) { return y0[i]; }
    public int maxX(int i) { return x1[i]; }
    public int maxY(int i) { return y1[i]; }

    private void ensure() {
        if (layer.length < n) {
            // All per-command scratch shares one length and is replaced together without copying,
            // since plan rebuilds every entry.
            layer = new int[Math.max(n, layer.length * 2)];
            stamp = new int[layer.length];
            order = new int[layer.length];
            batchStart = new int[layer.length];
            batchKey = new int[layer.length];
            groupKey = new int[layer.length];
            groupHead = new int[layer.length];
            groupTail = new int[layer.length];
            groupNextInLayer = new int[layer.length];
            layerGroups = new int[layer.length];
            cmdNext = new int[layer.length];
            big = new int[layer.length];
        }
        // `stamp` dedupes one candidate walk per command
        Arrays.fill(stamp, 0, n, -1);
    }

    // Spatial grid over the recorded bounds: each command is tested only against commands in the
    // cells it covers, plus the linear list of commands spanning more than BIG_CELLS cells.
    private void assignLayers() {
        // Union of all bounds; the grid is laid over this box.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            minX = Math.min(minX, x0[i]);
            minY = Math.min(minY, y0[i]);
            maxX = Math.max(maxX, x1[i]);
            maxY = Math.max(maxY, y1[i]);
        }
        int width = maxX - minX, height = maxY - minY;
        // Cell side is at least 16. Example: bounds 1920 by 1080 give cell = (1920 + 63) / 64 =
        // 30, 64 columns and 36 rows; bounds 200 wide give cell 16 and 13 columns.
        int cell = Math.max(16, (Math.max(width, height) + BIG_CELLS - 1) / BIG_CELLS);
        // At least one column and one row, so a zero-wide or zero-high union still has the cells
        // its commands index.
        int cols = Math.max(1, (width + cell - 1) / cell), rows = Math.max(1, (height + cell - 1) / cell);
        int cells = Math.max(1, cols * rows);
        if (cellHead.length < cells) cellHead = new int[Math.max(cells, cellHead.length * 2)];
        Arrays.fill(cellHead, 0, cells, -1);
        nodeCount = 0;
        bigCount = 0;
        for (int i = 0; i < n; i++) {
            // Max edges are exclusive, hence the -1: a bound from 0 to 32 with cell 16 covers
            // cells 0 and 1, not 2.
            int cx0 = (x0[i] - minX) / cell, cy0 = (y0[i] - minY) / cell;
            int cx1 = (x1[i] - 1 - minX) / cell, cy1 = (y1[i] - 1 - minY) / cell;
            // the layer is the highest layer among overlapping earlier commands, one higher if a
            // differently keyed command sits on that layer
            int key = key(i), top = -1;
            boolean differentKey = false;
            // Every earlier big command is tested directly, because big commands are never entered
            // in the grid.
            for (int b = 0; b < bigCount; b++) {
                int j = big[b];
                if (overlaps(i, j)) {
                    int layer = layer(j);
                    if (layer > top) {
                        top = layer;
                        differentKey = key(j) != key;
                    } else if (layer == top && key(j) != key) {
                        differentKey = true;
                    }
                }
            }
            for (int cy = cy0; cy <= cy1; cy++)
                for (int cx = cx0; cx <= cx1; cx++)
                    for (int node = cellHead[cy * cols + cx]; node >= 0; node = nodeNext[node]) {
                        int j = nodeCmd[node];
                        // A command spanning several cells appears in each of their lists and is
                        // skipped after its first visit in this walk.
                        if (stamp[j] == i) continue;
                        stamp[j] = i;
                        if (overlaps(i, j)) {
                            int layer = layer(j);
                            if (layer > top) {
                                top = layer;
                                differentKey = key(j) != key;
                            } else if (layer == top && key(j) != key) {
                                differentKey = true;
                            }
                        }
                    }
            // Example: overlapping an earlier key-1 command on layer 2 puts a key-1 command on
            // layer 2 and a key-2 command on layer 3; no overlap gives layer 0. Hence any two
            // overlapping commands on one layer share a key, which lets emit reorder a layer's
            // groups freely.
            layer[i] = top < 0 ? 0 : (differentKey ? top + 1 : top);
            int span = (cx1 - cx0 + 1) * (cy1 - cy0 + 1);
            // Only commands with computed layers enter the grid or big list, so each command is
            // compared with earlier ones only.
            if (span > BIG_CELLS) {
                big[bigCount++] = i;
                continue;
            }
            int need = nodeCount + span;
            if (nodeCmd.length < need) {
                int length = Math.max(need, nodeCmd.length * 2);
                nodeCmd = Arrays.copyOf(nodeCmd, length);
                nodeNext = Arrays.copyOf(nodeNext, length);
            }
            for (int cy = cy0; cy <= cy1; cy++)
                for (int cx = cx0; cx <= cx1; cx++) {
                    int c = cy * cols + cx;
                    nodeCmd[nodeCount] = i;
                    nodeNext[nodeCount] = cellHead[c];
                    // Nodes are prepended; list order does not matter, since the walk keeps only
                    // the maximum layer.
                    cellHead[c] = nodeCount++;
                }
        }
    }

    /** Strict overlap: rectangles that only touch do not overlap. */
    private boolean overlaps(int a, int b) {
        // Bounds are half-open, so rectangles that only share an edge do not overlap.
        return x0[a] < x1[b] && x0[b] < x1[a] && y0[a] < y1[b] && y0[b] < y1[a];
    }

    private void group() {
        groupCount = 0;
        maxLayer = 0;
        // maxLayer sizes the per-layer heads; layers from 0 to maxLayer may be empty and are then
        // skipped by emit.
        for (int i = 0; i < n; i++) maxLayer = Math.max(maxLayer, layer[i]);
        if (layerFirstGroup.length < maxLayer + 1) {
            int length = Math.max(maxLayer + 1, layerFirstGroup.length * 2);
            layerFirstGroup = new int[length];
            layerLastGroup = new int[length];
        }
        Arrays.fill(layerFirstGroup, 0, maxLayer + 1, -1);
        Arrays.fill(layerLastGroup, 0, maxLayer + 1, -1);
        for (int i = 0; i < n; i++) {
            int l = layer(i), k = key(i), g = layerFirstGroup[l];
            while (g >= 0 && groupKey[g] != k) g = groupNextInLayer[g];
            if (g < 0) {
                g = groupCount++;
                groupKey[g] = k;
                groupHead[g] = i;
                groupTail[g] = i;
                groupNextInLayer[g] = -1;
                // New groups go to the end of the layer's list, keeping first-seen order.
                if (layerLastGroup[l] < 0) layerFirstGroup[l] = g;
                else groupNextInLayer[layerLastGroup[l]] = g;
                layerLastGroup[l] = g;
            } else {
                // Commands are appended to the tail, so each group keeps recorded order.
                cmdNext[groupTail[g]] = i;
                groupTail[g] = i;
            }
            cmdNext[i] = -1;
        }
    }

    private void emit() {
        // per layer: the group continuing the previous batch's key goes first, a group whose key
        // also appears in the next layer goes last, the rest keep recorded order
        int previousKey = Integer.MIN_VALUE;
        for (int l = 0; l <= maxLayer; l++) {
            int layerGroupCount = 0;
            for (int g = layerFirstGroup[l]; g >= 0; g = groupNextInLayer[g]) layerGroups[layerGroupCount++] = g;
            if (layerGroupCount == 0) continue;
            int deepestIndex = -1;
            for (int i = 0; i < layerGroupCount; i++)
                if (groupKey[layerGroups[i]] == previousKey) {
                    deepestIndex = i;
                    break;
                }
            int topmostIndex = -1;
            // The first group of the next layer whose key matches a group here is placed last.
            // Example: layer 0 holds A then B, and layer 1 holds B then C. B goes last in layer 0
            // and first in layer 1, giving batches A, B, C instead of four.
            if (l < maxLayer && layerGroupCount > 1)
                for (int nextGroup = layerFirstGroup[l + 1]; nextGroup >= 0 && topmostIndex < 0; nextGroup = groupNextInLayer[nextGroup])
                    for (int i = 0; i < layerGroupCount; i++)
                        if (i != deepestIndex && groupKey[layerGroups[i]] == groupKey[nextGroup]) {
                            topmostIndex = i;
                            break;
                        }
            if (deepestIndex >= 0) emitGroup(layerGroups[deepestIndex]);
            for (int i = 0; i < layerGroupCount; i++)
                if (i != deepestIndex && i != topmostIndex) emitGroup(layerGroups[i]);
            if (topmostIndex >= 0) emitGroup(layerGroups[topmostIndex]);
            // At least one group was emitted in this layer, so batchCount is at least 1.
            previousKey = batchKey(batchCount - 1);
        }
    }

    private void emitGroup(int group) {
        int k = groupKey[group];
        // A group whose key equals the last batch's key extends that batch instead of opening a
        // new one.
        if (batchCount == 0 || batchKey(batchCount - 1) != k) {
            batchStart[batchCount] = orderCount;
            batchKey[batchCount++] = k;
        }
        for (int i = groupHead[group]; i >= 0; i = cmdNext[i]) order[orderCount++] = i;
    }
}
