// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.entity.BlockEntity, only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Extra data kept for one block (inventories, banners, beds). */
public class BlockEntity {
    protected Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos.m_7949_();
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        this.remove = true;
    }

    /** setChanged: nothing to sync; saved data is always read from the live object. */
    public void m_6596_() {
    }

    /** Runs once per server tick (furnaces smelt here). */
    public void tick() {
    }

    public void load(CompoundTag tag) {
    }

    protected void saveAdditional(CompoundTag tag) {
    }

    /** The saved form with the position (the block's state comes from the block map). */
    public CompoundTag saveWithPosition() {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag);
        tag.m_128405_("x", worldPosition.m_123341_());
        tag.m_128405_("y", worldPosition.m_123342_());
        tag.m_128405_("z", worldPosition.m_123343_());
        return tag;
    }

    /** Rebuilds a saved block entity for the block state at its position. */
    public static BlockEntity loadStatic(BlockState state, CompoundTag tag) {
        BlockPos pos = new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z"));
        BlockEntity blockEntity = state.m_60734_().newBlockEntity(pos, state);
        if (blockEntity != null) blockEntity.load(tag);
        return blockEntity;
    }
}
