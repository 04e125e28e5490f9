// Stand-in for Forge 47: net.minecraftforge.items.SlotItemHandler, only what the mod calls.
package net.minecraftforge.items;

public class SlotItemHandler extends net.minecraft.world.inventory.Slot {
}
