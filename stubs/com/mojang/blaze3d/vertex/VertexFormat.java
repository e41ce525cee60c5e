/*
 * Stand-in for the game: an ordered list of named vertex elements with their byte offsets, and
 * the primitive modes and index types meshes are drawn with.
 */
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL11C;

public class VertexFormat {
    private final List<VertexFormatElement> elements;
    private final List<String> names;
    private final int[] offsets = new int[32];
    private final int vertexSize;

    private VertexFormat(List<VertexFormatElement> elements, List<String> names) {
        this.elements = List.copyOf(elements);
        this.names = List.copyOf(names);
        java.util.Arrays.fill(offsets, -1);
        int offset = 0;
        for (var element : elements) {
            offsets[element.id()] = offset;
            offset += element.byteSize();
        }
        this.vertexSize = offset;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<VertexFormatElement> getElements() {
        return elements;
    }

    public List<String> getElementAttributeNames() {
        return names;
    }

    public boolean contains(VertexFormatElement element) {
        return offsets[element.id()] >= 0;
    }

    public int getOffset(VertexFormatElement element) {
        return offsets[element.id()];
    }

    public int getVertexSize() {
        return vertexSize;
    }

    @Override
    public String toString() {
        return "VertexFormat" + names;
    }

    public static final class Builder {
        private final List<VertexFormatElement> elements = new ArrayList<>();
        private final List<String> names = new ArrayList<>();

        public Builder add(String name, VertexFormatElement element) {
            names.add(name);
            elements.add(element);
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(elements, names);
        }
    }

    /**
     * Only these five modes exist in this stub; the game also has LINES, LINE_STRIP and
     * DEBUG_LINE_STRIP, and records for each mode how many vertices make a primitive.
     */
    public enum Mode {
        DEBUG_LINES(GL11C.GL_LINES),
        TRIANGLES(GL11C.GL_TRIANGLES),
        TRIANGLE_STRIP(GL11C.GL_TRIANGLE_STRIP),
        TRIANGLE_FAN(GL11C.GL_TRIANGLE_FAN),
        // Quads are drawn as two triangles each through an index buffer.
        QUADS(GL11C.GL_TRIANGLES);

        public final int asGLMode;

        Mode(int asGLMode) {
            this.asGLMode = asGLMode;
        }

        public int indexCount(int vertices) {
            return this == QUADS ? vertices / 4 * 6 : vertices;
        }
    }

    public enum IndexType {
        SHORT(GL11C.GL_UNSIGNED_SHORT, 2),
        INT(GL11C.GL_UNSIGNED_INT, 4);

        public final int asGLType;
        public final int bytes;

        IndexType(int asGLType, int bytes) {
            this.asGLType = asGLType;
            this.bytes = bytes;
        }
    }
}
