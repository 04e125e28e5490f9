/*
 * Memoises candidate lists per key and recomputes them through a supplier once an entry is at
 * least the caller's maxAge old. Capacity is limited by the number of entries and by the sum of
 * list sizes in candidates, which every removal path decrements. The LinkedHashMap keeps access
 * order, so a lookup refreshes recency and eviction takes the least recently accessed entry from
 * the front. The counters build up until consumeStats() reads and resets them.
 */
package com.nortavex.entity.ai;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Small cache bounded by entry count, total candidates and lifetime, evicting least recently used entries. */
final class BoundedCandidateCache<K, T> {
    private final int maxEntries;
    private final int maxCandidates;
    private final int maximumLifetime;
    /**
     * The true flag selects access order, so the get() inside get() moves a hit to the end.
     */
    private final Map<K, Entry<T>> entries = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Sum of values.size() over all entries, kept in step by remove, invalidate and pruneExpired.
     */
    private int candidates;
    private long hits;
    private long misses;
    private long invalidations;
    private long evictions;
    private long expiredRemovals;

    BoundedCandidateCache(int maxEntries, int maxCandidates) {
        this(maxEntries, maxCandidates, Integer.MAX_VALUE);
    }

    BoundedCandidateCache(int maxEntries, int maxCandidates, int maximumLifetime) {
        if (maxEntries < 1 || maxCandidates < 1 || maximumLifetime < 1) {
            throw new IllegalArgumentException("Positive limits required");
        }
        this.maxEntries = maxEntries;
        this.maxCandidates = maxCandidates;
        this.maximumLifetime = maximumLifetime;
    }

    List<T> get(K key, long now, int maxAge, Supplier<List<T>> discover) {
        if (maxAge < 1 || maxAge > this.maximumLifetime) {
            throw new IllegalArgumentException("Lifetime must be within the cache maximum");
        }
        Entry<T> entry = this.entries.get(key);
        // Fresh means 0 <= now - checkedAt < maxAge; with checkedAt 100 and maxAge 5, now 100 to
        // 104 hit. An entry stamped after now counts as stale.
        if (entry != null && now >= entry.checkedAt && now - entry.checkedAt < maxAge) {
            this.hits++;
            return entry.values;
        }
        if (entry != null) {
            // The stale entry is removed before discovery runs, so a supplier that throws leaves
            // no stale copy behind.
            remove(key);
            this.expiredRemovals++;
        }
        this.misses++;
        // The immutable copy is what gets cached and returned, so later changes to the supplier's
        // list do not reach it.
        List<T> values = List.copyOf(discover.get());
        // A list larger than the whole candidate budget is returned without caching, and nothing
        // is evicted.
        if (values.size() > this.maxCandidates) return values;
        // Expired entries are pruned only when a limit would be exceeded, and live entries are
        // evicted only if pruning was not enough.
        if (this.entries.size() >= this.maxEntries || this.candidates + values.size() > this.maxCandidates) pruneExpired(now);
        while (!this.entries.isEmpty()
                && (this.entries.size() >= this.maxEntries || this.candidates + values.size() > this.maxCandidates)) {
            remove(this.entries.keySet().iterator().next());
            this.evictions++;
        }
        this.entries.put(key, new Entry<>(now, values));
        this.candidates += values.size();
        return values;
    }

    void invalidate(Predicate<K> affected) {
        Iterator<Map.Entry<K, Entry<T>>> iterator = this.entries.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<K, Entry<T>> entry = iterator.next();
            if (!affected.test(entry.getKey())) continue;
            this.candidates -= entry.getValue().values.size();
            iterator.remove();
            this.invalidations++;
        }
    }

    private void remove(K key) {
        Entry<T> removed = this.entries.remove(key);
        if (removed != null) this.candidates -= removed.values.size();
    }

    private void pruneExpired(long now) {
        Iterator<Entry<T>> iterator = this.entries.values().iterator();
        while (iterator.hasNext()) {
            Entry<T> entry = iterator.next();
            if (now < entry.checkedAt || now - entry.checkedAt >= this.maximumLifetime) {
                this.candidates -= entry.values.size();
                iterator.remove();
                this.expiredRemovals++;
            }
        }
    }

    /**
     * Counters cover the time since the last call; entries and candidates are current sizes and
     * are not reset.
     */
    Stats consumeStats() {
        Stats stats = new Stats(this.hits, this.misses, this.invalidations, this.evictions, this.expiredRemovals,
                this.entries.size(), this.candidates);
        this.hits = 0L;
        this.misses = 0L;
        this.invalidations = 0L;
        this.evictions = 0L;
        this.expiredRemovals = 0L;
        return stats;
    }

    record Stats(long hits, long misses, long invalidations, long evictions, long expiredRemovals, int entries, int candidates) {}

    private record Entry<T>(long checkedAt, List<T> values) {}
}
