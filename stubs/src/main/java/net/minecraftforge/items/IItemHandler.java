// Stand-in for Forge 47: net.minecraftforge.items.IItemHandler, only what the mod calls.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

/** A slotted item store (insert returns the remainder, extract returns what was taken). */
public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, ItemStack stack);
}
