/*
 * Finds living entities of a type overlapping a box in a server level. The level's search is
 * cached per type and per region snapped outward to 16-block cells, so nearby queries share one
 * search. Only entity id and UUID are cached, and each call resolves them again and re-checks
 * type, UUID, level, two entity state checks, box overlap and the caller's predicate. Forge event
 * handlers invalidate overlapping regions when a living entity joins or leaves a level, and they
 * drop caches on level unload and server stop.
 */
package com.nortavex.entity.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "nortavex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CombatCandidateCache {
    /**
     * A maxAge passed to candidates must be from 1 to PASSIVE_TTL, or the cache throws
     * IllegalArgumentException.
     */
    public static final int ACTIVE_TTL = 2;
    /** Longest snapshot age the per-level caches accept; candidates are still re-checked on every call. */
    public static final int PASSIVE_TTL = 5;
    private static final int CELL_SIZE = 16;
    private static final int MAX_ENTRIES_PER_LEVEL = 256;
    /**
     * Budget of cached identities summed over all queries in one level.
     */
    private static final int MAX_IDENTITIES_PER_LEVEL = 65_536;
    /**
     * Weak keys let a level's cache go once nothing else holds the level; the unload and stop
     * handlers also clear it.
     */
    private static final Map<ServerLevel, BoundedCandidateCache<Query, Identity>> LEVELS = new WeakHashMap<>();

    private CombatCandidateCache() {}

    public static <T extends LivingEntity> List<T> candidates(ServerLevel level, Class<T> type, AABB exactBounds,
                                                              int maxAge, Predicate<? super T> allowedNow) {
        // Snapping widens the box: x from 5 to 20 becomes cells 0 to 2, covering x 0 to 32, so
        // queries inside the same cells share one entry.
        Query query = Query.covering(type, exactBounds);
        BoundedCandidateCache<Query, Identity> cache = LEVELS.computeIfAbsent(level, ignored ->
                new BoundedCandidateCache<>(MAX_ENTRIES_PER_LEVEL, MAX_IDENTITIES_PER_LEVEL, PASSIVE_TTL));
        List<Identity> snapshot = cache.get(query, level.m_46467_(), maxAge, () -> {
            // The search uses the widened bounds, so the cached list can include entities outside
            // exactBounds; the loop below filters them out.
            List<T> discovered = level.m_45976_(type, query.bounds());
            List<Identity> identities = new ArrayList<>(discovered.size());
            for (T found : discovered) identities.add(new Identity(found.m_19879_(), found.m_20148_()));
            return identities;
        });
        List<T> result = new ArrayList<>();
        for (Identity identity : snapshot) {
            Entity entity = level.m_6815_(identity.id());
            // A null lookup fails isInstance, and the UUID comparison rejects an id now held by a
            // different entity.
            if (type.isInstance(entity) && identity.uuid().equals(entity.m_20148_())
                    && entity.m_9236_() == level
                    && !entity.m_213877_() && entity.m_6084_() && entity.m_20191_().m_82381_(exactBounds)) {
                T candidate = type.cast(entity);
                if (allowedNow.test(candidate)) result.add(candidate);
            }
        }
        return result;
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        invalidateAt(event.getEntity(), event.getLevel());
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        invalidateAt(event.getEntity(), event.getLevel());
    }

    private static void invalidateAt(Entity entity, Level level) {
        if (!(entity instanceof LivingEntity) || !(level instanceof ServerLevel server)) return;
        BoundedCandidateCache<Query, Identity> cache = LEVELS.get(server);
        if (cache != null) {
            // Only entries whose type matches the entity and whose cell region overlaps its box
            // are dropped; the rest keep their snapshot until it ages out.
            cache.invalidate(query -> query.type().isInstance(entity)
                    && query.intersects(entity.m_20191_()));
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel server) LEVELS.remove(server);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LEVELS.clear();
    }

    public static CounterSnapshot consumeCounters() {
        long hits = 0L;
        long misses = 0L;
        long invalidations = 0L;
        long evictions = 0L;
        long expired = 0L;
        int entries = 0;
        int identities = 0;
        for (BoundedCandidateCache<Query, Identity> cache : LEVELS.values()) {
            BoundedCandidateCache.Stats stats = cache.consumeStats();
            hits += stats.hits();
            misses += stats.misses();
            invalidations += stats.invalidations();
            evictions += stats.evictions();
            expired += stats.expiredRemovals();
            entries += stats.entries();
            identities += stats.candidates();
        }
        return new CounterSnapshot(hits, misses, invalidations, evictions, expired, entries, identities);
    }

    /**
     * Floor on the minimum and ceil on the maximum make the cell region cover the whole box; -1.5
     * gives cell -1, starting at -16.
     */
    private static int lower(double value) { return (int) Math.floor(value / CELL_SIZE); }
    private static int upper(double value) { return (int) Math.ceil(value / CELL_SIZE); }

    public record CounterSnapshot(long hits, long misses, long invalidations, long evictions,
                                  long expiredRemovals, int entries, int identities) {}

    private record Query(Class<? extends LivingEntity> type, int minX, int minY, int minZ,
                         int maxX, int maxY, int maxZ) {
        static Query covering(Class<? extends LivingEntity> type, AABB box) {
            return new Query(type, lower(box.f_82288_), lower(box.f_82289_), lower(box.f_82290_),
                    upper(box.f_82291_), upper(box.f_82292_), upper(box.f_82293_));
        }
        /**
         * Comparisons are strict, so a box that only touches the region's edge does not invalidate
         * it.
         */
        boolean intersects(AABB box) {
            return maxX * (double) CELL_SIZE > box.f_82288_ && minX * (double) CELL_SIZE < box.f_82291_
                    && maxY * (double) CELL_SIZE > box.f_82289_ && minY * (double) CELL_SIZE < box.f_82292_
                    && maxZ * (double) CELL_SIZE > box.f_82290_ && minZ * (double) CELL_SIZE < box.f_82293_;
        }
        AABB bounds() {
            return new AABB(minX * (double) CELL_SIZE, minY * (double) CELL_SIZE, minZ * (double) CELL_SIZE,
                    maxX * (double) CELL_SIZE, maxY * (double) CELL_SIZE, maxZ * (double) CELL_SIZE);
        }
    }

    private record Identity(int id, UUID uuid) {}
}
