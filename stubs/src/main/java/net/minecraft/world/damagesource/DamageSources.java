// Stand-in for Minecraft 1.20.1: net.minecraft.world.damagesource.DamageSources, only what the mod calls.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;

/** The level's damage source factory (Level.damageSources()). */
public class DamageSources {
    private final DamageSource generic = new DamageSource("generic", null, null, false, false);
    private final DamageSource fellOutOfWorld = new DamageSource("outOfWorld", null, null, true, false);
    private final DamageSource onFire = new DamageSource("onFire", null, null, true, false);

    /**
     * Takes no arguments here, unlike Minecraft, whose constructor takes the registry access and
     * looks each damage type up in it.
     */
    public DamageSources() {
    }

    /** generic */
    public DamageSource m_269341_() {
        return this.generic;
    }

    /** fellOutOfWorld */
    public DamageSource m_269671_() {
        return this.fellOutOfWorld;
    }

    /** onFire */
    public DamageSource m_269549_() {
        return this.onFire;
    }

    /** mobAttack */
    public DamageSource m_269333_(LivingEntity mob) {
        return new DamageSource("mob", mob, mob, false, false);
    }

    /** playerAttack */
    public DamageSource m_269075_(Player player) {
        return new DamageSource("player", player, player, false, false);
    }

    /** arrow */
    public DamageSource m_269418_(AbstractArrow arrow, @Nullable Entity shooter) {
        return new DamageSource("arrow", arrow, shooter, false, true);
    }

    /** thrown */
    public DamageSource m_269390_(Entity projectile, @Nullable Entity thrower) {
        return new DamageSource("thrown", projectile, thrower, false, true);
    }
}
