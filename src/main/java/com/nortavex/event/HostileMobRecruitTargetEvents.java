/*
 * Makes hostile mobs that have no live target pick the nearest eligible recruit. On each
 * server-side living tick of a mob that passes RecruitEntity.isAutomaticHostile, a staggered scan
 * sizes a range from the mob's follow-range attribute. It then asks CombatCandidateCache for
 * recruits filtered by isAttackableVisibleUnit and targets the closest one, writing a debug log.
 */
package com.nortavex.event;

import com.mojang.logging.LogUtils;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.ai.CombatCandidateCache;
import com.nortavex.faction.FactionService;

import java.util.List;
import java.util.Locale;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "nortavex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HostileMobRecruitTargetEvents {
    public static final int VFH_PROTECTED_PATCH_REVISION = 82;
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final int TARGET_SCAN_INTERVAL_TICKS = 10;
    private static final double DEFAULT_FOLLOW_RANGE = 32.0;
    private static final double MIN_SCAN_RANGE = 8.0;
    private static final double MAX_SCAN_RANGE = 64.0;

    private HostileMobRecruitTargetEvents() {
    }

    @SubscribeEvent
    public static void onHostileMobTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || !RecruitEntity.isAutomaticHostile(mob) || mob.m_9236_().f_46443_) {
            return;
        }

        LivingEntity currentTarget = mob.m_5448_();
        if (currentTarget != null && currentTarget.m_6084_()) {
            return;
        }

        // Adding m_19879_ to f_19797_ spreads mobs across different phases. floorMod keeps the
        // remainder in 0..9 even for a negative sum (-3 gives 7), and only a remainder of 0
        // proceeds to scan.
        if (Math.floorMod(mob.f_19797_ + mob.m_19879_(), TARGET_SCAN_INTERVAL_TICKS) != 0) {
            return;
        }

        double configuredFollowRange = mob.m_21133_(Attributes.f_22277_);
        // A non-positive attribute value falls back to 32, and the result is held within 8..64:
        // 100 becomes 64 and 4 becomes 8.
        double scanRange = Mth.m_14008_(configuredFollowRange > 0.0 ? configuredFollowRange : DEFAULT_FOLLOW_RANGE, MIN_SCAN_RANGE, MAX_SCAN_RANGE);
        // Distances are compared squared, which avoids a square root per candidate.
        double scanRangeSqr = scanRange * scanRange;

        if (!(mob.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        List<RecruitEntity> candidates = CombatCandidateCache.candidates(
                serverLevel,
                RecruitEntity.class,
                mob.m_20191_().m_82400_(scanRange),
                5,
                recruit -> isAttackableVisibleUnit(mob, recruit, scanRangeSqr)
        );
        if (candidates.isEmpty()) {
            return;
        }

        // Strict less-than keeps the earlier candidate when two distances tie.
        RecruitEntity nearest = null;
        double nearestDistanceSqr = Double.MAX_VALUE;
        for (RecruitEntity candidate : candidates) {
            double distanceSqr = mob.m_20280_(candidate);
            if (distanceSqr < nearestDistanceSqr) {
                nearestDistanceSqr = distanceSqr;
                nearest = candidate;
            }
        }
        if (nearest == null) {
            return;
        }

        mob.m_6710_(nearest);
        // Role reads RECRUIT for combat professions and WORKER otherwise; Locale.ROOT keeps a dot
        // as the decimal separator in the distance.
        LOGGER.debug(
                "[MobAggro][UNIT-TARGET] mob={}#{} unit={}#{} role={} distance={}",
                mob.m_6095_().m_20675_(),
                mob.m_19879_(),
                nearest.m_6095_().m_20675_(),
                nearest.m_19879_(),
                nearest.getRecruitProfession().isCombat() ? "RECRUIT" : "WORKER",
                String.format(Locale.ROOT, "%.2f", Math.sqrt(nearestDistanceSqr))
        );
    }

    /**
     * Filter for candidates. It rejects null recruits, those failing m_6084_ or flagged by
     * m_213877_, non-combat recruits when the mob is a Creeper, anything beyond the squared scan
     * range, types refused by m_6549_ and combat allies. It ends with the m_21574_ check.
     */
    private static boolean isAttackableVisibleUnit(Mob mob, RecruitEntity recruit, double scanRangeSqr) {
        if (recruit == null || !recruit.m_6084_() || recruit.m_213877_()) {
            return false;
        }
        if (mob instanceof Creeper && !recruit.getRecruitProfession().isCombat()) {
            return false;
        }
        if (mob.m_20280_(recruit) > scanRangeSqr) {
            return false;
        }
        if (!mob.m_6549_(recruit.m_6095_())) {
            return false;
        }
        if (FactionService.areCombatAllies(mob, recruit)) {
            return false;
        }
        return mob.m_21574_().m_148306_(recruit);
    }
}
