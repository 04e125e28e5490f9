// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.DyeableHorseArmorItem, only what the mod calls.
package net.minecraft.world.item;

public class DyeableHorseArmorItem extends HorseArmorItem implements DyeableLeatherItem {
    DyeableHorseArmorItem(int protection, Properties properties) {
        super(protection, properties);
    }
}
