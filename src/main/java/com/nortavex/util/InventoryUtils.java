/*
 * Counts and removes items in a player's m_150109_().f_35974_ list, with shortcuts for
 * Items.f_42616_. When m_150110_().f_35937_ is set, the has checks pass and consumeItem removes
 * nothing. Callers can therefore check and then consume without handling that flag themselves.
 */
package com.nortavex.util;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class InventoryUtils {
    private InventoryUtils() {
    }

    public static int countEmeralds(Player player) {
        return countItem(player, Items.f_42616_);
    }

    public static boolean hasEmeralds(Player player, int amount) {
        return player.m_150110_().f_35937_ || countEmeralds(player) >= amount;
    }

    public static void consumeEmeralds(Player player, int amount) {
        consumeItem(player, Items.f_42616_, amount);
    }

    public static int countItem(Player player, Item item) {
        if (player == null || item == null) {
            return 0;
        }
        int total = 0;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(item)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    public static boolean hasItem(Player player, Item item, int amount) {
        // A null player is reported as having the items.
        return player == null || player.m_150110_().f_35937_ || countItem(player, item) >= amount;
    }

    public static void consumeItem(Player player, Item item, int amount) {
        // Zero or negative amounts and a null item change nothing.
        if (player == null || item == null || amount <= 0 || player.m_150110_().f_35937_) {
            return;
        }
        int remaining = amount;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (!stack.m_150930_(item)) {
                continue;
            }
            // Takes from matching stacks in list order until the amount is met. If the list holds
            // fewer, every matching stack is emptied and no error is raised.
            int take = Math.min(stack.m_41613_(), remaining);
            stack.m_41774_(take);
            remaining -= take;
            if (remaining <= 0) {
                break;
            }
        }
        // The inventory is marked changed even when no stack matched.
        player.m_150109_().m_6596_();
    }

}
