/*
 * Stand-in for the game: one shader uniform whose value is kept in a native buffer and uploaded
 * to its program when dirty.
 */
package com.mojang.blaze3d.shaders;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.system.MemoryUtil;

/**
 * Only INT1, FLOAT1 to FLOAT4 and MAT4 are known in this stub, and upload sends any other type as
 * a 4x4 matrix; the game's Uniform also handles INT2 to INT4, MAT2 and MAT3.
 */
public class Uniform {
    public static final int UT_INT1 = 0;
    public static final int UT_FLOAT1 = 4;
    public static final int UT_FLOAT2 = 5;
    public static final int UT_FLOAT3 = 6;
    public static final int UT_FLOAT4 = 7;
    public static final int UT_MAT4 = 10;

    private final String name;
    private final int type;
    private final int location;
    @Nullable
    private final IntBuffer intValues;
    @Nullable
    private final FloatBuffer floatValues;
    private boolean dirty;

    public Uniform(String name, int type, int count, int location) {
        this.name = name;
        this.type = type;
        this.location = location;
        this.intValues = type < UT_FLOAT1 ? MemoryUtil.memCallocInt(count) : null;
        this.floatValues = type < UT_FLOAT1 ? null : MemoryUtil.memCallocFloat(count);
    }

    public String getName() {
        return name;
    }

    @Nullable
    public IntBuffer getIntBuffer() {
        return intValues;
    }

    @Nullable
    public FloatBuffer getFloatBuffer() {
        return floatValues;
    }

    public void set(int value) {
        intValues.put(0, value);
        markDirty();
    }

    public void set(float... values) {
        floatValues.put(0, values);
        markDirty();
    }

    public void set(Matrix4f matrix) {
        matrix.get(floatValues);
        markDirty();
    }

    private void markDirty() {
        dirty = true;
    }

    /** Sends the value to the program in use, if it changed since the last upload. */
    public void upload() {
        if (!dirty) return;
        dirty = false;
        switch (type) {
            case UT_INT1 -> GL20C.glUniform1iv(location, intValues);
            case UT_FLOAT1 -> GL20C.glUniform1fv(location, floatValues);
            case UT_FLOAT2 -> GL20C.glUniform2fv(location, floatValues);
            case UT_FLOAT3 -> GL20C.glUniform3fv(location, floatValues);
            case UT_FLOAT4 -> GL20C.glUniform4fv(location, floatValues);
            default -> GL20C.glUniformMatrix4fv(location, false, floatValues);
        }
    }
}
