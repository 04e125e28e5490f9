/*
 * Writes debug log lines about each damage event that has a positive final amount, running at
 * lowest priority so it sees the amount after other handlers of the event. The attacker is
 * resolved to a recruit from the causing entity, the direct entity or a projectile's owner, and a
 * DAMAGE-DEALT line is logged when one is found. A DAMAGE-TAKEN line is logged when the target
 * itself is a recruit. Health after the hit is projected from the target's current health rather
 * than read.
 */
package com.nortavex.event;

import com.nortavex.NortaVex;
import com.nortavex.entity.RecruitEntity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "nortavex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CombatBalanceDebugEvents {
    private CombatBalanceDebugEvents() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        final float finalDamage = event.getAmount();
        // Zero or negative amounts produce no log lines.
        if (finalDamage <= 0.0F) return;

        final LivingEntity target = event.getEntity();
        final DamageSource source = event.getSource();
        final Entity causingEntity = source.m_7639_();
        final Entity directEntity  = source.m_7640_();
        final RecruitEntity attackingRecruit = resolveRecruitAttacker(causingEntity, directEntity);

        final float hpBefore = target.m_21223_();
        // Health read here is taken as the pre-damage value; the after value is projected from it.
        final float projectedHpAfter = Math.max(0.0F, hpBefore - finalDamage);
        // Only the direct entity decides the type, so an arrow fired by a recruit logs PROJECTILE
        // while a melee hit logs DIRECT.
        final String attackType = directEntity instanceof Projectile ? "PROJECTILE" : "DIRECT";

        if (attackingRecruit != null) {
            NortaVex.LOGGER.debug(
                    "[CombatBalance][DAMAGE-DEALT] recruit={} class={} attackType={} target={} finalDamage={} targetHpBefore={} targetHpAfter={} direct={}",
                    attackingRecruit.m_20148_(),
                    attackingRecruit.getRecruitCombatClass(),
                    attackType,
                    entityLabel(target),
                    round2(finalDamage),
                    round2(hpBefore),
                    round2(projectedHpAfter),
                    entityLabel(directEntity));
        }
        // This is a separate if rather than an else, so a recruit hurting another recruit logs
        // both lines.
        if (target instanceof RecruitEntity recruitTarget) {
            NortaVex.LOGGER.debug(
                    "[CombatBalance][DAMAGE-TAKEN] recruit={} class={} attackType={} attacker={} finalDamage={} hpBefore={} hpAfter={} direct={}",
                    recruitTarget.m_20148_(),
                    recruitTarget.getRecruitCombatClass(),
                    attackType,
                    entityLabel(causingEntity),
                    round2(finalDamage),
                    round2(hpBefore),
                    round2(projectedHpAfter),
                    entityLabel(directEntity));
        }
    }

    /**
     * The causing entity is checked first and a projectile's owner last; null is returned when
     * none of the three is a recruit.
     */
    private static RecruitEntity resolveRecruitAttacker(Entity causingEntity, Entity directEntity) {
        if (causingEntity instanceof RecruitEntity recruit) return recruit;
        if (directEntity instanceof RecruitEntity recruit) return recruit;
        if (directEntity instanceof Projectile projectile
                && projectile.m_19749_() instanceof RecruitEntity recruit) {
            return recruit;
        }
        return null;
    }

    private static String entityLabel(Entity entity) {
        // A missing entity is labelled none; otherwise the label joins the m_20675_ value and
        // m_19879_ with "#".
        if (entity == null) return "none";
        return entity.m_6095_().m_20675_() + "#" + entity.m_19879_();
    }

    private static double round2(double value) {
        // Rounds to two decimals: 3.14159 becomes 314.159, rounds to 314, and is divided back to
        // 3.14.
        return Math.round(value * 100.0D) / 100.0D;
    }
}
