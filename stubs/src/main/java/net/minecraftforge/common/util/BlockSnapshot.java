// Stand-in for Forge 47: net.minecraftforge.common.util.BlockSnapshot, only what the mod calls.
package net.minecraftforge.common.util;

public class BlockSnapshot {
}
