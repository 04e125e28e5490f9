// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.RotatedPillarBlock, only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class RotatedPillarBlock extends Block {
    public RotatedPillarBlock(Properties settings) {
        super(settings, BlockStateProperties.f_61365_);
        registerDefaultState(m_49966_().m_61124_(BlockStateProperties.f_61365_, Direction.Axis.Y));
    }

    @Override
    public BlockState getStateForPlacement(Direction playerFacing, Direction clickedFace) {
        return m_49966_().m_61124_(BlockStateProperties.f_61365_, clickedFace.m_122434_());
    }
}
