/*
 * Stand-in for the game: a GLSL program built from the given sources, its vertex attributes bound
 * to the format's element names, its uniforms and samplers found by asking GL.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.system.MemoryStack;

public class ShaderInstance {
    @Nullable
    private static ShaderInstance lastAppliedShader;

    private final String name;
    private final int programId;
    private final Map<String, Object> samplerMap = new HashMap<>();
    private final List<String> samplerNames = new ArrayList<>();
    private final List<Integer> samplerLocations = new ArrayList<>();
    private final Map<String, Uniform> uniformMap = new HashMap<>();
    private final List<Uniform> uniforms = new ArrayList<>();

    @Nullable
    public final Uniform MODEL_VIEW_MATRIX;
    @Nullable
    public final Uniform PROJECTION_MATRIX;
    @Nullable
    public final Uniform COLOR_MODULATOR;
    @Nullable
    public final Uniform SCREEN_SIZE;

    /**
     * Compiles the given GLSL sources directly and finds uniforms by asking GL, where the game's
     * ShaderInstance loads a JSON definition and shader files through a ResourceProvider and takes
     * its uniforms from that JSON.
     */
    public ShaderInstance(String name, VertexFormat format, String vertexSource, String fragmentSource) {
        this.name = name;
        programId = GL20C.glCreateProgram();
        GL20C.glAttachShader(programId, compile(GL20C.GL_VERTEX_SHADER, vertexSource));
        GL20C.glAttachShader(programId, compile(GL20C.GL_FRAGMENT_SHADER, fragmentSource));
        List<String> attributes = format.getElementAttributeNames();
        for (int i = 0; i < attributes.size(); i++) GL20C.glBindAttribLocation(programId, i, attributes.get(i));
        GL20C.glLinkProgram(programId);
        if (GL20C.glGetProgrami(programId, GL20C.GL_LINK_STATUS) == 0) {
            throw new IllegalStateException(name + ": " + GL20C.glGetProgramInfoLog(programId));
        }
        try (var stack = MemoryStack.stackPush()) {
            var size = stack.mallocInt(1);
            var type = stack.mallocInt(1);
            int count = GL20C.glGetProgrami(programId, GL20C.GL_ACTIVE_UNIFORMS);
            for (int i = 0; i < count; i++) {
                String uniform = GL20C.glGetActiveUniform(programId, i, size, type);
                int location = GL20C.glGetUniformLocation(programId, uniform);
                switch (type.get(0)) {
                    case GL20C.GL_SAMPLER_2D -> {
                        samplerNames.add(uniform);
                        samplerLocations.add(location);
                    }
                    case GL20C.GL_FLOAT -> add(new Uniform(uniform, Uniform.UT_FLOAT1, 1, location));
                    case GL20C.GL_FLOAT_VEC2 -> add(new Uniform(uniform, Uniform.UT_FLOAT2, 2, location));
                    case GL20C.GL_FLOAT_VEC3 -> add(new Uniform(uniform, Uniform.UT_FLOAT3, 3, location));
                    case GL20C.GL_FLOAT_VEC4 -> add(new Uniform(uniform, Uniform.UT_FLOAT4, 4, location));
                    case GL20C.GL_FLOAT_MAT4 -> add(new Uniform(uniform, Uniform.UT_MAT4, 16, location));
                    default -> add(new Uniform(uniform, Uniform.UT_INT1, 1, location));
                }
            }
        }
        MODEL_VIEW_MATRIX = getUniform("ModelViewMat");
        PROJECTION_MATRIX = getUniform("ProjMat");
        COLOR_MODULATOR = getUniform("ColorModulator");
        SCREEN_SIZE = getUniform("ScreenSize");
    }

    private static int compile(int type, String source) {
        int shader = GL20C.glCreateShader(type);
        GL20C.glShaderSource(shader, source);
        GL20C.glCompileShader(shader);
        if (GL20C.glGetShaderi(shader, GL20C.GL_COMPILE_STATUS) == 0) {
            throw new IllegalStateException(GL20C.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private void add(Uniform uniform) {
        uniforms.add(uniform);
        uniformMap.put(uniform.getName(), uniform);
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return programId;
    }

    @Nullable
    public Uniform getUniform(String name) {
        return uniformMap.get(name);
    }

    /** The value is a GL texture name (Integer). */
    public void setSampler(String name, Object texture) {
        samplerMap.put(name, texture);
    }

    /** Loads the shader textures, matrices, shader colour and screen size from RenderSystem. */
    public void setDefaultUniforms(VertexFormat.Mode mode, Matrix4f modelView, Matrix4f projection, Window window) {
        // Sets only the twelve samplers, both matrices, ColorModulator and ScreenSize; the game's
        // version also fills uniforms such as fog, game time and line width, and sets up the
        // shader lights.
        for (int slot = 0; slot < 12; slot++) setSampler("Sampler" + slot, RenderSystem.getShaderTexture(slot));
        if (MODEL_VIEW_MATRIX != null) MODEL_VIEW_MATRIX.set(modelView);
        if (PROJECTION_MATRIX != null) PROJECTION_MATRIX.set(projection);
        if (COLOR_MODULATOR != null) COLOR_MODULATOR.set(RenderSystem.getShaderColor());
        if (SCREEN_SIZE != null) SCREEN_SIZE.set((float) window.getWidth(), (float) window.getHeight());
    }

    /** Uses the program, binds each sampler's texture to its unit and uploads changed uniforms. */
    public void apply() {
        if (lastAppliedShader != this) {
            GlStateManager._glUseProgram(programId);
            lastAppliedShader = this;
        }
        int active = GlStateManager._getActiveTexture();
        for (int i = 0; i < samplerNames.size(); i++) {
            Object texture = samplerMap.get(samplerNames.get(i));
            if (texture == null) continue;
            GlStateManager._activeTexture(GL13C.GL_TEXTURE0 + i);
            // Each sampler value is cast to Integer, whereas the game's apply also accepts a
            // RenderTarget or an AbstractTexture and binds its texture id.
            GlStateManager._bindTexture((Integer) texture);
            GL20C.glUniform1i(samplerLocations.get(i), i);
        }
        GlStateManager._activeTexture(active);
        for (Uniform uniform : uniforms) uniform.upload();
    }

    /** Stops using the program and unbinds the sampler textures it bound. */
    public void clear() {
        GlStateManager._glUseProgram(0);
        lastAppliedShader = null;
        int active = GlStateManager._getActiveTexture();
        for (int i = 0; i < samplerNames.size(); i++) {
            if (samplerMap.get(samplerNames.get(i)) == null) continue;
            GlStateManager._activeTexture(GL13C.GL_TEXTURE0 + i);
            GlStateManager._bindTexture(0);
        }
        GlStateManager._activeTexture(active);
    }
}
