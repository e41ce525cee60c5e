/*
 * Lets outside code call a texture state shard's non-public cutoutTexture method through a Mixin
 * invoker, which returns an optional texture location.
 */
package com.lowdragmc.lowdraglib2.core.mixins.accessor;

import java.util.Optional;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RenderStateShard.EmptyTextureStateShard.class)
public interface EmptyTextureStateShardAccessor {

    @Invoker("cutoutTexture")
    Optional<ResourceLocation> ldlib2$cutoutTexture();
}
