// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.enchantment.Enchantments, only what the mod calls.
package net.minecraft.world.item.enchantment;

public class Enchantments {
}
