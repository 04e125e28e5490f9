/*
 * Sends an ENGINEER-class recruit that has an assigned siege weapon UUID to that weapon and mounts
 * it. The start and continue checks pass only when the optimizer allows the COMBAT workload and
 * isEligibleEngineer holds. They then resolve the weapon by UUID from the server level and require
 * that it passes m_6084_ and lists this recruit as assigned. The continue check re-resolves the
 * weapon when the held reference stops qualifying. Each tick either holds still while on the
 * weapon, mounts it once within three blocks and empty, or requests a path to it every 16 ticks.
 */
package com.nortavex.entity.ai;

import com.mojang.logging.LogUtils;
import com.nortavex.diagnostic.DistantUnitOptimizer;
import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.SiegeWeaponEntity;
import com.nortavex.util.RecruitMountSafety;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;

import org.slf4j.Logger;

public final class RecruitSiegeWeaponGoal extends Goal {
    public static final int VFH_PROTECTED_PATCH_REVISION = 72;
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final double APPROACH_SPEED = 1.05D;
    /**
     * Squared mount range: 9.0 allows mounting within 3 blocks.
     */
    private static final double MOUNT_DISTANCE_SQR = 9.0D;

    private final RecruitEntity recruit;
    /**
     * Weapon resolved by the gate checks, cleared on stop.
     */
    private SiegeWeaponEntity weapon;
    /**
     * Countdown between path requests; it is 0 on start, so the first tick paths right away.
     */
    private int repathTicks;

    public RecruitSiegeWeaponGoal(RecruitEntity recruit) {
        this.recruit = recruit;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Distance-skip before resolving the assigned siege weapon.
        if (!DistantUnitOptimizer.shouldRun(recruit, DistantUnitOptimizer.Workload.COMBAT)) return false;
        if (!isEligibleEngineer()) return false;
        this.weapon = resolveWeapon();
        return this.weapon != null && this.weapon.m_6084_() && this.weapon.isAssignedToEngineer(this.recruit.m_20148_());
    }

    @Override
    public boolean m_8045_() {
        if (!DistantUnitOptimizer.mayContinue(recruit, DistantUnitOptimizer.Workload.COMBAT)) return false;
        if (!isEligibleEngineer()) return false;
        // Re-resolving only when the held weapon no longer qualifies lets an entity found again
        // under the same UUID be picked up without restarting the goal.
        if (this.weapon == null || !this.weapon.m_6084_() || !this.weapon.isAssignedToEngineer(this.recruit.m_20148_())) {
            this.weapon = resolveWeapon();
        }
        return this.weapon != null && this.weapon.m_6084_() && this.weapon.isAssignedToEngineer(this.recruit.m_20148_());
    }

    @Override
    public void m_8056_() {
        this.repathTicks = 0;
    }

    @Override
    public void m_8041_() {
        this.recruit.getActiveNavigation().m_26573_();
        this.weapon = null;
    }

    @Override
    public void m_8037_() {
        if (this.weapon == null || !this.weapon.m_6084_()) return;
        // Already on the weapon: navigation is kept stopped and nothing else runs.
        if (this.recruit.m_20202_() == this.weapon) {
            this.recruit.getActiveNavigation().m_26573_();
            return;
        }
        // Reached only when the check on m_20202_ failed; if m_20159_ holds, m_8127_ is called
        // before the approach.
        if (this.recruit.m_20159_()) {
            this.recruit.m_8127_();
        }

        this.recruit.m_21563_().m_24960_(this.weapon, 30.0F, this.recruit.m_8132_());
        double distanceSqr = this.recruit.m_20280_(this.weapon);
        // Mounting is tried only within MOUNT_DISTANCE_SQR and with an empty passenger list. A
        // failed attempt is logged and simply retried on the next tick.
        if (distanceSqr <= MOUNT_DISTANCE_SQR && this.weapon.m_20197_().isEmpty()) {
            this.recruit.getActiveNavigation().m_26573_();
            boolean mounted = RecruitMountSafety.tryMount(this.recruit, this.weapon, false, "SIEGE_ENGINEER");
            LOGGER.debug("[SiegeEngineer][MOUNT] engineer={} weapon={}#{} mounted={} distance={}",
                    this.recruit.m_20148_(),
                    this.weapon.getSiegeWeaponDisplayName(),
                    this.weapon.m_19879_(),
                    mounted,
                    Math.sqrt(distanceSqr));
            return;
        }

        // Post-decrement: after a path request the next 15 ticks return here, so paths are
        // requested every 16 ticks.
        if (this.repathTicks-- > 0) return;
        this.repathTicks = 15;
        boolean pathStarted = this.recruit.getActiveNavigation().m_5624_(this.weapon, APPROACH_SPEED);
        // A failed path start is always logged; a successful one is logged only when f_19797_ is a
        // multiple of 60 on a path tick.
        if (!pathStarted || this.recruit.f_19797_ % 60 == 0) {
            LOGGER.debug("[SiegeEngineer][APPROACH] engineer={} weapon={}#{} distance={} pathStarted={} navDone={} passengerCount={}",
                    this.recruit.m_20148_(),
                    this.weapon.getSiegeWeaponDisplayName(),
                    this.weapon.m_19879_(),
                    Math.sqrt(distanceSqr),
                    pathStarted,
                    this.recruit.getActiveNavigation().m_26571_(),
                    this.weapon.m_20197_().size());
        }
    }

    /**
     * Both gate checks rerun this, so clearing the assigned UUID or changing the combat class ends
     * the goal.
     */
    private boolean isEligibleEngineer() {
        return this.recruit.m_6084_()
                && !this.recruit.m_5803_()
                && this.recruit.getRecruitCombatClass() == RecruitCombatClass.ENGINEER
                && this.recruit.getAssignedSiegeWeaponUuid() != null;
    }

    /**
     * Returns null outside a server level, when no entity has the UUID, or when the entity is not
     * a siege weapon.
     */
    private SiegeWeaponEntity resolveWeapon() {
        UUID uuid = this.recruit.getAssignedSiegeWeaponUuid();
        if (uuid == null || !(this.recruit.m_9236_() instanceof ServerLevel level)) return null;
        Entity entity = level.m_8791_(uuid);
        return entity instanceof SiegeWeaponEntity siegeWeapon ? siegeWeapon : null;
    }
}
