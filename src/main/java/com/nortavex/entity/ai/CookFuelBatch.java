/*
 * plan hands out source items one at a time to slot 1 of several containers. Each time it picks
 * the container with the least resulting count, with burning ones counted one higher, among those
 * that accept the item and hold the same material or nothing. It returns the fills without
 * changing any container. moveStack puts up to wanted items from one stack into a single
 * container's slot 1 and reports through consume how many source items to remove.
 */
package com.nortavex.entity.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** Plans and applies fuel placement into slot 1 of the cook appliances. */
final class CookFuelBatch {
    record Fill(int appliance, ItemStack material, int amount) {}

    private CookFuelBatch() {}

    static List<Fill> plan(List<? extends Container> appliances, boolean[] burning, List<ItemStack> sources) {
        ItemStack[] material = new ItemStack[appliances.size()];
        int[] added = new int[appliances.size()];
        // Working copies, so the planning run never mutates the slot contents.
        for (int a = 0; a < appliances.size(); a++) material[a] = appliances.get(a).m_8020_(1).m_41777_();
        for (ItemStack source : sources) {
            if (source.m_41619_()) continue;
            for (int item = 0; item < source.m_41613_(); item++) {
                int selected = -1;
                int leastLoad = Integer.MAX_VALUE;
                for (int a = 0; a < appliances.size(); a++) {
                    Container container = appliances.get(a);
                    ItemStack existing = container.m_8020_(1);
                    if (!container.m_7013_(1, source)) continue;
                    // Once the plan commits an empty slot to one item, a different item is refused
                    // there later.
                    if (!material[a].m_41619_() && !ItemStack.m_150942_(material[a], source)) continue;
                    int resulting = existing.m_41613_() + added[a];
                    // The cap is the lower of the container and item stack limits; with a cap of
                    // 64, 60 present and 3 added, one more fits and then the slot is full.
                    if (resulting >= Math.min(container.m_6893_(), source.m_41741_())) continue;
                    // At equal counts a non-burning container wins, and ties keep the lowest
                    // index.
                    int load = resulting + (burning[a] ? 1 : 0);
                    if (load < leastLoad) { leastLoad = load; selected = a; }
                }
                // When no container accepts, the rest of this source is skipped, but later sources
                // are still tried.
                if (selected < 0) break;
                if (material[selected].m_41619_()) material[selected] = source.m_255036_(1);
                added[selected]++;
            }
        }
        List<Fill> fills = new ArrayList<>();
        for (int a = 0; a < appliances.size(); a++) {
            // A single-item copy serves as the material template, and amount carries the count.
            if (added[a] > 0) fills.add(new Fill(a, material[a].m_255036_(1), added[a]));
        }
        return fills;
    }

    /** Moves at most {@code wanted} items into slot 1, refusing a mismatched material or a full slot. */
    static int moveStack(Container appliance, ItemStack source, int wanted,
                         BooleanSupplier preserveFuel,
                         IntConsumer consume) {
        if (source.m_41619_() || wanted <= 0 || !appliance.m_7013_(1, source)) return 0;
        ItemStack existing = appliance.m_8020_(1);
        if (!existing.m_41619_() && !ItemStack.m_150942_(existing, source)) return 0;
        int capacity = Math.min(appliance.m_6893_(), source.m_41741_()) - existing.m_41613_();
        // Limited by wanted, the source count and the free space; negative free space gives 0.
        int moved = Math.min(wanted, Math.min(source.m_41613_(), Math.max(0, capacity)));
        if (moved == 0) return 0;
        int consumed = 0;
        for (int item = 0; item < moved; item++) {
            // preserveFuel is asked once per moved item; preserved items are still placed but not
            // counted for consumption, so moving 3 with one preserve gives consume(2).
            if (!preserveFuel.getAsBoolean()) consumed++;
        }
        ItemStack placed = existing.m_41619_()
                ? source.m_255036_(moved)
                : existing.m_255036_(existing.m_41613_() + moved);
        // consume runs before the slot is written.
        consume.accept(consumed);
        appliance.m_6836_(1, placed);
        appliance.m_6596_();
        return moved;
    }
}
