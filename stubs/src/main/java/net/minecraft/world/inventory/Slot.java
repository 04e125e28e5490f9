// Stand-in for Minecraft 1.20.1: net.minecraft.world.inventory.Slot, only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** One slot of a menu: a window onto one index of a container, at a screen position. */
public class Slot {
    private final int slot;
    /** For the host: the container behind the slot. */
    public final Container container;
    /** For the host: this slot's index in its menu (set by addSlot). */
    public int index;
    /** x */
    public final int f_40220_;
    /** y */
    public final int f_40221_;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.f_40220_ = x;
        this.f_40221_ = y;
    }

    /** getItem */
    public ItemStack m_7993_() {
        return container.m_8020_(slot);
    }

    /** hasItem */
    public boolean m_6657_() {
        return !m_7993_().m_41619_();
    }

    /** set */
    public void m_5852_(ItemStack stack) {
        container.m_6836_(slot, stack);
        m_6654_();
    }

    /** setChanged */
    public void m_6654_() {
        container.m_6596_();
    }

    /** mayPlace */
    public boolean m_5857_(ItemStack stack) {
        return true;
    }

    /** For the host: whether the player may take from this slot. */
    public boolean mayPickup(Player player) {
        return true;
    }

    /** getMaxStackSize */
    public int m_6641_() {
        return container.m_6893_();
    }

    /** For the host: the most of this stack the slot holds. */
    public int getMaxStackSize(ItemStack stack) {
        return Math.min(m_6641_(), stack.m_41741_());
    }

    /** For the host: takes up to amount items out of the slot. */
    public ItemStack remove(int amount) {
        return container.m_7407_(slot, amount);
    }

    /** For the host: called after the player took a stack out. */
    public void onTake(Player player, ItemStack stack) {
        m_6654_();
    }
}
