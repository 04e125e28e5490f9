// Stand-in host glue: the shared state of one world (blocks, block entities, entities, time), seen by the server level and its client view.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A flat world: bedrock at y = -64, stone up to 59, dirt 60-62, grass at 63, air above. Only blocks
 * that differ from that are kept, by packed position.
 */
public final class LevelStore {
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 320;
    public static final int SURFACE_Y = 63;

    public final Map<Long, BlockState> changedBlocks = new HashMap<>();
    public final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    /** Highest changed y per column (x, z packed), so height queries need not scan the whole column. */
    public final Map<Long, Integer> columnTop = new HashMap<>();
    /** Positions of light-giving blocks and of blocks that grow on random ticks. */
    public final Set<Long> lightSources = new HashSet<>();
    public final Set<Long> randomTicking = new HashSet<>();

    public final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    public final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    /** The last sounds, particles and level events, newest last (nothing is played or drawn). */
    public final List<String> effects = new ArrayList<>();

    public final Random random = new Random(Seeds.next());
    public final net.minecraft.world.level.GameRules gameRules = new net.minecraft.world.level.GameRules();
    public long gameTime;
    public long dayTime;

    /** The block of the untouched flat world at a height. */
    public static BlockState baseState(int y) {
        if (y < MIN_Y || y > SURFACE_Y) return Blocks.f_50016_.m_49966_();
        if (y == MIN_Y) return Blocks.f_50752_.m_49966_();
        if (y <= 59) return Blocks.f_50069_.m_49966_();
        if (y <= 62) return Blocks.f_50493_.m_49966_();
        return Blocks.f_50440_.m_49966_();
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState changed = changedBlocks.get(pos.m_121878_());
        return changed != null ? changed : baseState(pos.m_123342_());
    }

    /** Stores a block; returns the state it replaced. */
    public BlockState putBlockState(BlockPos pos, BlockState state) {
        long key = pos.m_121878_();
        BlockState old = getBlockState(pos);
        if (state == baseState(pos.m_123342_())) {
            changedBlocks.remove(key);
        } else {
            changedBlocks.put(key, state);
        }
        long column = columnKey(pos.m_123341_(), pos.m_123343_());
        Integer top = columnTop.get(column);
        if (top == null || pos.m_123342_() > top) columnTop.put(column, pos.m_123342_());
        if (state.lightEmission() > 0) lightSources.add(key); else lightSources.remove(key);
        if (state.m_60734_().isRandomlyTicking(state)) randomTicking.add(key); else randomTicking.remove(key);
        return old;
    }

    public static long columnKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    public void recordEffect(String text) {
        effects.add(text);
        if (effects.size() > 512) effects.remove(0);
    }
}
