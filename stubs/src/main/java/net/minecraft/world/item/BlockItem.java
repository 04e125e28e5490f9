// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.BlockItem, only what the mod calls.
package net.minecraft.world.item;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/** An item that places its block (found by block id in the block registry) on use. */
public class BlockItem extends Item {
    private final ResourceLocation[] blockIds;
    private Block block;

    BlockItem(ResourceLocation[] blockIds, Properties properties) {
        super(properties);
        this.blockIds = blockIds;
    }

    ResourceLocation[] blockIds() {
        return blockIds;
    }

    /** For the host: the block this item places, or null if no such block is registered. */
    @Nullable
    public Block getBlock() {
        if (block == null) {
            Block found = ForgeRegistries.BLOCKS.getValue(blockIds[0]);
            ResourceLocation foundId = found == null ? null : ForgeRegistries.BLOCKS.getKey(found);
            if (blockIds[0].equals(foundId)) {
                block = found;
            }
        }
        return block;
    }

    /**
     * useOn: places the block at the clicked block (if replaceable) or next to the clicked face.
     * (The player's use wraps this with Forge's EntityPlaceEvent, see the host.)
     */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Block toPlace = getBlock();
        if (toPlace == null) {
            return InteractionResult.FAIL;
        }
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        if (!level.m_8055_(pos).m_247087_()) {
            pos = pos.m_121945_(context.m_43719_());
        }
        if (!level.m_8055_(pos).m_247087_()) {
            return InteractionResult.FAIL;
        }
        Player placer = context.m_43723_();
        BlockState state = toPlace.getStateForPlacement(placer != null ? placer.m_6350_() : Direction.NORTH, context.m_43719_());
        if (!state.m_60710_(level, pos)) {
            return InteractionResult.FAIL;
        }
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (!level.m_7731_(pos, state, 11)) {
            return InteractionResult.FAIL;
        }
        toPlace.setPlacedBy(level, pos, state);
        Player player = context.m_43723_();
        if (player == null || !player.m_150110_().f_35937_) {
            context.m_43722_().m_41774_(1);
        }
        return InteractionResult.CONSUME;
    }
}
