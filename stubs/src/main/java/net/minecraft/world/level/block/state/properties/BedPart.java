// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.state.properties.BedPart, only what the mod calls.
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
    HEAD,
    FOOT
}
