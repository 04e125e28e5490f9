// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.SaplingBlock, only what the mod calls.
package net.minecraft.world.level.block;

import java.util.Random;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** A sapling: after two growth stages it becomes a small tree of its wood (trunk and a leaf crown). */
public class SaplingBlock extends Block {
    private final Supplier<Block> log;
    private final Supplier<Block> leaves;

    public SaplingBlock(Properties settings, Supplier<Block> log, Supplier<Block> leaves) {
        super(settings.plant(), BlockStateProperties.STAGE);
        this.log = log;
        this.leaves = leaves;
        registerDefaultState(m_49966_().m_61124_(BlockStateProperties.STAGE, 0));
    }

    @Override
    public boolean isRandomlyTicking(BlockState state) {
        return true;
    }

    @Override
    public void randomTick(BlockState state, ServerLevel level, BlockPos pos, Random random) {
        if (random.nextInt(7) != 0 || level.m_46803_(pos.m_7494_()) < 9) return;
        if (state.m_61143_(BlockStateProperties.STAGE) == 0) {
            level.m_7731_(pos, state.m_61124_(BlockStateProperties.STAGE, 1), 4);
        } else {
            // Vanilla hands this step to a tree grower using world-generation features; here
            // growTree builds one fixed small shape.
            growTree(level, pos, random);
        }
    }

    /** Grows a tree of height 4-6 with leaves around its top, where the space is free. */
    public boolean growTree(ServerLevel level, BlockPos pos, Random random) {
        int height = 4 + random.nextInt(3);
        for (int y = 1; y <= height + 1; y++) {
            BlockState above = level.m_8055_(pos.m_6630_(y));
            if (!above.m_60795_() && !above.m_247087_()) return false;
        }
        BlockState leaf = leaves.get().m_49966_();
        for (int dy = height - 2; dy <= height + 1; dy++) {
            int radius = dy >= height ? 1 : 2;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.abs(dx) == radius && Math.abs(dz) == radius && (dy >= height || random.nextBoolean())) continue;
                    BlockPos at = pos.m_7918_(dx, dy, dz);
                    BlockState current = level.m_8055_(at);
                    if (current.m_60795_() || current.m_247087_()) level.m_7731_(at, leaf, 3);
                }
            }
        }
        for (int y = 0; y < height; y++) level.m_7731_(pos.m_6630_(y), log.get().m_49966_(), 3);
        return true;
    }
}
