/*
 * Rearranges a range of slots of an ItemStackHandler in place, without leaving reservedSlot's
 * contents to move. It gathers the stacks from slots start up to end, skipping reservedSlot. It
 * then combines those that canItemStacksStack accepts and orders them by registry key, m_41773_
 * and tag text. Finally it writes them back, filling the lowest kept slots first. Nothing is
 * written unless the whole new layout fits, and the result says whether any slot changed.
 */
package com.nortavex.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.ItemStackHandler;

public final class WorkerInventorySorter {
    private WorkerInventorySorter() {
    }

    /**
     * end is exclusive. A false result means either that nothing differed or that the combined
     * stacks could not be placed; the two cases are not told apart.
     */
    public static boolean sort(ItemStackHandler inventory, int start, int end, int reservedSlot) {
        List<ItemStack> stacks = new ArrayList<>();
        List<Integer> slots = new ArrayList<>();

        for (int slot = start; slot < end; slot++) {
            if (slot == reservedSlot) {
                continue;
            }
            // Every kept slot is recorded, including those whose stack is skipped just below, so
            // the write-back can also clear slots that end up unused.
            slots.add(slot);
            ItemStack stack = inventory.getStackInSlot(slot);
            if (stack.m_41619_()) {
                continue;
            }
            // The first collected stack that canItemStacksStack accepts absorbs this stack's
            // m_41613_ count. A combined total can exceed what one slot holds, and the placement
            // loop splits it again.
            ItemStack merged = stacks.stream()
                    .filter(candidate -> ItemHandlerHelper.canItemStacksStack(candidate, stack))
                    .findFirst()
                    .orElse(null);
            if (merged == null) {
                stacks.add(stack.m_41777_());
            } else {
                merged.m_41769_(stack.m_41613_());
            }
        }

        // Stacks whose registry key and m_41773_ are equal are ordered by their tag's toString, or
        // by an empty string when m_41782_ is false, so the order does not depend on the scan
        // order.
        stacks.sort(Comparator
                .comparing((ItemStack stack) -> BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString())
                .thenComparingInt(ItemStack::m_41773_)
                .thenComparing(stack -> stack.m_41782_() ? stack.m_41783_().toString() : ""));

        // Holds one entry per kept slot, index-aligned with slots, all starting as
        // ItemStack.f_41583_.
        List<ItemStack> nextContents = new ArrayList<>();
        for (Integer unused : slots) {
            nextContents.add(ItemStack.f_41583_);
        }

        // Lay the merged stacks back out in sorted order; give up if they no longer fit.
        for (ItemStack stack : stacks) {
            int remaining = stack.m_41613_();
            // Each combined stack fills the first free slots that accept it, putting at most the
            // smaller of m_41741_ and getSlotLimit into each. For example, a total of 100 with a
            // limit of 64 places 64 in one slot and 36 in the next free slot.
            for (int i = 0; i < slots.size() && remaining > 0; i++) {
                int slot = slots.get(i);
                ItemStack current = nextContents.get(i);
                // A slot already filled in this pass, or one that isItemValid rejects, is passed
                // over, so a restricted item can land past earlier free slots.
                if (!current.m_41619_() || !inventory.isItemValid(slot, stack)) {
                    continue;
                }
                int placed = Math.min(remaining, Math.min(stack.m_41741_(), inventory.getSlotLimit(slot)));
                if (placed <= 0) {
                    continue;
                }
                ItemStack next = stack.m_41777_();
                next.m_41764_(placed);
                nextContents.set(i, next);
                remaining -= placed;
            }
            // The handler is untouched at this point, because nothing is written until every stack
            // has been placed.
            if (remaining > 0) {
                return false;
            }
        }

        boolean changed = false;
        // Only slots whose content differs according to m_41728_ are set. If the sort reproduces
        // the current layout, changed stays false.
        for (int i = 0; i < slots.size(); i++) {
            int slot = slots.get(i);
            ItemStack current = inventory.getStackInSlot(slot);
            ItemStack next = nextContents.get(i);
            if (!ItemStack.m_41728_(current, next)) {
                inventory.setStackInSlot(slot, next);
                changed = true;
            }
        }
        return changed;
    }
}
