/*
 * Times every server tick and, when performance debugging is enabled in ServerConfig, writes a
 * multi-line diagnostic summary to the log after each full interval of measured ticks.
 * onServerTick pairs each START phase with its END phase to get a duration, adds it to window
 * accumulators, and calls logServerSummary when the interval is reached. The summary walks every
 * entity in every ServerLevel once, combines those counts with JVM heap and GC figures and with
 * counter snapshots from other services, and then stores per-entity and per-type baselines so the
 * next window can report entity churn. All state lives in static fields that are reset when the
 * config is disabled, when the server stops, or when a different server instance appears.
 */
package com.nortavex.diagnostic;

import com.nortavex.NortaVex;
import com.nortavex.config.ServerConfig;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.SiegeWeaponEntity;
import com.nortavex.entity.ai.CombatCandidateCache;
import com.nortavex.entity.ai.ManagedEggHatchService;
import com.nortavex.event.PersistentUnitActivityService;
import com.nortavex.event.RecruitProjectileCleanupEvents;
import com.nortavex.network.FactionDataPacket;
import com.nortavex.workarea.AnimalPenConfigSavedData;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "nortavex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PerformanceDebug {
    public static final int VFH_PROTECTED_PATCH_REVISION = 119;

    /**
     * Start time of the tick in progress; 0 means no START phase is pending, and onServerTick uses
     * that to skip an END with no matching START.
     */
    private static long serverTickStartNs;
    /**
     * Sum of measured tick durations in the current window, in nanoseconds, cleared after each
     * summary and whenever debugging is disabled.
     */
    private static long accumulatedTickNs;
    private static long maxTickNs;
    /**
     * Number of ticks in the current window; logServerSummary reads it as the divisor for the
     * average and logs it as intervalTicks.
     */
    private static int measuredTicks;
    /**
     * Game tick of the last chunk-pressure warning, passed to DiagnosticTiming.warningDue;
     * Long.MIN_VALUE marks that no warning has been issued for this server.
     */
    private static long lastChunkPressureWarningTick = Long.MIN_VALUE;
    /**
     * -1 means no GC baseline yet, so the first summary reports gcRuns=0 and gcTimeMs=0 instead of
     * the JVM's lifetime totals.
     */
    private static long lastGcCollectionCount = -1L;
    private static long lastGcCollectionTimeMs = -1L;
    /**
     * The server the baselines belong to; compared by reference in
     * resetEntityBaselineIfServerChanged.
     */
    private static net.minecraft.server.MinecraftServer previousDiagnosticServer;
    /**
     * Sequence number shared by every log line of one summary, so lines from the same window can
     * be matched up.
     */
    private static long diagnosticWindow;
    /**
     * -1 means no entity baseline exists yet; logEntityDelta then logs baselineCaptured=true
     * instead of deltas.
     */
    private static int previousEntityTotal = -1;
    private static Map<String, Integer> previousEntityTypeCounts = new HashMap<>();
    /**
     * Entity UUID to type id from the previous summary, used to count which entities entered or
     * left the loaded set.
     */
    private static Map<UUID, String> previousLoadedEntities = new HashMap<>();

    private PerformanceDebug() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The START phase only records the time; all measurement and logging happen in the END
        // phase.
        if (event.phase == TickEvent.Phase.START) {
            serverTickStartNs = System.nanoTime();
            return;
        }
        // No matching START phase was recorded for this tick.
        if (serverTickStartNs == 0L) return;

        // The duration goes to DistantUnitOptimizer before the config check, so its load tracking
        // keeps working even when debug logging is off.
        long elapsed = System.nanoTime() - serverTickStartNs;
        // Cleared right away so a repeated END event without a new START is ignored by the guard
        // above.
        serverTickStartNs = 0L;
        DistantUnitOptimizer.recordServerTickDurationNs(elapsed);
        // When disabled, the window is emptied, so re-enabling starts a fresh interval instead of
        // adding to stale totals.
        if (!ServerConfig.PERFORMANCE_DEBUG_ENABLED.get()) {
            ItemPickupDiagnostics.reset();
            maxTickNs = 0L;
            accumulatedTickNs = 0L;
            measuredTicks = 0;
            return;
        }

        accumulatedTickNs += elapsed;
        maxTickNs = Math.max(maxTickNs, elapsed);
        measuredTicks++;
        int interval = ServerConfig.PERFORMANCE_DEBUG_INTERVAL_TICKS.get();
        // With an interval of 100, the 100th measured tick triggers the summary; an interval of 0
        // or less logs on every tick, because measuredTicks is at least 1 here.
        if (measuredTicks < interval) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // If no server is available, the summary is skipped but the window is still reset below.
        if (server != null) logServerSummary(server);
        // The reset comes after logServerSummary because the summary reads these accumulators for
        // avgTickMs, maxTickMs and intervalTicks.
        accumulatedTickNs = 0L;
        maxTickNs = 0L;
        measuredTicks = 0;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears the per-server baselines so a later server does not compare against entities from
        // this one; diagnosticWindow and the GC baselines are reset later by
        // resetEntityBaselineIfServerChanged, because previousDiagnosticServer is null.
        ItemPickupDiagnostics.reset();
        previousDiagnosticServer = null;
        previousLoadedEntities.clear();
        previousEntityTypeCounts.clear();
        previousEntityTotal = -1;
        maxTickNs = 0L;
        accumulatedTickNs = 0L;
        serverTickStartNs = 0L;
        measuredTicks = 0;
    }

    /**
     * Gathers all figures in one pass over the loaded entities and then writes the [Perf] lines in
     * a fixed order. The entity baselines are overwritten only after logEntityDelta has compared
     * against them.
     */
    private static void logServerSummary(MinecraftServer server) {
        int entities = 0;
        int recruits = 0;
        int siegeWeapons = 0;
        int loadedChunks = 0;
        int fullAi = 0;
        int reducedAi = 0;
        int distantAi = 0;
        int dormantAi = 0;

        // Runs before the increment, so the first window after a server change is numbered 1.
        resetEntityBaselineIfServerChanged(server);
        diagnosticWindow++;
        Map<String, Integer> entityTypeCounts = new HashMap<>();
        Map<String, Integer> longLivedTypeCounts = new HashMap<>();
        Map<UUID, String> currentLoadedEntities = new HashMap<>();
        ItemPickupDiagnostics.Population items = new ItemPickupDiagnostics.Population();
        int workers = 0;
        int workersWithFullInventory = 0;
        int ageOverFiveMinutes = 0;
        int ageOverTenMinutes = 0;
        List<String> chunksByDimension = new ArrayList<>();
        List<String> entitiesByDimension = new ArrayList<>();

        // Chunk and entity counts are kept per dimension as "id=count" strings, and the same
        // counts are added to the global totals.
        for (ServerLevel level : server.m_129785_()) {
            int levelChunks = level.m_7726_().m_8482_();
            loadedChunks += levelChunks;
            chunksByDimension.add(level.m_46472_().m_135782_() + "=" + levelChunks);
            int levelEntities = 0;
            for (Entity entity : level.m_8583_()) {
                entities++;
                levelEntities++;
                String entityTypeId = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString();
                entityTypeCounts.merge(entityTypeId, 1, Integer::sum);
                // Keyed by UUID so the next window can tell individual arrivals and departures
                // apart, not just changes in totals.
                currentLoadedEntities.put(entity.m_20148_(), entityTypeId);
                // Entities at or above 12000 are counted in both age buckets; only the older
                // bucket also feeds the per-type long-lived ranking.
                if (entity.f_19797_ >= 6000) ageOverFiveMinutes++;
                if (entity.f_19797_ >= 12_000) {
                    ageOverTenMinutes++;
                    longLivedTypeCounts.merge(entityTypeId, 1, Integer::sum);
                }
                // Item entities are passed to ItemPickupDiagnostics.Population together with their
                // dimension and two coordinate values from m_146902_(), which feed its type and
                // chunk rankings.
                if (entity instanceof ItemEntity item) {
                    ItemStack stack = item.m_32055_();
                    items.observe(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString(),
                            stack.m_41613_(),
                            item.m_32059_(),
                            item.m_32063_(),
                            RecruitEntity.isTaggedProfessionWorkDrop(item),
                            level.m_46472_().m_135782_().toString(),
                            item.m_146902_().f_45578_,
                            item.m_146902_().f_45579_);
                }
                if (entity instanceof RecruitEntity recruit) {
                    recruits++;
                    // Non-combat recruits count as workers. The slot scan stops at the first empty
                    // stack, and a storage with zero slots counts as fully occupied because the
                    // flag starts true.
                    if (!recruit.getRecruitProfession().isCombat()) {
                        workers++;
                        boolean allSlotsOccupied = true;
                        for (int slot = 0; slot < recruit.getStorage().getSlots(); slot++) {
                            if (recruit.getStorage().getStackInSlot(slot).m_41619_()) {
                                allSlotsOccupied = false;
                                break;
                            }
                        }
                        if (allSlotsOccupied) workersWithFullInventory++;
                    }
                    // Tiers other than the four listed fall to the empty default and are not
                    // counted.
                    switch (DistantUnitOptimizer.tierFor(recruit)) {
                        case FULL -> fullAi++;
                        case REDUCED -> reducedAi++;
                        case DISTANT -> distantAi++;
                        case DORMANT -> dormantAi++;
                        default -> {
                        }
                    }
                }
                if (entity instanceof SiegeWeaponEntity) siegeWeapons++;
            }
            entitiesByDimension.add(level.m_46472_().m_135782_() + "=" + levelEntities);
        }

        // bytesToMiB turns negative values into -1; getMax returns a negative value when the heap
        // has no defined limit.
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        long usedMemoryMiB = bytesToMiB(heap.getUsed());
        long committedMemoryMiB = bytesToMiB(heap.getCommitted());
        long maxMemoryMiB = bytesToMiB(heap.getMax());
        long gcCollectionCount = 0L;
        long gcCollectionTimeMs = 0L;
        // Collection counts and times are summed over all collectors, skipping negative values,
        // which collectors report when a figure is not available.
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            long count = gc.getCollectionCount();
            long time = gc.getCollectionTime();
            if (count >= 0) gcCollectionCount += count;
            if (time >= 0) gcCollectionTimeMs += time;
        }
        // The clamp keeps the delta from going negative. For example, 40 runs last window and 43
        // now report gcRuns=3.
        long gcRunsDelta = lastGcCollectionCount < 0L ? 0L : Math.max(0L, gcCollectionCount - lastGcCollectionCount);
        long gcTimeDeltaMs = lastGcCollectionTimeMs < 0L ? 0L : Math.max(0L, gcCollectionTimeMs - lastGcCollectionTimeMs);
        lastGcCollectionCount = gcCollectionCount;
        lastGcCollectionTimeMs = gcCollectionTimeMs;

        // For example, 100 ticks totalling 2,500,000,000 ns give 2500 ms / 100 = 25.000 ms; the
        // zero check guards the division.
        double avgMs = measuredTicks == 0 ? 0.0D : (accumulatedTickNs / 1_000_000.0D) / measuredTicks;
        double maxMs = maxTickNs / 1_000_000.0D;
        int playerCount = server.m_6846_().m_11309_();
        NortaVex.LOGGER.info("[Perf][Server] window={} avgTickMs={} maxTickMs={} players={} loadedChunks={} chunksByDim={} entities={} recruits={} siege={} heapUsedMiB={} heapCommittedMiB={} heapMaxMiB={} gcRuns={} gcTimeMs={}",
                diagnosticWindow,
                String.format(Locale.ROOT, "%.3f", avgMs),
                String.format(Locale.ROOT, "%.3f", maxMs),
                playerCount,
                loadedChunks,
                chunksByDimension,
                entities,
                recruits,
                siegeWeapons,
                usedMemoryMiB,
                committedMemoryMiB,
                maxMemoryMiB,
                gcRunsDelta,
                gcTimeDeltaMs);

        // Each snapshot is taken once per summary and reused below; aiCounters.passiveSkipped()
        // appears in both the VFH and Pickup lines.
        DistantUnitOptimizer.CounterSnapshot aiCounters = DistantUnitOptimizer.consumeCounters();
        CombatCandidateCache.CounterSnapshot targetCounters = CombatCandidateCache.consumeCounters();
        // activeTtl=2 and passiveTtl=5 are fixed text in the message, not values read from the
        // cache.
        NortaVex.LOGGER.info("[Perf][TargetCache] window={} hits={} misses={} invalidations={} evictions={} expiredRemovals={} entries={} identities={} activeTtl=2 passiveTtl=5",
                diagnosticWindow, targetCounters.hits(), targetCounters.misses(),
                targetCounters.invalidations(), targetCounters.evictions(), targetCounters.expiredRemovals(),
                targetCounters.entries(), targetCounters.identities());
        // Both counts are taken for the level returned by server.m_129783_(), the same level whose
        // m_46467_() value later supplies gameTick.
        int activeCombatants = DistantUnitOptimizer.activeCombatantCount(server.m_129783_());
        int activeWorkers = DistantUnitOptimizer.activeWorkerCount(server.m_129783_());
        long recruitProjectilesCleaned = RecruitProjectileCleanupEvents.consumeCleanedCount();
        PersistentUnitActivityService.Snapshot persistent = PersistentUnitActivityService.snapshot(server);
        NortaVex.LOGGER.info("[Perf][Tickets] window={} runtimeUnits={} runtimeDirectChunks={} savedDirectChunks={} savedOwnerTickets={} missingSavedTickets={} surplusSavedTickets={} byDim={} scope=VFH-direct-tickets; tickingRangeCountsExcludeTicketNeighbors",
                diagnosticWindow,
                persistent.persistentUnits(),
                persistent.forcedChunks(),
                persistent.savedForcedChunks(),
                persistent.savedOwnerTickets(),
                persistent.missingTickets(),
                persistent.surplusTickets(),
                persistent.byDimension());
        // activeArmy is computed here as fullAI + reducedAI; it is not a separate counter.
        NortaVex.LOGGER.info("[Perf][VFH] window={} intervalTicks={} recruits={} fullAI={} reducedAI={} distantAI={} dormantAI={} activeArmy={} activeCombatants={} activeWorkers={} persistentUnits={} persistentChunks={} animalPenOptimizerCap={} serverLoadMs={} serverLoadTier={} skippedCombat={} skippedWork={} skippedStorage={} skippedCommand={} skippedMount={} skippedPassive={} adaptiveArmySkips={} serverLoadSkips={} unloadedPathRejects={} recruitProjectilesCleaned={}",
                diagnosticWindow, measuredTicks, recruits,
                fullAi, reducedAi, distantAi, dormantAi, fullAi + reducedAi,
                activeCombatants, activeWorkers,
                persistent.persistentUnits(), persistent.forcedChunks(), AnimalPenConfigSavedData.optimizerMaxAnimals(),
                String.format(Locale.ROOT, "%.3f", DistantUnitOptimizer.smoothedServerTickMs()),
                DistantUnitOptimizer.serverLoadTier(),
                aiCounters.combatSkipped(), aiCounters.workSkipped(), aiCounters.storageSkipped(),
                aiCounters.commandSkipped(), aiCounters.mountSkipped(), aiCounters.passiveSkipped(),
                aiCounters.adaptiveArmySkipped(), aiCounters.serverLoadSkipped(), aiCounters.unloadedPathRejects(),
                recruitProjectilesCleaned);
        int viewDistance = server.m_6846_().m_11312_();
        int simulationDistance = server.m_6846_().m_184213_();
        // Rough estimate: each player keeps at most a (2 * viewDistance + 1)^2 square of chunks loaded.
        long side = viewDistance * 2L + 1L;
        long playerEnvelopeUpperBound = playerCount * side * side;
        long outsidePlayerEnvelopeApprox = Math.max(0L, loadedChunks - playerEnvelopeUpperBound);
        long unexplainedApprox = Math.max(0L, outsidePlayerEnvelopeApprox - persistent.savedForcedChunks());
        NortaVex.LOGGER.info("[Perf][Chunks] window={} loaded={} viewDistance={} simulationDistance={} playerEnvelopeUpperBound={} vfhPersistentChunks={} outsidePlayerEnvelopeApprox={} unexplainedApprox={} savedVfhDirectChunks={} loadedCountKind=chunkHolders heuristic=true ticketNeighborsExcluded=true",
                diagnosticWindow, loadedChunks, viewDistance, simulationDistance, playerEnvelopeUpperBound,
                persistent.forcedChunks(), outsidePlayerEnvelopeApprox, unexplainedApprox, persistent.savedForcedChunks());
        // Only the ten most common entity types are logged, ranked by topCounts.
        List<String> topEntityTypes = topCounts(entityTypeCounts, 10);
        NortaVex.LOGGER.info("[Perf][Entities] window={} total={} byDim={} top10={}",
                diagnosticWindow,
                entities,
                entitiesByDimension,
                topEntityTypes);
        NortaVex.LOGGER.info("[Perf][Items] window={} entities={} stackUnits={} pickupDelayed={} itemAgeTicksGte6000={} taggedVfhWorkDrops={} unknownSource={} typesByEntitiesTop8={} typesByUnitsTop8={} crowdedChunksTop5={} omittedTypeObservations={} omittedChunkObservations={}",
                diagnosticWindow,
                items.entities,
                items.units,
                items.delayed,
                items.oldItems,
                items.taggedWorkDrops,
                items.unknownSource,
                items.topEntities(),
                items.topUnits(),
                items.topChunks(),
                items.omittedTypeObservations,
                items.omittedChunkObservations);
        // The pickup snapshot is logged next to the worker inventory figures from this pass; the
        // message notes that full slots may still accept matching stacks.
        ItemPickupDiagnostics.Snapshot pickup = ItemPickupDiagnostics.consume();
        NortaVex.LOGGER.info("[Perf][Pickup] window={} counters={} workers={} workersAllSlotsOccupied={} storageScanReasons={} passiveScheduleSkips={} counts=attempts; fullSlotsMayStillAcceptMatchingStacks",
                diagnosticWindow,
                pickup.pickup(),
                workers,
                workersWithFullInventory,
                pickup.storage(),
                aiCounters.passiveSkipped());
        ManagedEggHatchService.CounterSnapshot eggs = ManagedEggHatchService.consumeCounters();
        NortaVex.LOGGER.info("[Perf][EggCap] window={} throwsAllowed={} throwsBlocked={} managedImpacts={} hatchesAllowed={} hatchesBlocked={} reservationsRestored={} inFlight={} reservedSlots={} scope=VFH-managed-eggs-per-pen",
                diagnosticWindow, eggs.throwsAllowed(), eggs.throwsBlocked(), eggs.managedImpacts(),
                eggs.hatchesAllowed(), eggs.hatchesBlocked(), eggs.reservationsRestored(), eggs.inFlight(),
                eggs.reservedSlots());
        // Must run before the baseline fields are replaced below, because it compares the current
        // maps against them.
        logEntityDelta(entities, entityTypeCounts, currentLoadedEntities);
        NortaVex.LOGGER.info("[Perf][EntityAge] window={} ageTicksGt6000={} ageTicksGt12000={} longLivedTop5={}",
                diagnosticWindow, ageOverFiveMinutes, ageOverTenMinutes, topCounts(longLivedTypeCounts, 5));
        previousEntityTotal = entities;
        // New maps are built from this window's counts and become the baselines for the next
        // summary.
        previousEntityTypeCounts = new HashMap<>(entityTypeCounts);
        previousLoadedEntities = new HashMap<>(currentLoadedEntities);

        long gameTick = server.m_129783_().m_46467_();
        // Dividing by at least 1 avoids division by zero with no players, and the warning
        // additionally requires players. Example: 5000 chunks and 2 players give 2500, which is
        // above 1600, so a warning is issued if warningDue allows it for the 1200-tick spacing.
        int chunksPerPlayer = loadedChunks / Math.max(1, playerCount);
        if (playerCount > 0 && chunksPerPlayer > 1600
                && DiagnosticTiming.warningDue(gameTick, lastChunkPressureWarningTick, 1200L)) {
            lastChunkPressureWarningTick = gameTick;
            NortaVex.LOGGER.warn("[Perf][MemoryPressure] loadedChunks={} players={} chunksPerPlayer~{} vfhPersistentChunks={}; check persistentUnit chunk radii, server.properties view-distance/simulation-distance, and other chunk-loader mods.",
                    loadedChunks, playerCount, chunksPerPlayer, persistent.forcedChunks());
        }
    }

    /**
     * Reports two views of change since the last summary. Entered and left are set differences of
     * UUIDs; growth and decline are per-type count differences. Net can be 0 while both entered
     * and left are large, which shows churn rather than growth.
     */
    private static void logEntityDelta(int entities, Map<String, Integer> entityTypeCounts,
                                       Map<UUID, String> currentLoadedEntities) {
        // The first summary for a server only records the baseline.
        if (previousEntityTotal < 0) {
            NortaVex.LOGGER.info("[Perf][EntityDelta] window={} baselineCaptured=true total={}", diagnosticWindow, entities);
            return;
        }
        int enteredLoadedSet = 0;
        int leftLoadedSet = 0;
        Map<String, Integer> enteredTypes = new HashMap<>();
        Map<String, Integer> leftTypes = new HashMap<>();
        for (Map.Entry<UUID, String> entry : currentLoadedEntities.entrySet()) {
            if (!previousLoadedEntities.containsKey(entry.getKey())) {
                enteredLoadedSet++;
                enteredTypes.merge(entry.getValue(), 1, Integer::sum);
            }
        }
        for (Map.Entry<UUID, String> entry : previousLoadedEntities.entrySet()) {
            if (!currentLoadedEntities.containsKey(entry.getKey())) {
                leftLoadedSet++;
                leftTypes.merge(entry.getValue(), 1, Integer::sum);
            }
        }

        Map<String, Integer> growth = new HashMap<>();
        Map<String, Integer> decline = new HashMap<>();
        // Types present only in the current window count as growth from 0; types that disappeared
        // are handled in the decline loop, which treats their current count as 0.
        for (Map.Entry<String, Integer> e : entityTypeCounts.entrySet()) {
            int delta = e.getValue() - previousEntityTypeCounts.getOrDefault(e.getKey(), 0);
            if (delta > 0) growth.put(e.getKey(), delta);
        }
        for (Map.Entry<String, Integer> e : previousEntityTypeCounts.entrySet()) {
            int delta = entityTypeCounts.getOrDefault(e.getKey(), 0) - e.getValue();
            if (delta < 0) decline.put(e.getKey(), -delta);
        }
        NortaVex.LOGGER.info("[Perf][EntityDelta] window={} enteredLoadedSet={} leftLoadedSet={} net={} growthTop5={} declineTop5={}",
                diagnosticWindow,
                enteredLoadedSet,
                leftLoadedSet,
                entities - previousEntityTotal,
                topCounts(growth, 5),
                topCounts(decline, 5));
        NortaVex.LOGGER.info("[Perf][EntityChurn] window={} enteredTop5={} leftTop5={}",
                diagnosticWindow, topCounts(enteredTypes, 5), topCounts(leftTypes, 5));
    }

    /**
     * Sorts by count, highest first, with ties broken by ascending key. For example, {a=3, b=5,
     * c=3} with limit 2 gives [b=5, a=3]. The limit is raised to at least 1, and an empty map
     * gives an empty list.
     */
    private static List<String> topCounts(Map<String, Integer> counts, int limit) {
        return counts.entrySet().stream()
                .sorted(Comparator.comparingInt(Map.Entry<String, Integer>::getValue).reversed().thenComparing(Map.Entry::getKey))
                .limit(Math.max(1, limit))
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .toList();
    }

    /**
     * Runs on every summary and resets state only when a different server instance is seen, such
     * as after onServerStopped set the field to null.
     */
    private static void resetEntityBaselineIfServerChanged(MinecraftServer server) {
        if (previousDiagnosticServer == server) return;
        previousDiagnosticServer = server;
        diagnosticWindow = 0L;
        previousEntityTotal = -1;
        previousEntityTypeCounts = new HashMap<>();
        previousLoadedEntities = new HashMap<>();
        lastGcCollectionCount = -1L;
        lastGcCollectionTimeMs = -1L;
        lastChunkPressureWarningTick = Long.MIN_VALUE;
    }

    /**
     * Integer division truncates: 1,610,612,736 bytes give 1536 MiB, and any negative input gives
     * -1.
     */
    private static long bytesToMiB(long bytes) {
        return bytes < 0L ? -1L : bytes / (1024L * 1024L);
    }

    /**
     * Logs one line for each faction snapshot that was built and sent, only while performance
     * debugging is enabled. elapsedNs is shown in milliseconds with three decimals, so 1,234,567
     * ns is logged as 1.235.
     */
    public static void logFactionSnapshot(String playerName,
                                          FactionDataPacket.OpenTarget target,
                                          long elapsedNs,
                                          int factions,
                                          int territoryChunks,
                                          int discoveredChunks,
                                          int members) {
        if (!ServerConfig.PERFORMANCE_DEBUG_ENABLED.get()) return;
        NortaVex.LOGGER.info("[Perf][FactionSnapshot] player={} target={} buildSendMs={} factions={} territoryChunks={} discoveredChunks={} members={}",
                playerName,
                target,
                String.format(Locale.ROOT, "%.3f", elapsedNs / 1_000_000.0D),
                factions,
                territoryChunks,
                discoveredChunks,
                members);
    }
}
