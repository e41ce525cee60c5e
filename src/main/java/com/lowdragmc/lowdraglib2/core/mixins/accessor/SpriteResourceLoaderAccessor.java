/*
 * Mixin accessor exposing the list of SpriteSource entries held by a SpriteResourceLoader.
 */
package com.lowdragmc.lowdraglib2.core.mixins.accessor;

import java.util.List;

import net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SpriteResourceLoader.class)
public interface SpriteResourceLoaderAccessor {
    /**
     * With no name given, Mixin infers the target field from the getter name, here sources.
     */
    @Accessor
    List<SpriteSource> getSources();
}
