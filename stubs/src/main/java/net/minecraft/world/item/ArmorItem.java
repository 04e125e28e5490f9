// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.ArmorItem, only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

/** A piece of armour: its material, the slot it is worn in, its defense. */
public class ArmorItem extends Item {
    private final ArmorMaterials material;
    private final Type type;

    ArmorItem(ArmorMaterials material, Type type, Properties properties) {
        super(properties.durability(material.durability(type)));
        this.material = material;
        this.type = type;
    }

    /** getEquipmentSlot */
    public EquipmentSlot m_40402_() {
        return type.slot;
    }

    /** getMaterial */
    public ArmorMaterial m_40401_() {
        return material;
    }

    /** For the host: armour points. */
    public int getDefense() {
        return material.defense(type);
    }

    public enum Type {
        HELMET(EquipmentSlot.HEAD),
        CHESTPLATE(EquipmentSlot.CHEST),
        LEGGINGS(EquipmentSlot.LEGS),
        BOOTS(EquipmentSlot.FEET);

        private final EquipmentSlot slot;

        Type(EquipmentSlot slot) {
            this.slot = slot;
        }
    }
}
