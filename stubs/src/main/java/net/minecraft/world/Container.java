// Stand-in for Minecraft 1.20.1: net.minecraft.world.Container, only what the mod calls.
package net.minecraft.world;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface Container {
    /** getContainerSize */
    int m_6643_();

    /** getItem */
    ItemStack m_8020_(int index);

    /** removeItem: splits up to count items off the slot. */
    ItemStack m_7407_(int index, int count);

    /** removeItemNoUpdate: takes the whole slot out. */
    ItemStack m_8016_(int index);

    /** setItem */
    void m_6836_(int index, ItemStack stack);

    /** setChanged */
    void m_6596_();

    /** getMaxStackSize */
    default int m_6893_() {
        return 64;
    }

    /** canPlaceItem */
    default boolean m_7013_(int index, ItemStack stack) {
        return true;
    }

    /** countItem: total count of the given item over all slots. */
    default int m_18947_(Item item) {
        int total = 0;
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack stack = m_8020_(i);
            if (stack.m_41720_() == item) {
                total += stack.m_41613_();
            }
        }
        return total;
    }
}
