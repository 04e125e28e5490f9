// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.Tiers, only what the mod calls.
package net.minecraft.world.item;

/** Tool materials: durability, mining speed, attack damage bonus. */
public enum Tiers {
    WOOD(59, 2.0F, 0.0F),
    STONE(131, 4.0F, 1.0F),
    IRON(250, 6.0F, 2.0F),
    DIAMOND(1561, 8.0F, 3.0F),
    GOLD(32, 12.0F, 0.0F),
    NETHERITE(2031, 9.0F, 4.0F);

    final int uses;
    final float speed;
    final float damageBonus;

    Tiers(int uses, float speed, float damageBonus) {
        this.uses = uses;
        this.speed = speed;
        this.damageBonus = damageBonus;
    }
}
