// Stand-in for Minecraft 1.20.1: net.minecraft.world.inventory.ClickType, only what the mod calls.
package net.minecraft.world.inventory;

/** The kinds of slot click the host's screen input sends to a menu. */
public enum ClickType {
    PICKUP,
    QUICK_MOVE,
    SWAP,
    THROW
}
