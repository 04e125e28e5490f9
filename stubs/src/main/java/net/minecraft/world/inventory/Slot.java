// Stand-in for Minecraft 1.20.1: net.minecraft.world.inventory.Slot, only what the mod calls.
package net.minecraft.world.inventory;

public class Slot {
}
