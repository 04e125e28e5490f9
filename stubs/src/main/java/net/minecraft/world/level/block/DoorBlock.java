// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.DoorBlock, only what the mod calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A two-block door: a thin panel, along its facing side when closed and its side when open. */
public class DoorBlock extends HorizontalDirectionalBlock {
    private static final VoxelShape NORTH = VoxelShape.box(0, 0, 13, 16, 16, 16);
    private static final VoxelShape SOUTH = VoxelShape.box(0, 0, 0, 16, 16, 3);
    private static final VoxelShape WEST = VoxelShape.box(13, 0, 0, 16, 16, 16);
    private static final VoxelShape EAST = VoxelShape.box(0, 0, 0, 3, 16, 16);

    public DoorBlock(Properties settings) {
        super(settings.strength(3.0F), BlockStateProperties.f_61446_, BlockStateProperties.f_61401_);
        registerDefaultState(m_49966_().m_61124_(BlockStateProperties.f_61446_, false)
                .m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.LOWER));
    }

    /**
     * Vanilla placement also fails when the block above can't be replaced, and it picks a hinge
     * side; here only facing is set.
     */
    @Override
    public BlockState getStateForPlacement(Direction playerFacing, Direction clickedFace) {
        return m_49966_().m_61124_(f_54117_, playerFacing);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state) {
        Direction facing = state.m_61143_(f_54117_);
        // With no hinge property, an open door always turns its panel clockwise from its facing,
        // as a vanilla left-hinged door does; a vanilla right-hinged door turns the other way.
        if (state.m_61143_(BlockStateProperties.f_61446_)) facing = facing.m_122427_();
        return switch (facing) {
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case EAST -> EAST;
            default -> NORTH;
        };
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state) {
        level.m_7731_(pos.m_7494_(), state.m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.UPPER), 3);
    }

    @Override
    public void onRemove(Level level, BlockPos pos, BlockState state, BlockState newState) {
        boolean lower = state.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.LOWER;
        BlockPos other = lower ? pos.m_7494_() : pos.m_7495_();
        BlockState otherState = level.m_8055_(other);
        if (otherState.m_60734_() == this && otherState.m_61143_(BlockStateProperties.f_61401_) != state.m_61143_(BlockStateProperties.f_61401_)) {
            level.m_46961_(other, true);
        }
    }

    @Override
    public List<ItemStack> getDrops(BlockState state, Random random, ItemStack tool) {
        return state.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.LOWER
                ? super.getDrops(state, random, tool) : new ArrayList<>();
    }
}
