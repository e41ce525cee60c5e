/*
 * Stand-in for the game: a render state with its vertex format and mode; draw sets the state up,
 * draws the mesh with the current shader and clears the state.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

public class RenderType extends RenderStateShard {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
    }

    /** A render type whose setup and clear run every shard of the state, texture first. */
    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
            () -> state.states.forEach(RenderStateShard::setupRenderState),
            () -> state.states.forEach(RenderStateShard::clearRenderState));
    }

    public void draw(MeshData meshData) {
        setupRenderState();
        BufferUploader.drawWithShader(meshData);
        clearRenderState();
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    public static final class CompositeState {
        private final EmptyTextureStateShard textureState;
        private final List<RenderStateShard> states;

        public CompositeState(EmptyTextureStateShard textureState, RenderStateShard... others) {
            this.textureState = textureState;
            var states = new java.util.ArrayList<RenderStateShard>(List.of(others));
            states.add(0, textureState);
            this.states = List.copyOf(states);
        }
    }
}
