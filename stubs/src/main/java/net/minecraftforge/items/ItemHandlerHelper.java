// Stand-in for Forge 47: net.minecraftforge.items.ItemHandlerHelper, only what the mod calls.
package net.minecraftforge.items;

public class ItemHandlerHelper {
}
