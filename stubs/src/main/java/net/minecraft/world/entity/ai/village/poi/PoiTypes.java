// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.village.poi.PoiTypes, only what the mod calls.
package net.minecraft.world.entity.ai.village.poi;

public class PoiTypes {
}
