// Stand-in for Forge 47: net.minecraftforge.items.ItemStackHandler, only what the mod calls.
package net.minecraftforge.items;

public class ItemStackHandler implements IItemHandler {
}
