// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.ChestBlock, only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A chest of 27 slots; two chests side by side with the same facing join into a double chest. */
public class ChestBlock extends HorizontalDirectionalBlock {
    public static final EnumProperty<ChestType> TYPE = BlockStateProperties.CHEST_TYPE;
    private static final VoxelShape SHAPE = VoxelShape.box(1, 0, 1, 15, 14, 15);

    public ChestBlock(Properties settings) {
        super(settings.shape(SHAPE).strength(2.5F), TYPE);
        registerDefaultState(m_49966_().m_61124_(TYPE, ChestType.SINGLE));
    }

    /** getBlockType */
    public static DoubleBlockCombiner.BlockType m_51582_(BlockState state) {
        ChestType type = state.m_61143_(TYPE);
        if (type == ChestType.SINGLE) return DoubleBlockCombiner.BlockType.SINGLE;
        return type == ChestType.RIGHT ? DoubleBlockCombiner.BlockType.FIRST : DoubleBlockCombiner.BlockType.SECOND;
    }

    /** getConnectedDirection: the side the other half of a double chest is on. */
    public static Direction m_51584_(BlockState state) {
        Direction facing = state.m_61143_(f_54117_);
        return state.m_61143_(TYPE) == ChestType.LEFT ? facing.m_122427_() : facing.m_122428_();
    }

    /** getContainer: this chest's inventory, both halves for a double chest. */
    public static Container m_51511_(ChestBlock block, BlockState state, Level level, BlockPos pos, boolean ignoreBlocked) {
        // The ignoreBlocked argument is never read, so unlike vanilla, a solid block or a sitting
        // cat above the chest never makes this return null.
        if (!(level.m_7702_(pos) instanceof ChestBlockEntity self)) return null;
        if (state.m_61143_(TYPE) == ChestType.SINGLE) return self;
        BlockPos otherPos = pos.m_121945_(m_51584_(state));
        BlockState other = level.m_8055_(otherPos);
        if (other.m_60734_() != block || other.m_61143_(TYPE) != state.m_61143_(TYPE).getOpposite()
                || !(level.m_7702_(otherPos) instanceof ChestBlockEntity partner)) {
            return self;
        }
        return m_51582_(state) == DoubleBlockCombiner.BlockType.FIRST
                ? new CompoundContainer(self, partner) : new CompoundContainer(partner, self);
    }

    /**
     * Joining happens here after placement. Vanilla picks the chest type in getStateForPlacement,
     * skips joining while the player sneaks, and lets the neighbour follow through updateShape.
     */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state) {
        Direction facing = state.m_61143_(f_54117_);
        for (Direction side : new Direction[]{facing.m_122428_(), facing.m_122427_()}) {
            BlockPos otherPos = pos.m_121945_(side);
            BlockState other = level.m_8055_(otherPos);
            if (other.m_60734_() == this && other.m_61143_(f_54117_) == facing && other.m_61143_(TYPE) == ChestType.SINGLE) {
                ChestType mine = side == facing.m_122427_() ? ChestType.LEFT : ChestType.RIGHT;
                level.m_7731_(pos, state.m_61124_(TYPE, mine), 3);
                level.m_7731_(otherPos, other.m_61124_(TYPE, mine.getOpposite()), 3);
                return;
            }
        }
    }

    /**
     * Contents are not dropped here, unlike vanilla, which spills the container's items when the
     * chest block goes away.
     */
    @Override
    public void onRemove(Level level, BlockPos pos, BlockState state, BlockState newState) {
        if (state.m_61143_(TYPE) == ChestType.SINGLE) return;
        BlockPos otherPos = pos.m_121945_(m_51584_(state));
        BlockState other = level.m_8055_(otherPos);
        if (other.m_60734_() == this && other.m_61143_(TYPE) == state.m_61143_(TYPE).getOpposite()) {
            level.m_7731_(otherPos, other.m_61124_(TYPE, ChestType.SINGLE), 3);
        }
    }

    @Override
    public boolean hasBlockEntity() {
        return true;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChestBlockEntity(pos, state);
    }
}
