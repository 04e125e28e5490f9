/*
 * Runs Smart Command for a commander recruit on the server, managing at most ten assigned
 * subordinates at once. tickCommander gathers loaded subordinates and visible threats. With no
 * threats it hands off to tickAreaSecurity, which rotates the squad around four points 15 blocks
 * from the command post. Otherwise it compares combat power, reads the enemy layout and picks a
 * formation and a protected target, then gives each unit a tactical command, an anchor kept inside
 * the defended ground, a formation slot and a shield and weapon policy. releaseInvalidAssignments,
 * resetForAuto and releaseForManualOverride trim or undo that control, mostly through
 * restoreRoutinePolicy, and the class itself keeps no state between calls.
 */
package com.nortavex.entity.ai;

import com.mojang.logging.LogUtils;
import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitCombatStance;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitFormation;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.RecruitTacticalCommand;
import com.nortavex.faction.FactionService;
import com.nortavex.group.RecruitGroupService;
import com.nortavex.util.RecruitWeaponCompat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public final class RecruitSmartCommandAI {
    public static final int VFH_PROTECTED_PATCH_REVISION = 75;

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Passed as the last argument of every applySmartCommand call, in combat and on patrol alike.
     */
    private static final int COMMAND_TTL = 120;

    /**
     * Length of one patrol leg: the patrol anchor moves to the next corner each time this many
     * ticks pass, offset per commander by its UUID hash.
     */
    private static final int PATROL_CYCLE_TICKS = 240;
    /**
     * Rounded to a whole 15-block offset along X or Z from the command post for each patrol
     * corner.
     */
    private static final double PATROL_CENTER_RADIUS = 15.0D;
    /**
     * Horizontal radius around the command post: units farther out are sent to fall back, anchors
     * are never clamped past it, and formation slots shrink so they stay inside it.
     */
    public static final double DEFEND_MAX_RADIUS = 20.0D;

    /**
     * Tighter clamp used for charge, bodyguard and final anchors, leaving a 2-block margin inside
     * DEFEND_MAX_RADIUS.
     */
    private static final double DEFEND_FORMATION_RADIUS = 18.0D;

    /**
     * Cap on threats considered per tick; only the nearest this many are kept, which also bounds
     * the per-unit target and counter loops.
     */
    private static final int MAX_TRACKED_THREATS = 32;

    /**
     * Distance from the commander, or from a unit for its own check, at which an enemy counts as
     * close; it is compared against its square, 324.
     */
    private static final double CLOSE_THREAT_RANGE = 18.0D;
    /**
     * An enemy within this distance of a ranged unit makes that unit a candidate for bodyguard
     * protection.
     */
    private static final double PROTECT_THREAT_RANGE = 13.0D;

    /**
     * Only static helpers; the private constructor prevents instances.
     */
    private RecruitSmartCommandAI() {
    }

    /**
     * Trims a commander's assignment list without issuing orders. It searches a wider box than
     * loadedAssignedSubordinates, at least 128 blocks or four times the command aura (an aura of
     * 40 gives 160), so units that wandered out of command range are still found and can be
     * cleared.
     */
    public static void releaseInvalidAssignments(RecruitEntity commander) {
        if (!(commander.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        RecruitCombatClass commanderRank = commander.getRecruitCombatClass();
        double maxRadius = Math.max(128.0D, commanderRank.commandAuraRadius() * 4.0D);
        AABB searchArea = commander.m_20191_().m_82400_(maxRadius);
        List<RecruitEntity> assigned = level.m_6443_(RecruitEntity.class, searchArea,
                unit -> unit != commander
                        && unit.m_6084_()
                        && commander.m_20148_().equals(unit.getAssignedCommanderUuid()));
        // Sorting nearest first, with the UUID string as a stable tie-break, decides who keeps a
        // place when more than ten are valid: the ten closest stay and the rest are cleared.
        assigned.sort(Comparator.comparingDouble((RecruitEntity unit) -> commander.m_20280_(unit))
                .thenComparing(unit -> unit.m_20148_().toString()));

        int validCount = 0;
        for (RecruitEntity unit : assigned) {
            // validCount only grows for units that pass, so an ally of the wrong rank is cleared
            // without using up one of the ten places.
            boolean valid = commanderRank.canCommandRank(unit.getRecruitCombatClass())
                    && areAllies(commander, unit)
                    && validCount < 10;
            if (!valid) {
                unit.clearCommanderAssignment(commander.m_20148_());
                continue;
            }

            validCount++;
            if (!commander.isSmartCommandEnabled()) {
                // Smart Command is off: hand the assigned units back to their routines.
                unit.releaseSmartCommandFrom(commander.m_20148_());
                restoreRoutinePolicy(unit);
            }
        }
        // With Smart Command off every kept unit was just released, so the roster is reported as
        // zero rather than validCount.
        commander.updateSmartCommandRosterSize(commander.isSmartCommandEnabled() ? validCount : 0);
    }

    /**
     * Returns the number of units handed back to autonomous routines when the commander switches
     * to Auto. A group is ensured only if some unit is assigned, so an empty roster creates no
     * group, and the roster size is set to the reset count.
     */
    public static int resetForAuto(RecruitEntity commander) {
        if (!(commander.m_9236_() instanceof ServerLevel level)
                || !commander.getRecruitCombatClass().isCommandRank()) {
            return 0;
        }

        List<RecruitEntity> assigned = loadedAssignedSubordinates(commander, level);
        int groupId = assigned.isEmpty() ? 0 : RecruitGroupService.ensureCommanderGroup(commander);
        int reset = 0;
        for (RecruitEntity unit : assigned) {
            // A non-positive id means no group was available; units then keep whatever group they
            // had.
            if (groupId > 0) {
                unit.syncCommanderGroup(groupId);
            }
            // Rank and alliance are checked again here; a unit failing either still gets the group
            // sync but keeps its current orders and is not counted.
            if (!commander.getRecruitCombatClass().canCommandRank(unit.getRecruitCombatClass())
                    || !areAllies(commander, unit)) {
                continue;
            }

            if (unit.getRecruitOrder() == RecruitOrder.HOLD_POSITION) {
                // Manual holds do not survive an Auto handoff.
                unit.setRecruitOrder(RecruitOrder.FOLLOW);
            }
            unit.releaseSmartCommandFrom(commander.m_20148_());
            unit.clearTacticalDirective();
            unit.clearWeaponStrategy();
            // Each setter runs only when the state differs from the target, so units already in
            // routine state are left untouched.
            if (unit.isVolleyFire() || unit.getStrategicFireTarget() != null) {
                unit.setStrategicFireTarget(null);
            }
            if (unit.isHoldFire()) {
                unit.setHoldFire(false);
            }
            if (unit.isShieldWallStance()) {
                unit.setShieldWallStance(false);
            }
            reset++;
        }

        commander.updateSmartCommandRosterSize(reset);
        LOGGER.debug("[SmartCommand][AUTO-RESET] commander={} assignedUnits={} | autonomous routines restored",
                commander.m_20148_(), reset);
        return reset;
    }

    /**
     * Releases every unit assigned to this commander from Smart Command and
     * restores their routine policy, without issuing any new order.
     */
    public static int releaseForManualOverride(RecruitEntity commander) {
        // Unlike the Auto path this uses a fixed 128-block box and no rank, profession or alliance
        // filter, so every live unit carrying this commander's UUID is released.
        if (!(commander.m_9236_() instanceof ServerLevel level)
                || !commander.getRecruitCombatClass().isCommandRank()) {
            return 0;
        }

        List<RecruitEntity> assigned = level.m_6443_(RecruitEntity.class, commander.m_20191_().m_82400_(128.0D),
                unit -> unit != commander
                        && unit.m_6084_()
                        && commander.m_20148_().equals(unit.getAssignedCommanderUuid()));
        int released = 0;
        for (RecruitEntity unit : assigned) {
            // Only units that were actually under Smart Command count toward the returned value,
            // though all of them are released and restored.
            if (unit.isUnderSmartCommand()) {
                released++;
            }
            unit.releaseSmartCommandFrom(commander.m_20148_());
            restoreRoutinePolicy(unit);
        }
        commander.updateSmartCommandRosterSize(0);
        LOGGER.debug("[SmartCommand][MANUAL-RELEASE] commander={} assignedUnits={} releasedSmart={} | waiting for Auto",
                commander.m_20148_(), assigned.size(), released);
        return released;
    }

    /**
     * One decision pass: nothing happens off the server, for a dead commander, with Smart Command
     * off, in PEACEFUL stance, or for a rank that cannot command. The per-unit loop depends on the
     * values computed first (power ratio, formation, protected target, anchors), so those steps
     * must stay ahead of it.
     */
    public static void tickCommander(RecruitEntity commander) {
        if (!(commander.m_9236_() instanceof ServerLevel level)
                || !commander.m_6084_()
                || !commander.isSmartCommandEnabled()
                || commander.getCombatStance() == RecruitCombatStance.PEACEFUL) {
            return;
        }

        RecruitCombatClass commanderRank = commander.getRecruitCombatClass();
        if (!commanderRank.isCommandRank()) {
            return;
        }

        List<RecruitEntity> subordinates = loadedAssignedSubordinates(commander, level);
        // The roster size is updated before the empty check so an emptied roster reports zero; a
        // commander with no units is simply pointed at its command post.
        commander.updateSmartCommandRosterSize(subordinates.size());
        if (subordinates.isEmpty()) {
            commander.setSmartPatrolDestination(commandPost(commander));
            return;
        }
        int groupId = RecruitGroupService.ensureCommanderGroup(commander);
        if (groupId > 0) {
            for (RecruitEntity unit : subordinates) {
                unit.syncCommanderGroup(groupId);
            }
        }

        List<LivingEntity> enemies = trackedThreats(commander, level);
        // No visible threat switches the squad to patrol mode for this tick; combat mode resumes
        // on the first tick a threat is tracked again.
        if (enemies.isEmpty()) {
            tickAreaSecurity(commander, subordinates);
            return;
        }

        // Each side's power is summed, allies counting their best counter bonus against the enemy
        // list. Example: commander 20 plus units totalling 40 against enemies totalling 80 gives
        // 0.75, low enough that roleDecision holds only vanguards and pulls back every other unit
        // not caught by earlier rules.
        double allyPower = combatPower(commander, enemies);
        for (RecruitEntity unit : subordinates) {
            allyPower += combatPower(unit, enemies);
        }
        double enemyPower = 0.0D;
        for (LivingEntity enemy : enemies) {
            enemyPower += combatPower(enemy);
        }
        // The max(1) guard keeps the ratio finite; with a non-empty list each enemy already adds
        // at least 1.
        double powerRatio = allyPower / Math.max(1.0D, enemyPower);
        LivingEntity nearestEnemy = nearestTo(commander, enemies);
        if (nearestEnemy == null) {
            return;
        }
        BlockPos defendGround = commandPost(commander);
        // Threat direction is measured from the command post, not the commander, and flattened to
        // the horizontal plane; a near-zero vector falls back to +Z so normalizing is always
        // defined.
        Vec3 incomingThreat = nearestEnemy.m_20182_().m_82546_(Vec3.m_82512_(defendGround));
        Vec3 flatThreat = new Vec3(incomingThreat.f_82479_, 0.0D, incomingThreat.f_82481_);
        if (flatThreat.m_82556_() < 0.01D) {
            flatThreat = new Vec3(0.0D, 0.0D, 1.0D);
        }
        BlockPos defensiveAnchor = defensiveFrontAnchor(defendGround, nearestEnemy);
        Vec3 defendFacing = flatThreat.m_82556_() < 0.01D ? new Vec3(0.0D, 0.0D, 1.0D) : flatThreat.m_82541_();
        // The commander's own destination is 4 blocks behind the post, on the side away from the
        // nearest enemy, so it stands behind the defensive front.
        Vec3 officerRearVec = Vec3.m_82539_(defendGround).m_82546_(defendFacing.m_82490_(4.0D));
        commander.setSmartPatrolDestination(BlockPos.m_274446_(officerRearVec));

        boolean hasCavalry = false;
        boolean hasHeavy = false;
        boolean hasRanged = false;
        boolean closeThreat = false;
        // One pass flags the enemy mix: cavalry, heavy infantry, ranged weapons, and whether any
        // enemy is within CLOSE_THREAT_RANGE of the commander.
        for (LivingEntity enemy : enemies) {
            hasCavalry |= isCavalry(enemy);
            hasHeavy |= familyOf(enemy) == RecruitCombatClass.UnitFamily.HEAVY_INFANTRY;
            hasRanged |= isRangedThreat(enemy);
            closeThreat |= commander.m_20280_(enemy) <= CLOSE_THREAT_RANGE * CLOSE_THREAT_RANGE;
        }
        EnemyShape enemyShape = analyzeEnemyShape(commander, enemies);
        BattleFormation formation = chooseFormation(powerRatio, enemyShape, hasCavalry, hasRanged, closeThreat);
        // Falling back always means returning to the command post itself.
        BlockPos fallback = defendGround;

        double commanderHealth = healthRatio(commander);
        // The bodyguard count rises to two when an enemy is close to the commander or the
        // commander is below 55% health; with no protected target no bodyguards are chosen.
        LivingEntity protectedTarget = chooseProtectedTarget(commander, subordinates, enemies, closeThreat);
        Set<UUID> bodyguardIds = protectedTarget == null
                ? Set.of()
                : selectBodyguards(protectedTarget, subordinates, closeThreat || commanderHealth < 0.55D ? 2 : 1);

        int charge = 0;
        int holdGround = 0;
        int fallBack = 0;
        int preserved = 0;
        int defensiveCount = 0;
        int defensiveRanged = 0;
        int defensiveMelee = 0;
        // Units are ordered by formationPriority, vanguards first and engineers last, then by UUID
        // string, so slot numbers stay stable from tick to tick and front slots go to melee
        // classes.
        List<RecruitEntity> formationUnits = new ArrayList<>(subordinates);
        formationUnits.sort(Comparator.comparingInt(RecruitSmartCommandAI::formationPriority)
                .thenComparing(unit -> unit.m_20148_().toString()));
        for (int slot = 0; slot < formationUnits.size(); slot++) {
            RecruitEntity unit = formationUnits.get(slot);
            // Units on a manual hold are released from this commander's Smart Command and counted
            // as preserved instead of being given a command.
            if (unit.getRecruitOrder() == RecruitOrder.HOLD_POSITION) {
                // Keep the manual hold; only this commander's orders are released.
                unit.releaseSmartCommandFrom(commander.m_20148_());
                preserved++;
                continue;
            }
            // A unit carrying a tactical command that did not come from Smart Command keeps it and
            // is also counted as preserved.
            if (!unit.isUnderSmartCommand() && unit.getTacticalCommand() != RecruitTacticalCommand.NONE) {
                preserved++;
                continue;
            }

            double unitHealth = healthRatio(unit);
            // Per-unit inputs: whether an enemy is close to this unit, its best-scoring target,
            // and whether it or that target lies beyond DEFEND_MAX_RADIUS of the post.
            boolean localClose = hasThreatWithin(unit, enemies, CLOSE_THREAT_RANGE);
            LivingEntity localTarget = selectPreferredTarget(unit, enemies);
            boolean outsideDefendGround = horizontalDistanceSqr(unit.m_20182_(), defendGround) > DEFEND_MAX_RADIUS * DEFEND_MAX_RADIUS;
            boolean targetOutsideDefendGround = localTarget != null && horizontalDistanceSqr(localTarget.m_20182_(), defendGround) > DEFEND_MAX_RADIUS * DEFEND_MAX_RADIUS;
            boolean rangedUnit = hasUsableRangedWeapon(unit);
            boolean boundaryRangedOnly = false;
            // A chosen bodyguard only guards while above 35% health; below that it goes through
            // the remaining rules.
            boolean bodyguard = protectedTarget != null && bodyguardIds.contains(unit.m_20148_()) && unitHealth > 0.35D;
            RecruitTacticalCommand decision;
            BlockPos anchor;
            // The branches are tried in order and the first match wins: being outside the defended
            // ground beats every other rule, then a target outside it, then bodyguard duty, then
            // low health or weak odds, and only then the commander's role table.
            if (outsideDefendGround) {
                decision = RecruitTacticalCommand.FALL_BACK;
                anchor = fallback;
            } else if (targetOutsideDefendGround) {
                // Ranged units hold the front anchor and shoot at a target beyond the boundary;
                // melee units return to the post.
                if (rangedUnit) {
                    decision = RecruitTacticalCommand.HOLD_GROUND;
                    anchor = defensiveAnchor;
                    boundaryRangedOnly = true;
                } else {
                    decision = RecruitTacticalCommand.FALL_BACK;
                    anchor = fallback;
                }
            } else if (bodyguard) {
                decision = RecruitTacticalCommand.HOLD_GROUND;
                anchor = clampAnchorToDefendZone(defendGround, bodyguardAnchor(protectedTarget, unit, nearestEnemy), DEFEND_FORMATION_RADIUS);
            } else if (unitHealth <= 0.28D || powerRatio < 0.58D) {
                if (unit.getRecruitCombatClass() == RecruitCombatClass.VANGUARD && powerRatio >= 0.45D) {
                    decision = RecruitTacticalCommand.HOLD_GROUND;
                    anchor = defensiveAnchor;
                } else {
                    decision = RecruitTacticalCommand.FALL_BACK;
                    anchor = fallback;
                }
            } else {
                Decision role = roleDecision(commanderRank, unit, powerRatio, hasCavalry, hasHeavy, localClose);
                decision = role.command;
                if (decision == RecruitTacticalCommand.CHARGE) {
                    // A charge heads for the unit's own preferred target, or the nearest enemy if
                    // none was scored, but never farther than 18 blocks from the post.
                    BlockPos chargeAnchor = localTarget == null ? nearestEnemy.m_20183_() : localTarget.m_20183_();
                    anchor = clampAnchorToDefendZone(defendGround, chargeAnchor, DEFEND_FORMATION_RADIUS);
                } else if (decision == RecruitTacticalCommand.FALL_BACK) {
                    anchor = fallback;
                } else {
                    anchor = defensiveAnchor;
                }
            }

            // Bodyguards and units falling back get no formation slot. Weak or badly hurt units
            // use SQUARE whatever formation was chosen; charging units form up on their charge
            // anchor and all others on the defensive front.
            if (!bodyguard && decision != RecruitTacticalCommand.FALL_BACK) {
                BattleFormation unitFormation = unitHealth <= 0.28D || powerRatio < 0.58D
                        ? BattleFormation.SQUARE : formation;
                applyCommanderFormation(commander, unit, slot, formationUnits.size(), unitFormation, nearestEnemy,
                        decision == RecruitTacticalCommand.CHARGE ? anchor : defensiveAnchor, defendFacing);
            } else {
                unit.clearCommanderFormation();
            }

            // Every anchor is clamped once more before the command is issued, whichever branch
            // produced it.
            anchor = clampAnchorToDefendZone(defendGround, anchor, DEFEND_FORMATION_RADIUS);
            // Only commands that applySmartCommand reports as applied are counted in the log
            // totals.
            if (unit.applySmartCommand(commander, decision, anchor, COMMAND_TTL)) {
                if (decision == RecruitTacticalCommand.CHARGE) {
                    charge++;
                } else if (decision == RecruitTacticalCommand.HOLD_GROUND) {
                    holdGround++;
                } else if (decision == RecruitTacticalCommand.FALL_BACK) {
                    fallBack++;
                }
            }

            // The shield and weapon policy is applied even when applySmartCommand refused the
            // command.
            PolicyResult unitPolicy = applyAdaptivePolicy(unit, decision, formation, hasRanged, hasCavalry, localClose, boundaryRangedOnly);
            if (unitPolicy.shieldUp) defensiveCount++;
            if (unitPolicy.rangedOnly) defensiveRanged++;
            if (unitPolicy.meleeOnly) defensiveMelee++;
        }

        // The decision summary is logged once every 80 ticks per commander, at a tick offset set
        // by its UUID hash.
        if (isLogTick(commander, 80)) {
            LOGGER.debug("[SmartCommand][DECISION] commander={} rank={} assignedUnits={} enemies={} trackedThreatCap={} powerRatio={} commanderHp={} enemyShape={} formation={} cavalryThreat={} rangedThreat={} heavyThreat={} closeThreat={} protectTarget={} bodyguards={} charge={} hold={} fallback={} shieldsUp={} rangeOnly={} meleeOnly={} manualProtected={}",
                    commander.m_20148_(), commanderRank, subordinates.size(), enemies.size(), MAX_TRACKED_THREATS,
                    rounded(powerRatio), Math.round(commanderHealth * 100.0D), enemyShape, formation, hasCavalry, hasRanged,
                    hasHeavy, closeThreat, describe(protectedTarget), bodyguardIds.size(), charge, holdGround, fallBack,
                    defensiveCount, defensiveRanged, defensiveMelee, preserved);
        }
    }

    /**
     * With no visible threats, the squad cycles between patrol points around
     * the command post while the commander follows behind.
     */
    private static void tickAreaSecurity(RecruitEntity commander, List<RecruitEntity> subordinates) {
        // Same ordering as in combat, so each unit keeps its slot when the squad switches between
        // patrol and battle.
        List<RecruitEntity> formation = new ArrayList<>(subordinates);
        formation.sort(Comparator.comparingInt(RecruitSmartCommandAI::formationPriority)
                .thenComparing(unit -> unit.m_20148_().toString()));
        BattleFormation patrolFormation = choosePatrolFormation(formation);
        // The step advances once per PATROL_CYCLE_TICKS, shifted by the UUID hash so commanders do
        // not all turn on the same tick. Example: a hash whose floorMod by 240 is 100, at tick
        // 500, gives (500 + 100) / 240 = step 2.
        long patrolStep = Math.floorDiv(commander.f_19797_
                + Math.floorMod(commander.m_20148_().hashCode(), PATROL_CYCLE_TICKS), PATROL_CYCLE_TICKS);
        BlockPos commandPost = commandPost(commander);
        BlockPos patrolAnchor = patrolAnchor(commander, commandPost, patrolStep);
        // The squad faces outward from the post toward the current patrol corner; if the anchor
        // coincided with the post the facing falls back to +Z.
        Vec3 toPatrol = Vec3.m_82512_(patrolAnchor).m_82546_(Vec3.m_82512_(commandPost));
        Vec3 flatPatrol = new Vec3(toPatrol.f_82479_, 0.0D, toPatrol.f_82481_);
        if (flatPatrol.m_82556_() < 0.01D) {
            flatPatrol = new Vec3(0.0D, 0.0D, 1.0D);
        }
        Vec3 patrolFacing = flatPatrol.m_82541_();
        // The commander walks to a point 4 blocks behind the patrol anchor, back toward the post.
        Vec3 officerRearVec = Vec3.m_82539_(patrolAnchor).m_82546_(patrolFacing.m_82490_(4.0D));
        commander.setSmartPatrolDestination(BlockPos.m_274446_(officerRearVec));

        int shieldUnits = 0;
        for (int slot = 0; slot < formation.size(); slot++) {
            RecruitEntity unit = formation.get(slot);
            // Manual holds and other tactical commands are respected here just as in combat, but
            // nothing is counted.
            if (unit.getRecruitOrder() == RecruitOrder.HOLD_POSITION) {
                unit.releaseSmartCommandFrom(commander.m_20148_());
                continue;
            }
            if (!unit.isUnderSmartCommand() && unit.getTacticalCommand() != RecruitTacticalCommand.NONE) {
                continue;
            }

            applyCommanderFormation(commander, unit, slot, formation.size(), patrolFormation, null,
                    patrolAnchor, patrolFacing);
            // Patrol uses HOLD_GROUND at the corner anchor; the applySmartCommand result is not
            // checked.
            unit.applySmartCommand(commander, RecruitTacticalCommand.HOLD_GROUND, patrolAnchor, COMMAND_TTL);
            // Shields go up only in a SQUARE patrol and only for classes that allow them; every
            // other unit has its shield wall turned off.
            boolean shouldShield = patrolFormation == BattleFormation.SQUARE
                    && unit.getRecruitCombatClass().allowsShield();
            if (unit.isShieldWallStance() != shouldShield) {
                unit.setShieldWallStance(shouldShield);
            }
            if (shouldShield) {
                shieldUnits++;
            }
            if (unit.isVolleyFire() || unit.getStrategicFireTarget() != null) {
                unit.setStrategicFireTarget(null);
            }
            if (unit.isHoldFire()) {
                unit.setHoldFire(false);
            }
            // Specialists keep their preferred weapon while patrolling.
            if (isRangedSpecialist(unit)) {
                if (!unit.isArrowsOnlyStrategy()) {
                    unit.setArrowsOnlyStrategy(true);
                }
            } else if (isMeleeSpecialist(unit)) {
                if (!unit.isMeleeOnlyStrategy()) {
                    unit.setMeleeOnlyStrategy(true);
                }
            } else if (unit.isMeleeOnlyStrategy() || unit.isArrowsOnlyStrategy()) {
                unit.clearWeaponStrategy();
            }
        }

        if (isLogTick(commander, 160)) {
            LOGGER.debug("[SmartCommand][PATROL] commander={} assignedUnits={} radius={} formation={} anchor={} shielded={} cycle={} | officerPost={}",
                    commander.m_20148_(), formation.size(), DEFEND_MAX_RADIUS, patrolFormation, patrolAnchor,
                    shieldUnits, patrolStep, commandPost);
        }
    }

    /**
     * Picks the patrol formation from squad makeup, checking shares in a fixed order so the first
     * threshold met wins. Example: 10 units with 4 cavalry give 0.40 and SKEIN even if the rest
     * are archers; 8 units with 3 ranged and 2 shield-capable meet no share and get SCATTER
     * because there are at least 8.
     */
    private static BattleFormation choosePatrolFormation(List<RecruitEntity> units) {
        if (units == null || units.isEmpty()) {
            return BattleFormation.LINE;
        }
        int ranged = 0;
        int cavalry = 0;
        int shieldCapable = 0;
        for (RecruitEntity unit : units) {
            if (isRangedSpecialist(unit)) {
                ranged++;
            }
            if (unit.getRecruitCombatClass().unitFamily() == RecruitCombatClass.UnitFamily.CAVALRY) {
                cavalry++;
            }
            if (unit.getRecruitCombatClass().allowsShield()) {
                shieldCapable++;
            }
        }
        // Dividing by a double keeps the shares fractional rather than rounding them down to 0 or
        // 1.
        double total = units.size();
        if (cavalry / total >= 0.40D) {
            return BattleFormation.SKEIN;
        }
        if (ranged / total >= 0.50D) {
            return BattleFormation.LOOSE;
        }
        if (shieldCapable / total >= 0.50D) {
            return BattleFormation.SQUARE;
        }
        return units.size() >= 8 ? BattleFormation.SCATTER : BattleFormation.LINE;
    }

    /**
     * The UUID hash picks a starting corner and the step walks the four corners in turn: +X, +Z,
     * -X, then -Z, each 15 blocks from the post. Example: corner offset 3 and step 2 give t = 1,
     * the corner 15 blocks toward +Z.
     */
    private static BlockPos patrolAnchor(RecruitEntity commander, BlockPos commandPost, long patrolStep) {
        int cornerOffset = Math.floorMod(commander.m_20148_().hashCode(), 4);
        int t = Math.floorMod((int) patrolStep + cornerOffset, 4);
        int radius = (int) Math.round(PATROL_CENTER_RADIUS);
        return switch (t) {
            case 0 -> commandPost.m_7918_(radius, 0, 0);
            case 1 -> commandPost.m_7918_(0, 0, radius);
            case 2 -> commandPost.m_7918_(-radius, 0, 0);
            default -> commandPost.m_7918_(0, 0, -radius);
        };
    }

    /**
     * Collects the live, combat-profession, rank-eligible allied units assigned to this commander
     * within max(32, twice the aura) blocks, nearest first, and enforces the ten-unit cap.
     */
    private static List<RecruitEntity> loadedAssignedSubordinates(RecruitEntity commander, ServerLevel level) {
        RecruitCombatClass commanderRank = commander.getRecruitCombatClass();
        double searchRadius = Math.max(32.0D, commanderRank.commandAuraRadius() * 2.0D);
        AABB searchArea = commander.m_20191_().m_82400_(searchRadius);
        List<RecruitEntity> subordinates = level.m_6443_(RecruitEntity.class, searchArea,
                unit -> unit != commander
                        && unit.m_6084_()
                        && unit.getRecruitProfession().isCombat()
                        && commander.m_20148_().equals(unit.getAssignedCommanderUuid())
                        && commanderRank.canCommandRank(unit.getRecruitCombatClass())
                        && areAllies(commander, unit));
        subordinates.sort(Comparator.comparingDouble((RecruitEntity unit) -> commander.m_20280_(unit))
                .thenComparing(unit -> unit.m_20148_().toString()));
        // Every unit past the tenth nearest has its assignment to this commander cleared on each
        // call, and the kept ten are returned as a new list rather than a view of the sorted one.
        if (subordinates.size() > 10) {
            for (int index = 10; index < subordinates.size(); index++) {
                subordinates.get(index).clearCommanderAssignment(commander.m_20148_());
            }
            return new ArrayList<>(subordinates.subList(0, 10));
        }
        return subordinates;
    }

    /**
     * Threats must pass isThreat and the commander's visibility check. When more than 32 qualify
     * only the nearest 32 are kept; below the cap the list stays in query order, since every
     * caller scans the whole list.
     */
    private static List<LivingEntity> trackedThreats(RecruitEntity commander, ServerLevel level) {
        double searchRadius = Math.max(32.0D, commander.getRecruitCombatClass().commandAuraRadius() * 2.0D);
        AABB searchArea = commander.m_20191_().m_82400_(searchRadius);
        List<LivingEntity> threats = level.m_6443_(LivingEntity.class, searchArea,
                entity -> isThreat(commander, entity) && isVisibleToCommander(commander, entity));
        if (threats.size() <= MAX_TRACKED_THREATS) {
            return threats;
        }
        threats.sort(Comparator.comparingDouble(threat -> commander.m_20280_(threat)));
        return new ArrayList<>(threats.subList(0, MAX_TRACKED_THREATS));
    }

    private static boolean isVisibleToCommander(RecruitEntity commander, LivingEntity entity) {
        return commander != null && entity != null && entity.m_6084_()
                && commander.m_21574_().m_148306_(entity);
    }

    /**
     * Rules are checked in priority order: an encirclement with an enemy close chooses SCATTER
     * even when outnumbered; otherwise weakness, cavalry, or close ranged fire forces SQUARE.
     * Example: ratio 1.3 against a scattered melee group gives SKEIN, while ratio 1.0 against a
     * MASS gives LINE.
     */
    private static BattleFormation chooseFormation(double powerRatio, EnemyShape shape, boolean hasCavalry,
                                                   boolean hasRanged, boolean closeThreat) {
        if (shape == EnemyShape.ENCIRCLING && closeThreat) {
            return BattleFormation.SCATTER;
        }
        if (powerRatio < 0.82D || hasCavalry || (hasRanged && closeThreat)) {
            return BattleFormation.SQUARE;
        }
        if (hasRanged || shape == EnemyShape.LINE) {
            return BattleFormation.LOOSE;
        }
        if (powerRatio >= 1.18D && shape != EnemyShape.ENCIRCLING) {
            return BattleFormation.SKEIN;
        }
        return BattleFormation.LINE;
    }

    /**
     * Classifies the enemy layout relative to the commander; fewer than three enemies are always
     * SCATTERED.
     */
    private static EnemyShape analyzeEnemyShape(RecruitEntity commander, List<LivingEntity> enemies) {
        if (enemies.size() < 3) {
            return EnemyShape.SCATTERED;
        }
        double centerX = 0.0D;
        double centerZ = 0.0D;
        int quadrantMask = 0;
        for (LivingEntity enemy : enemies) {
            centerX += enemy.m_20185_();
            centerZ += enemy.m_20189_();
            double relativeX = enemy.m_20185_() - commander.m_20185_();
            double relativeZ = enemy.m_20189_() - commander.m_20189_();
            // Each enemy sets one of four quadrant bits from the signs of its X and Z offsets, X
            // at or past the commander adding 1 and Z adding 2. Example: enemies at (+5,+5),
            // (-5,+5) and (+5,-5) set bits 3, 2 and 1, so three quadrants are occupied and the
            // result is ENCIRCLING.
            int quadrant = (relativeX >= 0.0D ? 1 : 0) | (relativeZ >= 0.0D ? 2 : 0);
            quadrantMask |= 1 << quadrant;
        }
        if (Integer.bitCount(quadrantMask) >= 3) {
            return EnemyShape.ENCIRCLING;
        }
        centerX /= enemies.size();
        centerZ /= enemies.size();
        // Otherwise the axis toward the enemy centroid becomes forward and its horizontal
        // perpendicular becomes right; each enemy's offset is projected onto both to measure depth
        // and width.
        Vec3 forward = new Vec3(centerX - commander.m_20185_(), 0.0D, centerZ - commander.m_20189_());
        if (forward.m_82556_() < 0.01D) {
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        }
        forward = forward.m_82541_();
        Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        double minForward = Double.MAX_VALUE;
        double maxForward = -Double.MAX_VALUE;
        double minRight = Double.MAX_VALUE;
        double maxRight = -Double.MAX_VALUE;
        for (LivingEntity enemy : enemies) {
            Vec3 relative = enemy.m_20182_().m_82546_(commander.m_20182_());
            double projectedForward = relative.m_82526_(forward);
            double projectedRight = relative.m_82526_(right);
            minForward = Math.min(minForward, projectedForward);
            maxForward = Math.max(maxForward, projectedForward);
            minRight = Math.min(minRight, projectedRight);
            maxRight = Math.max(maxRight, projectedRight);
        }
        // Both spans are floored at 0.1 so the width test still works when enemies stand in a
        // perfect column. Example: width 16 and depth 6 give 16 >= 9.3, a LINE; otherwise six or
        // more enemies within 12 by 12 blocks count as a MASS.
        double depth = Math.max(0.1D, maxForward - minForward);
        double width = Math.max(0.1D, maxRight - minRight);
        if (width >= depth * 1.55D) {
            return EnemyShape.LINE;
        }
        if (enemies.size() >= 6 && width <= 12.0D && depth <= 12.0D) {
            return EnemyShape.MASS;
        }
        return EnemyShape.SCATTERED;
    }

    private static void applyCommanderFormation(RecruitEntity commander, RecruitEntity unit, int slot, int totalUnits,
                                                BattleFormation formation, LivingEntity enemy) {
        // Convenience overload: anchors the slot on the commander's m_20183_() block and faces the
        // given enemy.
        applyCommanderFormation(commander, unit, slot, totalUnits, formation, enemy, commander.m_20183_(), null);
    }

    /**
     * Gives a unit a formation slot as right and forward offsets from an anchor plus a facing yaw,
     * then hands them to setCommanderFormationSlot. A forced facing wins over the enemy direction,
     * which wins over the default +Z.
     */
    private static void applyCommanderFormation(RecruitEntity commander, RecruitEntity unit, int slot, int totalUnits,
                                                BattleFormation formation, LivingEntity enemy, BlockPos anchor,
                                                Vec3 forcedFacing) {
        RecruitFormation compatibilityFormation = switch (formation) {
            case LINE -> RecruitFormation.LINE;
            case SQUARE -> RecruitFormation.SHIELD_WALL;
            case SKEIN -> RecruitFormation.WEDGE;
            case LOOSE -> RecruitFormation.LOOSE;
            case SCATTER -> RecruitFormation.SCATTER;
        };
        Vec3 toEnemy = forcedFacing != null && forcedFacing.m_82556_() >= 0.01D ? new Vec3(forcedFacing.f_82479_, 0.0D, forcedFacing.f_82481_)
                : enemy == null ? new Vec3(0.0D, 0.0D, 1.0D)
                : enemy.m_20182_().m_82546_(commander.m_20182_());
        toEnemy = new Vec3(toEnemy.f_82479_, 0.0D, toEnemy.f_82481_);
        if (toEnemy.m_82556_() < 0.01D) {
            toEnemy = new Vec3(0.0D, 0.0D, 1.0D);
        }
        toEnemy = toEnemy.m_82541_();
        // Yaw is atan2(-x, z) in degrees: facing +Z gives 0, facing +X gives -90.
        float facingYaw = (float) Math.toDegrees(Math.atan2(-toEnemy.f_82479_, toEnemy.f_82481_));

        double right = 0.0D;
        double forward = 0.0D;
        int count = Math.max(1, totalUnits);
        // The slot index is clamped into 0..count-1, so an out-of-range slot takes the last
        // position rather than failing.
        int index = Math.max(0, Math.min(slot, count - 1));
        switch (formation) {
            case LINE -> {
                // LINE spreads units 2.15 blocks apart centred on the anchor, ranged specialists
                // 1.5 blocks behind it and others 1.5 ahead. Example: with 5 units slot 0 sits at
                // right -4.3.
                double spacing = 2.15D;
                right = (index - (count - 1) * 0.5D) * spacing;
                forward = isRangedSpecialist(unit) ? -1.5D : 1.5D;
            }
            case SQUARE -> {
                // SQUARE uses a near-square grid 1.75 apart, centring a short last row. Example: 7
                // units give 3 columns and 3 rows; slot 6 is alone in row 2 at right 0, forward
                // -1.75.
                int columns = Math.max(1, (int) Math.ceil(Math.sqrt(count)));
                int rows = Math.max(1, (int) Math.ceil(count / (double) columns));
                int row = index / columns;
                int column = index % columns;
                int rowCount = Math.min(columns, count - row * columns);
                right = (column - (rowCount - 1) * 0.5D) * 1.75D;
                forward = ((rows - 1) * 0.5D - row) * 1.75D;
            }
            case SKEIN -> {
                // SKEIN puts slot 0 at the tip 4.8 ahead and pairs later slots on alternating
                // sides, each pair 1.35 further back and 2 further out. Example: slot 1 sits at
                // right -2, forward 3.45; slot 2 mirrors it at right +2.
                int depthStep = index == 0 ? 0 : (index + 1) / 2;
                double side = index == 0 ? 0.0D : (index & 1) == 0 ? 1.0D : -1.0D;
                right = side * depthStep * 2.0D;
                forward = 4.8D - depthStep * 1.35D;
            }
            case LOOSE -> {
                // LOOSE uses at most 7 columns 3 blocks apart; ranged specialists start 2 behind
                // the anchor and others 2.5 ahead, each row 2.5 further back. Example: 10 units
                // give ceil(sqrt(15)) = 4 columns.
                int columns = Math.min(7, Math.max(1, (int) Math.ceil(Math.sqrt(count * 1.5D))));
                int row = index / columns;
                int column = index % columns;
                int rowCount = Math.min(columns, count - row * columns);
                right = (column - (rowCount - 1) * 0.5D) * 3.0D;
                forward = (isRangedSpecialist(unit) ? -2.0D : 2.5D) - row * 2.5D;
            }
            case SCATTER -> {
                // SCATTER places slots on a spiral, turning by the golden angle in radians and
                // growing the radius with the square root of the index. Example: slot 4 sits 2.5 +
                // 1.35 * 2 = 5.2 blocks from the anchor.
                double angle = index * 2.399963229728653D;
                double radius = 2.5D + 1.35D * Math.sqrt(index);
                right = Math.cos(angle) * radius;
                forward = Math.sin(angle) * radius;
            }
        }
        BlockPos safeAnchor = anchor == null ? commandPost(commander) : anchor;
        BlockPos defendGround = commandPost(commander);
        double anchorCenterDistance = Math.sqrt(horizontalDistanceSqr(Vec3.m_82512_(safeAnchor), defendGround));
        // The farther the anchor is from the post, the smaller the allowed slot radius, so slots
        // stay inside DEFEND_MAX_RADIUS; it never drops below 1.25. Example: an anchor 12 blocks
        // out allows 7.25, and a slot 9.06 blocks away is scaled by 0.8.
        double safeFormationRadius = Math.max(1.25D, DEFEND_MAX_RADIUS - Math.min(DEFEND_MAX_RADIUS,
                anchorCenterDistance) - 0.75D);
        double slotDistance = Math.sqrt(right * right + forward * forward);
        if (slotDistance > safeFormationRadius && slotDistance > 0.001D) {
            double shrink = safeFormationRadius / slotDistance;
            right *= shrink;
            forward *= shrink;
        }
        unit.setCommanderFormationSlot(compatibilityFormation, right, forward, facingYaw, safeAnchor);
    }

    /**
     * Computes an absolute block position for a slot, placed from the commander toward the enemy,
     * using 7-wide rows for LOOSE and 5-wide rows otherwise. Example: SQUARE slot 6 of 8 is row 1,
     * column 1, spread -1, so it lands 7 blocks toward the enemy and 1.75 along the negative right
     * axis, at the commander's Y.
     */
    private static BlockPos adaptiveFormationAnchor(RecruitEntity commander, RecruitEntity unit, int slot,
                                                    int totalUnits, BattleFormation formation, LivingEntity enemy) {
        Vec3 toEnemy = enemy == null ? new Vec3(0.0D, 0.0D, 1.0D)
                : enemy.m_20182_().m_82546_(commander.m_20182_());
        toEnemy = new Vec3(toEnemy.f_82479_, 0.0D, toEnemy.f_82481_);
        if (toEnemy.m_82556_() < 0.01D) {
            toEnemy = new Vec3(0.0D, 0.0D, 1.0D);
        }
        toEnemy = toEnemy.m_82541_();
        Vec3 right = new Vec3(-toEnemy.f_82481_, 0.0D, toEnemy.f_82479_);
        int width = formation == BattleFormation.LOOSE ? 7 : 5;
        int row = slot / width;
        int column = slot % width;
        double spread = column - (Math.min(width, totalUnits) - 1) * 0.5D;
        double spacing = switch (formation) {
            case SQUARE -> 1.75D;
            case SKEIN -> 2.0D;
            case LOOSE -> 3.0D;
            case SCATTER -> 2.2D;
            default -> 2.15D;
        };
        Vec3 position = switch (formation) {
            case SQUARE -> commander.m_20182_().m_82549_(toEnemy.m_82490_(5.0D + row * 2.0D))
                    .m_82549_(right.m_82490_(spread * spacing));
            case SKEIN -> {
                int depth = slot == 0 ? 0 : (slot + 1) / 2;
                double lane = slot == 0 ? 0.0D : (slot & 1) == 0 ? 1.0D : -1.0D;
                yield commander.m_20182_().m_82549_(toEnemy.m_82490_(5.0D + depth * 1.35D))
                        .m_82549_(right.m_82490_(lane * depth * spacing));
            }
            case LOOSE -> commander.m_20182_().m_82549_(toEnemy.m_82490_((isRangedSpecialist(unit) ? 1.0D : 5.0D) + row * 2.5D))
                    .m_82549_(right.m_82490_(spread * spacing));
            case SCATTER -> {
                // SCATTER here is an even ring around the commander 5 to 8 blocks out, the radius
                // growing by one block per 8 units.
                double angle = Math.PI * 2.0D * slot / Math.max(1, totalUnits);
                double radius = 5.0D + Math.min(3.0D, totalUnits / 8.0D);
                yield commander.m_20182_().m_82520_(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
            }
            default -> commander.m_20182_().m_82549_(toEnemy.m_82490_(4.5D + row * 2.25D))
                    .m_82549_(right.m_82490_(spread * spacing));
        };
        return BlockPos.m_274561_(position.f_82479_, commander.m_20186_(), position.f_82481_);
    }

    /**
     * Sets a unit's shield and weapon stance and reports what it set for the decision log. Shields
     * go up for shield-capable classes facing ranged, cavalry, a nearby enemy or a SQUARE
     * formation, but never while charging.
     */
    private static PolicyResult applyAdaptivePolicy(RecruitEntity unit, RecruitTacticalCommand command,
                                                    BattleFormation formation, boolean hasRanged, boolean hasCavalry,
                                                    boolean closeThreat, boolean forceBoundaryRanged) {
        RecruitCombatClass rank = unit.getRecruitCombatClass();
        boolean shouldShield = rank.allowsShield()
                && (hasRanged || hasCavalry || closeThreat || formation == BattleFormation.SQUARE)
                && command != RecruitTacticalCommand.CHARGE;
        if (unit.isShieldWallStance() != shouldShield) {
            unit.setShieldWallStance(shouldShield);
        }

        boolean rangeOnly = false;
        boolean meleeOnly = false;

        // Weapon rules in order: a ranged-capable unit at the boundary goes arrows-only, then
        // ranged specialists do the same, melee specialists go melee-only, and everyone else goes
        // melee-only only when an enemy is close, otherwise back to a free choice. Every branch
        // lifts hold fire.
        if (forceBoundaryRanged && hasUsableRangedWeapon(unit)) {
            rangeOnly = true;
            if (!unit.isArrowsOnlyStrategy()) {
                // Ranged units facing a target beyond the defended ground shoot from
                // their position instead of chasing it.
                unit.setArrowsOnlyStrategy(true);
            }
            if (unit.isHoldFire()) unit.setHoldFire(false);
            if (unit.isVolleyFire() || unit.getStrategicFireTarget() != null) {
                unit.setStrategicFireTarget(null);
            }
        } else if (isRangedSpecialist(unit)) {
            rangeOnly = true;
            if (!unit.isArrowsOnlyStrategy()) {
                unit.setArrowsOnlyStrategy(true);
            }
            if (unit.isHoldFire()) unit.setHoldFire(false);
            if (unit.isVolleyFire() || unit.getStrategicFireTarget() != null) {
                unit.setStrategicFireTarget(null);
            }
        } else if (isMeleeSpecialist(unit)) {
            meleeOnly = true;
            if (!unit.isMeleeOnlyStrategy()) unit.setMeleeOnlyStrategy(true);
            if (unit.isHoldFire()) unit.setHoldFire(false);
        } else {
            if (closeThreat) {
                meleeOnly = true;
                if (!unit.isMeleeOnlyStrategy()) unit.setMeleeOnlyStrategy(true);
            } else if (unit.isMeleeOnlyStrategy() || unit.isArrowsOnlyStrategy()) {
                unit.clearWeaponStrategy();
            }
            if (unit.isHoldFire()) unit.setHoldFire(false);
        }

        return new PolicyResult(shouldShield, rangeOnly, meleeOnly);
    }

    /**
     * Returns a unit to routine state: no formation slot, shield wall, weapon restriction,
     * strategic or volley target, or hold fire. Each flag is written only when set, so calling it
     * on a unit already in that state changes nothing.
     */
    private static void restoreRoutinePolicy(RecruitEntity unit) {
        unit.clearCommanderFormation();
        if (unit.isShieldWallStance()) unit.setShieldWallStance(false);
        if (unit.isMeleeOnlyStrategy() || unit.isArrowsOnlyStrategy()) unit.clearWeaponStrategy();
        if (unit.isVolleyFire() || unit.getStrategicFireTarget() != null) {
            unit.setStrategicFireTarget(null);
        }
        if (unit.isHoldFire()) unit.setHoldFire(false);
    }

    /**
     * ENGINEER counts as a ranged specialist here, so engineers get arrows-only and the rear
     * offsets of LINE and LOOSE.
     */
    private static boolean isRangedSpecialist(RecruitEntity unit) {
        return switch (unit.getRecruitCombatClass()) {
            case BOWMAN, CROSSBOWMAN, LONGBOWMAN, HORSE_ARCHER, ENGINEER -> true;
            default -> false;
        };
    }

    /**
     * Together with RECRUIT, these classes are the only bodyguard candidates.
     */
    private static boolean isMeleeSpecialist(RecruitEntity unit) {
        return switch (unit.getRecruitCombatClass()) {
            case FOOTMAN, KNIGHT, VANGUARD, LINE_BREAKER_BERSERKER -> true;
            default -> false;
        };
    }

    /**
     * An enemy is a ranged threat if it is a recruit of a ranged class, or if whatever m_21205_()
     * returns holds a BowItem or CrossbowItem, which covers non-recruit entities too.
     */
    private static boolean isRangedThreat(LivingEntity entity) {
        if (entity instanceof RecruitEntity recruit) {
            RecruitCombatClass rank = recruit.getRecruitCombatClass();
            if (rank == RecruitCombatClass.BOWMAN || rank == RecruitCombatClass.CROSSBOWMAN
                    || rank == RecruitCombatClass.LONGBOWMAN || rank == RecruitCombatClass.HORSE_ARCHER
                    || rank == RecruitCombatClass.ENGINEER) {
                return true;
            }
        }
        var item = entity.m_21205_().m_41720_();
        return item instanceof BowItem || item instanceof CrossbowItem;
    }

    /**
     * The commander is protected first whenever an enemy is close to it or it is under 65% health.
     * Otherwise the threatened ranged unit with the highest score wins, score being missing health
     * in percent plus 25 for engineers. Example: a bowman at 40% health scores 60 and beats an
     * engineer at 70% scoring 55; null when no ranged unit has an enemy within 13 blocks.
     */
    private static LivingEntity chooseProtectedTarget(RecruitEntity commander, List<RecruitEntity> units,
                                                      List<LivingEntity> enemies, boolean closeThreat) {
        if (closeThreat || healthRatio(commander) < 0.65D) {
            return commander;
        }
        RecruitEntity vulnerable = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (RecruitEntity unit : units) {
            if ((isRangedSpecialist(unit) || unit.getRecruitCombatClass() == RecruitCombatClass.ENGINEER)
                    && hasThreatWithin(unit, enemies, PROTECT_THREAT_RANGE)) {
                double score = (1.0D - healthRatio(unit)) * 100.0D;
                if (unit.getRecruitCombatClass() == RecruitCombatClass.ENGINEER) {
                    score += 25.0D;
                }
                if (score > bestScore) {
                    bestScore = score;
                    vulnerable = unit;
                }
            }
        }
        return vulnerable;
    }

    /**
     * Guards come from melee specialists and plain recruits: vanguards first, then other melee
     * specialists, then recruits, nearest to the protected entity within each group, up to the
     * limit. A ranged protected unit never guards itself, since ranged classes fail the filter.
     */
    private static Set<UUID> selectBodyguards(LivingEntity protectedEntity, List<RecruitEntity> units, int limit) {
        Set<UUID> bodyguards = new HashSet<>();
        units.stream()
                .filter(unit -> isMeleeSpecialist(unit) || unit.getRecruitCombatClass() == RecruitCombatClass.RECRUIT)
                .sorted(Comparator.comparingInt(RecruitSmartCommandAI::bodyguardPriority)
                        .thenComparingDouble(protectedEntity::m_20280_))
                .limit(Math.max(0, limit))
                .forEach(unit -> bodyguards.add(unit.m_20148_()));
        return bodyguards;
    }

    /**
     * A guard stands 3.25 blocks from the protected entity toward the enemy and 1.8 to one side,
     * the side set by the lowest UUID bit, so two guards with different bits flank both sides; Y
     * comes from the protected entity.
     */
    private static BlockPos bodyguardAnchor(LivingEntity protectedEntity, RecruitEntity unit, LivingEntity enemy) {
        Vec3 toEnemy = enemy.m_20182_().m_82546_(protectedEntity.m_20182_());
        toEnemy = new Vec3(toEnemy.f_82479_, 0.0D, toEnemy.f_82481_);
        if (toEnemy.m_82556_() < 0.01D) {
            toEnemy = new Vec3(0.0D, 0.0D, 1.0D);
        }
        toEnemy = toEnemy.m_82541_();
        Vec3 right = new Vec3(-toEnemy.f_82481_, 0.0D, toEnemy.f_82479_);
        double lane = (unit.m_20148_().getLeastSignificantBits() & 1L) == 0L ? 1.0D : -1.0D;
        Vec3 position = protectedEntity.m_20182_().m_82549_(toEnemy.m_82490_(3.25D))
                .m_82549_(right.m_82490_(lane * 1.8D));
        return BlockPos.m_274561_(position.f_82479_, protectedEntity.m_20186_(), position.f_82481_);
    }

    /**
     * Lower numbers take earlier slots, such as the LINE end or the SKEIN tip for vanguards;
     * classes not listed share 3 with horse archers.
     */
    private static int formationPriority(RecruitEntity unit) {
        return switch (unit.getRecruitCombatClass()) {
            case VANGUARD -> 0;
            case FOOTMAN, KNIGHT, LINE_BREAKER_BERSERKER -> 1;
            case RECRUIT -> 2;
            case HORSE_ARCHER -> 3;
            case BOWMAN, CROSSBOWMAN, LONGBOWMAN -> 4;
            case ENGINEER -> 5;
            default -> 3;
        };
    }

    private static int bodyguardPriority(RecruitEntity unit) {
        return switch (unit.getRecruitCombatClass()) {
            case VANGUARD -> 0;
            case FOOTMAN, KNIGHT, LINE_BREAKER_BERSERKER -> 1;
            default -> 2;
        };
    }

    /**
     * Role table reached only after the low-health and weak-odds checks, so powerRatio arrives at
     * 0.58 or above. Below 0.78 only vanguards hold; otherwise the commander's rank decides, and
     * ranks not listed hold.
     */
    private static Decision roleDecision(RecruitCombatClass commander, RecruitEntity unit, double powerRatio,
                                         boolean hasCavalry, boolean hasHeavy, boolean closeThreat) {
        RecruitCombatClass rank = unit.getRecruitCombatClass();
        if (powerRatio < 0.78D) {
            return rank == RecruitCombatClass.VANGUARD
                    ? new Decision(RecruitTacticalCommand.HOLD_GROUND)
                    : new Decision(RecruitTacticalCommand.FALL_BACK);
        }
        return switch (commander) {
            case GENERAL -> {
                // Under a GENERAL only knights and berserkers may charge, at a ratio of 0.90 or
                // more; everyone else, vanguards facing cavalry included, holds.
                if (rank == RecruitCombatClass.VANGUARD && hasCavalry) {
                    yield new Decision(RecruitTacticalCommand.HOLD_GROUND);
                }
                if (rank != RecruitCombatClass.KNIGHT && rank != RecruitCombatClass.LINE_BREAKER_BERSERKER) {
                    yield new Decision(RecruitTacticalCommand.HOLD_GROUND);
                }
                yield new Decision(powerRatio >= 0.90D ? RecruitTacticalCommand.CHARGE : RecruitTacticalCommand.HOLD_GROUND);
            }
            // An ADMIRAL sends every unit to charge, except an engineer with an enemy close, which
            // falls back.
            case ADMIRAL -> rank == RecruitCombatClass.ENGINEER && closeThreat
                    ? new Decision(RecruitTacticalCommand.FALL_BACK)
                    : new Decision(RecruitTacticalCommand.CHARGE);
            case COMMANDER -> {
                // A COMMANDER pulls ranged specialists back when an enemy is close to them, and
                // charges everyone else at 0.90 or better.
                if (closeThreat && isRangedSpecialist(unit)) {
                    yield new Decision(RecruitTacticalCommand.FALL_BACK);
                }
                yield new Decision(powerRatio >= 0.90D ? RecruitTacticalCommand.CHARGE : RecruitTacticalCommand.HOLD_GROUND);
            }
            case CAPTAIN -> {
                // A CAPTAIN holds vanguards against cavalry, sends berserkers at heavy infantry,
                // and charges the rest only at 1.05 or better. Example: a footman charges at 1.1
                // but holds at 1.0.
                if (rank == RecruitCombatClass.VANGUARD && hasCavalry) yield new Decision(RecruitTacticalCommand.HOLD_GROUND);
                if (rank == RecruitCombatClass.LINE_BREAKER_BERSERKER && hasHeavy) yield new Decision(RecruitTacticalCommand.CHARGE);
                yield new Decision(powerRatio >= 1.05D ? RecruitTacticalCommand.CHARGE : RecruitTacticalCommand.HOLD_GROUND);
            }
            default -> new Decision(RecruitTacticalCommand.HOLD_GROUND);
        };
    }

    /**
     * The tactical anchor, when set, is the defended ground; otherwise the commander's current
     * m_20183_() block, which moves with it.
     */
    private static BlockPos commandPost(RecruitEntity commander) {
        BlockPos anchor = commander.getTacticalAnchor();
        return anchor == null ? commander.m_20183_() : anchor;
    }

    /**
     * Horizontal squared distance to the centre of the block, ignoring height. Example: a position
     * at x 10.5, z 0.5 against block (0, y, 0) gives 100.
     */
    private static double horizontalDistanceSqr(Vec3 position, BlockPos center) {
        double dx = position.f_82479_ - (center.m_123341_() + 0.5D);
        double dz = position.f_82481_ - (center.m_123343_() + 0.5D);
        return dx * dx + dz * dz;
    }

    /** Front line point toward the enemy: 45% of its distance, clamped to 7..12 blocks from the post. */
    private static BlockPos defensiveFrontAnchor(BlockPos defendGround, LivingEntity enemy) {
        Vec3 ground = Vec3.m_82512_(defendGround);
        Vec3 toEnemy = enemy.m_20182_().m_82546_(ground);
        toEnemy = new Vec3(toEnemy.f_82479_, 0.0D, toEnemy.f_82481_);
        if (toEnemy.m_82556_() < 0.01D) toEnemy = new Vec3(0.0D, 0.0D, 1.0D);
        double distance = Math.sqrt(toEnemy.m_82556_());
        // Example: an enemy 30 blocks away gives 13.5, capped to 12; one 10 blocks away gives 4.5,
        // raised to 7, which puts the front past any enemy closer than 7.
        double advance = Math.min(12.0D, Math.max(7.0D, distance * 0.45D));
        Vec3 front = ground.m_82549_(toEnemy.m_82541_().m_82490_(advance));
        // Y is the post's height, not the enemy's.
        return BlockPos.m_274561_(front.f_82479_, defendGround.m_123342_(), front.f_82481_);
    }

    /**
     * Pulls the desired anchor back to within maxRadius (never more than
     * DEFEND_MAX_RADIUS) of the command post, horizontally.
     */
    private static BlockPos clampAnchorToDefendZone(BlockPos defendGround, BlockPos desired, double maxRadius) {
        if (desired == null) return defendGround;
        Vec3 ground = Vec3.m_82512_(defendGround);
        Vec3 point = Vec3.m_82512_(desired);
        Vec3 flat = new Vec3(point.f_82479_ - ground.f_82479_, 0.0D, point.f_82481_ - ground.f_82481_);
        double max = Math.max(0.0D, Math.min(DEFEND_MAX_RADIUS, maxRadius));
        // An offset within the limit, or one so small it has no direction, is returned unchanged.
        if (flat.m_82556_() <= max * max || flat.m_82556_() < 0.0001D) return desired;
        // Example: a point 30 blocks east with a limit of 18 becomes the point 18 blocks east of
        // the post, keeping the desired Y.
        Vec3 clamped = ground.m_82549_(flat.m_82541_().m_82490_(max));
        return BlockPos.m_274561_(clamped.f_82479_, desired.m_123342_(), clamped.f_82481_);
    }

    /**
     * True only if the class permits bows or crossbows and the unit has one in its main hand or
     * storage, as judged by RecruitWeaponCompat.
     */
    private static boolean hasUsableRangedWeapon(RecruitEntity unit) {
        RecruitCombatClass rank = unit.getRecruitCombatClass();
        if (!rank.allowsBowWeapon() && !rank.allowsCrossbowWeapon()) return false;
        return unit.hasMainHandOrStorageItem(stack ->
                RecruitWeaponCompat.isBow(stack) || RecruitWeaponCompat.isCrossbow(stack));
    }

    /**
     * Compares against the squared range, stops at the first enemy inside it, and is false for an
     * empty list.
     */
    private static boolean hasThreatWithin(LivingEntity unit, List<LivingEntity> enemies, double range) {
        double rangeSqr = range * range;
        for (LivingEntity enemy : enemies) {
            if (unit.m_20280_(enemy) <= rangeSqr) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for an empty list; on equal distances the earlier entry wins.
     */
    private static LivingEntity nearestTo(LivingEntity source, List<LivingEntity> entities) {
        LivingEntity selected = null;
        double closest = Double.MAX_VALUE;
        for (LivingEntity entity : entities) {
            double distance = source.m_20280_(entity);
            if (distance < closest) {
                closest = distance;
                selected = entity;
            }
        }
        return selected;
    }

    /**
     * Allies share a non-null owner UUID, or the commander's owner player, when getOwnerPlayer
     * returns one, is allowed by FactionService to command the unit.
     */
    private static boolean areAllies(RecruitEntity commander, RecruitEntity unit) {
        if (commander.getOwnerUUID() != null && commander.getOwnerUUID().equals(unit.getOwnerUUID())) {
            return true;
        }
        ServerPlayer owner = commander.getOwnerPlayer();
        return owner != null && FactionService.canCommandRecruit(owner, unit);
    }

    /**
     * Order matters: the commander itself, dead entities and combat allies are never threats, even
     * if they target the commander, and players for which m_7500_() or m_5833_() holds are skipped
     * next. After that any one of automatic hostility, targeting the commander, faction war, or
     * WAR stance against recruits and players is enough.
     */
    private static boolean isThreat(RecruitEntity commander, LivingEntity entity) {
        if (entity == commander || !entity.m_6084_() || FactionService.areCombatAllies(commander, entity)) {
            return false;
        }
        if (entity instanceof Player player && (player.m_7500_() || player.m_5833_())) {
            return false;
        }
        if (RecruitEntity.isAutomaticHostile(entity)) {
            return true;
        }
        if (entity instanceof Mob mob && mob.m_5448_() == commander) {
            return true;
        }
        if (FactionService.areFactionsAtWar(commander, entity)) {
            return true;
        }
        return commander.getCombatStance() == RecruitCombatStance.WAR
                && (entity instanceof RecruitEntity || entity instanceof Player);
    }

    /**
     * Scales base power by the single best counter bonus the unit has against any enemy, never
     * below 1. Example: base 20 for heavy infantry facing cavalry gives 24.
     */
    private static double combatPower(RecruitEntity unit, List<LivingEntity> enemies) {
        double base = combatPower(unit);
        double counter = 1.0D;
        for (LivingEntity enemy : enemies) {
            counter = Math.max(counter, counterMultiplier(unit, enemy));
        }
        return base * counter;
    }

    /**
     * Example: m_21233_() of 20, attack 5 and armor 10 give 9 + 8 + 7 = 24; at half health the
     * factor 0.35 + 0.325 = 0.675 yields 16.2. A missing attack attribute counts as 2, cavalry
     * gains 15%, and every entity is worth at least 1.
     */
    private static double combatPower(LivingEntity entity) {
        double hp = healthRatio(entity);
        double attack = entity.m_21051_(Attributes.f_22281_) == null ? 2.0D : entity.m_21133_(Attributes.f_22281_);
        double armor = entity.m_21230_();
        double raw = entity.m_21233_() * 0.45D + attack * 1.6D + armor * 0.7D;
        raw *= 0.35D + hp * 0.65D;
        if (isCavalry(entity)) {
            raw *= 1.15D;
        }
        return Math.max(1.0D, raw);
    }

    /**
     * Returns the enemy with the highest targetScore, keeping the first on ties, or null for an
     * empty list.
     */
    private static LivingEntity selectPreferredTarget(RecruitEntity unit, List<LivingEntity> enemies) {
        LivingEntity best = null;
        double bestScore = -Double.MAX_VALUE;
        for (LivingEntity enemy : enemies) {
            double score = targetScore(unit, enemy);
            if (score > bestScore) {
                bestScore = score;
                best = enemy;
            }
        }
        return best;
    }

    /**
     * The counter multiplier is worth 100 points per unit, distance costs 0.75 per block, and some
     * classes add a preference bonus. Example: at multiplier 1, a vanguard scores cavalry 10
     * blocks away at 100 - 7.5 + 35 = 127.5, ahead of another enemy 4 blocks away at 97.
     */
    private static double targetScore(RecruitEntity unit, LivingEntity enemy) {
        double score = counterMultiplier(unit, enemy) * 100.0D - Math.sqrt(unit.m_20280_(enemy)) * 0.75D;
        RecruitCombatClass rank = unit.getRecruitCombatClass();
        RecruitCombatClass.UnitFamily family = familyOf(enemy);
        if (rank == RecruitCombatClass.VANGUARD && family == RecruitCombatClass.UnitFamily.CAVALRY) score += 35.0D;
        if (rank == RecruitCombatClass.KNIGHT && family == RecruitCombatClass.UnitFamily.RANGED) score += 35.0D;
        if (rank == RecruitCombatClass.LINE_BREAKER_BERSERKER && family == RecruitCombatClass.UnitFamily.HEAVY_INFANTRY) score += 35.0D;
        if ((rank == RecruitCombatClass.BOWMAN || rank == RecruitCombatClass.CROSSBOWMAN
                || rank == RecruitCombatClass.LONGBOWMAN) && family == RecruitCombatClass.UnitFamily.HEAVY_INFANTRY) score += 20.0D;
        return score;
    }

    /**
     * Counter table: heavy infantry beats cavalry, cavalry beats ranged, ranged beats heavy
     * infantry, each at 1.20; after those, a berserker against a vanguard recruit gets 1.25. A
     * victim with no family, and every other pairing, gives 1.0.
     */
    public static double counterMultiplier(RecruitEntity attacker, LivingEntity victim) {
        RecruitCombatClass.UnitFamily attack = attacker.getRecruitCombatClass().unitFamily();
        RecruitCombatClass.UnitFamily defense = familyOf(victim);
        if (defense == null) {
            return 1.0D;
        }
        if (attack == RecruitCombatClass.UnitFamily.HEAVY_INFANTRY
                && defense == RecruitCombatClass.UnitFamily.CAVALRY) return 1.20D;
        if (attack == RecruitCombatClass.UnitFamily.CAVALRY
                && defense == RecruitCombatClass.UnitFamily.RANGED) return 1.20D;
        if (attack == RecruitCombatClass.UnitFamily.RANGED
                && defense == RecruitCombatClass.UnitFamily.HEAVY_INFANTRY) return 1.20D;
        if (attacker.getRecruitCombatClass() == RecruitCombatClass.LINE_BREAKER_BERSERKER
                && victim instanceof RecruitEntity victimRecruit
                && victimRecruit.getRecruitCombatClass() == RecruitCombatClass.VANGUARD) return 1.25D;
        return 1.0D;
    }

    /**
     * Only combat-profession recruits, and a Horse whose m_146895_() is a recruit, have a family;
     * every other entity returns null and gets no counter bonus.
     */
    private static RecruitCombatClass.UnitFamily familyOf(LivingEntity entity) {
        if (entity instanceof RecruitEntity recruit && recruit.getRecruitProfession().isCombat()) {
            return recruit.getRecruitCombatClass().unitFamily();
        }
        if (entity instanceof Horse horse && horse.m_146895_() instanceof RecruitEntity) {
            return RecruitCombatClass.UnitFamily.CAVALRY;
        }
        return null;
    }

    private static boolean isCavalry(LivingEntity entity) {
        RecruitCombatClass.UnitFamily family = familyOf(entity);
        return family == RecruitCombatClass.UnitFamily.CAVALRY
                || (entity instanceof Horse horse && horse.m_146895_() instanceof RecruitEntity);
    }

    /**
     * Returns a point the given distance from the commander directly away from the enemy, at the
     * commander's Y; when both stand on the same spot it uses +X.
     */
    private static BlockPos fallbackAnchor(RecruitEntity commander, LivingEntity enemy, double distance) {
        Vec3 away = commander.m_20182_().m_82546_(enemy.m_20182_());
        away = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
        if (away.m_82556_() < 0.01D) {
            away = new Vec3(1.0D, 0.0D, 0.0D);
        }
        Vec3 target = commander.m_20182_().m_82549_(away.m_82541_().m_82490_(distance));
        return BlockPos.m_274561_(target.f_82479_, commander.m_20186_(), target.f_82481_);
    }

    /**
     * The denominator is floored at 1 so a zero m_21233_() cannot divide by zero.
     */
    private static double healthRatio(LivingEntity entity) {
        return entity.m_21223_() / Math.max(1.0D, entity.m_21233_());
    }

    /**
     * The UUID hash offsets each commander's log tick; floorMod keeps a negative sum in range, and
     * the interval is floored at 1.
     */
    private static boolean isLogTick(RecruitEntity commander, int interval) {
        return Math.floorMod(commander.f_19797_ + commander.m_20148_().hashCode(), Math.max(1, interval)) == 0;
    }

    /**
     * Two decimals for logging, e.g. 0.756 becomes 0.76.
     */
    private static double rounded(double value) {
        return Math.round(value * 100.0D) / 100.0D;
    }

    /**
     * Log label of entity type, id and block position, or none.
     */
    private static String describe(LivingEntity entity) {
        if (entity == null) return "none";
        return entity.m_6095_().toString() + "#" + entity.m_19879_() + "@" + entity.m_20183_();
    }

    /**
     * Internal formation kinds; applyCommanderFormation maps each to a RecruitFormation, SQUARE to
     * SHIELD_WALL and SKEIN to WEDGE.
     */
    private enum BattleFormation {
        LINE,
        SQUARE,
        SKEIN,
        LOOSE,
        SCATTER
    }

    /**
     * Enemy layouts from analyzeEnemyShape; only ENCIRCLING and LINE change the chosen formation
     * directly.
     */
    private enum EnemyShape {
        LINE,
        MASS,
        ENCIRCLING,
        SCATTERED
    }

    /**
     * Wraps the single command chosen by roleDecision.
     */
    private record Decision(RecruitTacticalCommand command) {
    }

    /**
     * Which stances applyAdaptivePolicy set, tallied for the decision log.
     */
    private record PolicyResult(boolean shieldUp, boolean rangedOnly, boolean meleeOnly) {
    }
}
