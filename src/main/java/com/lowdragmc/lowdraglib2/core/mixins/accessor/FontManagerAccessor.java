/*
 * Exposes FontManager's map of font sets, keyed by ResourceLocation, through a Mixin accessor.
 */
package com.lowdragmc.lowdraglib2.core.mixins.accessor;

import java.util.Map;

import net.minecraft.client.gui.font.FontManager;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FontManager.class)
public interface FontManagerAccessor {
    /**
     * Generated getter for the fontSets field; call it after casting a FontManager to this
     * interface.
     */
    @Accessor("fontSets")
    Map<ResourceLocation, FontSet> ldlib2$getFontSets();
}
