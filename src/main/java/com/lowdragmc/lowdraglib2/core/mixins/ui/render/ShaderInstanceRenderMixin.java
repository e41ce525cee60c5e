/*
 * Before any shader instance is applied, passes that shader to the batcher's barrierBeforeApply,
 * so the batcher can decide whether pending UI draws must be issued first. It then counts the
 * apply for the profiler.
 */
package com.lowdragmc.lowdraglib2.core.mixins.ui.render;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.UIRenderProfiler;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.batch.UIDrawBatcher;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ShaderInstance.class)
public abstract class ShaderInstanceRenderMixin {

    // Batcher barrier and profiler count before a shader is applied
    @Inject(method = "apply", at = @At("HEAD"))
    private void ldlib2$countApply(CallbackInfo ci) {
        // The barrier runs first, so any flush it triggers happens before this shader's state
        // replaces the current one.
        UIDrawBatcher.barrierBeforeApply((ShaderInstance) (Object) this);
        UIRenderProfiler.onShaderApply();
    }

}
