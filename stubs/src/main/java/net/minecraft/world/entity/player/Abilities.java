// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.player.Abilities, only what the mod calls.
package net.minecraft.world.entity.player;

/** What a player may do: creative building, invulnerability. */
public class Abilities {
    /** invulnerable */
    public boolean f_35934_;
    /** instabuild: creative mode (items are not used up). */
    public boolean f_35937_;
}
