/*
 * Ranks candidate targets for a recruit by summing fixed weights, and requires a 12-point lead
 * before switching. A candidate is an active threat when it is an aggressive Mob, targets the
 * recruit or owner, equals the recruit's m_21188_, or its m_21214_ is the recruit. That flag
 * raises the weapon bonuses and swaps in a steeper close-range distance bonus.
 */
package com.nortavex.entity.ai;

import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.faction.FactionService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side target-priority scoring for recruit combat.
 *
 * <p>Combines faction state, active threat signals, distance, and
 * equipment/attribute danger cues.
 */
public final class RecruitThreatEvaluator {
    public static final int VFH_PROTECTED_PATCH_REVISION = 75;
    public static final double SWITCH_MARGIN = 12.0D;

    private RecruitThreatEvaluator() {}

    public static double score(RecruitEntity recruit, LivingEntity candidate) {
        // Any live candidate scores a finite value of at least zero, because every term added
        // below is non-negative. Missing or dead entities therefore always rank last.
        if (recruit == null || candidate == null || !candidate.m_6084_()) return Double.NEGATIVE_INFINITY;
        ServerPlayer owner = recruit.getOwnerPlayer();
        double distance = Math.sqrt(Math.max(0.0D, recruit.m_20280_(candidate)));
        double score = 0.0D;

        boolean activelyTargetingRecruit = false;
        boolean activelyTargetingOwner = false;
        boolean mobAggressive = false;
        if (FactionService.areFactionsAtWar(recruit, candidate)) score += 35.0D;
        if (RecruitEntity.isAutomaticHostile(candidate)) score += 28.0D;
        if (recruit.getRecruitCombatClass() == RecruitCombatClass.VANGUARD && isMountedCombatant(candidate)) score += 30.0D;
        // Direct signals outweigh faction and hostility bonuses. Targeting the recruit (150) or
        // matching its m_21188_ (115) beats war plus hostility (63).
        if (candidate == recruit.m_21188_()) score += 115.0D;
        if (owner != null && candidate == owner.m_21188_()) score += 80.0D;
        if (candidate instanceof Mob mob) {
            LivingEntity mobTarget = mob.m_5448_();
            activelyTargetingRecruit = mobTarget == recruit;
            activelyTargetingOwner = owner != null && mobTarget == owner;
            mobAggressive = mob.m_5912_();
            if (mobAggressive) score += 34.0D;
            // The else keeps a mob targeting the recruit from also collecting the 105 owner bonus.
            if (activelyTargetingRecruit) score += 150.0D;
            else if (activelyTargetingOwner) score += 105.0D;
        }
        LivingEntity lastVictim = candidate.m_21214_();
        if (lastVictim == recruit) score += 75.0D;
        else if (owner != null && lastVictim == owner) score += 55.0D;

        boolean activeThreat = mobAggressive
                || activelyTargetingRecruit
                || activelyTargetingOwner
                || candidate == recruit.m_21188_()
                || lastVictim == recruit;

        boolean rangedAttacker = candidate instanceof RangedAttackMob || isHoldingRangedWeapon(candidate);
        if (rangedAttacker) score += activeThreat ? 42.0D : 14.0D;

        ItemStack mainHand = candidate.m_21205_();
        boolean heavyMeleeWeapon = mainHand.m_41720_() instanceof SwordItem || mainHand.m_41720_() instanceof AxeItem;
        if (heavyMeleeWeapon) score += activeThreat ? 28.0D : 9.0D;

        AttributeInstance attack = candidate.m_21051_(Attributes.f_22281_);
        // Three points per attribute point, capped at 45: a value of 5 adds 15, and 20 or more
        // adds 45.
        if (attack != null) score += Math.min(45.0D, Math.max(0.0D, attack.m_22135_()) * 3.0D);

        if (activeThreat) {
            // Active threats get 42 − 2d, which reaches zero at 21 units; for example, 6 units
            // away adds 30.
            score += Math.max(0.0D, 42.0D - distance * 2.0D);
            Vec3 towardRecruit = recruit.m_20182_().m_82546_(candidate.m_20182_());
            if (towardRecruit.m_82556_() > 1.0E-6D) {
                // Velocity is projected onto the unit direction toward the recruit. Closing at 0.2
                // adds 18, and 0.334 or faster hits the 30 cap.
                double approachSpeed = candidate.m_20184_().m_82526_(towardRecruit.m_82541_());
                if (approachSpeed > 0.025D) score += Math.min(30.0D, approachSpeed * 90.0D);
            }
        } else {
            // Passive candidates get a gentle 12 − 0.25d, which reaches zero at 48 units; 8 units
            // away adds 10.
            score += Math.max(0.0D, 12.0D - distance * 0.25D);
        }
        return score;
    }

    public static boolean shouldSwitch(double currentScore, double challengerScore) {
        // Current 100: a challenger at 111 does not switch, and 112 does. This keeps near-equal
        // scores from trading the target back and forth.
        return challengerScore >= currentScore + SWITCH_MARGIN;
    }

    private static boolean isMountedCombatant(LivingEntity entity) {
        // Only recruits on a Horse, or Horses whose m_146895_ is a recruit, count; other riders
        // and mounts do not.
        if (entity instanceof RecruitEntity recruit) return recruit.m_20202_() instanceof Horse;
        return entity instanceof Horse horse && horse.m_146895_() instanceof RecruitEntity;
    }

    /**
     * Checks the m_21205_ stack only; a bow or crossbow held anywhere else does not count.
     */
    private static boolean isHoldingRangedWeapon(LivingEntity entity) {
        ItemStack stack = entity.m_21205_();
        return stack.m_41720_() instanceof BowItem || stack.m_41720_() instanceof CrossbowItem;
    }
}
