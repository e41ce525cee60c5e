/*
 * Each accessor and invoker reaches its member on the game class once the mixins are applied.
 */
package com.lowdragmc.lowdraglib2.core;

import com.lowdragmc.lowdraglib2.core.mixins.accessor.AbstractContainerMenuAccessor;
import com.lowdragmc.lowdraglib2.core.mixins.accessor.CompositeStateAccessor;
import com.lowdragmc.lowdraglib2.core.mixins.accessor.EmptyTextureStateShardAccessor;
import com.lowdragmc.lowdraglib2.core.mixins.accessor.FontManagerAccessor;
import com.lowdragmc.lowdraglib2.core.mixins.accessor.RenderStateShardAccessor;
import com.lowdragmc.lowdraglib2.core.mixins.accessor.ShaderInstanceAccessor;
import com.lowdragmc.lowdraglib2.core.mixins.accessor.SpriteResourceLoaderAccessor;
import com.lowdragmc.lowdraglib2.core.mixins.accessor.UniformAccessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.shaders.Uniform;

import example.QuadsExample;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.font.FontManager;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL20C;

class AccessorsTest {
    static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("ldlib2", "test");

    @Test
    void gameMembersAreReached() {
        var menu = new AbstractContainerMenu() {
        };
        // The returned slot must be the only entry in menu.slots, which shows the invoker ran the
        // real add method.
        var slot = ((AbstractContainerMenuAccessor) menu).ldlib2$invokeAddSlot(new Slot(1, 2));
        assertEquals(List.of(slot), menu.slots);

        // cutoutTexture is overridden to return ID, so the accessor result below can only come
        // from this override.
        var texture = new RenderStateShard.EmptyTextureStateShard(() -> {
        }, () -> {
        }) {
            @Override
            protected Optional<ResourceLocation> cutoutTexture() {
                return Optional.of(ID);
            }
        };
        var state = new RenderType.CompositeState(texture);
        // The composite state is built from this texture shard, so its texture-state accessor must
        // return that same instance.
        assertSame(texture, ((CompositeStateAccessor) (Object) state).ldlib2$getTextureState());
        assertEquals(Optional.of(ID), ((EmptyTextureStateShardAccessor) texture).ldlib2$cutoutTexture());

        var fonts = new FontManager();
        var fontSet = new FontSet(ID);
        fonts.load(fontSet);
        // load stores the set in the manager's map under its id, which the accessor exposes.
        assertSame(fontSet, ((FontManagerAccessor) fonts).ldlib2$getFontSets().get(ID));

        // The name reached is the one the example gave its render type.
        assertEquals("batched", ((RenderStateShardAccessor) QuadsExample.BATCHED).ldlib2$getName());

        List<SpriteSource> sources = List.of(new SpriteSource() {
        });
        // assertSame checks the accessor hands back the very list passed to the constructor.
        assertSame(sources, ((SpriteResourceLoaderAccessor) new SpriteResourceLoader(sources)).getSources());
    }

    @Test
    void shaderMembersAreReached() {
        // The example is started before its colour shader is used.
        QuadsExample.start();
        var shader = QuadsExample.colorShader;
        shader.apply();
        // Applying a shader records it as the last applied one, which the static accessor reads.
        assertSame(shader, ShaderInstanceAccessor.ldlib2$getLastAppliedShader());
        var accessor = (ShaderInstanceAccessor) shader;
        Uniform modulator = accessor.getUniformMap().get("ColorModulator");
        shader.setSampler("Sampler0", 7);
        // setSampler stores the value under its name in the sampler map.
        assertEquals(7, accessor.getSamplerMap().get("Sampler0"));

        // A value written straight into the buffer is uploaded only once the uniform is dirty.
        int location = GL20C.glGetUniformLocation(shader.getId(), "ColorModulator");
        // set marks the uniform dirty, so the next apply uploads 1.0.
        modulator.set(1.0F, 1.0F, 1.0F, 1.0F);
        shader.apply();
        // Writing the buffer directly leaves the dirty flag unset.
        modulator.getFloatBuffer().put(0, 0.5F);
        shader.apply();
        // GL still holds 1.0 because the direct write was not uploaded.
        assertEquals(1.0F, GL20C.glGetUniformf(shader.getId(), location));
        ((UniformAccessor) modulator).ldlib2$markDirty();
        // After markDirty, apply uploads the buffer, now holding 0.5.
        shader.apply();
        assertEquals(0.5F, GL20C.glGetUniformf(shader.getId(), location));
        // clear undoes what apply bound, so the shader is not left in use after the test.
        shader.clear();
    }
}
