// Stand-in for Forge 47: net.minecraftforge.event.entity.living.ShieldBlockEvent, only what the mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Posted when a living entity blocks damage with a shield. Listeners may change how much is
 * blocked and whether the shield is worn; canceling means the shield does not block at all.
 */
@Cancelable
public class ShieldBlockEvent extends LivingEvent {
    private final float originalBlocked;
    private float dmgBlocked;
    private boolean shieldTakesDamage = true;

    public ShieldBlockEvent(LivingEntity blocker, DamageSource source, float blocked) {
        super(blocker);
        this.originalBlocked = blocked;
        this.dmgBlocked = blocked;
    }

    public float getOriginalBlockedDamage() {
        return originalBlocked;
    }

    public float getBlockedDamage() {
        return dmgBlocked;
    }

    public void setBlockedDamage(float blocked) {
        dmgBlocked = Math.max(0.0F, Math.min(originalBlocked, blocked));
    }

    public boolean shieldTakesDamage() {
        return shieldTakesDamage;
    }

    public void setShieldTakesDamage(boolean damage) {
        shieldTakesDamage = damage;
    }
}
