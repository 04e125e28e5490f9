// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.TrapDoorBlock, only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A trapdoor: a thin floor when closed, a thin panel on its facing side when open. */
public class TrapDoorBlock extends HorizontalDirectionalBlock {
    private static final VoxelShape CLOSED = VoxelShape.box(0, 0, 0, 16, 3, 16);
    private static final VoxelShape NORTH_OPEN = VoxelShape.box(0, 0, 13, 16, 16, 16);
    private static final VoxelShape SOUTH_OPEN = VoxelShape.box(0, 0, 0, 16, 16, 3);
    private static final VoxelShape WEST_OPEN = VoxelShape.box(13, 0, 0, 16, 16, 16);
    private static final VoxelShape EAST_OPEN = VoxelShape.box(0, 0, 0, 3, 16, 16);

    public TrapDoorBlock(Properties settings) {
        super(settings.strength(3.0F), BlockStateProperties.f_61446_);
        registerDefaultState(m_49966_().m_61124_(BlockStateProperties.f_61446_, false));
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state) {
        // With no half property, a closed trapdoor always lies at the bottom; vanilla ones placed
        // high on a block lie at the top.
        if (!state.m_61143_(BlockStateProperties.f_61446_)) return CLOSED;
        Direction facing = state.m_61143_(f_54117_);
        return switch (facing) {
            case SOUTH -> SOUTH_OPEN;
            case WEST -> WEST_OPEN;
            case EAST -> EAST_OPEN;
            default -> NORTH_OPEN;
        };
    }
}
