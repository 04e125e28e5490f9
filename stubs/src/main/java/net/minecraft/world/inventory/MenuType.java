// Stand-in for Minecraft 1.20.1: net.minecraft.world.inventory.MenuType, only what the mod calls.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
}
