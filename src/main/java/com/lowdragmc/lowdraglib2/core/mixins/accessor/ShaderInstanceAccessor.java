/*
 * Reads a shader instance's uniform and sampler maps, and the shader applied last, through Mixin
 * accessors.
 */
package com.lowdragmc.lowdraglib2.core.mixins.accessor;

import com.mojang.blaze3d.shaders.Uniform;

import java.util.Map;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ShaderInstance.class)
public interface ShaderInstanceAccessor {

    @Accessor("lastAppliedShader")
    static ShaderInstance ldlib2$getLastAppliedShader() {
        throw new AssertionError();
    }

    @Accessor
    Map<String, Uniform> getUniformMap();

    @Accessor
    Map<String, Object> getSamplerMap();
}
