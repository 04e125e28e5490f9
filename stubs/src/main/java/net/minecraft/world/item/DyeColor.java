// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.DyeColor, only what the mod calls.
package net.minecraft.world.item;

/** The sixteen dye colours, in id order. */
public enum DyeColor {
    WHITE,
    ORANGE,
    MAGENTA,
    LIGHT_BLUE,
    YELLOW,
    LIME,
    PINK,
    GRAY,
    LIGHT_GRAY,
    CYAN,
    PURPLE,
    BLUE,
    BROWN,
    GREEN,
    RED,
    BLACK
}
