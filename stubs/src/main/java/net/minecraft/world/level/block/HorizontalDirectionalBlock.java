// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.HorizontalDirectionalBlock, only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** A block facing one horizontal direction (towards the player who placed it). */
public class HorizontalDirectionalBlock extends Block {
    /** FACING */
    public static final DirectionProperty f_54117_ = BlockStateProperties.f_61374_;

    public HorizontalDirectionalBlock(Properties settings, Property<?>... more) {
        super(settings, withFacing(more));
        registerDefaultState(m_49966_().m_61124_(f_54117_, Direction.NORTH));
    }

    private static Property<?>[] withFacing(Property<?>... more) {
        Property<?>[] all = new Property<?>[more.length + 1];
        all[0] = f_54117_;
        System.arraycopy(more, 0, all, 1, more.length);
        return all;
    }

    /**
     * Vanilla's class is abstract and leaves placement to subclasses; here any subclass without
     * its own override faces the player.
     */
    @Override
    public BlockState getStateForPlacement(Direction playerFacing, Direction clickedFace) {
        return m_49966_().m_61124_(f_54117_, playerFacing.m_122424_());
    }
}
