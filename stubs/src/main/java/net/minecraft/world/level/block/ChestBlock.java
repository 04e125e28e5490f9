// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.ChestBlock, only what the mod calls.
package net.minecraft.world.level.block;

public class ChestBlock extends Block {
}
