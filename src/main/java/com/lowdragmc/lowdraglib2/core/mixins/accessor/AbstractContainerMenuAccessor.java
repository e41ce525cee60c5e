/*
 * Lets outside code call into AbstractContainerMenu by casting a menu instance to this interface.
 */
package com.lowdragmc.lowdraglib2.core.mixins.accessor;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AbstractContainerMenu.class)
public interface AbstractContainerMenuAccessor {
    /**
     * Forwards to the menu's own addSlot, returning its result.
     */
    @Invoker("addSlot")
    Slot ldlib2$invokeAddSlot(Slot slot);
}
