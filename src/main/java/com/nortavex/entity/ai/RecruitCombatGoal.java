/*
 * Runs one recruit's combat as a goal that takes over movement and look. A throttled start check
 * picks a target through a fixed priority chain: a latched or recent attacker of the owner, the
 * recruit's own attacker, a focus target, command-based area scans, then stance-based scans. The
 * continue check re-validates range, order and directive. Each tick counts down cooldowns, may
 * retarget, equips a weapon and hands off to a bow, crossbow, sword or shield routine. Those
 * routines share movement helpers that clamp destinations to a smart-command zone, and one
 * repathTicks counter throttles re-pathing across all of them.
 */
package com.nortavex.entity.ai;

import com.mojang.logging.LogUtils;
import com.nortavex.config.ServerConfig;
import com.nortavex.diagnostic.DistantUnitOptimizer;
import com.nortavex.entity.RecruitAdvancementSkill;
import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitCombatStance;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitFormation;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.entity.RecruitSkill;
import com.nortavex.entity.RecruitTacticalCommand;
import com.nortavex.event.RecruitProjectileCleanupEvents;
import com.nortavex.faction.FactionService;
import com.nortavex.util.RecruitPathingUtil;
import com.nortavex.util.RecruitWeaponCompat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Each instance is bound to one recruit through the final field below. The mutable fields are that
 * recruit's combat memory, and some of them, such as the owner-defense latch and the high-ground
 * scan tick, outlive a single start and stop of the goal.
 */
public class RecruitCombatGoal extends Goal {
    public static final int VFH_PROTECTED_PATCH_REVISION = 84;

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Base acquisition radius in blocks when detection range is shorter. ENGAGE and CHARGE use it
     * plus 8, which is 32 blocks.
     */
    private static final double TARGET_RANGE = 24.0D;
    /**
     * Hard cap on every chase and acquisition distance. Each range helper clamps its squared
     * result to MAX_CHASE_RANGE_SQR, which is 16384.
     */
    private static final double MAX_CHASE_RANGE = 128.0D;
    private static final double MAX_CHASE_RANGE_SQR = MAX_CHASE_RANGE * MAX_CHASE_RANGE;
    /**
     * Squared 28-block leash for melee recruits under a FOLLOW order. It is compared against the
     * owner-to-candidate distance, not the recruit-to-candidate distance.
     */
    private static final double FOLLOW_OWNER_COMBAT_LEASH_SQR = 28.0D * 28.0D;
    /**
     * Squared melee reach of 2.5 blocks. A swing or crossbow shove is only tried inside it, and
     * melee recruits on STAY or HOLD_POSITION only accept targets this close.
     */
    private static final double STAY_MELEE_REACH_SQR = 6.25D;
    /**
     * The high-ground search covers a disc of columns with radius 5 and up to 5 blocks of rise. It
     * runs at most every 20 ticks and path-tests at most 4 candidates per scan.
     */
    private static final int HIGH_GROUND_SEARCH_RADIUS = 5;
    private static final int HIGH_GROUND_RESCAN_TICKS = 20;
    private static final int HIGH_GROUND_PATH_CANDIDATES = 4;
    /**
     * A horse-archer escape probes 9-block steps in five headings and path-tests the best 4.
     * Clearance counts open stands among the 8 neighbours within radius 1 of each landing spot.
     */
    private static final double HORSE_ARCHER_ESCAPE_STEP = 9.0D;
    private static final int HORSE_ARCHER_ESCAPE_PATH_CANDIDATES = 4;
    private static final int HORSE_ARCHER_ESCAPE_CLEARANCE_RADIUS = 1;
    /**
     * Squared 1.35-block radius within which a formation slot counts as reached, after which
     * navigation is halted instead of re-pathing.
     */
    private static final double FORMATION_SLOT_ARRIVAL_SQR = 1.35D * 1.35D;
    /**
     * Squared 5-block radius used by requiresCloseMelee. Inside it, any class that is allowed a
     * melee weapon must fight in melee, even when it carries a bow.
     */
    private static final double ARCHER_MIN_RANGE_SQR = 5.0D * 5.0D;
    private static final double CROSSBOW_MIN_RANGE_SQR = 5.0D * 5.0D;
    private static final double ENGINEER_MIN_STANDOFF = 20.0D;
    private static final double ENGINEER_PREFERRED_MAX_STANDOFF = 30.0D;
    private static final double ENGINEER_COMBAT_NAV_SPEED = 0.48D;
    /**
     * Upper bound on an engineer's reposition speed in rangedRepositionSpeed, whatever speed the
     * caller requests.
     */
    private static final double ENGINEER_REPOSITION_NAV_SPEED = 0.52D;
    /**
     * Padding added around the eye-to-eye box when searching for allies that could be standing in
     * the firing lane.
     */
    private static final double FRIENDLY_FIRE_LANE_PADDING = 2.1D;
    /**
     * Sideways distance of a clear-shot sidestep. Each sidestep also moves 0.75 blocks back from
     * the target.
     */
    private static final double FRIENDLY_FIRE_REPOSITION_DISTANCE = 3.5D;
    /**
     * An ally that is using a ranged weapon within 4.25 blocks counts as crowding. The recruit
     * then steps RANGED_POSITION_STEP (4.5 blocks) away from it.
     */
    private static final double RANGED_ALLY_SPACING = 4.25D;
    private static final double RANGED_POSITION_STEP = 4.5D;
    /**
     * Ticks between target scans: 5 while idle, 2 under an attacking directive. Higher-threat
     * reevaluation runs every 5 ticks while the goal is active.
     */
    private static final int PASSIVE_TARGET_SCAN_INTERVAL = 5;
    private static final int ACTIVE_TARGET_SCAN_INTERVAL = 2;
    private static final int THREAT_REEVALUATE_INTERVAL = 5;
    /**
     * A newly chosen target stays latched for 60 ticks. During that time the continue check uses
     * the looser profession rule instead of the current-directive rule.
     */
    private static final int ENGAGEMENT_LATCH_TICKS = 60;
    /**
     * The owner's attacker only counts while the owner was hurt within the last 100 ticks.
     */
    private static final int OWNER_DEFENSE_MEMORY_TICKS = 100;
    /**
     * Volley arcs are interpolated from 36 to 58 degrees as the shot distance grows toward the
     * effective range.
     */
    private static final double VOLLEY_MIN_ANGLE_DEG = 36.0D;
    private static final double VOLLEY_MAX_ANGLE_DEG = 58.0D;
    /**
     * Bounds, in blocks, for the sideways offset of the curved cavalry approach, before the weave
     * and the melee scale factor are applied.
     */
    private static final double CAVALRY_CURVE_MIN = 3.5D;
    private static final double CAVALRY_CURVE_MAX = 8.0D;
    /**
     * Distance a commander keeps behind the centre of its line. Below half health, 4 blocks are
     * added.
     */
    private static final double COMMAND_REAR_SPACING = 6.5D;
    /**
     * Floor for a ranged recruit's preferred minimum distance. It is also written to the log when
     * a flex recruit swaps weapons.
     */
    private static final double SMART_MELEE_PRIORITY_RANGE = 5.0D;
    /**
     * Ranged recruits regroup or retreat when the target is closer than the larger of this value
     * and their preferred minimum.
     */
    private static final double RANGED_ALLY_FALLBACK_TRIGGER = 12.0D;
    /**
     * Radius used both to find an allied combat recruit to regroup behind and to keep a cached
     * cover ally valid.
     */
    private static final double RANGED_COVER_SEARCH_RADIUS = 24.0D;

    private final RecruitEntity recruit;
    /**
     * Current target. It is set by a successful start check or by a retarget during ticks, and
     * cleared when the goal stops.
     */
    private LivingEntity target;
    /**
     * Ticks until the next melee swing or shot. It comes from scaled cooldowns, or is set to 4
     * when a friendly blocks the firing lane.
     */
    private int attackCooldown;
    /**
     * Shared by every movement helper. While it is positive and navigation is still busy, a helper
     * skips issuing a new path.
     */
    private int repathTicks;
    /**
     * Suppresses repeat requirement messages for 100 ticks after each one is shown.
     */
    private int requirementChatCooldown;
    /**
     * Consecutive ticks without line of sight. The continue check already ends the goal when sight
     * is lost, so this mainly shows up in the stop log.
     */
    private int lostSightTicks;
    /**
     * 20-tick gate on the crossbow close-quarter shove.
     */
    private int closeQuarterKnockbackCooldown;
    /**
     * Tick before which the start check skips scanning.
     */
    private int nextTargetScanTick;
    /**
     * While positive and navigation is busy, the ranged routines hold fire and let the clear-shot
     * sidestep finish.
     */
    private int friendlyFireRepositionTicks;
    private int nextThreatReevaluationTick;
    /**
     * Average position of this commander's line. maintainCommanderRearPosition refreshes it at
     * most every 20 ticks.
     */
    private Vec3 cachedCommandLineCenter;
    private int nextCommandLineCenterRefreshTick;
    /**
     * Cover ally for ranged regrouping. It is reused until its 20-tick refresh as long as it stays
     * alive, allied, within range and a combat recruit.
     */
    private RecruitEntity cachedRangedCover;
    private int nextRangedCoverRefreshTick;
    /**
     * High-ground block the recruit is walking to. While it is set and navigation is busy, the
     * seek reports success without rescanning.
     */
    private BlockPos highGroundTarget;
    private int nextHighGroundScanTick;
    /**
     * Target latched by latchEngagementTarget, and the last tick on which the latch still holds.
     */
    private LivingEntity engagementLatchTarget;
    private int engagementLatchUntilTick;
    /**
     * The owner's attacker latched for defense. It survives goal stops while the attacker is
     * alive, present and not allied.
     */
    private LivingEntity ownerDefenseTarget;
    /**
     * Non-null only during findTarget or a threat reevaluation. The range helpers cache into it
     * when it is present and compute fresh values when it is null.
     */
    private SearchRanges searchRanges;

    public RecruitCombatGoal(RecruitEntity recruit) {
        this.recruit = recruit;
        // Stagger the first high-ground scan by a UUID-derived offset in 0..19 so recruits spawned
        // together don't all scan on the same tick. floorMod keeps negative hash codes in range.
        this.nextHighGroundScanTick = Math.floorMod(recruit.m_20148_().hashCode(), HIGH_GROUND_RESCAN_TICKS);
        // Claiming MOVE and LOOK keeps other goals that need those controls from running alongside
        // combat.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Decides whether combat starts. It refuses when the recruit can't fight or the distant-unit
     * optimizer skips combat, and scans at most every 2 ticks under an attacking directive or
     * every 5 otherwise. On success it latches the found target for 60 ticks, so the continue
     * check is lenient at first.
     */
    @Override
    public boolean m_8036_() {
        if (!isCombatReady()) {
            // Logs only on ticks divisible by 100, so a blocked recruit under orders logs at most
            // once per 100 ticks.
            if (hasActiveAttackDirective() && recruit.f_19797_ % 100 == 0) {
                LOGGER.debug(
                    "[RecruitCombat {}][BLOCKED] command={} profession={} alive={} sleeping={} | combat goal not ready",
                    recruit.m_20148_(),
                    recruit.getTacticalCommand(),
                    recruit.getRecruitProfession(),
                    recruit.m_6084_(),
                    recruit.m_5803_()
                );
            }
            return false;
        }

        if (!DistantUnitOptimizer.shouldRun(recruit, DistantUnitOptimizer.Workload.COMBAT)) {
            return false;
        }

        // The interval only sets the next allowed scan tick. For example, a scan at tick 40 under
        // ENGAGE allows the next one at tick 42; with no directive, at tick 45.
        int scanInterval = hasActiveAttackDirective() ? ACTIVE_TARGET_SCAN_INTERVAL : PASSIVE_TARGET_SCAN_INTERVAL;
        if (recruit.f_19797_ < nextTargetScanTick) {
            return false;
        }
        // The next scan tick is set before scanning, so a scan that finds nothing also waits the
        // full interval.
        nextTargetScanTick = recruit.f_19797_ + scanInterval;

        target = findTarget();
        if (target == null) {
            // Because scans happen on interval ticks, this log fires only when a scan tick lands
            // on a multiple of 100.
            if (hasActiveAttackDirective() && recruit.f_19797_ % 100 == 0) {
                LOGGER.debug(
                    "[RecruitCombat {}][NO-TARGET] command={} order={} stance={} formation={} pos={} | no valid target acquired",
                    recruit.m_20148_(),
                    recruit.getTacticalCommand(),
                    recruit.getRecruitOrder(),
                    recruit.getCombatStance(),
                    recruit.getFormation(),
                    recruit.m_20183_()
                );
            }
            return false;
        }
        // The latch lets the continue check keep this target for 60 ticks even if the directive
        // rule would drop it.
        latchEngagementTarget(target);
        return true;
    }

    /**
     * Continue check. Each kind of target has its own radius: melee retaliation and owner defense
     * use their own ranges, and a focus target uses the max attack range. Other targets use the
     * acquisition range stretched by 1.44 in squared terms, which is 1.2 in blocks, so a target
     * near the edge doesn't flip in and out.
     */
    @Override
    public boolean m_8045_() {
        if (!isCombatReady() || target == null || !target.m_6084_()) {
            return false;
        }
        if (!DistantUnitOptimizer.mayContinue(recruit, DistantUnitOptimizer.Workload.COMBAT)) {
            return false;
        }
        // Losing line of sight ends the goal at once, and the start check must find the target
        // again.
        if (!hasDirectCombatVisibility(target)) {
            return false;
        }

        if (isMeleeRetaliationTarget(target)) {
            // Melee retaliation ignores orders and directives; only distance decides.
            return recruit.m_20280_(target) <= Math.min(meleeRetaliationRangeSqr(), MAX_CHASE_RANGE_SQR);
        }

        if (isOwnerRetaliationTarget(target)) {
            boolean inRange = recruit.m_20280_(target) <= ownerRetaliationRangeSqr();
            boolean allowedByOrder = targetAllowedByOrder(target);
            boolean allowedForProfession = targetAllowedForProfession(target);
            if (inRange && allowedByOrder && allowedForProfession && !isAllied(target)) {
                return true;
            }
            // An invalid owner-defense target is unlatched so the next scan does not pick it
            // again.
            clearOwnerDefenseTarget("pursuit-invalid");
            return false;
        }

        // A focus target skips the stretched range and uses the focus radius, still subject to the
        // order and directive filters.
        if (recruit.getTacticalCommand() == RecruitTacticalCommand.FOCUS_TARGET) {
            LivingEntity focus = recruit.getFocusTarget();
            if (focus != null && target == focus) {
                return !isAllied(target)
                    && recruit.m_20280_(target) <= focusTargetRangeSqr()
                    && targetAllowedByOrder(target)
                    && targetAllowedForCurrentDirective(target, false);
            }
        }

        // While the target is latched, RETREAT still ends the fight; otherwise the profession rule
        // stands in for the directive rule.
        if (isEngagementLatched(target)) {
            if (recruit.getTacticalCommand() == RecruitTacticalCommand.RETREAT) {
                return false;
            }
            double maxAttackRange = recruit.getCombatMaxAttackRange();
            double maxAttackRangeSqr = maxAttackRange * maxAttackRange;
            // For example, an acquisition range of 24 blocks gives 576 × 1.44 = 829.44, about 28.8
            // blocks, unless the max attack range or the 128-block cap is lower.
            double latchedRangeSqr = Math.min(Math.min(currentTargetRangeSqr() * 1.44D, maxAttackRangeSqr), MAX_CHASE_RANGE_SQR);
            return !isAllied(target)
                && recruit.m_20280_(target) <= latchedRangeSqr
                && targetAllowedByOrder(target)
                && targetAllowedForProfession(target);
        }

        double maxAttackRange = recruit.getCombatMaxAttackRange();
        double maxAttackRangeSqr = maxAttackRange * maxAttackRange;
        // Targets that are not latched must also pass the current directive, without repeating the
        // visibility check already done above.
        double continueRangeSqr = Math.min(Math.min(currentTargetRangeSqr() * 1.44D, maxAttackRangeSqr), MAX_CHASE_RANGE_SQR);
        return recruit.m_20280_(target) <= continueRangeSqr
            && targetAllowedByOrder(target)
            && targetAllowedForCurrentDirective(target, false);
    }

    /**
     * On start, both counters are reset so movement helpers path at once, and the target is handed
     * to the recruit.
     */
    @Override
    public void m_8056_() {
        repathTicks = 0;
        lostSightTicks = 0;
        recruit.m_6710_(target);
        LOGGER.debug(
            "[RecruitCombat {}][START] command={} order={} formation={} profession={} target={} distance={} los={}",
            recruit.m_20148_(),
            recruit.getTacticalCommand(),
            recruit.getRecruitOrder(),
            recruit.getFormation(),
            recruit.getRecruitProfession(),
            describe(target),
            distanceToTarget(),
            target != null && recruit.m_21574_().m_148306_(target)
        );
    }

    /**
     * On stop, the shield is lowered or kept according to stopBlocking, navigation halts and the
     * target is dropped. The owner-defense latch is only cleared when its target has ended, so a
     * living attacker of the owner is found again on the next start.
     */
    @Override
    public void m_8041_() {
        LOGGER.debug(
            "[RecruitCombat {}][STOP] command={} target={} alive={} distance={} lostSightTicks={} visibleNow={} navDone={}",
            recruit.m_20148_(),
            recruit.getTacticalCommand(),
            describe(target),
            target != null && target.m_6084_(),
            distanceToTarget(),
            lostSightTicks,
            target != null && recruit.m_21574_().m_148306_(target),
            recruit.getActiveNavigation().m_26571_()
        );
        stopBlocking();
        recruit.getActiveNavigation().m_26573_();
        recruit.m_6710_(null);
        // Forget the high-ground destination so a later fight rescans instead of resuming an old
        // climb.
        highGroundTarget = null;
        // The owner-defense latch is released only for a target that is dead, removed or now
        // allied.
        if (target != null && target == ownerDefenseTarget && (!target.m_6084_() || target.m_213877_() || isAllied(target))) {
            clearOwnerDefenseTarget("target-ended");
        }
        // An engagement latch on the target that just ended is dropped so it can't carry over to a
        // later fight with the same entity.
        if (target != null && target == engagementLatchTarget) {
            engagementLatchTarget = null;
            engagementLatchUntilTick = 0;
        }
        target = null;
    }

    /**
     * Per-tick body. It counts down cooldowns, may swap to the owner's attacker or a higher
     * threat, and only acts when the target, possibly a new one, is visible.
     */
    @Override
    public void m_8037_() {
        if (target == null || !target.m_6084_()) {
            return;
        }

        if (attackCooldown > 0) {
            attackCooldown--;
        }
        if (repathTicks > 0) {
            repathTicks--;
        }
        if (requirementChatCooldown > 0) {
            requirementChatCooldown--;
        }
        if (closeQuarterKnockbackCooldown > 0) {
            closeQuarterKnockbackCooldown--;
        }
        if (friendlyFireRepositionTicks > 0) {
            friendlyFireRepositionTicks--;
        }
        // Retargeting can replace target, so each check below reads it again.
        maybePrioritizeOwnerAttacker();
        if (target == null || !target.m_6084_()) {
            return;
        }

        // A target that is defending the owner is never replaced by threat scoring.
        if (!isOwnerRetaliationTarget(target)) {
            maybeSwitchToHigherThreat();
        }
        if (target == null || !target.m_6084_()) {
            return;
        }
        // Without sight the recruit stops moving and waits; the continue check will end the goal.
        if (!hasDirectCombatVisibility(target)) {
            lostSightTicks++;
            recruit.getActiveNavigation().m_26573_();
            return;
        }
        lostSightTicks = 0;
        recruit.markCombatActivity();
        recruit.m_21563_().m_24960_(target, 30.0F, recruit.m_8132_());
        // Weapon choice runs before the melee check, so a recruit at close range swaps to its
        // melee weapon first.
        applySmartWeaponUse();
        // Inside 5 blocks, a class allowed melee weapons must melee. Without a melee weapon it
        // complains and halts instead of firing point-blank. For example, distanceSqr 16 (4
        // blocks) qualifies and 30 does not.
        if (requiresCloseMelee(recruit.getRecruitCombatClass(), recruit.m_20280_(target)) && !hasUsableMeleeWeapon()) {
            concern("I need a melee weapon to fight at close range.");
            recruit.getActiveNavigation().m_26573_();
            return;
        }

        // The active style after any swap picks the routine; FLEX shares the sword routine.
        switch (recruit.getActiveCombatStyle()) {
            case BOW -> tickArcher();
            case CROSSBOW -> tickCrossbowman();
            case SWORD, FLEX -> tickGuard();
            case SHIELD -> tickVanguard();
        }
    }

    /**
     * Combat needs a living, awake recruit with a combat profession. A strategy limited to one
     * weapon family also needs a usable weapon from that family.
     */
    private boolean isCombatReady() {
        if (!recruit.m_6084_() || recruit.m_5803_() || !recruit.getRecruitProfession().isCombat()) {
            return false;
        }
        if (recruit.isMeleeOnlyStrategy() && !hasUsableMeleeWeapon()) {
            return false;
        }
        if (recruit.isArrowsOnlyStrategy() && !hasUsableRangedWeapon()) {
            return false;
        }
        return true;
    }

    /**
     * Wraps one scan in a fresh SearchRanges so derived ranges are computed once per scan. The
     * previous object is restored afterwards, even if the scan throws.
     */
    private LivingEntity findTarget() {
        SearchRanges previous = searchRanges;
        searchRanges = new SearchRanges();
        try {
            return findTargetWithinSearch();
        } finally {
            searchRanges = previous;
        }
    }

    /**
     * Priority chain where the first match wins: RETREAT yields nothing, then a latched owner
     * attacker, a fresh owner attacker, the recruit's own attacker for melee recruits, the focus
     * target under FOCUS_TARGET, an area scan under ENGAGE or CHARGE, and finally stance-based
     * scans. Only a server level is scanned.
     */
    private LivingEntity findTargetWithinSearch() {
        if (recruit.m_9236_() instanceof ServerLevel level) {
            RecruitTacticalCommand tactical = recruit.getTacticalCommand();
            if (tactical == RecruitTacticalCommand.RETREAT) {
                // RETREAT also drops any owner-defense latch, so defending the owner doesn't
                // resume by itself after the retreat.
                clearOwnerDefenseTarget("retreat-command");
                return null;
            }

            LivingEntity latchedOwnerAttacker = getLatchedOwnerDefenseTarget();
            if (latchedOwnerAttacker != null) {
                boolean inRange = recruit.m_20280_(latchedOwnerAttacker) <= ownerRetaliationRangeSqr();
                boolean allowedByOrder = targetAllowedByOrder(latchedOwnerAttacker);
                boolean allowedForProfession = targetAllowedForProfession(latchedOwnerAttacker);
                if (inRange && allowedByOrder && allowedForProfession) {
                    // A latched attacker that is valid but hidden stays latched; this scan simply
                    // continues without it.
                    if (hasDirectCombatVisibility(latchedOwnerAttacker)) {
                        return latchedOwnerAttacker;
                    }
                } else {
                    clearOwnerDefenseTarget("pursuit-invalid");
                }
            }

            LivingEntity ownerAttacker = getRecentOwnerAttacker();
            if (ownerAttacker != null
                && recruit.m_20280_(ownerAttacker) <= ownerRetaliationRangeSqr()
                && targetAllowedByOrder(ownerAttacker)
                && targetAllowedForProfession(ownerAttacker)
                && hasDirectCombatVisibility(ownerAttacker)
                && !isAllied(ownerAttacker)) {
                // Latching keeps the recruit defending the owner after the 100-tick hurt memory
                // lapses.
                latchOwnerDefenseTarget(ownerAttacker, "owner-hit-acquire");
                return ownerAttacker;
            }

            // Melee recruits answer their own attacker within retaliation range, regardless of
            // stance or orders.
            LivingEntity retaliate = recruit.m_21188_();
            if (isMeleeRetaliationTarget(retaliate)
                && recruit.m_20280_(retaliate) <= Math.min(meleeRetaliationRangeSqr(), MAX_CHASE_RANGE_SQR)
                && hasDirectCombatVisibility(retaliate)) {
                return retaliate;
            }

            if (tactical == RecruitTacticalCommand.FOCUS_TARGET) {
                LivingEntity focus = recruit.getFocusTarget();
                boolean inRange = focus != null && recruit.m_20280_(focus) <= focusTargetRangeSqr();
                if (focus != null
                    && inRange
                    && targetAllowedByOrder(focus)
                    && targetAllowedForProfession(focus)
                    && hasDirectCombatVisibility(focus)
                    && !isAllied(focus)) {
                    return focus;
                }
                // Logs why a focus target was skipped, only on ticks divisible by 40.
                if (focus != null && recruit.f_19797_ % 40 == 0) {
                    LOGGER.debug(
                        "[RecruitCombat {}][FOCUS-IGNORE] focus={} inRange={} range={} allied={} allowedByOrder={} professionAllowed={} visible={} loadedAlive={}",
                        recruit.m_20148_(),
                        describe(focus),
                        inRange,
                        Math.sqrt(focusTargetRangeSqr()),
                        isAllied(focus),
                        targetAllowedByOrder(focus),
                        targetAllowedForProfession(focus),
                        hasDirectCombatVisibility(focus),
                        focus.m_6084_()
                    );
                }
            }

            if (tactical == RecruitTacticalCommand.ENGAGE || tactical == RecruitTacticalCommand.CHARGE) {
                double range = Math.sqrt(currentTargetRangeSqr());
                ServerPlayer owner = recruit.getOwnerPlayer();
                // Under ENGAGE with a formation and an online owner, the search box and the threat
                // distances centre on the owner, so the group fights around its leader.
                boolean formationAttack = tactical == RecruitTacticalCommand.ENGAGE
                    && recruit.getFormation() != RecruitFormation.NONE
                    && owner != null;
                // The box grows the chosen entity's bounds by the acquisition range on every side.
                AABB searchBox = formationAttack ? owner.m_20191_().m_82400_(range) : recruit.m_20191_().m_82400_(range);
                // Candidates must pass the order and directive filters, including visibility,
                // before threat scoring.
                List<LivingEntity> candidates = CombatCandidateCache.candidates(
                    level,
                    LivingEntity.class,
                    searchBox,
                    ACTIVE_TARGET_SCAN_INTERVAL,
                    candidate -> candidate != null
                        && candidate.m_6084_()
                        && targetAllowedByOrder(candidate)
                        && targetAllowedForCurrentDirective(candidate, true)
                );
                // With the owner as distance reference, threat ties favour enemies near the owner
                // rather than near this recruit.
                LivingEntity selected = selectHighestThreat(candidates, null, formationAttack ? owner : recruit);
                if (recruit.f_19797_ % 100 == 0) {
                    LOGGER.debug(
                        "[RecruitCombat {}][SCAN] command={} range={} formationAttack={} candidates={} selected={} pos={}",
                        recruit.m_20148_(),
                        tactical,
                        range,
                        formationAttack,
                        candidates.size(),
                        describe(selected),
                        recruit.m_20183_()
                    );
                }
                return selected;
            }

            RecruitCombatStance stance = recruit.getCombatStance();
            // PEACEFUL recruits answer their own attacker first, then only enemies whose faction
            // is at war with theirs.
            if (stance == RecruitCombatStance.PEACEFUL) {
                LivingEntity peacefulRetaliate = recruit.m_21188_();
                if (peacefulRetaliate != null
                    && peacefulRetaliate.m_6084_()
                    && recruit.m_20280_(peacefulRetaliate) <= currentTargetRangeSqr()
                    && targetAllowedByOrder(peacefulRetaliate)
                    && targetAllowedForProfession(peacefulRetaliate)
                    && hasDirectCombatVisibility(peacefulRetaliate)
                    && !isAllied(peacefulRetaliate)) {
                    return peacefulRetaliate;
                }
                List<LivingEntity> warTargets = CombatCandidateCache.candidates(
                    level,
                    LivingEntity.class,
                    recruit.m_20191_().m_82400_(Math.sqrt(currentTargetRangeSqr())),
                    PASSIVE_TARGET_SCAN_INTERVAL,
                    candidate -> candidate != null
                        && candidate.m_6084_()
                        && targetAllowedByOrder(candidate)
                        && targetAllowedForProfession(candidate)
                        && !isAllied(candidate)
                        && FactionService.areFactionsAtWar(recruit, candidate)
                        && hasDirectCombatVisibility(candidate)
                );
                return selectHighestThreat(warTargets, null, recruit);
            }

            // Default case: any visible candidate that the stance allows, within the acquisition
            // box.
            List<LivingEntity> candidates = CombatCandidateCache.candidates(
                level,
                LivingEntity.class,
                recruit.m_20191_().m_82400_(Math.sqrt(currentTargetRangeSqr())),
                PASSIVE_TARGET_SCAN_INTERVAL,
                candidate -> candidate != null
                    && candidate.m_6084_()
                    && targetAllowedByOrder(candidate)
                    && targetAllowedByStance(candidate, true)
            );
            return selectHighestThreat(candidates, null, recruit);
        }
        return null;
    }

    /**
     * Returns the owner's recorded attacker only while it is alive, is not the owner or this
     * recruit, is not allied, and the owner's hurt record is at most 100 ticks old.
     */
    private LivingEntity getRecentOwnerAttacker() {
        ServerPlayer owner = recruit.getOwnerPlayer();
        if (owner == null || !owner.m_6084_()) {
            return null;
        }
        LivingEntity attacker = owner.m_21188_();
        if (attacker == null || !attacker.m_6084_() || attacker == owner || attacker == recruit) {
            return null;
        }
        // The age is the owner's tick counter minus its recorded hurt time, with a negative gap
        // counted as zero. For example, tick 1200 and hurt time 1150 give 50, which is accepted;
        // hurt time 1090 gives 110, which is rejected.
        int hurtAge = Math.max(0, owner.f_19797_ - owner.m_21213_());
        if (hurtAge > OWNER_DEFENSE_MEMORY_TICKS) {
            return null;
        }
        if (isAllied(attacker)) {
            return null;
        }
        return attacker;
    }

    /**
     * Returns the latched owner attacker, dropping the latch once that attacker dies, is removed
     * or becomes allied.
     */
    private LivingEntity getLatchedOwnerDefenseTarget() {
        if (ownerDefenseTarget == null) {
            return null;
        }
        if (!ownerDefenseTarget.m_6084_() || ownerDefenseTarget.m_213877_() || isAllied(ownerDefenseTarget)) {
            clearOwnerDefenseTarget("dead-removed-or-allied");
            return null;
        }
        return ownerDefenseTarget;
    }

    /**
     * Invalid attackers and the already-latched one are ignored, so the LATCH debug line only
     * marks real changes.
     */
    private void latchOwnerDefenseTarget(LivingEntity attacker, String reason) {
        if (attacker == null || !attacker.m_6084_() || attacker.m_213877_() || isAllied(attacker)) {
            return;
        }
        if (ownerDefenseTarget == attacker) {
            return;
        }
        LivingEntity previous = ownerDefenseTarget;
        ownerDefenseTarget = attacker;
        LOGGER.debug(
            "[OwnerDefense {}][LATCH] attacker={} previous={} reason={} distance={}",
            recruit.m_20148_(),
            describe(attacker),
            describe(previous),
            reason,
            Math.sqrt(recruit.m_20280_(attacker))
        );
    }

    /**
     * Does nothing when nothing is latched, so repeated clears don't log.
     */
    private void clearOwnerDefenseTarget(String reason) {
        if (ownerDefenseTarget == null) {
            return;
        }
        LivingEntity previous = ownerDefenseTarget;
        ownerDefenseTarget = null;
        LOGGER.debug(
            "[OwnerDefense {}][CLEAR] attacker={} reason={}",
            recruit.m_20148_(),
            describe(previous),
            reason
        );
    }

    /**
     * True for the latched owner attacker or the owner's current recent attacker, as long as the
     * candidate is alive, present and not allied.
     */
    private boolean isOwnerRetaliationTarget(LivingEntity candidate) {
        if (candidate == null || !candidate.m_6084_() || candidate.m_213877_() || isAllied(candidate)) {
            return false;
        }
        if (candidate == ownerDefenseTarget) {
            return true;
        }
        return candidate == getRecentOwnerAttacker();
    }

    /**
     * A fresh owner attacker takes precedence over the latched one and replaces it; otherwise the
     * latch is reused.
     */
    private LivingEntity getOwnerDefensePriorityTarget() {
        LivingEntity recent = getRecentOwnerAttacker();
        if (recent != null) {
            latchOwnerDefenseTarget(recent, "owner-hit-refresh");
            return recent;
        }
        return getLatchedOwnerDefenseTarget();
    }

    /**
     * Ranged-capable recruits defend the owner out to their acquisition range, melee ones out to
     * melee retaliation range, both capped at 128 blocks.
     */
    private double ownerRetaliationRangeSqr() {
        double rangeSqr = canEngageAtRange() ? currentTargetRangeSqr() : meleeRetaliationRangeSqr();
        return Math.min(rangeSqr, MAX_CHASE_RANGE_SQR);
    }

    /**
     * Each tick, switches to the owner's attacker if it is in range, allowed by order and
     * profession, and visible. The swap resets the repath and sight counters and restarts the
     * engagement latch.
     */
    private void maybePrioritizeOwnerAttacker() {
        if (recruit.getTacticalCommand() == RecruitTacticalCommand.RETREAT) {
            clearOwnerDefenseTarget("retreat-command");
            return;
        }

        LivingEntity attacker = getOwnerDefensePriorityTarget();
        if (attacker == null || attacker == target) {
            return;
        }
        if (recruit.m_20280_(attacker) > ownerRetaliationRangeSqr()) {
            return;
        }
        if (!targetAllowedByOrder(attacker) || !targetAllowedForProfession(attacker)) {
            return;
        }
        if (!hasDirectCombatVisibility(attacker)) {
            return;
        }

        LivingEntity previous = target;
        target = attacker;
        latchEngagementTarget(attacker);
        recruit.m_6710_(attacker);
        repathTicks = 0;
        lostSightTicks = 0;
        LOGGER.debug(
            "[OwnerDefense {}][RETALIATE] owner={} attacker={} previous={} distance={} stance={} command={} order={}",
            recruit.m_20148_(),
            recruit.getOwnerUUID(),
            describe(attacker),
            describe(previous),
            Math.sqrt(recruit.m_20280_(attacker)),
            recruit.getCombatStance(),
            recruit.getTacticalCommand(),
            recruit.getRecruitOrder()
        );
    }

    /**
     * Throttled to every 5 ticks and skipped under FOCUS_TARGET or RETREAT, where the command
     * decides the target.
     */
    private void maybeSwitchToHigherThreat() {
        if (target == null || !(recruit.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (!DistantUnitOptimizer.shouldRun(recruit, DistantUnitOptimizer.Workload.COMBAT)) {
            return;
        }
        if (recruit.f_19797_ < nextThreatReevaluationTick) {
            return;
        }
        // The next reevaluation tick is set before the command check, so a skipped command still
        // waits 5 ticks.
        nextThreatReevaluationTick = recruit.f_19797_ + THREAT_REEVALUATE_INTERVAL;

        RecruitTacticalCommand tactical = recruit.getTacticalCommand();
        if (tactical == RecruitTacticalCommand.FOCUS_TARGET || tactical == RecruitTacticalCommand.RETREAT) {
            return;
        }

        // Uses the same SearchRanges bracketing as findTarget, so values cached here don't leak
        // into later calls.
        SearchRanges previous = searchRanges;
        searchRanges = new SearchRanges();
        try {
            reevaluateHigherThreat(tactical);
        } finally {
            searchRanges = previous;
        }
    }

    /**
     * Scores the candidates with the current target as the sticky entry, and switches only when
     * the threat evaluator prefers the challenger over the current score plus 6.
     */
    private void reevaluateHigherThreat(RecruitTacticalCommand tactical) {
        // The caller has already checked that the level is a ServerLevel.
        ServerLevel level = (ServerLevel) recruit.m_9236_();
        double range = Math.sqrt(currentTargetRangeSqr());
        List<LivingEntity> candidates = CombatCandidateCache.candidates(
            level,
            LivingEntity.class,
            recruit.m_20191_().m_82400_(range),
            ACTIVE_TARGET_SCAN_INTERVAL,
            candidate -> candidate != null
                && candidate.m_6084_()
                && targetAllowedByOrder(candidate)
                && targetAllowedForCurrentDirective(candidate, true)
        );
        if (candidates.isEmpty()) {
            return;
        }
        CombatTargetSelector.Selection<LivingEntity> selection = selectHighestThreatScores(candidates, target, recruit);
        LivingEntity challenger = selection == null ? null : selection.candidate();
        // No switch when the best candidate is the current target or nothing was selected.
        if (challenger == null || challenger == target) {
            return;
        }

        // The current target gets a fixed bonus so only a clearly bigger threat causes a switch.
        double currentScore = selection.stickyRawScoreOrGet(() -> RecruitThreatEvaluator.score(recruit, target)) + 6.0D;
        double challengerScore = selection.rawScore();
        if (!RecruitThreatEvaluator.shouldSwitch(currentScore, challengerScore)) {
            return;
        }

        // A switch resets the repath and sight counters and restarts the 60-tick latch on the new
        // target.
        LivingEntity previous = target;
        target = challenger;
        latchEngagementTarget(challenger);
        recruit.m_6710_(challenger);
        repathTicks = 0;
        lostSightTicks = 0;
        LOGGER.debug(
            "[RecruitCombat {}][THREAT-SWITCH] old={} oldScore={} new={} newScore={} oldDistance={} newDistance={} command={} stance={}",
            recruit.m_20148_(),
            describe(previous),
            roundThreat(currentScore),
            describe(challenger),
            roundThreat(challengerScore),
            previous == null ? -1.0D : Math.sqrt(recruit.m_20280_(previous)),
            Math.sqrt(recruit.m_20280_(challenger)),
            tactical,
            recruit.getCombatStance()
        );
    }

    /**
     * Starts or restarts a 60-tick latch. For example, a target latched at tick 500 holds through
     * tick 560 inclusive.
     */
    private void latchEngagementTarget(LivingEntity candidate) {
        if (candidate == null) {
            return;
        }
        engagementLatchTarget = candidate;
        engagementLatchUntilTick = recruit.f_19797_ + ENGAGEMENT_LATCH_TICKS;
    }

    /**
     * Expired latches are cleared here when checked. In the example above, tick 561 reports false
     * and forgets the target.
     */
    private boolean isEngagementLatched(LivingEntity candidate) {
        if (candidate == null || candidate != engagementLatchTarget) {
            return false;
        }
        if (recruit.f_19797_ > engagementLatchUntilTick) {
            engagementLatchTarget = null;
            engagementLatchUntilTick = 0;
            return false;
        }
        return candidate.m_6084_() && !candidate.m_213877_();
    }

    /**
     * Empty input gives null, and a single candidate is returned without scoring. Otherwise the
     * selector picks by threat score, using distance from distanceReference.
     */
    private LivingEntity selectHighestThreat(List<LivingEntity> candidates, LivingEntity stickyTarget, Entity distanceReference) {
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        if (candidates.size() == 1) {
            return candidates.get(0);
        }
        CombatTargetSelector.Selection<LivingEntity> selection = selectHighestThreatScores(candidates, stickyTarget, distanceReference);
        return selection == null ? null : selection.candidate();
    }

    /**
     * Threat is always scored from this recruit's point of view, even when distances are measured
     * from the owner. A null reference passes no distance function.
     */
    private CombatTargetSelector.Selection<LivingEntity> selectHighestThreatScores(
        List<LivingEntity> candidates,
        LivingEntity stickyTarget,
        Entity distanceReference
    ) {
        return CombatTargetSelector.select(
            candidates,
            stickyTarget,
            candidate -> RecruitThreatEvaluator.score(recruit, candidate),
            distanceReference == null ? null : distanceReference::m_20280_
        );
    }

    /**
     * Rounds to one decimal for logging; for example, 12.345 becomes 12.3.
     */
    private static double roundThreat(double value) {
        return Math.round(value * 10.0D) / 10.0D;
    }

    /**
     * Directive filter; profession limits always apply first. Under FOCUS_TARGET, the focus target
     * only needs range and to not be allied. ENGAGE and CHARGE accept automatic hostiles, active
     * threats, or anything the stance allows when the stance is WAR. All other cases fall back to
     * the stance rule.
     */
    private boolean targetAllowedForCurrentDirective(LivingEntity candidate, boolean requireVisibility) {
        RecruitTacticalCommand tactical = recruit.getTacticalCommand();
        if (candidate == null || !candidate.m_6084_() || !targetAllowedForProfession(candidate)) {
            return false;
        }

        if (tactical == RecruitTacticalCommand.FOCUS_TARGET) {
            LivingEntity focus = recruit.getFocusTarget();
            if (focus != null && candidate == focus) {
                return !isAllied(candidate)
                    && recruit.m_20280_(candidate) <= focusTargetRangeSqr()
                    && (!requireVisibility || hasDirectCombatVisibility(candidate));
            }
            return targetAllowedByStance(candidate, requireVisibility);
        }

        if (tactical == RecruitTacticalCommand.ENGAGE || tactical == RecruitTacticalCommand.CHARGE) {
            if (isAllied(candidate)) {
                return false;
            }
            // && binds tighter than ||, so the WAR clause is one unit: stance is WAR and the
            // stance rule allows the candidate.
            boolean eligible = RecruitEntity.isAutomaticHostile(candidate)
                || isActiveThreat(candidate)
                || recruit.getCombatStance() == RecruitCombatStance.WAR && targetAllowedByStance(candidate, false);
            return eligible && (!requireVisibility || hasDirectCombatVisibility(candidate));
        }

        return targetAllowedByStance(candidate, requireVisibility);
    }

    /**
     * Configured melee approach range, floored at 2 blocks and then squared. For example, a config
     * value of 1.5 becomes 2, giving 4.
     */
    private double meleeApproachRangeSqr() {
        SearchRanges facts = searchRanges;
        if (facts != null && facts.meleeRangeKnown) {
            return facts.meleeRangeSqr;
        }
        double range = Math.max(2.0D, ServerConfig.MELEE_APPROACH_RANGE.get());
        double rangeSqr = range * range;
        if (facts != null) {
            facts.meleeRangeSqr = rangeSqr;
            facts.meleeRangeKnown = true;
        }
        return rangeSqr;
    }

    /**
     * The retaliation radius is never smaller than the approach radius. For example, approach 3
     * and retaliation 2 give 3 blocks, squared 9.
     */
    private double meleeRetaliationRangeSqr() {
        double range = Math.max(
            Math.sqrt(meleeApproachRangeSqr()),
            ServerConfig.MELEE_RETALIATION_RANGE.get()
        );
        return range * range;
    }

    /**
     * Focus targets may be engaged out to the recruit's max attack range, capped at 128 blocks.
     */
    private double focusTargetRangeSqr() {
        double range = recruit.getCombatMaxAttackRange();
        return Math.min(range * range, MAX_CHASE_RANGE_SQR);
    }

    /**
     * Acquisition radius. Detection range and effective weapon range are each capped at the max
     * attack range, combined according to the command, then capped again. For example, a melee
     * recruit with detection 20 and max 40 gets max(20, 24) = 24, squared 576, with no command,
     * and max(20, 32) = 32, squared 1024, under ENGAGE.
     */
    private double currentTargetRangeSqr() {
        double maxAttackRange = recruit.getCombatMaxAttackRange();
        double detection = Math.min(recruit.getCombatDetectionRange(), maxAttackRange);
        // Effective range is the ranged attack range for ranged-capable recruits and the melee
        // approach radius otherwise.
        double effective = canEngageAtRange()
            ? Math.min(smartRangedAttackRange(), maxAttackRange)
            : Math.min(Math.sqrt(meleeApproachRangeSqr()), maxAttackRange);
        double range;
        if (recruit.getTacticalCommand() == RecruitTacticalCommand.FOCUS_TARGET) {
            // FOCUS_TARGET ignores the 24 and 32 base minimums and uses only detection or weapon
            // range.
            range = Math.max(effective, detection);
        } else if (recruit.getTacticalCommand() == RecruitTacticalCommand.CHARGE) {
            range = Math.max(TARGET_RANGE + 8.0D, Math.max(detection, effective));
        } else {
            range = Math.max(detection, recruit.getTacticalCommand() == RecruitTacticalCommand.ENGAGE ? TARGET_RANGE + 8.0D : TARGET_RANGE);
            // Melee recruits never reach past detection or base range here; ranged ones reach out
            // to their weapon range.
            if (canEngageAtRange()) {
                range = Math.max(range, effective);
            }
        }
        // The max attack range is a final ceiling. For example, a bow recruit with max attack
        // range 20 scans only 20 blocks even under CHARGE.
        range = Math.min(range, maxAttackRange);
        return Math.min(range * range, MAX_CHASE_RANGE_SQR);
    }

    /**
     * Line-of-sight check used by every acquisition and continuation; dead or removed entities
     * fail it.
     */
    private boolean hasDirectCombatVisibility(LivingEntity candidate) {
        return candidate != null
            && candidate.m_6084_()
            && !candidate.m_213877_()
            && recruit.m_21574_().m_148306_(candidate);
    }

    /**
     * Stance filter after profession and alliance. PEACEFUL accepts only the recruit's attacker or
     * an owner attacker. NEUTRAL adds automatic hostiles and enemies at war. AGGRESSIVE accepts
     * active threats, and WAR accepts anything not allied.
     */
    private boolean targetAllowedByStance(LivingEntity candidate, boolean requireVisibility) {
        if (candidate == null || !candidate.m_6084_() || !targetAllowedForProfession(candidate) || isAllied(candidate)) {
            return false;
        }
        RecruitCombatStance stance = recruit.getCombatStance();
        boolean ownerRetaliation = isOwnerRetaliationTarget(candidate);
        boolean eligible = switch (stance) {
            case PEACEFUL -> candidate == recruit.m_21188_() || ownerRetaliation;
            case NEUTRAL -> RecruitEntity.isAutomaticHostile(candidate)
                || candidate == recruit.m_21188_()
                || ownerRetaliation
                || FactionService.areFactionsAtWar(recruit, candidate);
            case AGGRESSIVE -> isActiveThreat(candidate);
            case WAR -> true;
        };
        return eligible && (!requireVisibility || hasDirectCombatVisibility(candidate));
    }

    /**
     * Melee-only recruits never take creepers. They only take targets within melee approach range,
     * unless the target hit them, attacked the owner, or the command is CHARGE.
     */
    private boolean targetAllowedForProfession(LivingEntity candidate) {
        if (candidate == null) {
            return false;
        }
        if (candidate instanceof Creeper && !canEngageAtRange()) {
            return false;
        }
        if (!canEngageAtRange()
            && candidate != recruit.m_21188_()
            && !isOwnerRetaliationTarget(candidate)
            && recruit.getTacticalCommand() != RecruitTacticalCommand.CHARGE
            && recruit.m_20280_(candidate) > meleeApproachRangeSqr()) {
            return false;
        }
        return true;
    }

    /**
     * Only melee classes retaliate this way, and never against creepers.
     */
    private boolean isMeleeRetaliationTarget(LivingEntity candidate) {
        return candidate != null
            && candidate == recruit.m_21188_()
            && candidate.m_6084_()
            && !recruit.isRangedCombatClass()
            && !isAllied(candidate)
            && !(candidate instanceof Creeper);
    }

    /**
     * A candidate is a threat if its faction is at war with the recruit's, it is automatically
     * hostile, it hit the recruit or the owner, it is a mob targeting the recruit or the owner, or
     * its last recorded victim was one of them.
     */
    private boolean isActiveThreat(LivingEntity candidate) {
        if (FactionService.areFactionsAtWar(recruit, candidate)) {
            return true;
        }
        if (RecruitEntity.isAutomaticHostile(candidate)) {
            return true;
        }
        if (candidate == recruit.m_21188_()) {
            return true;
        }
        ServerPlayer owner = recruit.getOwnerPlayer();
        if (owner != null && candidate == owner.m_21188_()) {
            return true;
        }
        if (candidate instanceof Mob mob) {
            LivingEntity mobTarget = mob.m_5448_();
            if (mobTarget == recruit || owner != null && mobTarget == owner) {
                return true;
            }
        }
        LivingEntity candidateLastVictim = candidate.m_21214_();
        return candidateLastVictim == recruit || owner != null && candidateLastVictim == owner;
    }

    /**
     * The recruit itself and its mount count as allies, followed by faction combat alliance with
     * the recruit or with its owner.
     */
    private boolean isAllied(LivingEntity candidate) {
        if (candidate == recruit || candidate == recruit.m_20202_()) {
            return true;
        }
        if (FactionService.areCombatAllies(recruit, candidate)) {
            return true;
        }
        ServerPlayer owner = recruit.getOwnerPlayer();
        return owner != null && FactionService.areCombatAllies(owner, candidate);
    }

    /**
     * Order filter on top of the 128-block cap. Inside a smart-command zone, targets outside the
     * 20-block zone are limited to ranged reach. Each tactical command then applies its own leash,
     * and with no command the standing order decides.
     */
    private boolean targetAllowedByOrder(LivingEntity candidate) {
        if (candidate == null || recruit.m_20280_(candidate) > MAX_CHASE_RANGE_SQR) {
            return false;
        }
        BlockPos smartDefend = smartDefendAnchor();
        // A target outside the zone is allowed only if the recruit can shoot it from its smart
        // range. For example, range 30 accepts a target 25 blocks away outside the zone, while a
        // melee recruit rejects it.
        if (smartDefend != null && isOutsideSmartDefendZone(candidate.m_20182_(), smartDefend)) {
            if (!hasUsableRangedWeapon()) {
                return false;
            }
            double range = smartRangedAttackRange();
            return recruit.m_20280_(candidate) <= range * range;
        }
        RecruitTacticalCommand tactical = recruit.getTacticalCommand();

        if (tactical != RecruitTacticalCommand.NONE) {
            if (tactical == RecruitTacticalCommand.RETREAT) {
                return false;
            }
            if (tactical == RecruitTacticalCommand.FOLLOW_ME) {
                return targetAllowedByNormalOrder(candidate);
            }
            // Under HOLD_GROUND, targets must stand within 12 blocks horizontally of the anchor's
            // block centre; with no anchor, any target passes.
            if (tactical == RecruitTacticalCommand.HOLD_GROUND) {
                BlockPos anchor = recruit.getTacticalAnchor();
                if (anchor == null) {
                    return true;
                }
                double dx = candidate.m_20185_() - (anchor.m_123341_() + 0.5D);
                double dz = candidate.m_20189_() - (anchor.m_123343_() + 0.5D);
                return dx * dx + dz * dz <= 12.0D * 12.0D;
            }
            // Within 20 blocks of the owner, or anywhere when no owner player is found.
            if (tactical == RecruitTacticalCommand.GUARD_OWNER) {
                ServerPlayer owner = recruit.getOwnerPlayer();
                return owner == null || owner.m_20280_(candidate) <= 20.0D * 20.0D;
            }
            if (tactical == RecruitTacticalCommand.FOCUS_TARGET) {
                LivingEntity focus = recruit.getFocusTarget();
                if (focus != null && candidate == focus) {
                    return recruit.m_20280_(candidate) <= focusTargetRangeSqr();
                }
                return targetAllowedByNormalOrder(candidate);
            }
            // The remaining commands add no leash here.
            return true;
        }

        return targetAllowedByNormalOrder(candidate);
    }

    /**
     * STAY and HOLD_POSITION limit ranged recruits to their smart range and melee ones to the
     * 2.5-block reach. Other orders let ranged recruits use their smart range, leash FOLLOW melee
     * recruits to 28 blocks around the owner, and leash WANDER ones to 10 blocks around the wander
     * anchor.
     */
    private boolean targetAllowedByNormalOrder(LivingEntity candidate) {
        RecruitOrder order = recruit.getRecruitOrder();
        if (order == RecruitOrder.STAY || order == RecruitOrder.HOLD_POSITION) {
            if (canEngageAtRange()) {
                double range = Math.min(smartRangedAttackRange(), MAX_CHASE_RANGE);
                return recruit.m_20280_(candidate) <= range * range;
            }
            return recruit.m_20280_(candidate) <= STAY_MELEE_REACH_SQR;
        }
        if (canEngageAtRange()) {
            double range = Math.min(smartRangedAttackRange(), MAX_CHASE_RANGE);
            return recruit.m_20280_(candidate) <= range * range;
        }
        if (order == RecruitOrder.FOLLOW) {
            ServerPlayer owner = recruit.getOwnerPlayer();
            return owner == null || owner.m_20280_(candidate) <= FOLLOW_OWNER_COMBAT_LEASH_SQR;
        }
        if (order == RecruitOrder.WANDER) {
            BlockPos anchor = recruit.getWanderAnchor();
            double dx = candidate.m_20185_() - (anchor.m_123341_() + 0.5D);
            double dz = candidate.m_20189_() - (anchor.m_123343_() + 0.5D);
            return dx * dx + dz * dz <= 10.0D * 10.0D;
        }
        return true;
    }

    /**
     * Weapon choice by priority: close range forces melee, a melee-only strategy keeps melee, and
     * an arrows-only strategy takes the preferred ranged weapon. FLEX classes otherwise switch to
     * their preferred ranged weapon whenever they carry one.
     */
    private void applySmartWeaponUse() {
        if (target == null) {
            return;
        }
        RecruitCombatClass combatClass = recruit.getRecruitCombatClass();
        if (requiresCloseMelee(combatClass, recruit.m_20280_(target))) {
            // A shield is only fetched after the melee swap succeeds and the class permits
            // shields.
            if (hasUsableMeleeWeapon() && ensureSword() && combatClass.allowsShield()) {
                equipOptionalShield();
            }
            return;
        }
        if (recruit.isMeleeOnlyStrategy()) {
            if (hasUsableMeleeWeapon()) {
                ensureSword();
                if (combatClass.allowsShield()) {
                    equipOptionalShield();
                }
            }
            return;
        }
        if (recruit.isArrowsOnlyStrategy()) {
            RecruitCombatClass.CombatStyle rangedStyle = preferredAvailableRangedStyle();
            switch (rangedStyle) {
                case BOW -> ensureBow();
                case CROSSBOW -> ensureCrossbow();
                default -> {
                }
            }
            return;
        }
        // Classes that are not FLEX keep whatever weapon their style has already set.
        if (combatClass.combatStyle() != RecruitCombatClass.CombatStyle.FLEX) {
            return;
        }

        RecruitCombatClass.CombatStyle before = recruit.getActiveCombatStyle();
        double distanceSqr = recruit.m_20280_(target);
        RecruitCombatClass.CombatStyle rangedStyle = preferredAvailableRangedStyle();
        switch (rangedStyle) {
            case BOW -> ensureBow();
            case CROSSBOW -> ensureCrossbow();
            default -> {
            }
        }
        RecruitCombatClass.CombatStyle after = recruit.getActiveCombatStyle();
        // Logs only when the active style actually changed, so steady fighting stays quiet.
        if (after != before) {
            LOGGER.debug(
                "[RecruitCombat {}][SMART-WEAPON] distance={} selected={} meleePriorityRadius={}",
                recruit.m_20148_(),
                Math.sqrt(distanceSqr),
                after,
                SMART_MELEE_PRIORITY_RANGE
            );
        }
    }

    /**
     * Crossbowmen prefer a crossbow when they carry one; everyone else prefers a bow, then a
     * crossbow. A FLEX result means no ranged weapon is available.
     */
    private RecruitCombatClass.CombatStyle preferredAvailableRangedStyle() {
        RecruitCombatClass combatClass = recruit.getRecruitCombatClass();
        boolean hasBow = combatClass.allowsBowWeapon()
            && recruit.hasMainHandOrStorageItem(RecruitWeaponCompat::isBow);
        boolean hasCrossbow = combatClass.allowsCrossbowWeapon()
            && recruit.hasMainHandOrStorageItem(RecruitWeaponCompat::isCrossbow);
        if (recruit.getRecruitSkillProfession() == RecruitProfession.CROSSBOWMAN && hasCrossbow) {
            return RecruitCombatClass.CombatStyle.CROSSBOW;
        }
        if (hasBow) {
            return RecruitCombatClass.CombatStyle.BOW;
        }
        if (hasCrossbow) {
            return RecruitCombatClass.CombatStyle.CROSSBOW;
        }
        return RecruitCombatClass.CombatStyle.FLEX;
    }

    /**
     * Cached in SearchRanges during scans, since the filters ask this once or more per candidate.
     */
    private boolean canEngageAtRange() {
        SearchRanges facts = searchRanges;
        if (facts != null && facts.rangedKnown) {
            return facts.ranged;
        }
        boolean ranged = computeCanEngageAtRange();
        if (facts != null) {
            facts.ranged = ranged;
            facts.rangedKnown = true;
        }
        return ranged;
    }

    /**
     * Ranged if the active style is bow or crossbow, or if a FLEX class carries one; a melee-only
     * strategy never counts as ranged.
     */
    private boolean computeCanEngageAtRange() {
        if (recruit.isMeleeOnlyStrategy()) {
            return false;
        }
        RecruitCombatClass.CombatStyle style = recruit.getActiveCombatStyle();
        if (style == RecruitCombatClass.CombatStyle.BOW || style == RecruitCombatClass.CombatStyle.CROSSBOW) {
            return true;
        }
        return recruit.getRecruitCombatClass().combatStyle() == RecruitCombatClass.CombatStyle.FLEX
            && preferredAvailableRangedStyle() != RecruitCombatClass.CombatStyle.FLEX;
    }

    /**
     * Needs both class permission and a melee weapon in the main hand or in storage.
     */
    private boolean hasUsableMeleeWeapon() {
        return recruit.getRecruitCombatClass().allowsSwordWeapon()
            && recruit.hasMainHandOrStorageItem(RecruitWeaponCompat::isMeleeWeapon);
    }

    /**
     * Static and package-visible, and rejects negative distances. For example, 25.0 (exactly 5
     * blocks) still counts as close.
     */
    static boolean requiresCloseMelee(RecruitCombatClass combatClass, double distanceSqr) {
        return combatClass != null
            && combatClass.allowsSwordWeapon()
            && distanceSqr >= 0.0D
            && distanceSqr <= ARCHER_MIN_RANGE_SQR;
    }

    /**
     * Cached in SearchRanges during scans, like canEngageAtRange.
     */
    private boolean hasUsableRangedWeapon() {
        SearchRanges facts = searchRanges;
        if (facts != null && facts.usableRangedKnown) {
            return facts.usableRanged;
        }
        boolean usable = computeHasUsableRangedWeapon();
        if (facts != null) {
            facts.usableRanged = usable;
            facts.usableRangedKnown = true;
        }
        return usable;
    }

    /**
     * A bow or crossbow counts only if the class permits that weapon family.
     */
    private boolean computeHasUsableRangedWeapon() {
        RecruitCombatClass combatClass = recruit.getRecruitCombatClass();
        return combatClass.allowsBowWeapon() && recruit.hasMainHandOrStorageItem(RecruitWeaponCompat::isBow)
            || combatClass.allowsCrossbowWeapon() && recruit.hasMainHandOrStorageItem(RecruitWeaponCompat::isCrossbow);
    }

    /**
     * Ranged-capable recruits use their effective combat range and others the melee approach
     * radius in blocks; the value is cached per scan.
     */
    private double smartRangedAttackRange() {
        SearchRanges facts = searchRanges;
        if (facts != null && facts.smartRangeKnown) {
            return facts.smartRange;
        }
        double range = canEngageAtRange()
            ? recruit.getCombatEffectiveRange()
            : Math.sqrt(meleeApproachRangeSqr());
        if (facts != null) {
            facts.smartRange = range;
            facts.smartRangeKnown = true;
        }
        return range;
    }

    /**
     * Sword routine. A hard position lock only swings at reach, and commanders hang back until the
     * target is within reach. FALL_BACK, CHARGE and attack formations move with their own helper
     * and swing when in reach. Otherwise the recruit closes in and swings.
     */
    private void tickGuard() {
        if (!ensureSword()) {
            concern("I need a Sword before I can fight.");
            recruit.getActiveNavigation().m_26573_();
            return;
        }

        // stopBlocking keeps the shield raised in shield-wall stance, so a guard in that stance
        // still blocks here.
        stopBlocking();
        double distanceSqr = recruit.m_20280_(target);
        if (isHardPositionLock()) {
            recruit.getActiveNavigation().m_26573_();
            if (distanceSqr <= STAY_MELEE_REACH_SQR) {
                tryMeleeAttack(12);
            }
            return;
        }
        if (shouldCommandFromRear() && distanceSqr > STAY_MELEE_REACH_SQR) {
            maintainCommanderRearPosition(combatMoveSpeed());
            return;
        }
        if (recruit.getTacticalCommand() == RecruitTacticalCommand.FALL_BACK) {
            moveFallbackWhileFighting(combatMoveSpeed());
            if (distanceSqr <= STAY_MELEE_REACH_SQR) {
                tryMeleeAttack(12);
            }
            return;
        }
        if (recruit.getTacticalCommand() == RecruitTacticalCommand.CHARGE) {
            moveChargeTowardTarget(combatMoveSpeed());
            if (distanceSqr <= STAY_MELEE_REACH_SQR) {
                tryMeleeAttack(12);
            }
            return;
        }
        if (isAttackFormationActive()) {
            moveToAttackFormationSlot(combatMoveSpeed());
            if (distanceSqr <= STAY_MELEE_REACH_SQR) {
                tryMeleeAttack(12);
            }
            return;
        }
        // 5.0 is a squared distance, about 2.24 blocks. Beyond it the recruit advances; inside it
        // the recruit stops and swings, and the swing applies its own 6.25 reach check.
        if (distanceSqr > 5.0D) {
            moveTowardTarget(combatMoveSpeed());
        } else {
            recruit.getActiveNavigation().m_26573_();
            tryMeleeAttack(12);
        }
    }

    /**
     * Shield routine. It equips a shield if possible, demands one for classes that require it, and
     * falls back to the sword routine without one. With a shield it blocks while moving and only
     * lowers it for a swing when in reach and off cooldown.
     */
    private void tickVanguard() {
        if (!ensureSword()) {
            concern("I need a melee weapon before I can fight in this class.");
            recruit.getActiveNavigation().m_26573_();
            return;
        }

        // The short-circuit avoids a storage lookup when a shield is already in the offhand.
        boolean hasShield = hasShieldOffhand() || ensureShield();
        if (recruit.getRecruitCombatClass().requiresShield() && !hasShield) {
            stopBlocking();
            concern("I need a shield before I can fight as a Vanguard.");
            recruit.getActiveNavigation().m_26573_();
            return;
        }
        if (!hasShield) {
            stopBlocking();
            tickGuard();
            return;
        }

        double distanceSqr = recruit.m_20280_(target);
        if (isHardPositionLock()) {
            recruit.getActiveNavigation().m_26573_();
            // Under a hard lock the shield drops only for the swing tick and stays raised
            // otherwise.
            if (distanceSqr <= STAY_MELEE_REACH_SQR && attackCooldown <= 0) {
                stopBlockingForAttack();
                tryMeleeAttack(18);
            } else {
                startBlocking();
            }
            return;
        }
        if (shouldCommandFromRear() && distanceSqr > STAY_MELEE_REACH_SQR) {
            startBlocking();
            maintainCommanderRearPosition(combatMoveSpeed());
            return;
        }
        // Shield wall: strike and raise the shield again in the same tick, then keep blocking
        // while moving with the command's helper.
        if (recruit.isShieldWallStance()) {
            if (distanceSqr <= STAY_MELEE_REACH_SQR && attackCooldown <= 0) {
                recruit.getActiveNavigation().m_26573_();
                stopBlockingForAttack();
                tryMeleeAttack(18);
                startBlocking();
                if (recruit.f_19797_ % 40 == 0) {
                    LOGGER.debug(
                        "[RecruitCombat {}][VANGUARD-COUNTERSTRIKE] target={} distance={} shieldWall=true",
                        recruit.m_20148_(),
                        describe(target),
                        Math.sqrt(distanceSqr)
                    );
                }
                return;
            }
            startBlocking();
            if (recruit.getTacticalCommand() == RecruitTacticalCommand.FALL_BACK) {
                moveFallbackWhileFighting(combatMoveSpeed());
            } else if (recruit.getTacticalCommand() == RecruitTacticalCommand.CHARGE) {
                moveChargeTowardTarget(combatMoveSpeed());
            } else if (isAttackFormationActive()) {
                moveToAttackFormationSlot(combatMoveSpeed());
            } else if (distanceSqr > 5.0D) {
                moveTowardTarget(combatMoveSpeed());
            } else {
                recruit.getActiveNavigation().m_26573_();
            }
            return;
        }
        if (recruit.getTacticalCommand() == RecruitTacticalCommand.FALL_BACK) {
            moveFallbackWhileFighting(combatMoveSpeed());
            if (distanceSqr <= STAY_MELEE_REACH_SQR && attackCooldown <= 0) {
                stopBlocking();
                tryMeleeAttack(18);
            } else {
                startBlocking();
            }
            return;
        }
        if (recruit.getTacticalCommand() == RecruitTacticalCommand.CHARGE) {
            moveChargeTowardTarget(combatMoveSpeed());
            if (distanceSqr <= STAY_MELEE_REACH_SQR && attackCooldown <= 0) {
                stopBlocking();
                tryMeleeAttack(18);
            } else {
                startBlocking();
            }
            return;
        }
        if (isAttackFormationActive()) {
            moveToAttackFormationSlot(combatMoveSpeed());
            if (distanceSqr <= STAY_MELEE_REACH_SQR && attackCooldown <= 0) {
                stopBlocking();
                tryMeleeAttack(18);
            } else {
                startBlocking();
            }
            return;
        }

        if (distanceSqr > 5.0D) {
            startBlocking();
            moveTowardTarget(combatMoveSpeed());
        } else {
            recruit.getActiveNavigation().m_26573_();
            if (attackCooldown <= 0) {
                stopBlocking();
                tryMeleeAttack(18);
            } else {
                startBlocking();
            }
        }
    }

    /**
     * Bow routine. The recruit flees when the target is inside the safety radius, waits out a
     * clear-shot sidestep, then moves according to lock, rank, command, formation, mount or high
     * ground. It fires only when allowed, in range, off cooldown, with sight and with a clear
     * lane.
     */
    private void tickArcher() {
        if (!ensureBow()) {
            concern("I need a Bow before I can fight at range.");
            recruit.getActiveNavigation().m_26573_();
            return;
        }

        double distanceSqr = recruit.m_20280_(target);
        // Hold-fire only suppresses shooting; movement still runs.
        boolean forceFire = !recruit.isHoldFire();
        // Preferred band: for example, a preferred minimum of 3 and maximum of 6 become 5 and 7.
        // The safety radius is then max(5, 12) = 12 blocks.
        double preferredMin = Math.max(SMART_MELEE_PRIORITY_RANGE, recruit.getPreferredCombatMinRange());
        double preferredMax = Math.max(preferredMin + 2.0D, recruit.getPreferredCombatMaxRange());
        double safetyTrigger = Math.max(preferredMin, RANGED_ALLY_FALLBACK_TRIGGER);
        // Inside the safety radius the method returns before the firing step, so the recruit only
        // repositions until it has room.
        if (distanceSqr < safetyTrigger * safetyTrigger && !isHardPositionLock()) {
            stopBlocking();
            seekRangedSafety(combatMoveSpeed());
            return;
        }
        // While a clear-shot sidestep is still pathing, both movement and firing are skipped.
        if (friendlyFireRepositionTicks > 0 && !recruit.getActiveNavigation().m_26571_()) {
            stopBlocking();
            return;
        }

        stopBlocking();

        if (isHardPositionLock()) {
            recruit.getActiveNavigation().m_26573_();
        } else if (shouldCommandFromRear()) {
            maintainCommanderRearPosition(combatMoveSpeed());
        } else if (recruit.getTacticalCommand() == RecruitTacticalCommand.FALL_BACK) {
            moveFallbackWhileFighting(combatMoveSpeed());
        } else if (recruit.getTacticalCommand() == RecruitTacticalCommand.CHARGE) {
            maintainChargeRangedStandoff(combatMoveSpeed(), preferredMin, preferredMax);
        } else if (isAttackFormationActive()) {
            moveToAttackFormationSlot(combatMoveSpeed());
        } else if (recruit.getTacticalCommand() == RecruitTacticalCommand.FOCUS_TARGET && distanceSqr > archerMaxRangeSqr()) {
            moveTowardTarget(combatMoveSpeed());
        } else if (hasMountedArcheryTraining()) {
            moveMountedArcherSkirmish(combatMoveSpeed());
        } else if (!trySeekNearbyHigherGround(combatMoveSpeed())) {
            maintainSmartRangedPosition(combatMoveSpeed(), Math.sqrt(archerMaxRangeSqr()), preferredMin, preferredMax);
        }

        double archerMaxRangeSqr = archerMaxRangeSqr();
        if (forceFire && distanceSqr <= archerMaxRangeSqr && attackCooldown <= 0 && recruit.m_21574_().m_148306_(target)) {
            // A friendly in the lane costs a 4-tick delay and a sidestep instead of a shot.
            LivingEntity blocker = findFriendlyInFiringLane();
            if (blocker != null) {
                repositionForClearShot(blocker, combatMoveSpeed());
                attackCooldown = 4;
                return;
            }
            // Bow shot starting from velocity 2.5 and inaccuracy 1.0, which fireArrow then raises
            // or tightens.
            fireArrow(4.0D, 2.5F, 1.0F, false, false);
            // Base cooldown of 28 ticks, shortened by attack speed, quick draw and command aura
            // bonuses.
            attackCooldown = scaledCombatCooldown(28, RecruitAdvancementSkill.QUICK_DRAW);
        }
    }

    /**
     * Crossbow routine. It works like the bow routine but adds a close-quarter shove, engineer
     * debug output, no mounted skirmish and a 38-tick base cooldown.
     */
    private void tickCrossbowman() {
        double distanceSqr = recruit.m_20280_(target);
        boolean engineer = recruit.getRecruitCombatClass() == RecruitCombatClass.ENGINEER;
        double preferredMin = Math.max(SMART_MELEE_PRIORITY_RANGE, recruit.getPreferredCombatMinRange());
        double preferredMax = Math.max(preferredMin + 2.0D, recruit.getPreferredCombatMaxRange());
        double safetyTrigger = Math.max(preferredMin, RANGED_ALLY_FALLBACK_TRIGGER);
        double minimumRangeSqr = safetyTrigger * safetyTrigger;
        boolean forceFire = !recruit.isHoldFire();
        // The band is computed before the weapon check, but nothing moves until a crossbow is in
        // hand.
        if (!ensureCrossbow()) {
            concern("I need a Crossbow before I can fight at range.");
            recruit.getActiveNavigation().m_26573_();
            return;
        }
        // A target within 2.5 blocks is shoved back before the safety retreat is chosen.
        if (distanceSqr <= STAY_MELEE_REACH_SQR) {
            tryCrossbowKnockback();
        }
        if (distanceSqr < minimumRangeSqr && !isHardPositionLock()) {
            seekRangedSafety(combatMoveSpeed());
            // Engineer standoff logging happens only on ticks divisible by 20.
            if (engineer && recruit.f_19797_ % 20 == 0) {
                LOGGER.debug(
                    "[RecruitCombat {}][ENGINEER-STANDOFF] state=OPEN_RANGE distance={} minimum={} preferredMax={} moveSpeed={}",
                    recruit.m_20148_(),
                    Math.sqrt(distanceSqr),
                    preferredMin,
                    preferredMax,
                    combatMoveSpeed()
                );
            }
            return;
        }
        if (friendlyFireRepositionTicks > 0 && !recruit.getActiveNavigation().m_26571_()) {
            stopBlocking();
            return;
        }
        stopBlocking();
        if (isHardPositionLock()) {
            recruit.getActiveNavigation().m_26573_();
        } else if (shouldCommandFromRear()) {
            maintainCommanderRearPosition(combatMoveSpeed());
        } else if (recruit.getTacticalCommand() == RecruitTacticalCommand.FALL_BACK) {
            moveFallbackWhileFighting(combatMoveSpeed());
        } else if (recruit.getTacticalCommand() == RecruitTacticalCommand.CHARGE) {
            maintainChargeRangedStandoff(combatMoveSpeed(), preferredMin, preferredMax);
        } else if (isAttackFormationActive()) {
            moveToAttackFormationSlot(combatMoveSpeed());
        } else if (recruit.getTacticalCommand() == RecruitTacticalCommand.FOCUS_TARGET && distanceSqr > rangedAttackRangeSqr()) {
            moveTowardTarget(combatMoveSpeed());
        } else if (!trySeekNearbyHigherGround(combatMoveSpeed())) {
            maintainSmartRangedPosition(combatMoveSpeed(), Math.sqrt(rangedAttackRangeSqr()), preferredMin, preferredMax);
        }
        if (forceFire && distanceSqr <= rangedAttackRangeSqr() && attackCooldown <= 0 && recruit.m_21574_().m_148306_(target)) {
            LivingEntity blocker = findFriendlyInFiringLane();
            if (blocker != null) {
                repositionForClearShot(blocker, combatMoveSpeed());
                attackCooldown = 4;
                return;
            }
            // Crossbow shot with velocity 3.05 and inaccuracy 0.35, flagged as a crossbow shot so
            // the crossbow mastery skills apply.
            fireArrow(5.0D, 3.05F, 0.35F, true, false);
            attackCooldown = scaledCombatCooldown(38, RecruitAdvancementSkill.QUICK_CHARGE);
        }
    }

    /**
     * Shoves a visible target within reach away from the recruit, scaled by the shove skill, at
     * most once per 20 ticks.
     */
    private void tryCrossbowKnockback() {
        if (target == null || closeQuarterKnockbackCooldown > 0) {
            return;
        }
        double distanceSqr = recruit.m_20280_(target);
        if (distanceSqr > STAY_MELEE_REACH_SQR || !recruit.m_21574_().m_148306_(target)) {
            return;
        }
        double pushX = recruit.m_20185_() - target.m_20185_();
        double pushZ = recruit.m_20189_() - target.m_20189_();
        // If both stand on the same spot, a tiny x push gives the knockback a direction.
        if (pushX * pushX + pushZ * pushZ < 0.0001D) {
            pushX = 0.01D;
        }
        recruit.triggerWorkAnimation(8);
        recruit.m_6674_(InteractionHand.MAIN_HAND);
        // For example, a 0.3 skill bonus gives 1.15 × 1.3 = 1.495 strength.
        double shoveStrength = 1.15D * (1.0D + recruit.getSkillBonus(RecruitSkill.XBOW_CLOSE_QUARTER_SHOVE));
        target.m_147240_(shoveStrength, pushX, pushZ);
        closeQuarterKnockbackCooldown = 20;
        LOGGER.debug(
            "[RecruitCombat {}][XBOW-KNOCKBACK] target={} distance={} cooldown={}",
            recruit.m_20148_(),
            describe(target),
            Math.sqrt(distanceSqr),
            closeQuarterKnockbackCooldown
        );
    }

    /**
     * Swings only with a melee weapon, off cooldown, within 2.5 blocks and with line of sight. A
     * hit sets the scaled cooldown, halved with a floor of 4 for a guard with a ready riposte. A
     * miss sets half the scaled cooldown with a floor of 6.
     */
    private void tryMeleeAttack(int cooldownTicks) {
        if (!hasUsableMeleeWeapon()) {
            return;
        }
        if (target == null || attackCooldown > 0) {
            return;
        }
        double distanceSqr = recruit.m_20280_(target);
        if (distanceSqr > STAY_MELEE_REACH_SQR) {
            return;
        }
        if (!recruit.m_21574_().m_148306_(target)) {
            // A blocked swing logs only on ticks divisible by 20 and leaves the cooldown
            // untouched, so the recruit retries next tick.
            if (recruit.f_19797_ % 20 == 0) {
                LOGGER.debug(
                    "[RecruitCombat {}][MELEE-BLOCKED] target={} distance={} | terrain line of sight blocked",
                    recruit.m_20148_(),
                    describe(target),
                    Math.sqrt(distanceSqr)
                );
            }
            return;
        }
        recruit.triggerWorkAnimation(8);
        recruit.m_6674_(InteractionHand.MAIN_HAND);
        boolean hit = recruit.m_7327_(target);
        LOGGER.debug(
            "[RecruitCombat {}][MELEE] target={} distance={} hit={} cooldown={}",
            recruit.m_20148_(),
            describe(target),
            Math.sqrt(distanceSqr),
            hit,
            cooldownTicks
        );
        if (hit) {
            recruit.markCombatActivity();
            int appliedCooldown = scaledCombatCooldown(cooldownTicks, null);
            if (recruit.getRecruitSkillProfession() == RecruitProfession.GUARD && recruit.consumeRiposteReady()) {
                // For example, a scaled cooldown of 12 becomes 6, and 6 becomes 4 because of the
                // floor.
                appliedCooldown = Math.max(4, appliedCooldown / 2);
            }
            if (recruit.getRecruitSkillProfession() == RecruitProfession.VANGUARD
                && recruit.rollSkill(RecruitSkill.VANGUARD_SHIELD_BASH)) {
                double pushX = recruit.m_20185_() - target.m_20185_();
                double pushZ = recruit.m_20189_() - target.m_20189_();
                // The shield bash pushes the target away from the recruit with a fixed strength of
                // 0.9.
                target.m_147240_(0.9D, pushX, pushZ);
            }
            attackCooldown = appliedCooldown;
        } else {
            // For example, a base of 18 with no reduction gives max(6, 9) = 9 ticks.
            attackCooldown = Math.max(6, scaledCombatCooldown(cooldownTicks, null) / 2);
        }
    }

    /**
     * Finds the allied entity nearest the shooter that sits close to the eye-to-eye line. Each
     * ally's box centre is projected onto the segment, and the first and last 4 percent are
     * ignored so allies beside the shooter or the target don't block. The perpendicular gap must
     * be within max(1.45, 0.75 × width + 0.95) blocks.
     */
    private LivingEntity findFriendlyInFiringLane() {
        if (!(recruit.m_9236_() instanceof ServerLevel level) || target == null) {
            return null;
        }
        Vec3 start = recruit.m_146892_();
        Vec3 end = target.m_146892_();
        AABB corridor = new AABB(start, end).m_82400_(FRIENDLY_FIRE_LANE_PADDING);
        List<LivingEntity> possible = level.m_6443_(
            LivingEntity.class,
            corridor,
            entity -> entity != recruit
                && entity != target
                && entity != recruit.m_20202_()
                && entity.m_6084_()
                && isAllied(entity)
        );
        LivingEntity closest = null;
        double closestAlong = Double.MAX_VALUE;
        Vec3 segment = end.m_82546_(start);
        double segmentLengthSqr = segment.m_82556_();
        // A zero-length lane, with shooter and target at the same eye point, reports no blocker.
        if (segmentLengthSqr < 0.0001D) {
            return null;
        }
        for (LivingEntity ally : possible) {
            Vec3 point = ally.m_20191_().m_82399_();
            // t is the fraction of the way along the lane. For example, an ally 10 blocks out on a
            // 20-block shot gives t = 0.5.
            double t = point.m_82546_(start).m_82526_(segment) / segmentLengthSqr;
            if (t <= 0.04D || t >= 0.96D) {
                continue;
            }
            Vec3 closestPoint = start.m_82549_(segment.m_82490_(t));
            // For example, width 0.6 gives 0.45 + 0.95 = 1.4, raised to 1.45, so an ally 1 block
            // off the line at t = 0.5 blocks the shot.
            double clearance = Math.max(1.45D, ally.m_20205_() * 0.75D + 0.95D);
            if (point.m_82557_(closestPoint) <= clearance * clearance && t < closestAlong) {
                closest = ally;
                closestAlong = t;
            }
        }
        return closest;
    }

    /**
     * Sidesteps 3.5 blocks and backs 0.75 away from the target to clear the lane. It tries a side
     * chosen by the UUID's low bit first, then the other side. Orders that pin the recruit in
     * place only log.
     */
    private void repositionForClearShot(LivingEntity blocker, double speed) {
        if (blocker == null || target == null) {
            return;
        }
        boolean plainStay = recruit.isHardHoldOrder() && recruit.getTacticalCommand() == RecruitTacticalCommand.NONE;
        if (plainStay || recruit.getTacticalCommand() == RecruitTacticalCommand.HOLD_GROUND) {
            if (recruit.f_19797_ % 20 == 0) {
                LOGGER.debug(
                    "[RecruitCombat {}][FRIENDLY-FIRE-HOLD] blocker={} target={} | movement locked by order",
                    recruit.m_20148_(),
                    describe(blocker),
                    describe(target)
                );
            }
            return;
        }
        // A sidestep already underway is left to finish.
        if (friendlyFireRepositionTicks > 0 && !recruit.getActiveNavigation().m_26571_()) {
            return;
        }

        Vec3 forward = target.m_20182_().m_82546_(recruit.m_20182_());
        forward = new Vec3(forward.f_82479_, 0.0D, forward.f_82481_);
        if (forward.m_82556_() < 0.0001D) {
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        }
        forward = forward.m_82541_();
        Vec3 tangent = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        // The preferred side is fixed for a given recruit, so repeated blocks send it the same way
        // first.
        double side = (recruit.m_20148_().getLeastSignificantBits() & 1L) == 0L ? 1.0D : -1.0D;
        Vec3 first = clampToSmartDefendZone(recruit.m_20182_().m_82549_(tangent.m_82490_(FRIENDLY_FIRE_REPOSITION_DISTANCE * side)).m_82546_(forward.m_82490_(0.75D)));
        Vec3 second = clampToSmartDefendZone(recruit.m_20182_().m_82546_(tangent.m_82490_(FRIENDLY_FIRE_REPOSITION_DISTANCE * side)).m_82546_(forward.m_82490_(0.75D)));
        double moveSpeed = rangedRepositionSpeed(speed);
        RecruitPathingUtil.SmartPathResult firstPath = RecruitPathingUtil.moveToSmart(recruit, first, moveSpeed);
        boolean accepted = firstPath.accepted();
        Vec3 chosen = first;
        if (!accepted) {
            RecruitPathingUtil.SmartPathResult secondPath = RecruitPathingUtil.moveToSmart(recruit, second, moveSpeed);
            accepted = secondPath.accepted();
            chosen = second;
        }
        // The window is 14 ticks after an accepted path and 16 after two refusals. It only holds
        // callers back while navigation is still busy.
        friendlyFireRepositionTicks = accepted ? 14 : 16;
        if (accepted || recruit.f_19797_ % 20 == 0) {
            LOGGER.debug(
                "[RecruitCombat {}][FRIENDLY-FIRE-REPOSITION] blocker={} target={} moved={} destination={}",
                recruit.m_20148_(),
                describe(blocker),
                describe(target),
                accepted,
                chosen
            );
        }
    }

    /**
     * Builds, aims and spawns one arrow. Damage is the class base attack plus level and
     * advancement bonuses, times a mastery multiplier. Velocity and spread are adjusted for bow
     * range, longbow mastery, advancement and command auras, and the aim is led by target motion
     * along either a low ballistic arc or a volley arc. It also lowers a raised shield, plays the
     * swing and sound, and marks combat activity.
     */
    private void fireArrow(double baseDamage, float velocity, float inaccuracy, boolean crossbow, boolean volley) {
        if (!(recruit.m_9236_() instanceof ServerLevel level) || target == null) {
            return;
        }
        forceLowerShieldForRangedAttack();
        Arrow arrow = new Arrow(level, recruit);
        // Tagged through RecruitProjectileCleanupEvents so recruit arrows can be identified later.
        RecruitProjectileCleanupEvents.markRecruitProjectile(arrow);
        double damageMultiplier = 1.0D;
        if (crossbow) {
            damageMultiplier += recruit.getSkillBonus(RecruitSkill.XBOW_CROSSBOW_MASTERY);
        } else {
            damageMultiplier += recruit.getSkillBonus(RecruitSkill.ARCHER_BOW_MASTERY);
        }
        boolean armorPierceProc = crossbow
            ? recruit.rollSkill(RecruitSkill.XBOW_ARMOR_PIERCER)
            : recruit.rollSkill(RecruitSkill.ARCHER_PIERCING_SHOT);
        // A piercing proc adds 0.10 to the multiplier as well. For example, base attack 5 with a
        // 0.2 mastery bonus and a proc gives 5 × 1.3 = 6.5.
        if (armorPierceProc) {
            arrow.m_36767_((byte) 1);
            damageMultiplier += 0.10D;
        }
        double rangedAttackBase = recruit.getRecruitCombatClass().baseAttack()
            + recruit.getCombatLevelAttackBonus()
            + recruit.getCombatAdvancementBonus(RecruitAdvancementSkill.ATTACK);
        arrow.m_36781_(rangedAttackBase * damageMultiplier);
        boolean longbow = !crossbow
            && recruit.getRecruitCombatClass() == RecruitCombatClass.LONGBOWMAN
            && recruit.getActiveCombatStyle() == RecruitCombatClass.CombatStyle.BOW;
        double bowEffectiveRange = crossbow ? 0.0D : recruit.getBowEffectiveRange();
        double shotDistance = distanceToTarget();
        double longbowMasteryReduction = 0.0D;
        if (!crossbow) {
            // Bows with an effective range above 45 blocks get faster, tighter shots. For example,
            // range 70 gives extraRange 25, a required velocity of 2.85 and a spread of 0.4675.
            double extraRange = Math.max(0.0D, bowEffectiveRange - 45.0D);
            float requiredVelocity = (float) Mth.m_14008_(2.55D + extraRange * 0.012D, 2.55D, 3.55D);
            float effectiveSpread = (float) Mth.m_14008_(0.58D - extraRange * 0.0045D, 0.20D, 0.58D);
            velocity = Math.max(velocity, requiredVelocity);
            inaccuracy = Math.min(inaccuracy, effectiveSpread);
            // Longbows also tighten with distance: mastery times a factor rising from 0 at 30
            // blocks to 1 at 60. For example, mastery 0.2 at 45 blocks cuts inaccuracy by 10
            // percent.
            if (longbow) {
                velocity = Math.max(velocity, 3.20F);
                inaccuracy = Math.min(inaccuracy, 0.18F);
                double mastery = recruit.getCombatAdvancementBonus(RecruitAdvancementSkill.LONGBOW_MASTERY);
                double distanceFactor = Mth.m_14008_((shotDistance - 30.0D) / 30.0D, 0.0D, 1.0D);
                longbowMasteryReduction = mastery * distanceFactor;
                inaccuracy *= (float) (1.0D - longbowMasteryReduction);
            }
        }
        double crossbowKnockbackChance = crossbow
            ? recruit.getCombatAdvancementBonus(RecruitAdvancementSkill.CROSSBOW_MASTER)
            : 0.0D;
        // The knockback proc chance equals the crossbow-master bonus, rolled against the recruit's
        // random source.
        boolean crossbowKnockbackProc = crossbow
            && crossbowKnockbackChance > 0.0D
            && recruit.m_217043_().m_188500_() < crossbowKnockbackChance;
        if (crossbowKnockbackProc) {
            arrow.m_36735_(1);
        }
        // Speed and accuracy bonuses apply after the bow floors. The accuracy aura can cut spread
        // by at most 45 percent.
        velocity *= (float) (1.0D
            + recruit.getCombatAdvancementBonus(RecruitAdvancementSkill.PROJECTILE_SPEED)
            + recruit.getCommandProjectileVelocityAura());
        inaccuracy *= (float) Mth.m_14008_(
            1.0D - recruit.getCommandRangedAccuracyAura(),
            0.55D,
            1.0D
        );
        double rawDx = target.m_20185_() - recruit.m_20185_();
        double rawDz = target.m_20189_() - recruit.m_20189_();
        double rawHorizontal = Math.sqrt(rawDx * rawDx + rawDz * rawDz);
        // Estimated flight time in ticks, used to lead a moving target.
        double leadTicks = Mth.m_14008_(
            rawHorizontal / Math.max(0.1D, velocity) * (volley ? 0.35D : 0.85D),
            0.0D,
            volley ? 12.0D : 30.0D
        );
        // The aim point moves ahead by target motion times the lead. For example, 30 blocks at
        // velocity 3.0 gives 30 / 3 × 0.85 = 8.5 ticks of lead; volleys use 0.35 and cap at 12
        // ticks.
        Vec3 targetMotion = target.m_20184_();
        // Volleys scatter the aim point horizontally by up to ±scatter, which starts at 0.6, grows
        // 0.025 per block and is capped at 3.
        double scatter = volley ? Math.min(3.0D, 0.6D + rawHorizontal * 0.025D) : 0.0D;
        double aimX = target.m_20185_()
            + targetMotion.f_82479_ * leadTicks
            + (volley ? (recruit.m_217043_().m_188500_() - 0.5D) * scatter * 2.0D : 0.0D);
        // Vertical lead is capped at 8 ticks, so falling or jumping targets aren't over-led.
        double aimY = target.m_20227_(0.5D) + targetMotion.f_82480_ * Math.min(leadTicks, 8.0D);
        double aimZ = target.m_20189_()
            + targetMotion.f_82481_ * leadTicks
            + (volley ? (recruit.m_217043_().m_188500_() - 0.5D) * scatter * 2.0D : 0.0D);
        double dx = aimX - recruit.m_20185_();
        double dz = aimZ - recruit.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // The vertical offset is measured from the arrow's spawn height, not from the recruit's
        // feet.
        double vertical = aimY - arrow.m_20186_();
        double volleyAngle = 0.0D;
        double aimedDy;
        // Volley: pick an angle from the range fraction (half the effective range gives 47
        // degrees), then solve the launch speed for that angle with a 10 percent margin, clamped
        // between 1.45 and max(4, velocity).
        if (volley) {
            double effectiveRange = Math.max(1.0D, crossbow ? rangedAttackRange() : bowEffectiveRange);
            double rangeFraction = Mth.m_14008_(horizontal / effectiveRange, 0.0D, 1.0D);
            volleyAngle = Mth.m_14139_(rangeFraction, VOLLEY_MIN_ANGLE_DEG, VOLLEY_MAX_ANGLE_DEG);
            double theta = Math.toRadians(volleyAngle);
            double tan = Math.tan(theta);
            aimedDy = horizontal * tan;
            double gravity = 0.065D;
            double cos = Math.cos(theta);
            // The height term is floored at 0.25, so a target above the arc line can't make the
            // root negative or divide by zero.
            double denominator = 2.0D * cos * cos * Math.max(0.25D, horizontal * tan - vertical);
            if (horizontal > 0.25D && denominator > 0.0D) {
                double required = Math.sqrt((gravity * horizontal * horizontal) / denominator) * 1.10D;
                velocity = (float) Mth.m_14008_(required, 1.45D, Math.max(4.0D, velocity));
            }
            // Volley shots are never tighter than 0.18 spread.
            inaccuracy = Math.max(inaccuracy, 0.18F);
        } else {
            aimedDy = ballisticAimY(vertical, horizontal, velocity);
        }
        arrow.m_6686_(dx, aimedDy, dz, velocity, inaccuracy);
        boolean spawned = level.m_7967_(arrow);
        if (volley) {
            LOGGER.debug(
                "[RecruitCombat {}][VOLLEY] weapon={} target={} distance={} angle={} area=({}, {}, {}) arrowSpawned={} damage={} velocity={} spread={}",
                recruit.m_20148_(),
                longbow ? "longbow" : crossbow ? "crossbow" : "bow",
                describe(target),
                distanceToTarget(),
                volleyAngle,
                aimX,
                aimY,
                aimZ,
                spawned,
                arrow.m_36789_(),
                velocity,
                inaccuracy
            );
        } else {
            LOGGER.debug(
                "[RecruitCombat {}][RANGED] weapon={} target={} distance={} effectiveRange={} arrowSpawned={} damage={} velocity={} inaccuracy={} leadTicks={} aimDy={}",
                recruit.m_20148_(),
                longbow ? "longbow" : crossbow ? "crossbow" : "bow",
                describe(target),
                distanceToTarget(),
                crossbow ? rangedAttackRange() : bowEffectiveRange,
                spawned,
                arrow.m_36789_(),
                velocity,
                inaccuracy,
                leadTicks,
                aimedDy
            );
        }
        // Longbow mastery and crossbow master procs each get their own debug line after the shot.
        if (longbow && longbowMasteryReduction > 0.0D) {
            LOGGER.debug(
                "[RecruitCombat {}][LONGBOW-MASTERY] distance={} spreadReduction={}%% finalInaccuracy={}",
                recruit.m_20148_(),
                shotDistance,
                Math.round(longbowMasteryReduction * 1000.0D) / 10.0D,
                inaccuracy
            );
        }
        if (crossbow && crossbowKnockbackChance > 0.0D) {
            LOGGER.debug(
                "[RecruitCombat {}][CROSSBOW-MASTER] chance={}%% proc={} knockback={}",
                recruit.m_20148_(),
                Math.round(crossbowKnockbackChance * 1000.0D) / 10.0D,
                crossbowKnockbackProc,
                crossbowKnockbackProc ? 1 : 0
            );
        }
        recruit.markCombatActivity();
        recruit.triggerWorkAnimation(crossbow ? 10 : 12);
        recruit.m_6674_(InteractionHand.MAIN_HAND);
        recruit.m_5496_(crossbow ? SoundEvents.f_11847_ : SoundEvents.f_11687_, 1.0F,
            Mth.m_14036_(1.0F + (recruit.m_217043_().m_188501_() - 0.5F) * 0.15F, 0.8F, 1.2F));
    }

    // Low-arc launch angle for the given velocity; falls back to a fixed lift when out of reach.
    private double ballisticAimY(double vertical, double horizontal, double velocity) {
        // A target straight above or below is aimed at directly.
        if (horizontal <= 0.0001D) {
            return vertical;
        }
        double speedSq = velocity * velocity;
        double gravity = 0.065D;
        // Worked example: horizontal 20, vertical 0 and velocity 3 give a discriminant of 81 −
        // 1.69 = 79.31 and tanθ = (9 − 8.906) / 1.3 ≈ 0.0726, so aimedDy ≈ 1.45.
        double discriminant = speedSq * speedSq
            - gravity * (gravity * horizontal * horizontal + 2.0D * vertical * speedSq);
        if (discriminant <= 0.0D) {
            return vertical + horizontal * 0.40D;
        }
        double tanTheta = (speedSq - Math.sqrt(discriminant)) / (gravity * horizontal);
        return horizontal * tanTheta;
    }

    private double rangedAttackRange() {
        return recruit.getCombatEffectiveRange();
    }

    private double rangedAttackRangeSqr() {
        double range = rangedAttackRange();
        return range * range;
    }

    /**
     * Bows and crossbows share the effective combat range.
     */
    private double archerMaxRangeSqr() {
        return rangedAttackRangeSqr();
    }

    /**
     * Shortens a base cooldown by a skill bonus, never below 1 tick. For example, 20 with 0.25
     * gives 15.
     */
    private int scaledCooldown(int base, RecruitSkill skill) {
        return Math.max(1, (int) Math.round(base * (1.0D - recruit.getSkillBonus(skill))));
    }

    /**
     * Sums the attack-speed, weapon-speed and aura reductions, clamps the total to 0..0.80, and
     * rounds. For example, base 28 with 0.25 gives 21, and any total above 0.8 gives 28 × 0.2 =
     * 5.6, rounded to 6.
     */
    private int scaledCombatCooldown(int base, RecruitAdvancementSkill weaponSpeedSkill) {
        double reduction = recruit.getCombatAdvancementBonus(RecruitAdvancementSkill.ATTACK_SPEED);
        if (weaponSpeedSkill != null) {
            reduction += recruit.getCombatAdvancementBonus(weaponSpeedSkill);
        }
        reduction += recruit.getCommandAttackSpeedAura();
        reduction = Mth.m_14008_(reduction, 0.0D, 0.80D);
        return Math.max(1, (int) Math.round(base * (1.0D - reduction)));
    }

    /**
     * Base speed 0.60 is raised by a profession skill: always for archers, and only in formation
     * for guards and vanguards. The result passes through the recruit's navigation speed. Under
     * smart command it is then scaled by distance to the formation slot: ×1.16 at 10 or more
     * blocks, ×1.08 at 5 or more, and ×0.88 within 1.5.
     */
    private double combatMoveSpeed() {
        double bonus = 0.0D;
        RecruitProfession skillProfession = recruit.getRecruitSkillProfession();
        if (skillProfession == RecruitProfession.ARCHER) {
            bonus = recruit.getSkillBonus(RecruitSkill.ARCHER_SKIRMISHER);
        } else if (recruit.getFormation() != RecruitFormation.NONE) {
            if (skillProfession == RecruitProfession.GUARD) {
                bonus = recruit.getSkillBonus(RecruitSkill.GUARD_FORMATION_DISCIPLINE);
            } else if (skillProfession == RecruitProfession.VANGUARD) {
                bonus = recruit.getSkillBonus(RecruitSkill.VANGUARD_FRONTLINE_DISCIPLINE);
            }
        }
        // For example, a 0.1 bonus requests 0.66 before the recruit's own speed adjustment.
        double speed = recruit.getActiveNavigationSpeed(0.60D * (1.0D + bonus));
        if (!recruit.isUnderSmartCommand() || target == null || recruit.getFormation() == RecruitFormation.NONE) {
            return speed;
        }
        Vec3 slot = recruit.getCombatFormationTargetPosition(target);
        if (slot == null) {
            return speed;
        }
        double dx = recruit.m_20185_() - slot.f_82479_;
        double dz = recruit.m_20189_() - slot.f_82481_;
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance >= 10.0D) {
            return speed * 1.16D;
        }
        if (distance >= 5.0D) {
            return speed * 1.08D;
        }
        if (distance <= 1.5D) {
            return speed * 0.88D;
        }
        return speed;
    }

    /**
     * Keeps a ranged recruit under CHARGE inside its preferred band. It backs off when too close,
     * closes in (through a formation slot if there is one) when too far, and holds still in
     * between.
     */
    private void maintainChargeRangedStandoff(double speed, double preferredMin, double preferredMax) {
        if (target == null) {
            return;
        }
        double distance = Math.sqrt(recruit.m_20280_(target));
        if (distance < preferredMin) {
            retreatFromTarget(rangedRepositionSpeed(speed));
        } else if (distance > preferredMax) {
            if (recruit.getFormation() != RecruitFormation.NONE) {
                moveToAttackFormationSlot(speed);
            } else {
                moveTowardTarget(speed);
            }
        } else {
            recruit.getActiveNavigation().m_26573_();
            if (recruit.getRecruitCombatClass() == RecruitCombatClass.ENGINEER && recruit.f_19797_ % 40 == 0) {
                LOGGER.debug(
                    "[RecruitCombat {}][ENGINEER-STANDOFF] state=HOLD distance={} band={}-{} moveSpeed={}",
                    recruit.m_20148_(),
                    distance,
                    preferredMin,
                    preferredMax,
                    speed
                );
            }
        }
    }

    /**
     * Floors speed at 0.05 and caps engineers at 0.52.
     */
    private double rangedRepositionSpeed(double requestedSpeed) {
        if (recruit.getRecruitCombatClass() == RecruitCombatClass.ENGINEER) {
            return Math.min(Math.max(0.05D, requestedSpeed), ENGINEER_REPOSITION_NAV_SPEED);
        }
        return Math.max(0.05D, requestedSpeed);
    }

    /**
     * Formation slots drive movement only under ENGAGE, CHARGE or FOCUS_TARGET; FALL_BACK and
     * other commands use their own movement.
     */
    private boolean isAttackFormationActive() {
        if (recruit.getFormation() == RecruitFormation.NONE) {
            return false;
        }
        RecruitTacticalCommand command = recruit.getTacticalCommand();
        return command == RecruitTacticalCommand.ENGAGE
            || command == RecruitTacticalCommand.CHARGE
            || command == RecruitTacticalCommand.FOCUS_TARGET;
    }

    /**
     * Charge priority: formation slot first, then the mounted curve for cavalry, then a straight
     * path.
     */
    private void moveChargeTowardTarget(double speed) {
        if (target == null) {
            return;
        }
        if (recruit.getFormation() != RecruitFormation.NONE) {
            moveToAttackFormationSlot(speed);
        } else if (isSmartCavalry()) {
            moveMountedCurveApproach(speed);
        } else {
            moveTowardTarget(speed);
        }
    }

    /**
     * Falls back to the tactical anchor, otherwise to a spot beside the owner, otherwise 6 blocks
     * straight away from the target. A mounted horse archer may peel away instead. At most one
     * path per 6 ticks is issued while navigation is busy.
     */
    private void moveFallbackWhileFighting(double speed) {
        if (target == null) {
            return;
        }
        if (repathTicks > 0 && !recruit.getActiveNavigation().m_26571_()) {
            return;
        }
        repathTicks = 6;
        if (recruit.getTacticalAnchor() != null) {
            Vec3 destination = Vec3.m_82539_(recruit.getTacticalAnchor());
            // Horse-archer peeling is skipped inside a smart-command zone, where the anchor path
            // is used directly.
            if (smartDefendAnchor() == null && tryHorseArcherEscapePeel(destination, speed, "FALLBACK-ANCHOR")) {
                return;
            }
            boolean accepted = RecruitPathingUtil.moveToSmart(recruit, destination, speed).accepted();
            if (!accepted || recruit.f_19797_ % 40 == 0) {
                LOGGER.debug(
                    "[RecruitCombat {}][FALLBACK-TO-ANCHOR] target={} destination={} accepted={} smartCommand={}",
                    recruit.m_20148_(),
                    describe(target),
                    destination,
                    accepted,
                    recruit.isUnderSmartCommand()
                );
            }
            return;
        }
        ServerPlayer owner = recruit.getOwnerPlayer();
        if (owner == null) {
            Vec3 away = recruit.m_20182_().m_82546_(target.m_20182_());
            away = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
            if (away.m_82556_() < 0.001D) {
                away = new Vec3(1.0D, 0.0D, 0.0D);
            }
            Vec3 destination = recruit.m_20182_().m_82549_(away.m_82541_().m_82490_(6.0D));
            if (!tryHorseArcherEscapePeel(destination, speed, "FALLBACK-NO-OWNER")) {
                RecruitPathingUtil.moveToSmart(recruit, destination, speed);
            }
            return;
        }
        Vec3 offset;
        if (recruit.getFormation() != RecruitFormation.NONE) {
            // In formation, the recruit falls back to three quarters of its formation offset from
            // the owner.
            offset = recruit.getFormationOffsetWorld().m_82490_(0.75D);
        } else {
            // Without a formation, each recruit takes one of 8 points 2 blocks around the owner,
            // picked by its UUID hash. For example, index 2 gives angle π/2 and offset (0, 0, 2).
            double angle = Math.floorMod(recruit.m_20148_().hashCode(), 8) * Math.PI / 4.0D;
            offset = new Vec3(Math.cos(angle) * 2.0D, 0.0D, Math.sin(angle) * 2.0D);
        }
        Vec3 destination = owner.m_20182_().m_82549_(offset);
        if (tryHorseArcherEscapePeel(destination, speed, "FALLBACK-OWNER")) {
            return;
        }
        boolean accepted = RecruitPathingUtil.moveToSmart(recruit, destination, speed).accepted();
        if (!accepted || recruit.f_19797_ % 40 == 0) {
            LOGGER.debug(
                "[RecruitCombat {}][FALLBACK-TO-OWNER] target={} owner={} destination={} accepted={} distanceToOwner={}",
                recruit.m_20148_(),
                describe(target),
                owner.m_20183_(),
                destination,
                accepted,
                recruit.m_20270_(owner)
            );
        }
    }

    /**
     * Walks to the tactical anchor clamped to the zone and stops within 1.35 blocks. It returns
     * false only when there is no anchor. A refused path within 3 blocks nudges the move control
     * directly; otherwise it waits 12 ticks before retrying.
     */
    private boolean moveToChargeAnchor(double speed) {
        BlockPos anchor = recruit.getTacticalAnchor();
        if (anchor == null) {
            recruit.getActiveNavigation().m_26573_();
            return false;
        }
        Vec3 destination = clampToSmartDefendZone(Vec3.m_82539_(anchor));
        double dx = recruit.m_20185_() - destination.f_82479_;
        double dz = recruit.m_20189_() - destination.f_82481_;
        if (dx * dx + dz * dz <= 1.35D * 1.35D) {
            recruit.getActiveNavigation().m_26573_();
            return true;
        }
        if (repathTicks <= 0) {
            repathTicks = 5;
            boolean accepted = RecruitPathingUtil.moveToSmart(recruit, destination, speed).accepted();
            if (!accepted && dx * dx + dz * dz <= 3.0D * 3.0D) {
                nudgeTowardCombatSlot(destination, speed, "CHARGE");
                repathTicks = 4;
                return true;
            }
            if (!accepted) {
                repathTicks = 12;
            }
            if (!accepted || recruit.f_19797_ % 40 == 0) {
                LOGGER.debug(
                    "[RecruitCombat {}][NAV-CHARGE] destination={} accepted={} distance={} pos={}",
                    recruit.m_20148_(),
                    destination,
                    accepted,
                    Math.sqrt(dx * dx + dz * dz),
                    recruit.m_20183_()
                );
            }
        }
        return true;
    }

    /**
     * Walks to the recruit's combat slot relative to the target, clamped to the zone, and halts
     * within 1.35 blocks. Circle formations repath every 3 ticks and others every 5. A refused
     * path nudges the recruit when it is within 3 blocks and otherwise backs off for 12 ticks.
     */
    private boolean moveToAttackFormationSlot(double speed) {
        if (target == null || !isAttackFormationActive()) {
            return false;
        }
        Vec3 destination = recruit.getCombatFormationTargetPosition(target);
        if (destination == null) {
            return false;
        }
        destination = clampToSmartDefendZone(destination);
        double dx = recruit.m_20185_() - destination.f_82479_;
        double dz = recruit.m_20189_() - destination.f_82481_;
        if (dx * dx + dz * dz <= FORMATION_SLOT_ARRIVAL_SQR) {
            recruit.getActiveNavigation().m_26573_();
            return true;
        }
        if (repathTicks <= 0) {
            repathTicks = recruit.getFormation() == RecruitFormation.CIRCLE ? 3 : 5;
            boolean accepted = RecruitPathingUtil.moveToSmart(recruit, destination, speed).accepted();
            if (!accepted && dx * dx + dz * dz <= 3.0D * 3.0D) {
                nudgeTowardCombatSlot(destination, speed, "FORMATION");
                repathTicks = 4;
                return true;
            }
            if (!accepted) {
                repathTicks = 12;
            }
            if (!accepted || recruit.f_19797_ % 40 == 0) {
                LOGGER.debug(
                    "[RecruitCombat {}][NAV-FORMATION] formation={} destination={} accepted={} distance={} target={}",
                    recruit.m_20148_(),
                    recruit.getFormation(),
                    destination,
                    accepted,
                    Math.sqrt(dx * dx + dz * dz),
                    describe(target)
                );
            }
        }
        return true;
    }

    // Steers the move control directly when pathing to a nearby slot was refused.
    private void nudgeTowardCombatSlot(Vec3 destination, double speed, String reason) {
        // A mounted recruit drives its horse's move control instead of its own.
        if (recruit.m_20202_() instanceof Horse horse) {
            horse.m_21566_().m_6849_(destination.f_82479_, destination.f_82480_, destination.f_82481_, speed);
        } else {
            recruit.m_21566_().m_6849_(destination.f_82479_, destination.f_82480_, destination.f_82481_, speed);
        }
        if (recruit.f_19797_ % 20 == 0) {
            LOGGER.debug(
                "[RecruitCombat {}][COMBAT-SLOT-NUDGE] reason={} formation={} destination={} speed={} mounted={}",
                recruit.m_20148_(),
                reason,
                recruit.getFormation(),
                destination,
                speed,
                recruit.m_20202_() instanceof Horse
            );
        }
    }

    /**
     * Mounted on a horse and either of the horse-archer class or with that class unlocked.
     */
    private boolean hasMountedArcheryTraining() {
        return recruit.m_20202_() instanceof Horse
            && (recruit.getRecruitCombatClass() == RecruitCombatClass.HORSE_ARCHER
            || recruit.hasUnlockedCombatClass(RecruitCombatClass.HORSE_ARCHER));
    }

    /**
     * Circles the target on horseback. Each call aims 8.5 blocks along the orbit tangent plus a
     * radial correction toward a desired radius of 0.42 × bow range, clamped to 14–28 blocks
     * (range 50 gives 21). Too close, below radius − 2, adds 5.5 outward; too far, beyond radius +
     * 4, adds 4.5 inward. A sine weave of ±1.75 is mixed in.
     */
    private void moveMountedArcherSkirmish(double speed) {
        if (target == null) {
            return;
        }
        // A plain hard hold order keeps a mounted archer still.
        if (recruit.isHardHoldOrder() && recruit.getTacticalCommand() == RecruitTacticalCommand.NONE) {
            recruit.getActiveNavigation().m_26573_();
            return;
        }
        if (repathTicks > 0 && !recruit.getActiveNavigation().m_26571_()) {
            return;
        }
        repathTicks = 4;

        Vec3 radial = recruit.m_20182_().m_82546_(target.m_20182_());
        radial = new Vec3(radial.f_82479_, 0.0D, radial.f_82481_);
        if (radial.m_82556_() < 0.001D) {
            radial = new Vec3(1.0D, 0.0D, 0.0D);
        }
        radial = radial.m_82541_();
        double distance = Math.sqrt(recruit.m_20280_(target));
        double desiredRadius = Mth.m_14008_(recruit.getBowEffectiveRange() * 0.42D, 14.0D, 28.0D);
        // Orbit direction and weave phase come from the UUID, so each recruit has its own fixed
        // direction and phase offset.
        double orbitDirection = (recruit.m_20148_().getLeastSignificantBits() & 1L) == 0L ? 1.0D : -1.0D;
        Vec3 tangent = new Vec3(-radial.f_82481_, 0.0D, radial.f_82479_).m_82490_(orbitDirection);
        double phase = (recruit.f_19797_ + Math.floorMod(recruit.m_20148_().hashCode(), 97)) * 0.075D;
        double weave = Math.sin(phase);

        double radiusCorrection = 0.0D;
        if (distance < desiredRadius - 2.0D) {
            radiusCorrection = 5.5D;
        } else if (distance > desiredRadius + 4.0D) {
            radiusCorrection = -4.5D;
        }
        radiusCorrection += weave * 1.75D;

        Vec3 travel = tangent.m_82490_(8.5D).m_82549_(radial.m_82490_(radiusCorrection));
        Vec3 destination = clampToSmartDefendZone(recruit.m_20182_().m_82549_(travel));
        double mountedSpeed = Math.max(speed, recruit.getActiveNavigationSpeed(0.60D));
        boolean accepted = RecruitPathingUtil.moveToSmart(recruit, destination, mountedSpeed).accepted();
        // Fallback: 7 blocks the opposite way around with half the correction, then an escape
        // peel.
        if (!accepted) {
            Vec3 alternate = clampToSmartDefendZone(recruit.m_20182_()
                .m_82546_(tangent.m_82490_(7.0D))
                .m_82549_(radial.m_82490_(radiusCorrection * 0.5D)));
            accepted = RecruitPathingUtil.moveToSmart(recruit, alternate, mountedSpeed).accepted();
            destination = alternate;
        }
        if (!accepted) {
            accepted = tryHorseArcherEscapePeel(null, mountedSpeed, "ORBIT-BLOCKED");
        }
        if (recruit.f_19797_ % 40 == 0) {
            LOGGER.debug(
                "[RecruitCombat {}][CAVALRY-ORBIT] target={} distance={} desiredRadius={} weave={} moving={} destination={}",
                recruit.m_20148_(),
                describe(target),
                distance,
                desiredRadius,
                Math.round(weave * 100.0D) / 100.0D,
                accepted,
                destination
            );
        }
    }

    private boolean isSmartCavalry() {
        return hasMountedArcheryTraining() || RecruitCavalryCoordinator.isMountedMelee(recruit);
    }

    /**
     * Approaches the target, or a coordinated cavalry slot, along a curve. The forward step is
     * 0.60 × distance (0.78 within 12 blocks of the enemy), clamped to 6–15. The sideways offset
     * is 0.22 × distance, clamped to 3.5–8, times a weave of 0.70–1.00, and times 0.42 for mounted
     * melee within 12 blocks. For example, 20 blocks out gives a step of 12 and a curve of 4.4 ×
     * weave.
     */
    private void moveMountedCurveApproach(double speed) {
        if (target == null) {
            return;
        }
        if (recruit.isHardHoldOrder() && recruit.getTacticalCommand() == RecruitTacticalCommand.NONE) {
            recruit.getActiveNavigation().m_26573_();
            return;
        }
        if (repathTicks > 0 && !recruit.getActiveNavigation().m_26571_()) {
            return;
        }
        repathTicks = 4;
        Vec3 coordinatedSlot = RecruitCavalryCoordinator.coordinatedMeleeSlot(recruit, target);
        Vec3 steeringGoal = coordinatedSlot == null ? target.m_20182_() : coordinatedSlot;
        Vec3 toTarget = steeringGoal.m_82546_(recruit.m_20182_());
        toTarget = new Vec3(toTarget.f_82479_, 0.0D, toTarget.f_82481_);
        double distance = Math.sqrt(toTarget.m_82556_());
        if (distance < 0.001D) {
            return;
        }
        Vec3 forward = toTarget.m_82541_();
        Vec3 tangent = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        double baseSide = (recruit.m_20148_().getLeastSignificantBits() & 1L) == 0L ? 1.0D : -1.0D;
        double phase = (recruit.f_19797_ + Math.floorMod(recruit.m_20148_().hashCode(), 71)) * 0.09D;
        double weave = 0.70D + Math.abs(Math.sin(phase)) * 0.30D;
        double enemyDistance = Math.sqrt(recruit.m_20280_(target));
        double curveScale = RecruitCavalryCoordinator.isMountedMelee(recruit) && enemyDistance <= 12.0D
            ? 0.42D
            : 1.0D;
        double curve = Mth.m_14008_(distance * 0.22D, CAVALRY_CURVE_MIN, CAVALRY_CURVE_MAX) * weave * curveScale;
        double forwardStep = Mth.m_14008_(distance * (enemyDistance <= 12.0D ? 0.78D : 0.60D), 6.0D, 15.0D);
        Vec3 destination = clampToSmartDefendZone(recruit.m_20182_()
            .m_82549_(forward.m_82490_(forwardStep))
            .m_82549_(tangent.m_82490_(baseSide * curve)));
        boolean accepted = RecruitPathingUtil.moveToSmart(recruit, destination, speed).accepted();
        if (!accepted) {
            // The fallback mirrors the curve to the other side.
            Vec3 alternate = clampToSmartDefendZone(recruit.m_20182_()
                .m_82549_(forward.m_82490_(forwardStep))
                .m_82546_(tangent.m_82490_(baseSide * curve)));
            accepted = RecruitPathingUtil.moveToSmart(recruit, alternate, speed).accepted();
            destination = alternate;
        }
        // If both curved destinations are refused, the recruit paths straight at the target.
        if (!accepted) {
            RecruitPathingUtil.moveToSmart(recruit, clampToSmartDefendZone(target.m_20182_()), speed);
        }
        if (recruit.f_19797_ % 40 == 0) {
            LOGGER.debug(
                "[RecruitCombat {}][CAVALRY-CURVE] rank={} target={} distance={} enemyDistance={} coordinated={} curve={} accepted={} destination={}",
                recruit.m_20148_(),
                recruit.getRecruitCombatClass(),
                describe(target),
                distance,
                enemyDistance,
                coordinatedSlot != null,
                Math.round(curve * 100.0D) / 100.0D,
                accepted,
                destination
            );
        }
    }

    private boolean shouldCommandFromRear() {
        return recruit.getRecruitCombatClass().isCommandRank() && recruit.hasActiveSmartCommandRoster();
    }

    /**
     * Keeps a commander 6.5 blocks (10.5 below half health) behind the average position of its
     * assigned units within 28 blocks, on the side away from the target. It counts as arrived
     * within 2 blocks. The line average is rescanned at most every 20 ticks, and an empty line
     * leaves the commander where it is.
     */
    private void maintainCommanderRearPosition(double speed) {
        if (target == null) {
            return;
        }
        if (repathTicks > 0 && !recruit.getActiveNavigation().m_26571_()) {
            return;
        }
        repathTicks = 7;
        // The reported roster size is used only in the log, and is replaced by the counted line
        // when a rescan happens.
        int lineSize = Math.max(1, recruit.getSmartCommandRosterSize());
        if (cachedCommandLineCenter == null || recruit.f_19797_ >= nextCommandLineCenterRefreshTick) {
            List<RecruitEntity> line = recruit.m_9236_().m_6443_(
                RecruitEntity.class,
                recruit.m_20191_().m_82400_(28.0D),
                unit -> unit != recruit
                    && unit.m_6084_()
                    && recruit.m_20148_().equals(unit.getAssignedCommanderUuid())
            );
            nextCommandLineCenterRefreshTick = recruit.f_19797_ + 20;
            if (line.isEmpty()) {
                cachedCommandLineCenter = null;
                return;
            }
            double x = 0.0D;
            double y = 0.0D;
            double z = 0.0D;
            for (RecruitEntity unit : line) {
                x += unit.m_20185_();
                y += unit.m_20186_();
                z += unit.m_20189_();
            }
            lineSize = line.size();
            cachedCommandLineCenter = new Vec3(x / lineSize, y / lineSize, z / lineSize);
        }
        Vec3 center = cachedCommandLineCenter;
        if (center == null) {
            return;
        }
        Vec3 away = center.m_82546_(target.m_20182_());
        away = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
        // If the target stands on the line centre, the commander backs away from the target
        // starting from its own position instead.
        if (away.m_82556_() < 0.01D) {
            away = recruit.m_20182_().m_82546_(target.m_20182_());
            away = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
        }
        if (away.m_82556_() < 0.01D) {
            away = new Vec3(0.0D, 0.0D, 1.0D);
        }
        away = away.m_82541_();
        double hp = recruit.m_21223_() / Math.max(1.0D, recruit.m_21233_());
        double rear = COMMAND_REAR_SPACING + (hp < 0.50D ? 4.0D : 0.0D);
        Vec3 destination = clampToSmartDefendZone(center.m_82549_(away.m_82490_(rear)));
        double dx = recruit.m_20185_() - destination.f_82479_;
        double dz = recruit.m_20189_() - destination.f_82481_;
        if (dx * dx + dz * dz <= 2.0D * 2.0D) {
            recruit.getActiveNavigation().m_26573_();
            return;
        }
        boolean accepted = RecruitPathingUtil.moveToSmart(recruit, destination, speed).accepted();
        // If the path is refused, the commander retreats 6 blocks straight away from the target.
        if (!accepted) {
            Vec3 selfAway = recruit.m_20182_().m_82546_(target.m_20182_());
            selfAway = new Vec3(selfAway.f_82479_, 0.0D, selfAway.f_82481_);
            if (selfAway.m_82556_() > 0.01D) {
                Vec3 fallback = clampToSmartDefendZone(recruit.m_20182_().m_82549_(selfAway.m_82541_().m_82490_(6.0D)));
                accepted = RecruitPathingUtil.moveToSmart(recruit, fallback, speed).accepted();
                destination = fallback;
            }
        }
        if (recruit.f_19797_ % 40 == 0) {
            LOGGER.debug(
                "[RecruitCombat {}][COMMAND-REAR] target={} roster={} hp={} destination={} accepted={}",
                recruit.m_20148_(),
                describe(target),
                lineSize,
                Math.round(hp * 100.0D),
                destination,
                accepted
            );
        }
    }

    /**
     * Zone centre. For a commander with smart command enabled, it is its own anchor or position.
     * For a recruit under smart command, it is its commander's anchor or position while that
     * commander is alive and enabled. Otherwise there is none.
     */
    private BlockPos smartDefendAnchor() {
        if (recruit.getRecruitCombatClass().isCommandRank() && recruit.isSmartCommandEnabled()) {
            BlockPos ownAnchor = recruit.getTacticalAnchor();
            return ownAnchor == null ? recruit.m_20183_() : ownAnchor;
        }
        if (!recruit.isUnderSmartCommand()) {
            return null;
        }
        RecruitEntity commander = recruit.getAssignedCommanderEntity();
        if (commander == null || !commander.m_6084_() || !commander.isSmartCommandEnabled()) {
            return null;
        }
        BlockPos anchor = commander.getTacticalAnchor();
        return anchor == null ? commander.m_20183_() : anchor;
    }

    /**
     * Outside means a horizontal distance of more than 20 blocks from the anchor's block centre.
     */
    private boolean isOutsideSmartDefendZone(Vec3 position, BlockPos anchor) {
        double dx = position.f_82479_ - (anchor.m_123341_() + 0.5D);
        double dz = position.f_82481_ - (anchor.m_123343_() + 0.5D);
        return dx * dx + dz * dz > 20.0D * 20.0D;
    }

    /**
     * Pulls a destination to 19.25 blocks horizontally from the anchor centre, keeping its height,
     * so clamped points land inside the 20-block zone with a margin. For example, a point 30
     * blocks east ends up 19.25 east.
     */
    private Vec3 clampToSmartDefendZone(Vec3 desired) {
        BlockPos anchor = smartDefendAnchor();
        if (anchor == null || desired == null) {
            return desired;
        }
        Vec3 origin = Vec3.m_82539_(anchor);
        Vec3 horizontal = new Vec3(desired.f_82479_ - origin.f_82479_, 0.0D, desired.f_82481_ - origin.f_82481_);
        double max = 19.25D;
        if (horizontal.m_82556_() <= max * max || horizontal.m_82556_() < 0.0001D) {
            return desired;
        }
        Vec3 clamped = origin.m_82549_(horizontal.m_82541_().m_82490_(max));
        return new Vec3(clamped.f_82479_, desired.f_82480_, clamped.f_82481_);
    }

    /**
     * Chases the target directly unless a plain hard hold order applies; cavalry use the curved
     * approach. It paths every 4 ticks, or waits 10 after a refusal.
     */
    private void moveTowardTarget(double speed) {
        if (target == null) {
            return;
        }
        if (recruit.getTacticalCommand() == RecruitTacticalCommand.NONE && recruit.isHardHoldOrder()) {
            recruit.getActiveNavigation().m_26573_();
            return;
        }
        if (isSmartCavalry()) {
            moveMountedCurveApproach(speed);
            return;
        }
        if (repathTicks <= 0) {
            repathTicks = 4;
            Vec3 desired = clampToSmartDefendZone(target.m_20182_());
            RecruitPathingUtil.SmartPathResult smartPath = RecruitPathingUtil.moveToSmart(
                recruit,
                desired,
                speed
            );
            boolean accepted = smartPath.accepted();
            if (!accepted) {
                repathTicks = 10;
                LOGGER.debug(
                    "[RecruitCombat {}][NAV-TARGET] target={} speed={} smartPath=false candidates={} pos={}",
                    recruit.m_20148_(),
                    describe(target),
                    speed,
                    smartPath.candidatesChecked(),
                    recruit.m_20183_()
                );
            } else if (recruit.f_19797_ % 40 == 0) {
                LOGGER.debug(
                    "[RecruitCombat {}][NAV-TARGET] target={} speed={} smartPath=true direct={} chosen={} pos={}",
                    recruit.m_20148_(),
                    describe(target),
                    speed,
                    smartPath.direct(),
                    smartPath.chosen(),
                    recruit.m_20183_()
                );
            }
        }
    }

    /**
     * For bowmen, crossbowmen and longbowmen free of locks, commands, formations and command rank,
     * finds the highest standable block within 5 blocks and climbs to it. It returns true while a
     * climb is underway, so the caller skips keeping its band.
     */
    private boolean trySeekNearbyHigherGround(double speed) {
        RecruitCombatClass combatClass = recruit.getRecruitCombatClass();
        boolean eligible = combatClass == RecruitCombatClass.BOWMAN
            || combatClass == RecruitCombatClass.CROSSBOWMAN
            || combatClass == RecruitCombatClass.LONGBOWMAN;
        if (!eligible || recruit.m_20159_() || isHardPositionLock()) {
            highGroundTarget = null;
            return false;
        }
        if (recruit.getTacticalCommand() != RecruitTacticalCommand.NONE
            || recruit.getFormation() != RecruitFormation.NONE
            || shouldCommandFromRear()) {
            highGroundTarget = null;
            return false;
        }
        BlockPos current = recruit.m_20183_();
        // An active climb completes within 1.25 blocks horizontally at or near the target height.
        // It continues while navigation is busy and is abandoned once navigation stops short.
        if (highGroundTarget != null) {
            double horizontal = Math.hypot(recruit.m_20185_() - (highGroundTarget.m_123341_() + 0.5D),
                recruit.m_20189_() - (highGroundTarget.m_123343_() + 0.5D));
            if (horizontal <= 1.25D && recruit.m_20186_() >= highGroundTarget.m_123342_() - 0.25D) {
                highGroundTarget = null;
                recruit.getActiveNavigation().m_26573_();
            } else if (!recruit.getActiveNavigation().m_26571_()) {
                return true;
            } else {
                highGroundTarget = null;
            }
        }
        // Scans run at most every 20 ticks, offset per recruit by the constructor.
        if (recruit.f_19797_ < nextHighGroundScanTick) {
            return false;
        }
        nextHighGroundScanTick = recruit.f_19797_ + HIGH_GROUND_RESCAN_TICKS;
        ArrayList<BlockPos> candidates = new ArrayList<>();
        int currentY = current.m_123342_();
        for (int dx = -HIGH_GROUND_SEARCH_RADIUS; dx <= HIGH_GROUND_SEARCH_RADIUS; dx++) {
            for (int dz = -HIGH_GROUND_SEARCH_RADIUS; dz <= HIGH_GROUND_SEARCH_RADIUS; dz++) {
                // Disc test: for example, (3, 4) gives 25 and is included, while (4, 4) gives 32
                // and is skipped.
                if (dx == 0 && dz == 0 || dx * dx + dz * dz > HIGH_GROUND_SEARCH_RADIUS * HIGH_GROUND_SEARCH_RADIUS) {
                    continue;
                }
                // Highest standable spot in this column: sturdy floor with two free blocks above it.
                for (int dy = HIGH_GROUND_SEARCH_RADIUS; dy >= 1; dy--) {
                    BlockPos feet = current.m_7918_(dx, dy, dz);
                    // Only blocks above the recruit's feet count, so flat or lower ground never
                    // becomes a candidate.
                    if (feet.m_123342_() <= currentY || !recruit.m_9236_().m_46805_(feet)) {
                        continue;
                    }
                    BlockPos below = feet.m_7495_();
                    if (!recruit.m_9236_().m_8055_(below).m_60783_(recruit.m_9236_(), below, Direction.UP)
                        || !recruit.m_9236_().m_8055_(feet).m_60812_(recruit.m_9236_(), feet).m_83281_()) {
                        continue;
                    }
                    BlockPos head = feet.m_7494_();
                    if (!recruit.m_9236_().m_8055_(head).m_60812_(recruit.m_9236_(), head).m_83281_()) {
                        continue;
                    }
                    candidates.add(feet.m_7949_());
                    break;
                }
            }
        }
        // Highest first, then nearest. For example, a 3-block rise 4 blocks away beats a 2-block
        // rise 1 block away.
        candidates.sort(Comparator.comparingInt(BlockPos::m_123342_)
            .reversed()
            .thenComparingDouble(pos -> pos.m_123331_(current)));
        int attempted = 0;
        for (BlockPos candidate : candidates) {
            if (attempted++ >= HIGH_GROUND_PATH_CANDIDATES) {
                break;
            }
            // A candidate is tried only if a computed path to it passes its check and the smart
            // move accepts it.
            Path path = recruit.getActiveNavigation().m_7864_(candidate, 0);
            if (path == null || !path.m_77403_()) {
                continue;
            }
            Vec3 destination = Vec3.m_82539_(candidate);
            boolean moved = RecruitPathingUtil.moveToSmart(recruit, destination, rangedRepositionSpeed(speed)).accepted();
            if (!moved) {
                continue;
            }
            highGroundTarget = candidate;
            // Keeps other helpers from repathing for at least 6 ticks after the climb starts.
            repathTicks = Math.max(repathTicks, 6);
            LOGGER.debug(
                "[RecruitCombat {}][HIGH-GROUND] class={} from={} to={} rise={} searchRadius={}",
                recruit.m_20148_(),
                combatClass,
                current,
                candidate,
                candidate.m_123342_() - currentY,
                HIGH_GROUND_SEARCH_RADIUS
            );
            return true;
        }
        return false;
    }

    /**
     * HOLD_GROUND, or a hard hold order with no tactical command.
     */
    private boolean isHardPositionLock() {
        return recruit.getTacticalCommand() == RecruitTacticalCommand.HOLD_GROUND
            || (recruit.isHardHoldOrder() && recruit.getTacticalCommand() == RecruitTacticalCommand.NONE);
    }

    /**
     * Uses the recruit's own preferred band.
     */
    private void maintainSmartRangedPosition(double speed, double effectiveRange) {
        maintainSmartRangedPosition(speed, effectiveRange, Double.NaN, Double.NaN);
    }

    /**
     * Keeps a ranged recruit with no command, formation or hard hold in its band. It steps 4.5
     * back and 1.75 sideways when the target is too close, steps away from a crowding ranged ally,
     * closes in when past the band, and otherwise stands still. NaN bounds mean the recruit's own
     * band, with a minimum of at least 5 and a maximum of at least 8.
     */
    private void maintainSmartRangedPosition(double speed, double effectiveRange, double forcedPreferredMin, double forcedPreferredMax) {
        if (target == null || !isCurrentlyUsingRangedWeapon(recruit)) {
            return;
        }
        if (recruit.getTacticalCommand() != RecruitTacticalCommand.NONE || recruit.getFormation() != RecruitFormation.NONE) {
            return;
        }
        if (recruit.isHardHoldOrder()) {
            recruit.getActiveNavigation().m_26573_();
            return;
        }
        if (repathTicks > 0 && !recruit.getActiveNavigation().m_26571_()) {
            return;
        }
        double distance = Math.sqrt(recruit.m_20280_(target));
        double preferredMax = Double.isNaN(forcedPreferredMax)
            ? Math.max(TARGET_RANGE / 3.0D, recruit.getPreferredCombatMaxRange())
            : forcedPreferredMax;
        double preferredMin = Double.isNaN(forcedPreferredMin)
            ? Math.max(SMART_MELEE_PRIORITY_RANGE, recruit.getPreferredCombatMinRange())
            : forcedPreferredMin;
        // The band maximum is at least min + 2 and no more than the weapon range, or min + 2 if
        // the range is shorter. For example, min 5, preferred 40 and range 30 give 30.
        preferredMax = Math.min(
            Math.max(preferredMin + 2.0D, preferredMax),
            Math.max(preferredMin + 2.0D, effectiveRange)
        );

        if (distance < preferredMin) {
            Vec3 away = recruit.m_20182_().m_82546_(target.m_20182_());
            away = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
            if (away.m_82556_() < 0.0001D) {
                away = new Vec3(1.0D, 0.0D, 0.0D);
            }
            away = away.m_82541_();
            Vec3 tangent = new Vec3(-away.f_82481_, 0.0D, away.f_82479_);
            double side = (recruit.m_20148_().getLeastSignificantBits() & 1L) == 0L ? 1.0D : -1.0D;
            Vec3 destination = recruit.m_20182_()
                .m_82549_(away.m_82490_(RANGED_POSITION_STEP))
                .m_82549_(tangent.m_82490_(side * 1.75D));
            repathTicks = 5;
            boolean moved = RecruitPathingUtil.moveToSmart(recruit, destination, rangedRepositionSpeed(speed)).accepted();
            if (moved && recruit.f_19797_ % 20 == 0) {
                LOGGER.debug(
                    "[RecruitCombat {}][RANGED-SPACING] reason=target-close style={} distance={} preferredMin={} destination={}",
                    recruit.m_20148_(),
                    recruit.getActiveCombatStyle(),
                    distance,
                    preferredMin,
                    destination
                );
            }
            return;
        }

        RecruitEntity crowdedBy = nearestCurrentRangedAlly(RANGED_ALLY_SPACING);
        if (crowdedBy != null) {
            Vec3 awayFromAlly = recruit.m_20182_().m_82546_(crowdedBy.m_20182_());
            awayFromAlly = new Vec3(awayFromAlly.f_82479_, 0.0D, awayFromAlly.f_82481_);
            // If both recruits share a spot, the recruit steps sideways relative to the target
            // instead.
            if (awayFromAlly.m_82556_() < 0.0001D) {
                double side = (recruit.m_20148_().getLeastSignificantBits() & 1L) == 0L ? 1.0D : -1.0D;
                Vec3 forward = target.m_20182_().m_82546_(recruit.m_20182_());
                forward = new Vec3(forward.f_82479_, 0.0D, forward.f_82481_);
                if (forward.m_82556_() < 0.0001D) {
                    forward = new Vec3(0.0D, 0.0D, 1.0D);
                }
                forward = forward.m_82541_();
                awayFromAlly = new Vec3(-forward.f_82481_ * side, 0.0D, forward.f_82479_ * side);
            } else {
                awayFromAlly = awayFromAlly.m_82541_();
            }
            Vec3 awayFromTarget = recruit.m_20182_().m_82546_(target.m_20182_());
            awayFromTarget = new Vec3(awayFromTarget.f_82479_, 0.0D, awayFromTarget.f_82481_);
            if (awayFromTarget.m_82556_() > 0.0001D) {
                awayFromTarget = awayFromTarget.m_82541_();
            } else {
                awayFromTarget = Vec3.f_82478_;
            }
            // The crowding step also drifts 1.25 blocks away from the target.
            Vec3 destination = recruit.m_20182_()
                .m_82549_(awayFromAlly.m_82490_(RANGED_POSITION_STEP))
                .m_82549_(awayFromTarget.m_82490_(1.25D));
            repathTicks = 5;
            boolean moved = RecruitPathingUtil.moveToSmart(recruit, destination, rangedRepositionSpeed(speed)).accepted();
            if (moved && recruit.f_19797_ % 20 == 0) {
                LOGGER.debug(
                    "[RecruitCombat {}][RANGED-SPACING] reason=ally-crowd style={} ally={} distanceToAlly={} destination={}",
                    recruit.m_20148_(),
                    recruit.getActiveCombatStyle(),
                    crowdedBy.m_20148_(),
                    Math.sqrt(recruit.m_20280_(crowdedBy)),
                    destination
                );
            }
            return;
        }

        if (distance > preferredMax) {
            moveTowardTarget(speed);
        } else {
            recruit.getActiveNavigation().m_26573_();
        }
    }

    /**
     * Nearest living allied recruit within the radius whose active style and main-hand item are
     * both ranged.
     */
    private RecruitEntity nearestCurrentRangedAlly(double radius) {
        List<RecruitEntity> allies = recruit.m_9236_().m_6443_(
            RecruitEntity.class,
            recruit.m_20191_().m_82400_(radius),
            ally -> ally != recruit
                && ally.m_6084_()
                && isAllied(ally)
                && isCurrentlyUsingRangedWeapon(ally)
        );
        return allies.stream().min(Comparator.comparingDouble(recruit::m_20280_)).orElse(null);
    }

    /**
     * Active style and main-hand item must agree: bow style with a bow, or crossbow style with a
     * crossbow.
     */
    private static boolean isCurrentlyUsingRangedWeapon(RecruitEntity unit) {
        if (unit == null) {
            return false;
        }
        ItemStack main = unit.m_21205_();
        RecruitCombatClass.CombatStyle style = unit.getActiveCombatStyle();
        return style == RecruitCombatClass.CombatStyle.BOW && RecruitWeaponCompat.isBow(main)
            || style == RecruitCombatClass.CombatStyle.CROSSBOW && RecruitWeaponCompat.isCrossbow(main);
    }

    /**
     * Retreat for ranged recruits under pressure. Hard locks stand still and mounted horse archers
     * retreat. Others regroup 2.25 blocks behind a cover ally, or onto the ally if that path is
     * refused, and otherwise retreat.
     */
    private void seekRangedSafety(double speed) {
        if (target == null) {
            return;
        }
        if (isHardPositionLock()) {
            recruit.getActiveNavigation().m_26573_();
            return;
        }
        if (repathTicks > 0 && !recruit.getActiveNavigation().m_26571_()) {
            return;
        }

        if (isMountedHorseArcher()) {
            retreatFromTarget(speed);
            return;
        }

        RecruitEntity cover = getCachedRangedCover();
        if (cover != null) {
            Vec3 awayFromEnemy = cover.m_20182_().m_82546_(target.m_20182_());
            if (awayFromEnemy.m_82556_() < 0.001D) {
                awayFromEnemy = recruit.m_20182_().m_82546_(target.m_20182_());
            }
            if (awayFromEnemy.m_82556_() < 0.001D) {
                awayFromEnemy = new Vec3(1.0D, 0.0D, 0.0D);
            }
            Vec3 coverPoint = clampToSmartDefendZone(cover.m_20182_().m_82549_(awayFromEnemy.m_82541_().m_82490_(2.25D)));
            repathTicks = 4;
            boolean accepted = RecruitPathingUtil.moveToSmart(recruit, coverPoint, rangedRepositionSpeed(speed)).accepted();
            if (!accepted) {
                accepted = RecruitPathingUtil.moveToSmart(recruit, clampToSmartDefendZone(cover.m_20182_()), rangedRepositionSpeed(speed)).accepted();
            }
            if (accepted) {
                if (recruit.f_19797_ % 20 == 0) {
                    LOGGER.debug(
                        "[RecruitCombat {}][RANGED-REGROUP] target={} ally={} shieldPriority={} distance={}",
                        recruit.m_20148_(),
                        describe(target),
                        cover.m_20148_(),
                        isShieldCover(cover),
                        distanceToTarget()
                    );
                }
                return;
            }
        }

        retreatFromTarget(speed);
    }

    /**
     * Reuses the cached ally while it is still alive, in this level, within 24 blocks, a combat
     * recruit, allied and before the refresh tick. Before that tick an invalid cache yields null
     * rather than a new search. After it, allies are rescanned and the refresh moves 20 ticks
     * ahead.
     */
    private RecruitEntity getCachedRangedCover() {
        if (cachedRangedCover != null
            && cachedRangedCover.m_6084_()
            && cachedRangedCover.m_9236_() == recruit.m_9236_()
            && recruit.m_20280_(cachedRangedCover) <= (RANGED_COVER_SEARCH_RADIUS * RANGED_COVER_SEARCH_RADIUS)
            && cachedRangedCover.getRecruitProfession().isCombat()
            && isAllied(cachedRangedCover)
            && recruit.f_19797_ < nextRangedCoverRefreshTick) {
            return cachedRangedCover;
        }
        if (recruit.f_19797_ < nextRangedCoverRefreshTick) {
            return null;
        }
        nextRangedCoverRefreshTick = recruit.f_19797_ + 20;
        List<RecruitEntity> allies = recruit.m_9236_().m_6443_(
            RecruitEntity.class,
            recruit.m_20191_().m_82400_(RANGED_COVER_SEARCH_RADIUS),
            ally -> ally != recruit
                && ally.m_6084_()
                && ally.getRecruitProfession().isCombat()
                && isAllied(ally)
        );
        // Shield bearers are preferred as cover, then the nearest ally.
        cachedRangedCover = allies.stream()
            .min(Comparator.comparingInt((RecruitEntity ally) -> isShieldCover(ally) ? 0 : 1)
                .thenComparingDouble(recruit::m_20280_))
            .orElse(null);
        return cachedRangedCover;
    }

    private boolean isShieldCover(RecruitEntity ally) {
        return ally != null && RecruitWeaponCompat.isShield(ally.m_21206_());
    }

    /**
     * Backs off 6 blocks directly away from the target, or 4 away and 3 to either side if refused.
     * Outside a zone, a mounted horse archer peels first. At most one try per 6 ticks is made
     * while navigation is busy.
     */
    private void retreatFromTarget(double speed) {
        if (target == null) {
            return;
        }
        if (repathTicks > 0 && !recruit.getActiveNavigation().m_26571_()) {
            return;
        }
        repathTicks = 6;
        if (smartDefendAnchor() == null && tryHorseArcherEscapePeel(null, speed, "PRESSURE-RETREAT")) {
            return;
        }
        Vec3 delta = recruit.m_20182_().m_82546_(target.m_20182_());
        if (delta.m_82556_() < 0.001D) {
            delta = new Vec3(1.0D, 0.0D, 0.0D);
        }
        Vec3 direction = delta.m_82541_();
        Vec3 preferred = clampToSmartDefendZone(recruit.m_20182_().m_82549_(direction.m_82490_(6.0D)));
        if (RecruitPathingUtil.moveToSmart(recruit, preferred, speed).accepted()) {
            return;
        }
        Vec3 left = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_);
        Vec3 sideA = clampToSmartDefendZone(recruit.m_20182_().m_82549_(direction.m_82490_(4.0D)).m_82549_(left.m_82490_(3.0D)));
        if (RecruitPathingUtil.moveToSmart(recruit, sideA, speed).accepted()) {
            return;
        }
        Vec3 sideB = clampToSmartDefendZone(recruit.m_20182_().m_82549_(direction.m_82490_(4.0D)).m_82546_(left.m_82490_(3.0D)));
        RecruitPathingUtil.moveToSmart(recruit, sideB, speed);
    }

    /**
     * Unlike hasMountedArcheryTraining, only the horse-archer class itself qualifies.
     */
    private boolean isMountedHorseArcher() {
        return recruit.getRecruitCombatClass() == RecruitCombatClass.HORSE_ARCHER
            && recruit.m_20202_() instanceof Horse;
    }

    /**
     * Picks a 9-block escape for a mounted horse archer. Five headings, at 0, ±35 and ±70 degrees
     * from an objective that blends away-from-target with the strategic destination, are each
     * snapped to a standable block and scored. The best 4 are tried in order until a path is
     * accepted.
     */
    private boolean tryHorseArcherEscapePeel(Vec3 strategicDestination, double speed, String reason) {
        if (!isMountedHorseArcher() || target == null || !(recruit.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        Vec3 origin = recruit.m_20182_();
        Vec3 away = flatten(origin.m_82546_(target.m_20182_()));
        if (away.m_82556_() < 0.001D) {
            away = new Vec3(1.0D, 0.0D, 0.0D);
        }
        away = away.m_82541_();
        Vec3 objective = away;
        if (strategicDestination != null) {
            Vec3 toObjective = flatten(strategicDestination.m_82546_(origin));
            if (toObjective.m_82556_() >= 0.001D) {
                // The objective weights 0.70 toward the destination and 1.05 away from the target.
                // For example, a destination straight past the enemy still leaves 0.35 away, which
                // normalises to straight away.
                objective = toObjective.m_82541_().m_82490_(0.70D).m_82549_(away.m_82490_(1.05D));
                if (objective.m_82556_() < 0.001D) {
                    objective = away;
                }
                objective = objective.m_82541_();
            }
        }

        boolean preferLeft = (recruit.m_20148_().getLeastSignificantBits() & 1L) == 0L;
        // The turn order alternates sides, starting from a UUID-chosen side and ending with
        // straight ahead.
        double[] angles = preferLeft
            ? new double[]{35.0D, -35.0D, 70.0D, -70.0D, 0.0D}
            : new double[]{-35.0D, 35.0D, -70.0D, 70.0D, 0.0D};
        List<HorseArcherEscapeCandidate> candidates = new ArrayList<>();
        double currentTargetDistance = horizontalDistance(origin, target.m_20182_());
        double currentStrategicDistance = strategicDestination == null
            ? 0.0D
            : horizontalDistance(origin, strategicDestination);

        for (double angle : angles) {
            Vec3 direction = rotateFlat(objective, Math.toRadians(angle));
            Vec3 rawDestination = clampToSmartDefendZone(origin.m_82549_(direction.m_82490_(HORSE_ARCHER_ESCAPE_STEP)));
            BlockPos stand = resolveEscapeStand(level, rawDestination);
            if (stand == null) {
                continue;
            }
            Vec3 destination = Vec3.m_82539_(stand);
            int clearance = mountedEscapeClearance(level, stand);
            double targetDistance = horizontalDistance(destination, target.m_20182_());
            double separationGain = targetDistance - currentTargetDistance;
            double strategicGain = strategicDestination == null
                ? 0.0D
                : currentStrategicDistance - horizontalDistance(destination, strategicDestination);
            // Continuation probe 4 blocks further along the same heading, to avoid escaping into a
            // dead end.
            BlockPos continuation = resolveEscapeStand(level, clampToSmartDefendZone(destination.m_82549_(direction.m_82490_(4.0D))));
            boolean hasContinuation = continuation != null && mountedEscapeClearance(level, continuation) >= 3;
            // Score: open neighbours ×1.35, separation gain ×2.25, progress toward the destination
            // ×1.10, alignment with away ×3.25, plus 7 for a continuation with at least 3 open
            // neighbours, else minus 4. Closing in by more than a block costs 12 more, and 3 or
            // fewer open neighbours cost 10 more.
            double score = clearance * 1.35D
                + separationGain * 2.25D
                + strategicGain * 1.10D
                + away.m_82526_(direction) * 3.25D
                + (hasContinuation ? 7.0D : -4.0D);
            if (separationGain < -1.0D) {
                score -= 12.0D;
            }
            if (clearance <= 3) {
                score -= 10.0D;
            }
            candidates.add(new HorseArcherEscapeCandidate(destination, score, clearance, targetDistance, strategicGain, hasContinuation));
        }

        candidates.sort(Comparator.comparingDouble(HorseArcherEscapeCandidate::score).reversed());
        double mountedSpeed = Math.max(speed, recruit.getActiveNavigationSpeed(0.60D));
        int attempted = 0;
        for (HorseArcherEscapeCandidate candidate : candidates) {
            if (attempted++ >= HORSE_ARCHER_ESCAPE_PATH_CANDIDATES) {
                break;
            }
            if (!RecruitPathingUtil.moveToSmart(recruit, candidate.destination(), mountedSpeed).accepted()) {
                continue;
            }
            if (recruit.f_19797_ % 20 == 0) {
                LOGGER.debug(
                    "[RecruitCombat {}][HORSE-ARCHER-PEEL] reason={} target={} chosen={} score={} clearance={} targetDistance={} strategicGain={} continuation={} candidates={}",
                    recruit.m_20148_(),
                    reason,
                    describe(target),
                    candidate.destination(),
                    Math.round(candidate.score() * 100.0D) / 100.0D,
                    candidate.clearance(),
                    Math.round(candidate.targetDistance() * 100.0D) / 100.0D,
                    Math.round(candidate.strategicGain() * 100.0D) / 100.0D,
                    candidate.hasContinuation(),
                    candidates.size()
                );
            }
            return true;
        }
        if (recruit.f_19797_ % 40 == 0) {
            LOGGER.debug(
                "[RecruitCombat {}][HORSE-ARCHER-PEEL-FAIL] reason={} target={} candidates={} pos={}",
                recruit.m_20148_(),
                reason,
                describe(target),
                candidates.size(),
                recruit.m_20183_()
            );
        }
        return false;
    }

    /**
     * Looks for a navigable stand in the target column at the recruit's height, then at ±1 and ±2.
     * Each height is clamped between minY and maxY, and null is returned if none fits.
     */
    private BlockPos resolveEscapeStand(ServerLevel level, Vec3 position) {
        int x = Mth.m_14107_(position.f_82479_);
        int z = Mth.m_14107_(position.f_82481_);
        int baseY = Mth.m_14107_(recruit.m_20186_());
        int minY = level.m_141937_() + 1;
        int maxY = level.m_151558_() - 2;
        for (int dy : new int[]{0, 1, -1, 2, -2}) {
            BlockPos feet = new BlockPos(x, Mth.m_14045_(baseY + dy, minY, maxY), z);
            if (RecruitPathingUtil.isNavigableStand(level, feet)) {
                return feet;
            }
        }
        return null;
    }

    /**
     * Counts the 8 neighbouring columns that have a navigable stand at the same height or one
     * block up or down, giving 0 to 8.
     */
    private int mountedEscapeClearance(ServerLevel level, BlockPos center) {
        int open = 0;
        for (int dx = -HORSE_ARCHER_ESCAPE_CLEARANCE_RADIUS; dx <= HORSE_ARCHER_ESCAPE_CLEARANCE_RADIUS; dx++) {
            for (int dz = -HORSE_ARCHER_ESCAPE_CLEARANCE_RADIUS; dz <= HORSE_ARCHER_ESCAPE_CLEARANCE_RADIUS; dz++) {
                if (dx == 0 && dz == 0 || Math.abs(dx) + Math.abs(dz) > 2) {
                    continue;
                }
                boolean valid = false;
                for (int dy : new int[]{0, 1, -1}) {
                    BlockPos probe = center.m_7918_(dx, dy, dz);
                    if (RecruitPathingUtil.isNavigableStand(level, probe)) {
                        valid = true;
                        break;
                    }
                }
                if (valid) {
                    open++;
                }
            }
        }
        return open;
    }

    private static Vec3 flatten(Vec3 vector) {
        return new Vec3(vector.f_82479_, 0.0D, vector.f_82481_);
    }

    /**
     * Rotates about the vertical axis and renormalises; a degenerate result returns the input
     * unchanged.
     */
    private static Vec3 rotateFlat(Vec3 direction, double radians) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        Vec3 rotated = new Vec3(direction.f_82479_ * cos - direction.f_82481_ * sin, 0.0D, direction.f_82479_ * sin + direction.f_82481_ * cos);
        return rotated.m_82556_() < 0.001D ? direction : rotated.m_82541_();
    }

    private static double horizontalDistance(Vec3 first, Vec3 second) {
        double dx = first.f_82479_ - second.f_82479_;
        double dz = first.f_82481_ - second.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * One scored escape option; the extra fields feed the debug line.
     */
    private record HorseArcherEscapeCandidate(
        Vec3 destination,
        double score,
        int clearance,
        double targetDistance,
        double strategicGain,
        boolean hasContinuation
    ) {
    }

    /**
     * Commands that speed up scans and enable the blocked and no-target logs. FALL_BACK counts
     * here, though isAttackFormationActive excludes it.
     */
    private boolean hasActiveAttackDirective() {
        RecruitTacticalCommand command = recruit.getTacticalCommand();
        return command == RecruitTacticalCommand.ENGAGE
            || command == RecruitTacticalCommand.CHARGE
            || command == RecruitTacticalCommand.FALL_BACK
            || command == RecruitTacticalCommand.FOCUS_TARGET;
    }

    /**
     * Returns -1 when there is no target, for logging.
     */
    private double distanceToTarget() {
        return target == null ? -1.0D : Math.sqrt(recruit.m_20280_(target));
    }

    /**
     * Log label made of the entity type, entity id and block position.
     */
    private static String describe(LivingEntity entity) {
        if (entity == null) {
            return "null";
        }
        return entity.m_6095_().m_20675_() + "#" + entity.m_19879_() + "@" + entity.m_20183_();
    }

    /**
     * Returns false outright when the class forbids melee weapons; otherwise the recruit's
     * ensureMainHandItem decides.
     */
    private boolean ensureSword() {
        return recruit.getRecruitCombatClass().allowsSwordWeapon()
            && recruit.ensureMainHandItem(RecruitWeaponCompat::isMeleeWeapon);
    }

    private boolean ensureBow() {
        return recruit.ensureMainHandItem(RecruitWeaponCompat::isBow);
    }

    private boolean ensureCrossbow() {
        return recruit.ensureMainHandItem(RecruitWeaponCompat::isCrossbow);
    }

    private boolean ensureShield() {
        return recruit.ensureOffhandItem(RecruitWeaponCompat::isShield);
    }

    /**
     * Fills an empty offhand with a shield from storage; an occupied offhand is left alone.
     */
    private void equipOptionalShield() {
        ItemStack offhand = recruit.m_21206_();
        if (!offhand.m_41619_()) {
            return;
        }
        if (recruit.findStorageSlot(RecruitWeaponCompat::isShield) >= 0) {
            ensureShield();
        }
    }

    private boolean hasShieldOffhand() {
        return RecruitWeaponCompat.isShield(recruit.m_21206_());
    }

    /**
     * Raises the offhand only when it holds a shield, and only if that hand isn't already in use.
     */
    private void startBlocking() {
        if (!hasShieldOffhand()) {
            return;
        }
        if (!recruit.m_6117_() || recruit.m_7655_() != InteractionHand.OFF_HAND) {
            recruit.m_6672_(InteractionHand.OFF_HAND);
        }
    }

    /**
     * Ranged styles only lower a shield. Shield-wall stance with a shield-capable class keeps
     * blocking. Otherwise any item in use is released.
     */
    private void stopBlocking() {
        var style = recruit.getActiveCombatStyle();
        if (style == RecruitCombatClass.CombatStyle.BOW || style == RecruitCombatClass.CombatStyle.CROSSBOW) {
            forceLowerShieldForRangedAttack();
            return;
        }
        if (recruit.isShieldWallStance()
            && recruit.getRecruitCombatClass().allowsShield()
            && hasShieldOffhand()) {
            startBlocking();
            return;
        }
        if (recruit.m_6117_()) {
            recruit.m_5810_();
        }
    }

    /**
     * Lowers a shield raised in the offhand and leaves other item use alone.
     */
    private void forceLowerShieldForRangedAttack() {
        if (recruit.m_6117_()
            && recruit.m_7655_() == InteractionHand.OFF_HAND
            && hasShieldOffhand()) {
            recruit.m_5810_();
        }
    }

    /**
     * Lowers a raised offhand shield for the swing, leaving other item use alone.
     */
    private void stopBlockingForAttack() {
        if (recruit.m_6117_()
            && recruit.m_7655_() == InteractionHand.OFF_HAND
            && hasShieldOffhand()) {
            recruit.m_5810_();
        }
    }

    /**
     * Shows a head-chat message for 90 ticks and logs it, at most once per 100 ticks.
     */
    private void concern(String text) {
        if (requirementChatCooldown > 0) {
            return;
        }
        requirementChatCooldown = 100;
        LOGGER.debug(
            "[RecruitCombat {}][REQUIREMENT] profession={} command={} mainHand={} offHand={} | {}",
            recruit.m_20148_(),
            recruit.getRecruitProfession(),
            recruit.getTacticalCommand(),
            recruit.m_21205_(),
            recruit.m_21206_(),
            text
        );
        recruit.showHeadChat(text, 90);
    }

    // Values derived once per target scan so the many eligibility checks don't recompute them.
    private static final class SearchRanges {
        /**
         * Each value has its own known flag, because false and 0.0 are valid results that can't
         * mark an empty slot.
         */
        boolean rangedKnown;
        boolean ranged;
        boolean usableRangedKnown;
        boolean usableRanged;
        boolean meleeRangeKnown;
        boolean smartRangeKnown;
        double meleeRangeSqr;
        double smartRange;
    }

}
