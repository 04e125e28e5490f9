// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.entity.BaseContainerBlockEntity, only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A block entity holding a fixed number of item slots. */
public abstract class BaseContainerBlockEntity extends BlockEntity implements Container {
    protected final ItemStack[] items;

    protected BaseContainerBlockEntity(BlockPos pos, BlockState state, int size) {
        super(pos, state);
        this.items = new ItemStack[size];
        java.util.Arrays.fill(items, ItemStack.f_41583_);
    }

    /** getContainerSize */
    public int m_6643_() {
        return items.length;
    }

    /** getItem */
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.f_41583_;
    }

    /** removeItem */
    public ItemStack m_7407_(int slot, int count) {
        if (slot < 0 || slot >= items.length || items[slot].m_41619_() || count <= 0) return ItemStack.f_41583_;
        ItemStack taken = items[slot].m_41620_(count);
        if (items[slot].m_41619_()) items[slot] = ItemStack.f_41583_;
        m_6596_();
        return taken;
    }

    /** removeItemNoUpdate */
    public ItemStack m_8016_(int slot) {
        if (slot < 0 || slot >= items.length) return ItemStack.f_41583_;
        ItemStack old = items[slot];
        items[slot] = ItemStack.f_41583_;
        return old;
    }

    /** setItem */
    public void m_6836_(int slot, ItemStack stack) {
        // Out-of-range slots are silently ignored here, while Minecraft's list-backed containers
        // throw IndexOutOfBoundsException.
        if (slot < 0 || slot >= items.length) return;
        items[slot] = stack == null ? ItemStack.f_41583_ : stack;
        if (!items[slot].m_41619_() && items[slot].m_41613_() > m_6893_()) items[slot].m_41764_(m_6893_());
        m_6596_();
    }

    /** getMaxStackSize */
    public int m_6893_() {
        return 64;
    }

    @Override
    public void load(CompoundTag tag) {
        java.util.Arrays.fill(items, ItemStack.f_41583_);
        ListTag list = tag.m_128437_("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.m_128451_("Slot");
            if (slot >= 0 && slot < items.length) items[slot] = ItemStack.m_41712_(entry);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot].m_41619_()) continue;
            CompoundTag entry = new CompoundTag();
            // Slot is written as an int here; Minecraft's ContainerHelper writes it as a byte.
            entry.m_128405_("Slot", slot);
            items[slot].m_41739_(entry);
            list.add(entry);
        }
        tag.m_128365_("Items", list);
    }
}
