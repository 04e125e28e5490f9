// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.npc.VillagerProfession, only what the mod calls.
package net.minecraft.world.entity.npc;

public class VillagerProfession {
}
