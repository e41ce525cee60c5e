/*
 * Stand-in for the game: one attribute of a vertex format, registered under a small id.
 */
package com.mojang.blaze3d.vertex;

import org.lwjgl.opengl.GL20C;

public record VertexFormatElement(int id, int index, Type type, Usage usage, int count) {
    private static final VertexFormatElement[] BY_ID = new VertexFormatElement[32];

    public static final VertexFormatElement POSITION = register(0, 0, Type.FLOAT, Usage.POSITION, 3);
    public static final VertexFormatElement COLOR = register(1, 0, Type.UBYTE, Usage.COLOR, 4);
    public static final VertexFormatElement UV0 = register(2, 0, Type.FLOAT, Usage.UV, 2);

    public static VertexFormatElement register(int id, int index, Type type, Usage usage, int count) {
        if (BY_ID[id] != null) throw new IllegalArgumentException("Duplicate vertex format element id " + id);
        return BY_ID[id] = new VertexFormatElement(id, index, type, usage, count);
    }

    public int byteSize() {
        return type.size() * count;
    }

    /** Points attribute slot at this element inside the bound array buffer. */
    public void setupBufferState(int slot, long offset, int stride) {
        // This stub normalizes every non-float type, whereas the game sends UV elements of integer
        // type through glVertexAttribIPointer as unnormalized integers.
        GL20C.glVertexAttribPointer(slot, count, type.glType(), type != Type.FLOAT, stride, offset);
    }

    public enum Type {
        FLOAT(4, GL20C.GL_FLOAT),
        UBYTE(1, GL20C.GL_UNSIGNED_BYTE);

        private final int size;
        private final int glType;

        Type(int size, int glType) {
            this.size = size;
            this.glType = glType;
        }

        public int size() {
            return size;
        }

        public int glType() {
            return glType;
        }
    }

    public enum Usage {
        POSITION,
        COLOR,
        UV,
        GENERIC
    }
}
