// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.village.poi.PoiManager, only what the mod calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

/**
 * Points of interest of one level, read from its blocks: the head of every bed is a HOME. Claims
 * (tickets) taken by villagers are counted here until released.
 */
public class PoiManager {
    private static final Holder<PoiType> HOME = new Holder<>() {
        @Override
        public PoiType m_203334_() {
            return PoiTypes.HOME_TYPE;
        }

        @Override
        public boolean m_203565_(ResourceKey<PoiType> key) {
            return PoiTypes.f_218060_.equals(key);
        }
    };

    private final Level level;
    private final Map<BlockPos, Integer> takenTickets = new HashMap<>();

    public PoiManager(Level level) {
        this.level = level;
    }

    /** getType */
    public Optional<Holder<PoiType>> m_27177_(BlockPos pos) {
        BlockState state = this.level.m_8055_(pos);
        if (state.m_60734_() instanceof BedBlock && state.m_61143_(BedBlock.f_49440_) == BedPart.HEAD) {
            return Optional.of(HOME);
        }
        this.takenTickets.remove(pos);
        return Optional.empty();
    }

    /** getFreeTickets */
    public int m_148653_(BlockPos pos) {
        return this.m_27177_(pos).map(type -> type.m_203334_().f_27325_() - this.takenTickets.getOrDefault(pos, 0)).orElse(0);
    }

    /** take: claims the nearest matching point with a free ticket within the radius. */
    public Optional<BlockPos> m_217946_(Predicate<Holder<PoiType>> typeFilter, BiPredicate<Holder<PoiType>, BlockPos> posFilter,
                                        BlockPos center, int radius) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    Optional<Holder<PoiType>> type = this.m_27177_(pos);
                    if (type.isPresent() && typeFilter.test(type.get()) && posFilter.test(type.get(), pos)
                            && this.m_148653_(pos) > 0) {
                        double distance = pos.m_123331_(center);
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            best = pos;
                        }
                    }
                }
            }
        }
        if (best == null) {
            return Optional.empty();
        }
        this.takenTickets.merge(best, 1, Integer::sum);
        return Optional.of(best);
    }

    /** release: gives a claim back. */
    public boolean m_27154_(BlockPos pos) {
        Integer taken = this.takenTickets.get(pos);
        if (taken == null || taken <= 0) {
            return false;
        }
        if (taken == 1) {
            this.takenTickets.remove(pos);
        } else {
            this.takenTickets.put(pos, taken - 1);
        }
        return true;
    }

    /** ensureLoadedAndValid: points are read from the blocks when asked, so there is nothing to load. */
    public void m_27056_(Level level, BlockPos pos, int radius) {
    }
}
