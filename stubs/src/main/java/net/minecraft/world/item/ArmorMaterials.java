// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.ArmorMaterials, only what the mod calls.
package net.minecraft.world.item;

/**
 * Armour materials: name, durability multiplier, defense per piece (helmet, chestplate, leggings,
 * boots).
 */
public enum ArmorMaterials implements ArmorMaterial {
    LEATHER("leather", 5, new int[] {1, 3, 2, 1}),
    CHAIN("chainmail", 15, new int[] {2, 5, 4, 1}),
    IRON("iron", 15, new int[] {2, 6, 5, 2}),
    GOLD("gold", 7, new int[] {2, 5, 3, 1}),
    DIAMOND("diamond", 33, new int[] {3, 8, 6, 3}),
    /**
     * Same as diamond here; vanilla netherite also has more toughness and knockback resistance,
     * which this stub lacks.
     */
    NETHERITE("netherite", 37, new int[] {3, 8, 6, 3});

    private static final int[] HEALTH_PER_PIECE = {11, 16, 15, 13};

    private final String name;
    private final int durabilityMultiplier;
    private final int[] defense;

    ArmorMaterials(String name, int durabilityMultiplier, int[] defense) {
        this.name = name;
        this.durabilityMultiplier = durabilityMultiplier;
        this.defense = defense;
    }

    int durability(ArmorItem.Type type) {
        return HEALTH_PER_PIECE[type.ordinal()] * durabilityMultiplier;
    }

    int defense(ArmorItem.Type type) {
        return defense[type.ordinal()];
    }

    @Override
    public String m_6082_() {
        return name;
    }
}
