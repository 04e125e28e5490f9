// Stand-in for Forge 47: net.minecraftforge.items.ItemHandlerHelper, only what the mod calls.
package net.minecraftforge.items;

import java.util.Objects;
import net.minecraft.world.item.ItemStack;

public class ItemHandlerHelper {
    /** Same item and equal tags: the two may share a slot. */
    public static boolean canItemStacksStack(ItemStack a, ItemStack b) {
        if (a.m_41619_() || b.m_41619_() || a.m_41720_() != b.m_41720_() || a.m_41782_() != b.m_41782_()) {
            return false;
        }
        return !a.m_41782_() || Objects.equals(a.m_41783_(), b.m_41783_());
    }

    /** A copy of the stack with the given count (EMPTY for 0). */
    public static ItemStack copyStackWithSize(ItemStack stack, int size) {
        if (size == 0) {
            return ItemStack.f_41583_;
        }
        ItemStack copy = stack.m_41777_();
        copy.m_41764_(size);
        return copy;
    }
}
