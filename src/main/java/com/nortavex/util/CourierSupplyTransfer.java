/*
 * Checks for and moves one item type from a Container into a courier's cargo, scanning chest slots
 * in index order. hasFittingSupply only simulates against an IItemHandler. withdraw uses a
 * caller-supplied insert function and removes from the chest exactly what that function reports as
 * accepted.
 */
package com.nortavex.util;

import java.util.function.UnaryOperator;

import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

/**
 * Moves matching supply from a chest into a courier's cargo. Matching stacks
 * are taken in chest slot order.
 */
public final class CourierSupplyTransfer {
    private CourierSupplyTransfer() {
    }

    /**
     * Returns true as soon as one matching chest stack could place a single item somewhere in the
     * bag. insertItem is called with simulate true, so neither side changes.
     */
    public static boolean hasFittingSupply(Container chest, Item wanted, IItemHandler bag) {
        for (int i = 0; i < chest.m_6643_(); i++) {
            ItemStack stack = chest.m_8020_(i);
            if (stack.m_41619_() || !stack.m_150930_(wanted)) {
                continue;
            }
            // Simulate inserting a single item into the cargo
            ItemStack remainder = stack.m_41777_();
            // Testing a single item means a nearly full bag still counts as having room.
            remainder.m_41764_(1);
            for (int slot = 0; slot < bag.getSlots() && !remainder.m_41619_(); slot++) {
                remainder = bag.insertItem(slot, remainder, true);
            }
            if (remainder.m_41619_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * insertIntoBag gets a copy sized to what is wanted from that slot and must return the
     * rejected part; only the accepted difference leaves the chest. For example, a slot of 16 with
     * remaining 10 and a bag rejecting 4 removes 6 and leaves 4 for later slots. A negative amount
     * acts as zero and returns 0.
     */
    public static int withdraw(Container chest, Item wanted, int amount, UnaryOperator<ItemStack> insertIntoBag) {
        int remaining = Math.max(0, amount);
        int total = 0;
        for (int i = 0; i < chest.m_6643_() && remaining > 0; i++) {
            ItemStack stack = chest.m_8020_(i);
            if (stack.m_41619_() || !stack.m_150930_(wanted)) {
                continue;
            }
            int requested = Math.min(stack.m_41613_(), remaining);
            ItemStack simulated = stack.m_41777_();
            simulated.m_41764_(requested);
            ItemStack rejected = insertIntoBag.apply(simulated);
            int inserted = requested - rejected.m_41613_();
            if (inserted > 0) {
                chest.m_7407_(i, inserted);
                remaining -= inserted;
                total += inserted;
            }
        }
        // The chest is marked changed only when something actually moved.
        if (total > 0) {
            chest.m_6596_();
        }
        return total;
    }
}
