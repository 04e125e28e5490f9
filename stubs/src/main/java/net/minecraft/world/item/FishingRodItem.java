// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.FishingRodItem, only what the mod calls.
package net.minecraft.world.item;

public class FishingRodItem extends Item {
    FishingRodItem(Properties properties) {
        super(properties);
    }
}
