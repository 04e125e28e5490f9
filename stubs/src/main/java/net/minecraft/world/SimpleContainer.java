// Stand-in for Minecraft 1.20.1: net.minecraft.world.SimpleContainer, only what the mod calls.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    private final List<ItemStack> items;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            items.add(ItemStack.f_41583_);
        }
    }

    @Override
    public int m_6643_() {
        return size;
    }

    @Override
    public ItemStack m_8020_(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : ItemStack.f_41583_;
    }

    @Override
    public ItemStack m_7407_(int index, int count) {
        ItemStack stack = m_8020_(index);
        if (stack.m_41619_() || count <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack taken = stack.m_41620_(count);
        if (stack.m_41619_()) {
            items.set(index, ItemStack.f_41583_);
        }
        m_6596_();
        return taken;
    }

    @Override
    public ItemStack m_8016_(int index) {
        // Out-of-range indexes give EMPTY here through m_8020_; Minecraft reads the list directly
        // and throws.
        ItemStack stack = m_8020_(index);
        if (stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        items.set(index, ItemStack.f_41583_);
        return stack;
    }

    @Override
    public void m_6836_(int index, ItemStack stack) {
        // Out-of-range indexes are ignored here, where Minecraft's setItem throws.
        if (index < 0 || index >= items.size()) {
            return;
        }
        if (!stack.m_41619_() && stack.m_41613_() > m_6893_()) {
            stack.m_41764_(m_6893_());
        }
        items.set(index, stack);
        m_6596_();
    }

    /**
     * addItem: tops up equal stacks first, then fills empty slots; returns what did not fit
     * (EMPTY when everything went in). The given stack is not changed.
     */
    public ItemStack m_19173_(ItemStack stack) {
        if (stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        ItemStack rest = stack.m_41777_();
        for (int i = 0; i < size && !rest.m_41619_(); i++) {
            ItemStack inSlot = items.get(i);
            if (!inSlot.m_41619_() && ItemStack.m_150942_(inSlot, rest)) {
                int max = Math.min(m_6893_(), inSlot.m_41741_());
                int moved = Math.min(rest.m_41613_(), max - inSlot.m_41613_());
                if (moved > 0) {
                    inSlot.m_41769_(moved);
                    rest.m_41774_(moved);
                    m_6596_();
                }
            }
        }
        for (int i = 0; i < size && !rest.m_41619_(); i++) {
            if (items.get(i).m_41619_()) {
                items.set(i, rest.m_41777_());
                rest.m_41764_(0);
                m_6596_();
            }
        }
        return rest.m_41619_() ? ItemStack.f_41583_ : rest;
    }

    /**
     * Empty here; Minecraft's setChanged notifies the container's listeners.
     */
    @Override
    public void m_6596_() {
    }
}
