/*
 * Collects performance-debug counters only while `PERFORMANCE_DEBUG_ENABLED` is set: fixed pickup
 * counts indexed by enum ordinal, and a bounded map of storage-scan reasons. `consume` copies both
 * into a `Snapshot` and then clears them, so each snapshot covers one reporting window.
 * `Population` is a separate per-instance tally of observed item entities, with size-limited key
 * maps and top-N listings.
 */
package com.nortavex.diagnostic;

import com.nortavex.config.ServerConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Counters for item pickup decisions and storage scans. */
public final class ItemPickupDiagnostics {
    public enum Pickup { SCANS, ORDER_PAUSED, NIGHT_PAUSED, ELIGIBLE_NEARBY, PICKUP_DELAY, INVENTORY_FULL, TRANSFERS, UNITS_COLLECTED, PARTIAL_TRANSFERS, INSERT_BLOCKED }

    /**
     * Indexed by `Pickup.ordinal()`, so the array length tracks the enum.
     */
    private static final long[] pickup = new long[Pickup.values().length];
    private static final Map<String, Long> storage = new HashMap<>();
    private static final int STORAGE_REASON_LIMIT = 16;

    private ItemPickupDiagnostics() {}

    public static boolean enabled() { return ServerConfig.PERFORMANCE_DEBUG_ENABLED.get(); }

    public static void record(Pickup reason) { record(reason, 1L); }

    /** Adds an event count; does nothing when diagnostics are disabled. */
    public static void record(Pickup reason, long count) {
        if (enabled() && count > 0L) pickup[reason.ordinal()] += count;
    }

    public static void storageScan(String reason) {
        if (!enabled()) return;
        // New reasons are accepted only while fewer than 15 keys exist; after that, unseen reasons
        // go to "other", so at most 16 keys are kept. Example: with 15 keys, a new reason creates
        // or increments "other".
        String bucket = storage.containsKey(reason) || storage.size() < STORAGE_REASON_LIMIT - 1 ? reason : "other";
        storage.merge(bucket, 1L, Long::sum);
    }

    static Snapshot consume() {
        Map<String, Long> pickupSnapshot = new LinkedHashMap<>();
        // Keys are the lowercased enum names in declaration order, kept in that order by the
        // LinkedHashMap.
        for (Pickup reason : Pickup.values()) pickupSnapshot.put(reason.name().toLowerCase(Locale.ROOT), pickup[reason.ordinal()]);
        // Both maps are copied before `reset` runs, so clearing the live counters leaves the
        // snapshot unchanged.
        Snapshot snapshot = new Snapshot(Collections.unmodifiableMap(pickupSnapshot), Map.copyOf(storage));
        reset();
        return snapshot;
    }

    static void reset() {
        Arrays.fill(pickup, 0L);
        storage.clear();
    }

    record Snapshot(Map<String, Long> pickup, Map<String, Long> storage) {}

    static final class Population {
        /**
         * Caps each key map; once the cap is reached, observations of new keys are only counted as
         * omitted.
         */
        private static final int KEY_LIMIT = 4096;
        private final Map<String, Long> entityTypes = new HashMap<>();
        private final Map<String, Long> unitsByType = new HashMap<>();
        private final Map<String, Long> chunks = new HashMap<>();
        long entities;
        long units;
        long delayed;
        long oldItems;
        long taggedWorkDrops;
        long unknownSource;
        long omittedTypeObservations;
        long omittedChunkObservations;

        void observe(String itemId, int count, int age, boolean pickupDelay, boolean vfhTagged,
                String dimension, int chunkX, int chunkZ) {
            entities++;
            // A negative count adds zero units.
            units += Math.max(0, count);
            if (pickupDelay) delayed++;
            if (age >= 6_000) oldItems++;
            if (vfhTagged) taggedWorkDrops++; else unknownSource++;
            // `unitsByType` is gated by the `entityTypes` check, so both maps always hold the same
            // keys.
            if (entityTypes.containsKey(itemId) || entityTypes.size() < KEY_LIMIT) {
                entityTypes.merge(itemId, 1L, Long::sum);
                unitsByType.merge(itemId, (long) Math.max(0, count), Long::sum);
            } else {
                omittedTypeObservations++;
            }
            // Chunk keys take the form "dimension@x,z".
            String chunk = dimension + "@" + chunkX + "," + chunkZ;
            if (chunks.containsKey(chunk) || chunks.size() < KEY_LIMIT) {
                chunks.merge(chunk, 1L, Long::sum);
            } else {
                omittedChunkObservations++;
            }
        }

        List<String> topEntities() { return top(entityTypes, 8); }
        List<String> topUnits() { return top(unitsByType, 8); }
        List<String> topChunks() { return top(chunks, 5); }
        int trackedChunks() { return chunks.size(); }

        /**
         * Sorts by count, descending, with ties broken by ascending key, and formats entries as
         * "key=count". Example: {a=3, b=5, c=3} with limit 2 gives ["b=5", "a=3"].
         */
        private static List<String> top(Map<String, Long> counts, int limit) {
            return counts.entrySet().stream()
                    .sorted(Map.Entry.<String, Long>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
                    .limit(limit)
                    .map(entry -> entry.getKey() + "=" + entry.getValue())
                    .toList();
        }
    }
}
