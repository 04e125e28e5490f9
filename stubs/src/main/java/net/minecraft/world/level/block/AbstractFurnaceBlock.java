// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.AbstractFurnaceBlock, only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** A furnace or smoker: faces the player, glows while lit. */
public abstract class AbstractFurnaceBlock extends HorizontalDirectionalBlock {
    protected AbstractFurnaceBlock(Properties settings) {
        super(settings.strength(3.5F), BlockStateProperties.f_61443_);
        registerDefaultState(m_49966_().m_61124_(BlockStateProperties.f_61443_, false));
    }

    @Override
    public int lightEmission(BlockState state) {
        return state.m_61143_(BlockStateProperties.f_61443_) ? 13 : 0;
    }

    @Override
    public boolean hasBlockEntity() {
        return true;
    }
}
