// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.FenceGateBlock, only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A fence gate: 1.5 blocks high when closed, no collision when open. */
public class FenceGateBlock extends HorizontalDirectionalBlock {
    private static final VoxelShape Z_CLOSED = VoxelShape.box(0, 0, 6, 16, 24, 10);
    private static final VoxelShape X_CLOSED = VoxelShape.box(6, 0, 0, 10, 24, 16);

    public FenceGateBlock(Properties settings) {
        // Only facing and open exist here; vanilla gates also carry powered and in_wall states.
        super(settings.strength(2.0F), BlockStateProperties.f_61446_);
        registerDefaultState(m_49966_().m_61124_(BlockStateProperties.f_61446_, false));
    }

    @Override
    public BlockState getStateForPlacement(Direction playerFacing, Direction clickedFace) {
        return m_49966_().m_61124_(f_54117_, playerFacing);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state) {
        if (state.m_61143_(BlockStateProperties.f_61446_)) return VoxelShape.EMPTY;
        return state.m_61143_(f_54117_).m_122434_() == Direction.Axis.X ? X_CLOSED : Z_CLOSED;
    }
}
