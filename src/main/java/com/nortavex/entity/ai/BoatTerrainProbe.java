/*
 * Answers terrain questions about positions and straight routes: whether a column's fluid matches
 * FluidTags.f_13131_, whether a spot is standable ground, and whether a route passes a run of
 * matching columns. Block states come only from chunks the LoadedChunks source returns. Each chunk
 * lookup is stored in observedChunks the first time a position in it is read, null results
 * included, so later reads in the same probe reuse that same object. remember() copies that map
 * into a CachedCrossing, and usable() rejects the cached result once the key, the time window or
 * any recorded chunk object no longer matches.
 */
package com.nortavex.entity.ai;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Request-local terrain probe that remembers which loaded chunk it saw for each chunk position.
 */
final class BoatTerrainProbe {
    /**
     * UNKNOWN means a needed block was outside [minY, maxY) or in a chunk the source did not
     * return.
     */
    enum Water { WATER, DRY, UNKNOWN }
    /**
     * UNKNOWN covers unreadable columns and, after a full scan, routes longer than the lookahead.
     */
    enum Crossing { WATER, LAND, UNKNOWN }

    /**
     * A null return means the chunk is unavailable, and state() then reports the block as
     * unreadable.
     */
    @FunctionalInterface
    interface LoadedChunks { @Nullable BlockGetter get(int chunkX, int chunkZ); }

    /**
     * Horizontal distance in blocks that scanCrossing samples; a longer route is scanned only this
     * far.
     */
    static final double CROSSING_LOOKAHEAD = 96.0D;
    /**
     * Count of consecutive distinct columns reading WATER that makes a crossing.
     */
    static final int MIN_WATER_RUN = 4;

    private final LoadedChunks chunks;
    private final int minY;
    private final int maxY;
    /**
     * Keyed by chunkKey. A null value is stored too, so a chunk seen as absent stays absent for
     * the rest of this probe.
     */
    private final Map<Long, BlockGetter> observedChunks = new HashMap<>();

    BoatTerrainProbe(LoadedChunks chunks, int minY, int maxY) {
        this.chunks = chunks;
        this.minY = minY;
        this.maxY = maxY;
    }

    static BoatTerrainProbe forLevel(Level level) {
        return new BoatTerrainProbe(loadedChunks(level), level.m_141937_(), level.m_151558_());
    }

    static LoadedChunks loadedChunks(Level level) {
        // Only a ServerLevel consults its chunks; any other level gets a source that always
        // returns null, so every query reports UNKNOWN or false.
        return level instanceof ServerLevel server
                ? (x, z) -> server.m_7726_().m_7131_(x, z)
                : (x, z) -> null;
    }

    @Nullable BlockState state(BlockPos pos) {
        // An out-of-range y returns null before the chunk map is touched, so it records nothing.
        if (pos.m_123342_() < minY || pos.m_123342_() >= maxY) return null;
        // The shift floors, so negative coordinates land in the right chunk: x = -1 maps to chunk
        // -1, not 0.
        long key = chunkKey(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        // Uses containsKey rather than a null check so a stored null is reused instead of asking
        // the source again; this keeps every read consistent with what remember() later copies.
        if (!this.observedChunks.containsKey(key)) {
            this.observedChunks.put(key, this.chunks.get(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        }
        BlockGetter chunk = this.observedChunks.get(key);
        return chunk == null ? null : chunk.m_8055_(pos);
    }

    Water waterAtOrBelow(BlockPos pos) {
        BlockState here = state(pos);
        if (here == null) return Water.UNKNOWN;
        // The block itself is tested first, and the block below only when it does not match, so
        // both a surface position and a submerged one count as WATER.
        if (here.m_60819_().m_205070_(FluidTags.f_13131_)) return Water.WATER;
        BlockState below = state(pos.m_7495_());
        if (below == null) return Water.UNKNOWN;
        return below.m_60819_().m_205070_(FluidTags.f_13131_) ? Water.WATER : Water.DRY;
    }

    Water waterAt(BlockPos pos) {
        BlockState here = state(pos);
        if (here == null) return Water.UNKNOWN;
        return here.m_60819_().m_205070_(FluidTags.f_13131_) ? Water.WATER : Water.DRY;
    }

    /** Feet and head must be free of fluid and solid blocks, and the floor must be solid. */
    boolean safeGround(BlockPos feet) {
        BlockState feetState = state(feet);
        BlockState headState = state(feet.m_7494_());
        BlockState floorState = state(feet.m_7495_());
        // Any unreadable block makes the spot unsafe, so the caller cannot tell unloaded terrain
        // from blocked terrain.
        if (feetState == null || headState == null || floorState == null) return false;
        if (!feetState.m_60819_().m_76178_() || !headState.m_60819_().m_76178_()) return false;
        if (feetState.m_280555_() || headState.m_280555_()) return false;
        return floorState.m_280555_();
    }

    boolean adjacentToWater(BlockPos pos) {
        // Returns on the first neighbour reading WATER; an UNKNOWN neighbour counts as not water.
        return waterAtOrBelow(pos.m_122012_()) == Water.WATER
                || waterAtOrBelow(pos.m_122019_()) == Water.WATER
                || waterAtOrBelow(pos.m_122029_()) == Water.WATER
                || waterAtOrBelow(pos.m_122024_()) == Water.WATER;
    }

    /**
     * Searches outward from the clamped preferred y, one step up then one step down, up to 5
     * blocks each way, taking the first height that is WATER or safe ground. With preferredY 64
     * the order is 64, 65, 63, 66, 62 … 69, 59.
     */
    @Nullable Integer surfaceY(BlockPos around, int preferredY) {
        // The clamp keeps the block below and the head block above inside the range; with minY -64
        // and maxY 320 it is [-63, 318].
        int preferred = Math.max(this.minY + 1, Math.min(this.maxY - 2, preferredY));
        for (int d = 0; d <= 5; d++) {
            int up = preferred + d;
            if (up < this.maxY - 1) {
                BlockPos pos = new BlockPos(around.m_123341_(), up, around.m_123343_());
                Water water = waterAtOrBelow(pos);
                // One unreadable probe aborts the whole search rather than trying other heights,
                // so a partly unreadable column never yields a height.
                if (water == Water.UNKNOWN) return null;
                if (water == Water.WATER || safeGround(pos)) return up;
            }
            // Skipping d = 0 here stops preferred being probed twice.
            if (d == 0) continue;
            int down = preferred - d;
            if (down > this.minY) {
                BlockPos pos = new BlockPos(around.m_123341_(), down, around.m_123343_());
                Water water = waterAtOrBelow(pos);
                if (water == Water.UNKNOWN) return null;
                if (water == Water.WATER || safeGround(pos)) return down;
            }
        }
        return null;
    }

    /**
     * Returns WATER as soon as a run is found, even when the route is longer than the lookahead.
     */
    Crossing crossing(Vec3 from, Vec3 to) {
        return scanCrossing(from, to, false);
    }

    /**
     * Scans the full sampled distance even after a run is found, so a later unreadable column
     * still turns the result into UNKNOWN.
     */
    Crossing remainingRoute(Vec3 from, Vec3 to) {
        return scanCrossing(from, to, true);
    }

    private Crossing scanCrossing(Vec3 from, Vec3 to, boolean requireCompleteCoverage) {
        double dx = to.f_82479_ - from.f_82479_;
        double dz = to.f_82481_ - from.f_82481_;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Points that share x and z count as LAND, whatever their height difference.
        if (horizontal < 1.0E-6D) return Crossing.LAND;
        double scanDistance = Math.min(horizontal, CROSSING_LOOKAHEAD);
        // Takes one sample per block of distance; a distance of 10.3 gives 11 samples, at 1 to 10
        // blocks and then at 10.3.
        int samples = (int) Math.ceil(scanDistance);
        int waterRun = 0;
        boolean foundCrossing = false;
        BlockPos previousColumn = null;
        for (int i = 1; i <= samples; i++) {
            // The fraction is taken against the full route length, so on a 200-block route the
            // scan ends at fraction 0.48.
            double fraction = Math.min(i, scanDistance) / horizontal;
            double x = from.f_82479_ + dx * fraction;
            double z = from.f_82481_ + dz * fraction;
            BlockPos column = BlockPos.m_274561_(x, from.f_82480_, z);
            // Samples falling in the same column as the previous one are skipped, so each column
            // adds to waterRun at most once.
            if (previousColumn == null || column.m_123341_() != previousColumn.m_123341_()
                    || column.m_123343_() != previousColumn.m_123343_()) {
                previousColumn = column;
                // The preferred height is interpolated between the two endpoint heights at the
                // same fraction.
                Integer y = surfaceY(column, (int) Math.round(from.f_82480_ + (to.f_82480_ - from.f_82480_) * fraction));
                if (y == null) return Crossing.UNKNOWN;
                Water water = waterAtOrBelow(new BlockPos(column.m_123341_(), y, column.m_123343_()));
                if (water == Water.UNKNOWN) return Crossing.UNKNOWN;
                // A DRY column resets the run, so W W D W W W W reaches 4 only at the seventh
                // column.
                waterRun = water == Water.WATER ? waterRun + 1 : 0;
                if (waterRun >= MIN_WATER_RUN) {
                    foundCrossing = true;
                    if (!requireCompleteCoverage) return Crossing.WATER;
                }
            }
        }
        return horizontal > CROSSING_LOOKAHEAD ? Crossing.UNKNOWN : foundCrossing ? Crossing.WATER : Crossing.LAND;
    }

    CachedCrossing remember(RouteKey key, long now, Crossing result) {
        // UNKNOWN results expire after 10 time units and the others after 20; the map is copied so
        // later reads on this probe leave the snapshot unchanged.
        long ttl = result == Crossing.UNKNOWN ? 10L : 20L;
        return new CachedCrossing(key, now, now + ttl, result, Collections.unmodifiableMap(new HashMap<>(this.observedChunks)));
    }

    record RouteKey(Object dimension, BlockPos from, BlockPos destination, Object order,
                    Object command, @Nullable UUID target, @Nullable UUID owner) {}

    record CachedCrossing(RouteKey key, long createdAt, long expiresAt, Crossing result,
                          Map<Long, BlockGetter> observedChunks) {
        /**
         * Returns true only for an equal key, with now in [createdAt, expiresAt), while every
         * recorded chunk, null included, is still the same object by identity. A result created at
         * 100 as LAND is usable for now 100 through 119.
         */
        boolean usable(RouteKey requested, long now, LoadedChunks chunks) {
            if (!this.key.equals(requested) || now < this.createdAt || now >= this.expiresAt) return false;
            for (Map.Entry<Long, BlockGetter> entry : this.observedChunks.entrySet()) {
                long packed = entry.getKey();
                // The high 32 bits give x, and the int cast keeps the low 32 bits as z.
                if (chunks.get((int) (packed >> 32), (int) packed) != entry.getValue()) return false;
            }
            return true;
        }
    }

    /**
     * Both progress and a known remaining route are required; then a dismount is allowed near the
     * destination even over water, or anywhere when the rest of the route is LAND.
     */
    static boolean maySmartDismount(Crossing remainingRoute, boolean nearDestination, boolean madeProgress) {
        return madeProgress && remainingRoute != Crossing.UNKNOWN
                && (nearDestination || remainingRoute == Crossing.LAND);
    }

    private static long chunkKey(int x, int z) {
        // Masking z stops a negative z from sign-extending over x; x 1 and z -1 pack to
        // 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
