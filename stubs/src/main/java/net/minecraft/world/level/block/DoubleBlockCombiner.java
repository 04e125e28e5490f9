// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.DoubleBlockCombiner, only what the mod calls.
package net.minecraft.world.level.block;

public interface DoubleBlockCombiner {
    enum BlockType {
        SINGLE,
        FIRST,
        SECOND
    }
}
