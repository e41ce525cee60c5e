/*
 * Computes a window-space bounding box for a draw made of SDF rect quads, tighter than the plain
 * vertex box. draw checks the draw's mode and vertex format, then for each quad requires the SDF
 * radius and shape values to agree across its four vertices. It transforms each corner's position
 * to window space and collects its UV0 local coordinate in shared scratch arrays. quad then
 * recovers the affine local-to-window map from those corners and bounds the rect, widened by about
 * one pixel and clipped to the quad. One declined quad declines the whole draw, and DRAW_BOUNDS
 * then falls back to the vertex bounds.
 */
package com.lowdragmc.lowdraglib2.gui.ui.rendering.batch;

import com.lowdragmc.lowdraglib2.client.shader.LDLibShaders;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import org.jetbrains.annotations.ApiStatus;
import org.joml.Matrix4fc;

/**
 * Window-space bounds for SDF rect quads, computed from the SDF rect parameters and the local
 * coordinates (UV0) of each quad's corners. Anything that does not fit the expected shape is
 * declined and falls back to {@link DrawVertices#vertexBounds}.
 */
@ApiStatus.Internal
public final class SdfRectBounds {

    /** Guard band in pixels added around every emitted bound. */
    static final float SLACK = 0.5f;
    /** Extra padding added to the per-pixel reach in local units. */
    private static final float MIN_AA = 0.001f;

    /**
     * Static scratch reused by every call to draw, two floats per corner in corner order;
     * QUAD_BOUNDS receives each result of quad.
     */
    private static final float[] QUAD_WINDOW = new float[8];
    private static final float[] QUAD_LOCAL = new float[8];
    private static final float[] QUAD_BOUNDS = new float[4];

    /** Tries the SDF rect path first and falls back to the plain vertex bounds. */
    public static final DrawBounds DRAW_BOUNDS = (draw, out) -> draw(draw, out) || draw.vertexBounds(out);

    private SdfRectBounds() {}

    /**
     * @param out four floats filled with {@code (minX,minY,maxX,maxY)}, padded by {@link #SLACK}.
     *            May be partly written on decline.
     */
    private static boolean draw(DrawVertices draw, float[] out) {
        // Only affine draws of whole quads qualify; for example, a count of 6 is rejected. A count
        // of 0 passes, skips the loop and returns true with min at +infinity and max at -infinity.
        int count = draw.vertexCount();
        if (!draw.isAffine() || draw.mode() != VertexFormat.Mode.QUADS || count % 4 != 0)
            return false;
        VertexFormat format = draw.format();
        if (!format.contains(VertexFormatElement.UV0)
                || !format.contains(LDLibShaders.SDF_RADIUS)
                || !format.contains(LDLibShaders.SDF_SHAPE))
            return false;

        Matrix4fc m = draw.toWindow();
        float[] window = QUAD_WINDOW;
        float[] local = QUAD_LOCAL;
        float[] quad = QUAD_BOUNDS;
        // Infinities are the identity values for the min/max accumulation over all quads.
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        for (int q = 0; q < count; q += 4) {
            // Values from the quad's first vertex are the reference for the checks below; only
            // radius channel 0 is kept, and all four channels of every vertex must equal it.
            float radius = draw.getFloat(q, LDLibShaders.SDF_RADIUS, 0);
            float hw = draw.getFloat(q, LDLibShaders.SDF_SHAPE, 0);
            float hh = draw.getFloat(q, LDLibShaders.SDF_SHAPE, 1);
            float offset = draw.getFloat(q, LDLibShaders.SDF_SHAPE, 2);
            for (int v = 0; v < 4; v++) {
                int i = q + v;
                // all radii and the shape parameters must be the same across the whole quad
                for (int c = 0; c < 4; c++)
                    if (draw.getFloat(i, LDLibShaders.SDF_RADIUS, c) != radius)
                        return false;
                if (draw.getFloat(i, LDLibShaders.SDF_SHAPE, 0) != hw
                        || draw.getFloat(i, LDLibShaders.SDF_SHAPE, 1) != hh
                        || draw.getFloat(i, LDLibShaders.SDF_SHAPE, 2) != offset)
                    return false;
                float x = draw.getFloat(i, VertexFormatElement.POSITION, 0);
                float y = draw.getFloat(i, VertexFormatElement.POSITION, 1);
                float z = draw.getFloat(i, VertexFormatElement.POSITION, 2);
                // Only the x and y rows of the matrix are applied, with no w divide, relying on
                // the isAffine check above.
                window[2 * v] = m.m00() * x + m.m10() * y + m.m20() * z + m.m30();
                window[2 * v + 1] = m.m01() * x + m.m11() * y + m.m21() * z + m.m31();
                local[2 * v] = draw.getFloat(i, VertexFormatElement.UV0, 0);
                local[2 * v + 1] = draw.getFloat(i, VertexFormatElement.UV0, 1);
            }
            if (!quad(window, local, hw, hh, quad))
                return false;
            minX = Math.min(minX, quad[0]); minY = Math.min(minY, quad[1]);
            maxX = Math.max(maxX, quad[2]); maxY = Math.max(maxY, quad[3]);
        }
        out[0] = minX; out[1] = minY; out[2] = maxX; out[3] = maxY;
        return true;
    }

    /**
     * Window-space bounds of the rect's visible part within one quad, recovered from its four
     * corners.
     *
     * @param window the window position of each corner
     * @param local  the UV0 local coordinate of each corner
     */
    static boolean quad(float[] window, float[] local, float hw, float hh, float[] out) {
        // The negated form also rejects NaN half sizes, since every comparison with NaN is false.
        if (!(hw >= 0f) || !(hh >= 0f))
            return false;
        // the corner sharing corner 0's local y spans the along axis, the one sharing its local x
        // spans the across axis; the remaining corner is the diagonal
        int along = -1, across = -1;
        // The first matching k wins for each role. Example: locals (-5,-3), (5,-3), (5,3), (-5,3)
        // give along = 1 (same y, other x), across = 3 (same x, other y), diagonal = 6 - 1 - 3 =
        // 2. Both roles need differing coordinates, so no corner can take both.
        for (int k = 1; k < 4; k++) {
            if (local[2 * k + 1] == local[1] && local[2 * k] != local[0] && along < 0)
                along = k;
            if (local[2 * k] == local[0] && local[2 * k + 1] != local[1] && across < 0)
                across = k;
        }
        if (along < 0 || across < 0)
            return false;
        int diagonal = 6 - along - across;
        // window-space change per local unit along each axis, and the window position of the local origin
        float du = local[2 * along] - local[0];
        float dv = local[2 * across + 1] - local[1];
        // du and dv are non-zero by how the corners were paired. Example: corner 0 at window
        // (100,50) and along corner at (110,50) with du = 10 give dxdu = 1, dydu = 0.
        float dxdu = (window[2 * along] - window[0]) / du, dydu = (window[2 * along + 1] - window[1]) / du;
        float dxdv = (window[2 * across] - window[0]) / dv, dydv = (window[2 * across + 1] - window[1]) / dv;
        // (ax, ay) is where local (0,0) lands: corner 0 minus its local offset mapped through both
        // axes.
        float ax = window[0] - local[0] * dxdu - local[1] * dxdv, ay = window[1] - local[0] * dydu - local[1] * dydv;

        // the diagonal corner must lie where the affine mapping puts it
        if (!(Math.abs(ax + local[2 * diagonal] * dxdu + local[2 * diagonal + 1] * dxdv - window[2 * diagonal]) <= 0.01f)
                || !(Math.abs(ay + local[2 * diagonal] * dydu + local[2 * diagonal + 1] * dydv - window[2 * diagonal + 1]) <= 0.01f))
            return false;
        // The local box from corner 0 to the diagonal needs non-zero width and height.
        if (local[2 * diagonal] == local[0] || local[2 * diagonal + 1] == local[1])
            return false;

        // Jacobian determinant of the local-to-window map, in double; a near-zero value means the
        // quad has collapsed, and a NaN also declines through the negated test.
        double det = (double) dxdu * dydv - (double) dxdv * dydu;
        if (!(Math.abs(det) > 1e-9))
            return false;
        // local-space extent of one window pixel along each axis
        double dlx = Math.hypot(dydv, dydu) / Math.abs(det);
        double dly = Math.hypot(dxdv, dxdu) / Math.abs(det);
        float w = (float) (0.5 * (dlx + dly)) + MIN_AA;
        if (!Float.isFinite(w))
            return false;
        // the rect widened by the reach, clamped to the quad's local extent
        float umin = Math.min(local[0], local[2 * diagonal]), umax = Math.max(local[0], local[2 * diagonal]);
        float vmin = Math.min(local[1], local[2 * diagonal + 1]), vmax = Math.max(local[1], local[2 * diagonal + 1]);
        // The rect spans [-hw, hw] by [-hh, hh] around the local origin; it is widened by w and
        // clamped to the quad's range. Example: hw = 4, w = 0.501 and u from -5 to 5 give uLow =
        // -4.501, uHigh = 4.501. A quad with u from 6 to 10 gives uLow = 6 > uHigh and declines.
        float uLow = Math.max(-hw - w, umin), uHigh = Math.min(hw + w, umax);
        float vLow = Math.max(-hh - w, vmin), vHigh = Math.min(hh + w, vmax);
        if (uLow > uHigh || vLow > vHigh)
            return false;
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        // Bits 0 and 1 of corner pick the u and v ends. Because the map is affine, the four mapped
        // corners bound the whole clipped box.
        for (int corner = 0; corner < 4; corner++) {
            float u = (corner & 1) == 0 ? uLow : uHigh;
            float v = (corner & 2) == 0 ? vLow : vHigh;
            float x = ax + u * dxdu + v * dxdv, y = ay + u * dydu + v * dydv;
            minX = Math.min(minX, x); minY = Math.min(minY, y);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y);
        }
        // Padding by SLACK on every side is applied here, so the per-quad results merged in draw
        // are already padded.
        out[0] = minX - SLACK; out[1] = minY - SLACK; out[2] = maxX + SLACK; out[3] = maxY + SLACK;
        return true;
    }
}
