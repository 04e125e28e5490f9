// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.BedBlock, only what the mod calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BedBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A two-block bed: the foot where it was placed, the head one block along FACING. */
public class BedBlock extends HorizontalDirectionalBlock {
    /** PART */
    public static final EnumProperty<BedPart> f_49440_ = BlockStateProperties.BED_PART;
    /** OCCUPIED */
    public static final BooleanProperty f_49441_ = BlockStateProperties.OCCUPIED;
    private static final VoxelShape SHAPE = VoxelShape.box(0, 0, 0, 16, 9, 16);

    public BedBlock(Properties settings) {
        super(settings.shape(SHAPE).strength(0.2F), f_49440_, f_49441_);
        registerDefaultState(m_49966_().m_61124_(f_49440_, BedPart.FOOT).m_61124_(f_49441_, false));
    }

    /** The other half of a bed state at pos. */
    public static BlockPos otherHalf(BlockPos pos, BlockState state) {
        Direction facing = state.m_61143_(f_54117_);
        return state.m_61143_(f_49440_) == BedPart.FOOT ? pos.m_121945_(facing) : pos.m_121945_(facing.m_122424_());
    }

    /**
     * Places the facing state without checking the head position. Minecraft's BedBlock returns
     * null, so nothing is placed, when the block one step along the player's facing cannot be
     * replaced or lies outside the world border.
     */
    @Override
    public BlockState getStateForPlacement(Direction playerFacing, Direction clickedFace) {
        return m_49966_().m_61124_(f_54117_, playerFacing);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state) {
        BlockPos head = pos.m_121945_(state.m_61143_(f_54117_));
        level.m_7731_(head, state.m_61124_(f_49440_, BedPart.HEAD), 3);
    }

    @Override
    public void onRemove(Level level, BlockPos pos, BlockState state, BlockState newState) {
        BlockPos other = otherHalf(pos, state);
        BlockState otherState = level.m_8055_(other);
        if (otherState.m_60734_() == this && otherState.m_61143_(f_49440_) != state.m_61143_(f_49440_)) {
            level.m_46961_(other, true);
        }
    }

    @Override
    public List<ItemStack> getDrops(BlockState state, Random random, ItemStack tool) {
        return state.m_61143_(f_49440_) == BedPart.HEAD ? super.getDrops(state, random, tool) : new ArrayList<>();
    }

    @Override
    public boolean hasBlockEntity() {
        return true;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BedBlockEntity(pos, state);
    }
}
