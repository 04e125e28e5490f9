// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.WallTorchBlock, only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** A torch on the side of a block; FACING points away from the wall it hangs on. */
public class WallTorchBlock extends HorizontalDirectionalBlock {
    public WallTorchBlock(Properties settings) {
        super(settings);
    }

    @Override
    public BlockState getStateForPlacement(Direction playerFacing, Direction clickedFace) {
        return m_49966_().m_61124_(f_54117_, clickedFace.m_122434_().m_122479_() ? clickedFace : playerFacing.m_122424_());
    }

    @Override
    public boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) {
        BlockPos wall = pos.m_121945_(state.m_61143_(f_54117_).m_122424_());
        BlockState wallState = level.m_8055_(wall);
        return wallState.m_60734_().getCollisionShape(wallState).isFullBlock();
    }
}
