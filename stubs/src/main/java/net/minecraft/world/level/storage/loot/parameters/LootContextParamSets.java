// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.storage.loot.parameters.LootContextParamSets, only what the mod calls.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSets {
}
