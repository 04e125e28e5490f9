// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.HorseArmorItem, only what the mod calls.
package net.minecraft.world.item;

public class HorseArmorItem extends Item {
    private final int protection;

    HorseArmorItem(int protection, Properties properties) {
        super(properties);
        this.protection = protection;
    }

    public HorseArmorItem(int protection, String identifier, Properties properties) {
        this(protection, properties);
    }

    /** For the host: armour points on the horse. */
    public int getProtection() {
        return protection;
    }
}
