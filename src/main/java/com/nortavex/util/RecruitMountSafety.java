/*
 * Decides whether a recruit may ride or switch to a target entity, performs the mount, and
 * periodically detaches recruits whose riding links have become inconsistent. Before calling
 * m_7998_, tryMount and transferMount run entity checks, a per-recruit retry cooldown and two
 * graph walks: the target's passenger tree breadth-first and its vehicle chain upward. After the
 * call, inspectCurrentMount verifies the result. tickValidate reuses that same post-mount check
 * every 20 ticks per recruit. Both cooldown maps are static and shared by every caller, and
 * NEXT_ABNORMAL_LOG_TICK entries are removed only by forgetRecruit.
 */
package com.nortavex.util;

import com.mojang.logging.LogUtils;
import com.nortavex.entity.RecruitEntity;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.Horse;

import org.slf4j.Logger;

/**
 * Guards recruit mounting without owning vehicle velocity, animation, or pathing.
 *
 * <p>Validates both the recruit's vehicle chain and the target's passenger tree, throttles repeated
 * attempts, and repairs only abnormal vanilla links.</p>
 */
public final class RecruitMountSafety {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Graph-walk limits: a vehicle chain may hold at most 32 entities counting its start, and a
     * passenger tree at most 128 nodes counting its root. Larger graphs are treated as unsafe
     * rather than walked further.
     */
    private static final int MAX_VEHICLE_DEPTH = 32;
    private static final int MAX_PASSENGER_NODES = 128;
    /**
     * Cooldowns are measured against the recruit's f_19797_ counter: 8 ticks after a normal mount
     * or dismount, 20 after a detach repair, and 40 between abnormal-state warnings for the same
     * recruit.
     */
    private static final int MOUNT_RETRY_COOLDOWN_TICKS = 8;
    private static final int REPAIR_COOLDOWN_TICKS = 20;
    private static final int ABNORMAL_LOG_COOLDOWN_TICKS = 40;
    /**
     * Maps a recruit UUID to the f_19797_ value before which tryMount refuses that recruit. An
     * entry is dropped once that tick is reached, by either tryMount or tickValidate.
     */
    private static final Map<UUID, Integer> NEXT_MOUNT_TICK = new ConcurrentHashMap<>();
    /**
     * Maps a recruit UUID to the tick before which tickValidate suppresses its INVALID warning for
     * that recruit.
     */
    private static final Map<UUID, Integer> NEXT_ABNORMAL_LOG_TICK = new ConcurrentHashMap<>();

    private RecruitMountSafety() {}

    /**
     * A null id is ignored. Without this call the log-throttle entry for a recruit stays in its
     * map indefinitely.
     */
    public static void forgetRecruit(UUID recruitId) {
        if (recruitId == null) {
            return;
        }
        NEXT_MOUNT_TICK.remove(recruitId);
        NEXT_ABNORMAL_LOG_TICK.remove(recruitId);
    }

    /**
     * Side-effect-free preview of tryMount: it applies the same rejections (dead, self, different
     * level, target riding something, recruit carrying passengers, unsafe graphs) without logging.
     * A recruit already riding the target counts as safe, and riding anything else is refused
     * before any graph walk. The retry cooldown is not consulted, so a true result can still be
     * refused by tryMount.
     */
    public static boolean isSafeMountCandidate(RecruitEntity recruit, Entity target) {
        if (recruit == null || target == null || !recruit.m_6084_() || !target.m_6084_()) {
            return false;
        }
        if (recruit == target || recruit.m_9236_() != target.m_9236_()) {
            return false;
        }
        if (target.m_20159_()) {
            return false;
        }
        if (recruit.m_20159_()) {
            return recruit.m_20202_() == target;
        }
        if (!recruit.m_20197_().isEmpty()) {
            return false;
        }
        // The recruit is passed as the forbidden node, so a recruit already somewhere under the
        // target fails here, before the target's own vehicle chain is walked.
        GraphCheck targetGraph = inspectPassengerTree(target, recruit);
        if (!targetGraph.safe()) {
            return false;
        }
        GraphCheck targetVehicleChain = inspectVehicleChain(target, recruit);
        return targetVehicleChain.safe();
    }

    /**
     * Checks whether a riding recruit may move from its current vehicle onto another target.
     */
    public static boolean isSafeTransferCandidate(RecruitEntity recruit, Entity target) {
        if (recruit == null || target == null || !recruit.m_6084_() || !target.m_6084_()) {
            return false;
        }
        if (recruit == target || recruit.m_9236_() != target.m_9236_()) {
            return false;
        }
        // A transfer requires the recruit to have a vehicle other than the target. Moving onto the
        // current vehicle is refused here, whereas tryMount treats it as success.
        if (!recruit.m_20159_() || recruit.m_20202_() == null || recruit.m_20202_() == target) {
            return false;
        }
        if (target.m_20159_()) {
            return false;
        }
        if (!recruit.m_20197_().isEmpty()) {
            return false;
        }
        GraphCheck targetGraph = inspectPassengerTree(target, recruit);
        if (!targetGraph.safe()) {
            return false;
        }
        GraphCheck targetVehicleChain = inspectVehicleChain(target, recruit);
        return targetVehicleChain.safe();
    }

    /**
     * Moves a riding recruit onto a new target. The recruit dismounts first, its retry cooldown is
     * cleared, and the mount goes through {@link #tryMount}.
     */
    public static boolean transferMount(RecruitEntity recruit, Entity target, boolean force, String source) {
        String tag = normalizeSource(source);
        // The candidate check runs before anything changes, so a refused transfer leaves the
        // recruit on its old vehicle.
        if (!isSafeTransferCandidate(recruit, target)) {
            logReject(recruit, target, tag, "unsafe-transfer-candidate");
            return false;
        }

        // Captured before the detach so the log line can still name the vehicle being left.
        Entity oldVehicle = recruit.m_20202_();
        recruit.m_8127_();
        // Cleared after the detach so no pending retry cooldown blocks the tryMount below. If
        // tryMount still refuses, the recruit is left with no vehicle.
        NEXT_MOUNT_TICK.remove(recruit.m_20148_());
        LOGGER.debug("[MountGraph][TRANSFER] source={} recruit={} from={} to={}",
                tag, recruit.m_20148_(), entityTag(oldVehicle), entityTag(target));
        // The source tag gains a suffix; for example, ORDER becomes ORDER_TRANSFER in tryMount's
        // log lines.
        return tryMount(recruit, target, force, tag + "_TRANSFER");
    }

    /**
     * Mounts the recruit on the target.
     * It rejects graph cycles/depth cycles and applies a shared retry cooldown across all callers.
     */
    public static boolean tryMount(RecruitEntity recruit, Entity target, boolean force, String source) {
        String tag = normalizeSource(source);
        // A null recruit or target returns false without logging; every later rejection logs its
        // reason through logReject.
        if (recruit == null || target == null) {
            return false;
        }
        if (!recruit.m_6084_() || !target.m_6084_()) {
            logReject(recruit, target, tag, "dead-entity");
            return false;
        }
        if (recruit == target) {
            logReject(recruit, target, tag, "self-mount");
            return false;
        }
        if (recruit.m_9236_() != target.m_9236_()) {
            logReject(recruit, target, tag, "different-level");
            return false;
        }
        if (target.m_20159_()) {
            logReject(recruit, target, tag, "target-is-itself-a-passenger");
            return false;
        }

        // An existing vehicle equal to the target reports success without mounting again or
        // touching the cooldown. Any other vehicle is a rejection, because switching vehicles goes
        // through transferMount instead.
        Entity currentVehicle = recruit.m_20202_();
        if (currentVehicle != null) {
            if (currentVehicle == target) {
                return true;
            }
            logReject(recruit, target, tag, "already-riding:" + entityTag(currentVehicle));
            return false;
        }
        if (!recruit.m_20197_().isEmpty()) {
            logReject(recruit, target, tag, "recruit-has-passengers:" + directPassengers(recruit));
            return false;
        }

        // Cooldown gate, checked only after the cheap entity checks. With an entry of 208 at
        // recruit tick 205, the call returns false and logs remainingTicks=3; at tick 208 or later
        // the entry is removed and the attempt proceeds.
        Integer nextTick = NEXT_MOUNT_TICK.get(recruit.m_20148_());
        if (nextTick != null) {
            if (recruit.f_19797_ < nextTick) {
                LOGGER.debug("[MountGraph][MOUNT-COOLDOWN] source={} recruit={} target={} remainingTicks={}",
                        tag, recruit.m_20148_(), target.m_20148_(), nextTick - recruit.f_19797_);
                return false;
            }
            NEXT_MOUNT_TICK.remove(recruit.m_20148_());
        }

        // Both walks run before m_7998_ is called, so a target whose tree already holds the
        // recruit, or an oversized graph, is refused without changing any riding state.
        GraphCheck targetGraph = inspectPassengerTree(target, recruit);
        if (!targetGraph.safe()) {
            logReject(recruit, target, tag, targetGraph.reason());
            return false;
        }
        GraphCheck targetVehicleChain = inspectVehicleChain(target, recruit);
        if (!targetVehicleChain.safe()) {
            logReject(recruit, target, tag, targetVehicleChain.reason());
            return false;
        }

        // force is passed through unchanged. A false result records no cooldown, so the next call
        // may retry immediately.
        boolean mounted = recruit.m_7998_(target, force);
        if (!mounted) {
            LOGGER.debug("[MountGraph][MOUNT-FAILED] source={} recruit={} target={} type={} force={} passengers={}",
                    tag, recruit.m_20148_(), target.m_20148_(), target.m_6095_(), force, directPassengers(target));
            return false;
        }

        // The cooldown is recorded before the post-mount inspection. For example, a mount at tick
        // 200 stores 208, which the failure branch below raises to 220.
        NEXT_MOUNT_TICK.put(recruit.m_20148_(), recruit.f_19797_ + MOUNT_RETRY_COOLDOWN_TICKS);
        // Re-inspects from the recruit's side: exactly one back-link from the new vehicle, an
        // acyclic vehicle chain, and a consistent passenger tree under that vehicle.
        GraphCheck current = inspectCurrentMount(recruit);
        if (!current.safe()) {
            // The mount succeeded but left a broken graph: detach and back off longer.
            Entity badVehicle = recruit.m_20202_();
            LOGGER.warn("[MountGraph][POST-MOUNT-INVALID] source={} recruit={} target={} reason={} chain={} targetPassengers={}",
                    tag, recruit.m_20148_(), target.m_20148_(), current.reason(), vehicleChain(recruit), directPassengers(target));
            recruit.m_8127_();
            NEXT_MOUNT_TICK.put(recruit.m_20148_(), recruit.f_19797_ + REPAIR_COOLDOWN_TICKS);
            LOGGER.warn("[MountGraph][POST-MOUNT-DETACH] source={} recruit={} previousVehicle={} vehicleAfter={}",
                    tag, recruit.m_20148_(), entityTag(badVehicle), entityTag(recruit.m_20202_()));
            return false;
        }

        // Apply horse armour only after vanilla ownership is confirmed.
        if (target instanceof Horse horse) {
            RecruitLoadoutHelper.syncMountedHorseArmor(recruit, horse);
        }

        LOGGER.debug("[MountGraph][MOUNT-OK] source={} recruit={} target={} type={} force={} chain={} passengers={}",
                tag, recruit.m_20148_(), target.m_20148_(), target.m_6095_(), force, vehicleChain(recruit), directPassengers(target));
        return true;
    }

    /** Cheap periodic audit; never invents ownership links and only repairs broken invariants. */
    public static void tickValidate(RecruitEntity recruit) {
        if (recruit == null || recruit.m_9236_().f_46443_ || !recruit.m_6084_()) {
            return;
        }
        // Staggered throttle: the audit runs once every 20 ticks per recruit, offset by the UUID
        // hash, and floorMod keeps the remainder non-negative for negative hashes. For example, a
        // hash of -3 runs at ticks 3, 23 and 43.
        if (Math.floorMod(recruit.f_19797_ + recruit.m_20148_().hashCode(), 20) != 0) {
            return;
        }

        // Expired cooldown entries are pruned here even for recruits that are not riding, so the
        // map does not keep stale ticks between mount attempts.
        Integer nextTick = NEXT_MOUNT_TICK.get(recruit.m_20148_());
        if (nextTick != null && recruit.f_19797_ >= nextTick) {
            NEXT_MOUNT_TICK.remove(recruit.m_20148_());
        }

        if (!recruit.m_20159_()) {
            return;
        }

        // Repair is a single detach plus a 20-tick cooldown; the recruit is not re-mounted
        // anywhere here.
        GraphCheck check = inspectCurrentMount(recruit);
        if (check.safe()) {
            return;
        }

        Entity vehicle = recruit.m_20202_();
        // The INVALID warning is limited to once per 40 ticks per recruit, while the REPAIRED
        // warning below is logged on every repair.
        if (shouldLogAbnormal(recruit)) {
            LOGGER.warn("[MountGraph][INVALID] recruit={} reason={} chain={} vehicle={} vehiclePassengers={}",
                    recruit.m_20148_(), check.reason(), vehicleChain(recruit), entityTag(vehicle), directPassengers(vehicle));
        }

        recruit.m_8127_();
        NEXT_MOUNT_TICK.put(recruit.m_20148_(), recruit.f_19797_ + REPAIR_COOLDOWN_TICKS);
        LOGGER.warn("[MountGraph][REPAIRED] recruit={} previousVehicle={} currentVehicle={} cooldownTicks={}",
                recruit.m_20148_(), entityTag(vehicle), entityTag(recruit.m_20202_()), REPAIR_COOLDOWN_TICKS);
    }

    /**
     * merge with Math::max never shortens an existing cooldown. After a repair stored 120 at tick
     * 100, a dismount noted at tick 101 computes 109 and the entry stays at 120.
     */
    public static void noteDismount(RecruitEntity recruit, String source) {
        if (recruit == null) {
            return;
        }
        int until = recruit.f_19797_ + MOUNT_RETRY_COOLDOWN_TICKS;
        NEXT_MOUNT_TICK.merge(recruit.m_20148_(), until, Math::max);
        LOGGER.debug("[MountGraph][DISMOUNT] source={} recruit={} cooldownTicks={}",
                normalizeSource(source), recruit.m_20148_(), MOUNT_RETRY_COOLDOWN_TICKS);
    }

    /**
     * A recruit with no vehicle passes unless its m_20159_ flag still reports riding, which is the
     * null-vehicle inconsistency.
     */
    private static GraphCheck inspectCurrentMount(RecruitEntity recruit) {
        Entity vehicle = recruit.m_20202_();
        if (vehicle == null) {
            return recruit.m_20159_() ? GraphCheck.fail("passenger-with-null-vehicle") : GraphCheck.ok();
        }
        if (vehicle == recruit) {
            return GraphCheck.fail("self-vehicle");
        }
        int directMatches = 0;
        // The vehicle must list the recruit exactly once among its direct passengers.
        for (Entity passenger : vehicle.m_20197_()) {
            if (passenger == recruit) {
                directMatches++;
            }
        }
        // Zero matches means the vehicle lost its back-link; two or more means the recruit is
        // listed more than once.
        if (directMatches != 1) {
            return GraphCheck.fail("vehicle-passenger-link-mismatch:matches=" + directMatches);
        }

        // The chain is walked from the recruit with no forbidden node, and the passenger tree from
        // the immediate vehicle only, not from the top of the chain.
        GraphCheck chain = inspectVehicleChain(recruit, null);
        if (!chain.safe()) {
            return chain;
        }
        return inspectPassengerTree(vehicle, null);
    }

    /**
     * Follows vehicle links upward, counting start itself. An identity set catches loops such as A
     * riding B riding A. Meeting forbidden anywhere, start included, means the target already sits
     * on the recruit. The depth check fails once a 33rd entity is reached.
     */
    private static GraphCheck inspectVehicleChain(Entity start, @Nullable Entity forbidden) {
        Set<Entity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        int depth = 0;
        for (Entity cursor = start; cursor != null; cursor = cursor.m_20202_()) {
            if (!seen.add(cursor)) {
                return GraphCheck.fail("vehicle-cycle:" + entityTag(cursor));
            }
            if (forbidden != null && cursor == forbidden) {
                return GraphCheck.fail("vehicle-chain-contains-recruit");
            }
            depth++;
            if (depth > MAX_VEHICLE_DEPTH) {
                return GraphCheck.fail("vehicle-chain-too-deep:" + depth);
            }
        }
        return GraphCheck.ok();
    }

    /**
     * Breadth-first walk down passenger lists from root. Each child must name its parent as
     * vehicle, must not be the forbidden recruit, and must appear only once by identity. Nodes are
     * counted as they are dequeued, so the 129th node fails the size limit. The root's own vehicle
     * link is not checked here.
     */
    private static GraphCheck inspectPassengerTree(Entity root, @Nullable RecruitEntity forbiddenRecruit) {
        if (root == null) {
            return GraphCheck.ok();
        }
        Set<Entity> seenIdentity = Collections.newSetFromMap(new IdentityHashMap<>());
        Map<UUID, Entity> seenUuid = new HashMap<>();
        ArrayDeque<Entity> queue = new ArrayDeque<>();
        seenIdentity.add(root);
        seenUuid.put(root.m_20148_(), root);
        queue.add(root);

        int visited = 0;
        while (!queue.isEmpty()) {
            Entity parent = queue.removeFirst();
            visited++;
            if (visited > MAX_PASSENGER_NODES) {
                return GraphCheck.fail("passenger-tree-too-large:" + visited);
            }
            for (Entity child : parent.m_20197_()) {
                if (child == null) {
                    return GraphCheck.fail("null-passenger");
                }
                if (child.m_20202_() != parent) {
                    return GraphCheck.fail("passenger-parent-link-mismatch:" + entityTag(child));
                }
                if (forbiddenRecruit != null && child == forbiddenRecruit) {
                    return GraphCheck.fail("target-tree-already-contains-recruit");
                }
                if (!seenIdentity.add(child)) {
                    return GraphCheck.fail("passenger-cycle-or-duplicate:" + entityTag(child));
                }
                // Because the identity check above has already passed, a non-null result here is
                // always a different object that carries the same UUID.
                Entity sameUuid = seenUuid.putIfAbsent(child.m_20148_(), child);
                if (sameUuid != null && sameUuid != child) {
                    return GraphCheck.fail("duplicate-passenger-uuid:" + child.m_20148_());
                }
                queue.addLast(child);
            }
        }
        return GraphCheck.ok();
    }

    /**
     * Returns true at most once per 40-tick window, and the window restarts only on a true result.
     * For example, true at tick 100 is followed by false until tick 140.
     */
    private static boolean shouldLogAbnormal(RecruitEntity recruit) {
        Integer until = NEXT_ABNORMAL_LOG_TICK.get(recruit.m_20148_());
        if (until != null && recruit.f_19797_ < until) {
            return false;
        }
        NEXT_ABNORMAL_LOG_TICK.put(recruit.m_20148_(), recruit.f_19797_ + ABNORMAL_LOG_COOLDOWN_TICKS);
        return true;
    }

    /**
     * Accepts a null recruit or target and prints null for them, so it works even when the entity
     * checks failed early.
     */
    private static void logReject(RecruitEntity recruit, Entity target, String source, String reason) {
        LOGGER.warn("[MountGraph][MOUNT-REJECT] source={} recruit={} target={} type={} reason={} recruitChain={} targetChain={} targetPassengers={}",
                source,
                recruit == null ? "null" : recruit.m_20148_(),
                target == null ? "null" : target.m_20148_(),
                target == null ? "null" : target.m_6095_(),
                reason,
                vehicleChain(recruit),
                vehicleChain(target),
                directPassengers(target));
    }

    /**
     * Renders up to 12 entities of the upward chain for logs. A repeated entity is printed once
     * more and marked, as in A -> B -> A [CYCLE]. A chain longer than 12 ends with -> ...
     */
    private static String vehicleChain(@Nullable Entity start) {
        if (start == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder();
        Set<Entity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Entity cursor = start;
        int depth = 0;
        while (cursor != null && depth < 12) {
            if (depth > 0) {
                out.append(" -> ");
            }
            out.append(entityTag(cursor));
            if (!seen.add(cursor)) {
                out.append(" [CYCLE]");
                break;
            }
            cursor = cursor.m_20202_();
            depth++;
        }
        if (cursor != null && depth >= 12) {
            out.append(" -> ...");
        }
        return out.toString();
    }

    /**
     * Lists at most 8 passenger tags; with 10 passengers the output ends with , ...+2.
     */
    private static String directPassengers(@Nullable Entity entity) {
        if (entity == null) {
            return "[]";
        }
        StringBuilder out = new StringBuilder("[");
        List<Entity> passengers = entity.m_20197_();
        int limit = Math.min(passengers.size(), 8);
        for (int i = 0; i < limit; i++) {
            if (i > 0) {
                out.append(", ");
            }
            out.append(entityTag(passengers.get(i)));
        }
        if (passengers.size() > limit) {
            out.append(", ...+").append(passengers.size() - limit);
        }
        return out.append(']').toString();
    }

    /**
     * The tag is the simple class name, the m_19879_ value and the UUID, for example Horse#42/
     * followed by the UUID.
     */
    private static String entityTag(@Nullable Entity entity) {
        if (entity == null) {
            return "none";
        }
        return entity.getClass().getSimpleName() + "#" + entity.m_19879_() + "/" + entity.m_20148_();
    }

    /**
     * Null or blank sources are logged as UNKNOWN.
     */
    private static String normalizeSource(@Nullable String source) {
        return source == null || source.isBlank() ? "UNKNOWN" : source;
    }

    /**
     * Outcome of a graph walk: the safe flag plus a reason string that is logged as-is. A passing
     * result carries the reason ok.
     */
    private record GraphCheck(boolean safe, String reason) {
        private static GraphCheck ok() {
            return new GraphCheck(true, "ok");
        }

        private static GraphCheck fail(String reason) {
            return new GraphCheck(false, reason);
        }
    }
}
