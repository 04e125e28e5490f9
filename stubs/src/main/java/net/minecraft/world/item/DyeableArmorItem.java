// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.DyeableArmorItem, only what the mod calls.
package net.minecraft.world.item;

public class DyeableArmorItem extends ArmorItem implements DyeableLeatherItem {
    DyeableArmorItem(ArmorMaterials material, Type type, Properties properties) {
        super(material, type, properties);
    }
}
