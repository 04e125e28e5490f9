/*
 * Sorts each recruit into a distance tier from its squared distance to the nearest player, and
 * decides per workload whether a recurring AI cycle runs on the current tick. The run interval is
 * the largest of three values: a distance-tier interval, an adaptive army interval and a
 * server-load interval. The army interval depends on how many active recruits of the same kind
 * (combat or non-combat) share the level. The server-load interval comes from an exponentially
 * smoothed server tick duration. Units are staggered by `f_19797_` plus the hash of `m_20148_()`,
 * so equal intervals do not all fire on the same tick. Skip and unloaded-path counts accumulate in
 * static fields until `consumeCounters` reads and zeroes them. Army counts are cached per level
 * for 20 game ticks.
 */
package com.nortavex.diagnostic;

import com.nortavex.config.ServerConfig;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.event.PersistentUnitActivityService;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Distance classifier used only to throttle recurring AI work.
 */
public final class DistantUnitOptimizer {
    public static final int VFH_PROTECTED_PATCH_REVISION = 119;

    public enum Tier { FULL, REDUCED, DISTANT, DORMANT }
    public enum Workload { COMBAT, WORK, STORAGE, COMMAND, MOUNT, PASSIVE }
    public enum ServerLoadTier { NORMAL, LIGHT, HEAVY, CRITICAL }

    public record CounterSnapshot(long combatSkipped, long workSkipped, long storageSkipped,
            long commandSkipped, long mountSkipped, long passiveSkipped,
            long adaptiveArmySkipped, long serverLoadSkipped, long unloadedPathRejects) {}

    /**
     * Per-workload skip counts, plus counts of skips caused mainly by the army interval or the
     * load interval; `consumeCounters` reads and zeroes all of them.
     */
    private static long combatSkipped;
    private static long workSkipped;
    private static long storageSkipped;
    private static long commandSkipped;
    private static long mountSkipped;
    private static long passiveSkipped;
    private static long adaptiveArmySkipped;
    private static long serverLoadSkipped;
    private static long unloadedPathRejects;
    /**
     * Exponential moving average of server tick time in milliseconds; it starts at 50 and is
     * overwritten by the first real sample.
     */
    private static double smoothedServerTickMs = 50.0D;
    /**
     * Number of samples recorded so far; `serverLoadTier` stays NORMAL until 20 have been seen.
     */
    private static long observedServerTicks;
    /**
     * Weak keys let an entry be dropped once its level is no longer strongly reachable; a value is
     * a snapshot of active counts stamped with the game time it was built at.
     */
    private static final Map<ServerLevel, ArmyLoadSnapshot> ARMY_LOAD_CACHE =
            new WeakHashMap<>();

    private DistantUnitOptimizer() {}

    /**
     * Returns FULL for null or when optimization is off. Squared distance is compared with squared
     * radii, so no square root is needed. The radii are normalized so that full <= reduced <=
     * dormant. Example: radii 32/64/128 and a distance of 80 blocks give 6400, which is above 4096
     * and at most 16384, so the tier is DISTANT.
     */
    public static Tier tierFor(RecruitEntity recruit) {
        if (recruit == null || !ServerConfig.DISTANT_UNIT_OPTIMIZATION_ENABLED.get()) return Tier.FULL;
        // Persistent units never drop below the DISTANT tier.
        boolean persistent = PersistentUnitActivityService.keepsActive(recruit);
        double distanceSqr = recruit.getPerformanceNearestPlayerDistanceSqr();
        int full = normalizedFullRadius();
        int reduced = normalizedReducedRadius(full);
        int dormant = normalizedDormantRadius(reduced);
        // Each radius is cast to double before squaring, so large configured radii cannot overflow
        // int.
        if (distanceSqr <= (double) full * full) return Tier.FULL;
        if (distanceSqr <= (double) reduced * reduced) return Tier.REDUCED;
        if (distanceSqr <= (double) dormant * dormant) return Tier.DISTANT;
        return persistent ? Tier.DISTANT : Tier.DORMANT;
    }

    /**
     * Ignores non-positive durations. Example: with a smoothed value of 50 ms and a sample of 150
     * ms, the new value is 0.9*50 + 0.1*150 = 60 ms.
     */
    public static void recordServerTickDurationNs(long durationNs) {
        if (durationNs <= 0L) return;
        // Caps a single sample at 2000 ms, so one long stall moves the average by at most 200 ms.
        double durationMs = Math.min(2_000.0D, durationNs / 1_000_000.0D);
        if (observedServerTicks == 0L) smoothedServerTickMs = durationMs;
        else smoothedServerTickMs = smoothedServerTickMs * 0.90D + durationMs * 0.10D;
        observedServerTicks++;
    }

    public static double smoothedServerTickMs() { return smoothedServerTickMs; }

    public static ServerLoadTier serverLoadTier() {
        // Reports NORMAL while throttling is off or fewer than 20 samples exist, so early samples
        // cannot throttle anything yet.
        if (!ServerConfig.SERVER_LOAD_THROTTLING_ENABLED.get() || observedServerTicks < 20L) return ServerLoadTier.NORMAL;
        // Thresholds are forced to be non-decreasing, with light at least 50 ms. Example:
        // configured 40/30/100 become 50/50/100; a smoothed 55 ms is below critical but meets
        // heavy, so the tier is HEAVY.
        double light = Math.max(50.0D, ServerConfig.SERVER_LOAD_LIGHT_THRESHOLD_MS.get());
        double heavy = Math.max(light, ServerConfig.SERVER_LOAD_HEAVY_THRESHOLD_MS.get());
        double critical = Math.max(heavy, ServerConfig.SERVER_LOAD_CRITICAL_THRESHOLD_MS.get());
        if (smoothedServerTickMs >= critical) return ServerLoadTier.CRITICAL;
        if (smoothedServerTickMs >= heavy) return ServerLoadTier.HEAVY;
        if (smoothedServerTickMs >= light) return ServerLoadTier.LIGHT;
        return ServerLoadTier.NORMAL;
    }

    /**
     * Returns false for null or when `m_6084_()` is false, and true whenever optimization is off.
     * Otherwise the result depends on tier, stagger and the three intervals.
     */
    public static boolean shouldRun(RecruitEntity recruit, Workload workload) {
        if (recruit == null || !recruit.m_6084_()) return false;
        if (!ServerConfig.DISTANT_UNIT_OPTIMIZATION_ENABLED.get()) return true;
        // While the work resume boost is active, work and storage cycles run immediately.
        if ((workload == Workload.WORK || workload == Workload.STORAGE)
                && recruit.isWorkResumeBoostActive()) return true;
        Tier tier = tierFor(recruit);
        int adaptiveInterval = adaptiveArmyInterval(recruit, workload);
        int loadInterval = serverLoadInterval(recruit, workload);
        // For a dormant unit the load interval is not consulted at all.
        if (tier == Tier.DORMANT) {
            // Dormant units only run combat or mount work during a live combat emergency,
            // still capped by the adaptive army interval.
            if ((workload == Workload.COMBAT || workload == Workload.MOUNT)
                    && ServerConfig.DISTANT_COMBAT_EMERGENCY_OVERRIDE.get()
                    && recruit.hasPerformanceCombatEmergency()) {
                // The emergency interval is at most 5 and at most the reduced interval. The
                // adaptive interval can only shorten it further when it is above 1.
                int interval = Math.min(5, normalizedReducedInterval());
                if (adaptiveInterval > 1) interval = Math.min(interval, adaptiveInterval);
                return staggered(recruit, Math.max(1, interval));
            }
            // A dormant skip counts only toward its workload, never toward the army or load
            // counters.
            recordSkip(workload);
            return false;
        }
        int distanceInterval = switch (tier) {
            case FULL -> 1;
            case REDUCED -> normalizedReducedInterval();
            case DISTANT, DORMANT -> normalizedDistantInterval();
        };
        // The largest interval wins. Example: REDUCED interval 4, adaptive 6 and load 2 give 6.
        int interval = Math.max(distanceInterval, Math.max(adaptiveInterval, loadInterval));
        boolean run = staggered(recruit, interval);
        if (!run) {
            recordSkip(workload);
            // A skip is charged to the army or the load interval only when that interval exceeded
            // the distance interval and was at least the other one. Ties charge both: distance 4
            // with adaptive 6 and load 6 increments both counters.
            if (adaptiveInterval > distanceInterval && adaptiveInterval >= loadInterval) adaptiveArmySkipped++;
            if (loadInterval > distanceInterval && loadInterval >= adaptiveInterval) serverLoadSkipped++;
        }
        return run;
    }

    /** Interval for boat searches, widened by distance tier, army size and server load. */
    public static int boatSearchInterval(RecruitEntity recruit, int baseInterval) {
        int base = Math.max(1, baseInterval);
        if (recruit == null || !ServerConfig.DISTANT_UNIT_OPTIMIZATION_ENABLED.get()) return base;
        int distance = switch (tierFor(recruit)) {
            case FULL -> 1;
            case REDUCED -> normalizedReducedInterval();
            case DISTANT, DORMANT -> normalizedDistantInterval();
        };
        int load = switch (serverLoadTier()) {
            case NORMAL -> base;
            case LIGHT -> Math.max(base, 10);
            case HEAVY -> Math.max(base, 20);
            case CRITICAL -> Math.max(base, 40);
        };
        return Math.max(base, Math.max(distance, Math.max(
                adaptiveArmyInterval(recruit, Workload.MOUNT), load)));
    }

    /**
     * Fires on exactly one residue per interval, unlike the two-tick window of `staggered`. A
     * dormant unit with no emergency is stopped by `mayContinue`, which also counts one mount
     * skip.
     */
    public static boolean isBoatSearchTick(RecruitEntity recruit, int baseInterval) {
        if (recruit == null || !recruit.m_6084_()) return false;
        if (!mayContinue(recruit, Workload.MOUNT)) return false;
        int interval = boatSearchInterval(recruit, baseInterval);
        // `floorMod` keeps the remainder non-negative even when the hash is negative.
        return Math.floorMod(recruit.f_19797_ + recruit.m_20148_().hashCode(), interval) == 0;
    }

    /** Prevent dormant units from continuing AI work unless a live combat emergency applies. */
    public static boolean mayContinue(RecruitEntity recruit, Workload workload) {
        if (recruit == null || !recruit.m_6084_()) return false;
        if (!ServerConfig.DISTANT_UNIT_OPTIMIZATION_ENABLED.get()) return true;
        if ((workload == Workload.WORK || workload == Workload.STORAGE) && recruit.isWorkResumeBoostActive()) return true;
        if (tierFor(recruit) != Tier.DORMANT) return true;
        if ((workload == Workload.COMBAT || workload == Workload.MOUNT)
                && ServerConfig.DISTANT_COMBAT_EMERGENCY_OVERRIDE.get()
                && recruit.hasPerformanceCombatEmergency()) return true;
        recordSkip(workload);
        return false;
    }

    public static boolean isAiDestinationLoaded(ServerLevel level,
            BlockPos destination) {
        // Null arguments return false even when the loaded-chunk rule is off.
        if (level == null || destination == null) return false;
        if (!ServerConfig.LOADED_CHUNKS_ONLY_AI.get()) return true;
        boolean loaded = level.m_46805_(destination);
        // Each unloaded destination adds one to `unloadedPathRejects`.
        if (!loaded) unloadedPathRejects++;
        return loaded;
    }

    /**
     * Sample every chunk crossed by a direct path request.  The sample is conservative (one probe
     * per crossed chunk) and keeps the start's Y level, clamped to the build height, as the path
     * corridor's representative plane.
     */
    public static boolean isAiPathCorridorLoaded(ServerLevel level,
            BlockPos start, BlockPos destination) {
        // Null arguments return false before the config check.
        if (level == null || start == null || destination == null) return false;
        if (!ServerConfig.LOADED_CHUNKS_ONLY_AI.get()) return true;
        // An arithmetic shift by 4 floors to the chunk coordinate, including for negatives: block
        // -1 gives chunk -1.
        int startChunkX = start.m_123341_() >> 4;
        int startChunkZ = start.m_123343_() >> 4;
        int endChunkX = destination.m_123341_() >> 4;
        int endChunkZ = destination.m_123343_() >> 4;
        int dx = endChunkX - startChunkX;
        int dz = endChunkZ - startChunkZ;
        // Takes one probe per step of the larger chunk delta along a straight line. Example: from
        // chunk (0,0) to (3,1) there are 3 samples at t = 0, 1/3, 2/3 and 1, probing chunks (0,0),
        // (1,0), (2,1) and (3,1).
        int samples = Math.max(Math.abs(dx), Math.abs(dz));
        int sampleY = Math.max(level.m_141937_() + 1, Math.min(level.m_151558_() - 2, start.m_123342_()));
        for (int i = 0; i <= samples; i++) {
            double t = samples == 0 ? 0.0D : (double) i / (double) samples;
            int chunkX = startChunkX + (int) Math.round(dx * t);
            int chunkZ = startChunkZ + (int) Math.round(dz * t);
            // Probes block offset 8 inside each chunk, the middle column of the chunk.
            BlockPos probe = new BlockPos(
                    (chunkX << 4) + 8, sampleY, (chunkZ << 4) + 8);
            // The first unloaded probe ends the scan and counts one reject, however many chunks
            // are left.
            if (!level.m_46805_(probe)) {
                unloadedPathRejects++;
                return false;
            }
        }
        return true;
    }

    /** Widens a unit's existing cycle interval by distance tier, army size and server load. */
    public static int adjustActiveInterval(RecruitEntity recruit, int baseInterval) {
        // Returns a widened interval rather than a run decision, and uses COMMAND for the army and
        // load parts. Example: base 10 in the DISTANT tier with interval 20 under HEAVY load
        // (COMMAND gives 1) returns max(20, adaptive, 1).
        int base = Math.max(1, baseInterval);
        if (recruit == null || !ServerConfig.DISTANT_UNIT_OPTIMIZATION_ENABLED.get()) return base;
        int distanceInterval = switch (tierFor(recruit)) {
            case FULL -> base;
            case REDUCED -> Math.max(base, normalizedReducedInterval());
            case DISTANT, DORMANT -> Math.max(base, normalizedDistantInterval());
        };
        int adaptiveInterval = adaptiveArmyInterval(recruit, Workload.COMMAND);
        int loadInterval = serverLoadInterval(recruit, Workload.COMMAND);
        return Math.max(distanceInterval, Math.max(adaptiveInterval, loadInterval));
    }


    /**
     * All three counts come from the shared snapshot, so they agree with each other for the same
     * tick; they are 0 for a null level or when adaptive throttling is off.
     */
    public static int activeArmyCount(ServerLevel level) {
        return armyLoad(level).activeRecruitCount();
    }

    public static int activeCombatantCount(ServerLevel level) {
        return armyLoad(level).activeCombatantCount();
    }

    public static int activeWorkerCount(ServerLevel level) {
        return armyLoad(level).activeWorkerCount();
    }

    private static ArmyLoadSnapshot armyLoad(ServerLevel level) {
        if (level == null || !ServerConfig.ADAPTIVE_ARMY_THROTTLING_ENABLED.get()) {
            // This zero snapshot is returned without being cached.
            return new ArmyLoadSnapshot(0L, 0, 0, 0);
        }
        long now = level.m_46467_();
        ArmyLoadSnapshot cached = ARMY_LOAD_CACHE.get(level);
        // The cache is valid while 0 <= now - gameTime < 20. A game time that moved backwards
        // forces a rebuild.
        if (cached != null && now >= cached.gameTime() && now - cached.gameTime() < 20L) return cached;
        int full = normalizedFullRadius();
        int reduced = normalizedReducedRadius(full);
        // "Active" means within the reduced radius, or kept active by
        // `PersistentUnitActivityService` regardless of distance.
        double activeDistanceSqr = (double) reduced * (double) reduced;
        int activeRecruits = 0;
        int activeCombatants = 0;
        int activeWorkers = 0;
        // Full pass over `m_8583_()`, run at most once per 20 game ticks per level while the cache
        // holds.
        for (Entity entity : level.m_8583_()) {
            if (!(entity instanceof RecruitEntity recruit) || !recruit.m_6084_()) continue;
            if (!PersistentUnitActivityService.keepsActive(recruit)
                    && recruit.getPerformanceNearestPlayerDistanceSqr() > activeDistanceSqr) continue;
            activeRecruits++;
            // Every counted recruit is either a combatant or a worker, so the two counts sum to
            // the recruit total.
            if (recruit.getRecruitProfession().isCombat()) activeCombatants++;
            else activeWorkers++;
        }
        ArmyLoadSnapshot snapshot = new ArmyLoadSnapshot(now, activeRecruits, activeCombatants, activeWorkers);
        ARMY_LOAD_CACHE.put(level, snapshot);
        return snapshot;
    }

    /**
     * Returns 1, meaning no widening, when the recruit is null, is not in a ServerLevel, or
     * throttling is off. The count compared is only that of the recruit's own kind.
     */
    private static int adaptiveArmyInterval(RecruitEntity recruit, Workload workload) {
        if (recruit == null || !(recruit.m_9236_() instanceof ServerLevel level)
                || !ServerConfig.ADAPTIVE_ARMY_THROTTLING_ENABLED.get()) return 1;
        // Non-combat units on a Work order keep full cadence for work and storage cycles.
        if (!recruit.getRecruitProfession().isCombat() && recruit.getRecruitOrder() == RecruitOrder.WORK
                && (workload == Workload.WORK || workload == Workload.STORAGE)) return 1;
        int active = recruit.getRecruitProfession().isCombat()
                ? activeCombatantCount(level) : activeWorkerCount(level);
        int mediumThreshold = Math.max(1, ServerConfig.ADAPTIVE_ARMY_MEDIUM_THRESHOLD.get());
        // The heavy threshold is kept strictly above the medium one.
        int heavyThreshold = Math.max(mediumThreshold + 1, ServerConfig.ADAPTIVE_ARMY_HEAVY_THRESHOLD.get());
        // Example: medium 50, heavy 150, medium interval 3, heavy interval 6. At 100 active
        // combatants base is 3; at 200 it is 6. WORK or STORAGE then doubles this, capped at 200.
        if (active <= mediumThreshold) return 1;
        int base = active <= heavyThreshold
                ? Math.max(2, ServerConfig.ADAPTIVE_ARMY_MEDIUM_INTERVAL_TICKS.get())
                : Math.max(2, ServerConfig.ADAPTIVE_ARMY_HEAVY_INTERVAL_TICKS.get());
        // Keep a live close-combat emergency responsive without letting it reserve full cadence for
        // every recruit on a very large battlefield.
        if (workload == Workload.COMBAT && recruit.hasPerformanceCombatEmergency()) {
            // Caps an emergency combat cycle at 2 rather than 1.
            return Math.min(base, 2);
        }
        return switch (workload) {
            case COMBAT, COMMAND, MOUNT -> base;
            case WORK, STORAGE, PASSIVE -> Math.min(200, base * 2);
        };
    }

    /**
     * Uses a fixed table by tier and workload; COMMAND and MOUNT are never widened. A null
     * workload or a combat or mount emergency returns 1. The inner NORMAL case only keeps the
     * switch exhaustive.
     */
    private static int serverLoadInterval(RecruitEntity recruit, Workload workload) {
        ServerLoadTier tier = serverLoadTier();
        if (tier == ServerLoadTier.NORMAL || workload == null) return 1;
        if ((workload == Workload.COMBAT || workload == Workload.MOUNT)
                && recruit != null && recruit.hasPerformanceCombatEmergency()) {
            return 1;
        }
        return switch (tier) {
            case NORMAL -> 1;
            case LIGHT -> switch (workload) {
                case COMBAT, COMMAND, MOUNT -> 1;
                case WORK, STORAGE, PASSIVE -> 2;
            };
            case HEAVY -> switch (workload) {
                case COMBAT -> 2;
                case COMMAND, MOUNT -> 1;
                case WORK, STORAGE -> 4;
                case PASSIVE -> 8;
            };
            case CRITICAL -> switch (workload) {
                case COMBAT -> 3;
                case COMMAND, MOUNT -> 1;
                case WORK, STORAGE -> 8;
                case PASSIVE -> 20;
            };
        };
    }

    /**
     * Values are copied before zeroing, so each snapshot covers the window since the previous
     * call.
     */
    public static CounterSnapshot consumeCounters() {
        CounterSnapshot snapshot = new CounterSnapshot(combatSkipped, workSkipped, storageSkipped,
                commandSkipped, mountSkipped, passiveSkipped, adaptiveArmySkipped,
                serverLoadSkipped, unloadedPathRejects);
        combatSkipped = 0L;
        workSkipped = 0L;
        storageSkipped = 0L;
        commandSkipped = 0L;
        mountSkipped = 0L;
        passiveSkipped = 0L;
        adaptiveArmySkipped = 0L;
        serverLoadSkipped = 0L;
        unloadedPathRejects = 0L;
        return snapshot;
    }

    /**
     * Runs when (`f_19797_` + hash of `m_20148_()`) mod interval is 0 or 1, which is two of every
     * interval values. Example: interval 10 and hash 5 run at `f_19797_` 35 (40 mod 10 = 0) but
     * not at 37 (42 mod 10 = 2).
     */
    private static boolean staggered(RecruitEntity recruit, int interval) {
        if (interval <= 1) return true;
        return Math.floorMod(recruit.f_19797_ + recruit.m_20148_().hashCode(), interval) < 2;
    }

    /**
     * A null workload records nothing.
     */
    private static void recordSkip(Workload workload) {
        if (workload == null) return;
        switch (workload) {
            case COMBAT -> combatSkipped++;
            case WORK -> workSkipped++;
            case STORAGE -> storageSkipped++;
            case COMMAND -> commandSkipped++;
            case MOUNT -> mountSkipped++;
            case PASSIVE -> passiveSkipped++;
        }
    }

    /**
     * The normalizers enforce full >= 1, reduced >= full and dormant >= reduced; `tierFor` depends
     * on this ordering.
     */
    private static int normalizedFullRadius() {
        return Math.max(1, ServerConfig.FULL_AI_RADIUS.get());
    }

    private static int normalizedReducedRadius(int full) {
        return Math.max(full, ServerConfig.REDUCED_AI_RADIUS.get());
    }

    private static int normalizedDormantRadius(int reduced) {
        return Math.max(reduced, ServerConfig.DORMANT_AI_RADIUS.get());
    }

    private static int normalizedReducedInterval() {
        return Math.max(1, ServerConfig.REDUCED_AI_INTERVAL_TICKS.get());
    }

    /**
     * The distant interval is never shorter than the reduced interval, which is at least 1.
     */
    private static int normalizedDistantInterval() {
        return Math.max(normalizedReducedInterval(), ServerConfig.DISTANT_AI_INTERVAL_TICKS.get());
    }

    /**
     * `gameTime` records when the counts were taken and drives the 20-tick cache check.
     */
    private record ArmyLoadSnapshot(long gameTime, int activeRecruitCount,
            int activeCombatantCount, int activeWorkerCount) {}
}
