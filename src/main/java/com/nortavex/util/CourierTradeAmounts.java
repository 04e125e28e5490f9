/*
 * Works out how many of an item a courier trades by default, from nearby villager offers or a
 * fallback table. defaultAmount scans villagers around the courier for the cheapest offer that
 * takes only that item and gives Items.f_42616_. It does this once skipping offers flagged by
 * m_45380_ and once counting all offers. chooseDefault then prefers the first price, then the
 * second, then the table, clamped to 1..4096. configuredAmount and fitsDailyLimit apply the same
 * clamp and a per-day cap to a requested amount.
 */
package com.nortavex.util;

import com.nortavex.entity.RecruitEntity;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;

public final class CourierTradeAmounts {
    private CourierTradeAmounts() {
    }

    /**
     * Fallback amounts for items no villager price is found for; items missing from the table use
     * 1.
     */
    private static final Map<Item, Integer> BASE_MINIMUMS = Map.ofEntries(
            Map.entry(Items.f_42405_, 20),
            Map.entry(Items.f_42620_, 26),
            Map.entry(Items.f_42619_, 22),
            Map.entry(Items.f_42732_, 15),
            Map.entry(Items.f_42046_, 6),
            Map.entry(Items.f_42028_, 4),
            Map.entry(Items.f_42401_, 14),
            Map.entry(Items.f_42413_, 10),
            Map.entry(Items.f_42526_, 15),
            Map.entry(Items.f_42527_, 13),
            Map.entry(Items.f_42528_, 6),
            Map.entry(Items.f_42529_, 4),
            Map.entry(Items.f_41870_, 18),
            Map.entry(Items.f_41935_, 18),
            Map.entry(Items.f_41938_, 18),
            Map.entry(Items.f_41877_, 18),
            Map.entry(Items.f_42535_, 12),
            Map.entry(Items.f_42490_, 12),
            Map.entry(Items.f_42498_, 12),
            Map.entry(Items.f_42538_, 12),
            Map.entry(Items.f_42540_, 12),
            Map.entry(Items.f_42539_, 12),
            Map.entry(Items.f_42491_, 12),
            Map.entry(Items.f_42536_, 12),
            Map.entry(Items.f_42497_, 12),
            Map.entry(Items.f_42489_, 12),
            Map.entry(Items.f_42495_, 12),
            Map.entry(Items.f_42493_, 12),
            Map.entry(Items.f_42494_, 12),
            Map.entry(Items.f_42496_, 12),
            Map.entry(Items.f_42537_, 12),
            Map.entry(Items.f_42492_, 12),

            Map.entry(Items.f_42398_, 32),
            Map.entry(Items.f_42484_, 24),
            Map.entry(Items.f_42402_, 24),
            Map.entry(Items.f_42109_, 8),
            Map.entry(Items.f_42516_, 24),

            Map.entry(Items.f_42517_, 4),
            Map.entry(Items.f_42532_, 5),
            Map.entry(Items.f_42614_, 2),
            Map.entry(Items.f_42522_, 1),
            Map.entry(Items.f_42027_, 11),

            Map.entry(Items.f_42583_, 32),
            Map.entry(Items.f_42590_, 9),
            Map.entry(Items.f_42588_, 22),
            Map.entry(Items.f_42417_, 3),
            Map.entry(Items.f_42648_, 2),
            Map.entry(Items.f_42355_, 4),
            Map.entry(Items.f_42581_, 14),
            Map.entry(Items.f_42485_, 7),
            Map.entry(Items.f_42658_, 7),
            Map.entry(Items.f_42579_, 10),
            Map.entry(Items.f_42697_, 4),
            Map.entry(Items.f_42515_, 10),
            Map.entry(Items.f_42780_, 10),
            Map.entry(Items.f_42454_, 6),
            Map.entry(Items.f_42649_, 9),
            Map.entry(Items.f_42416_, 4),
            Map.entry(Items.f_42448_, 1),
            Map.entry(Items.f_42415_, 1),
            Map.entry(Items.f_42461_, 10),

            Map.entry(Items.f_41905_, 20),
            Map.entry(Items.f_41958_, 16),
            Map.entry(Items.f_42170_, 16),
            Map.entry(Items.f_42064_, 16),

            Map.entry(Items.f_42692_, 12));

    public static int baseMinimum(Item item) {
        return BASE_MINIMUMS.getOrDefault(item, 1);
    }

    /**
     * Emerald price of a villager offer that buys the given item with a single
     * input and pays out emeralds. Any mismatch returns -1.
     */
    public static int buyCost(MerchantOffer offer, Item item, boolean requireStock) {
        // With requireStock, offers for which m_45380_ is true are rejected before any item
        // checks.
        if (offer == null || requireStock && offer.m_45380_()) {
            return -1;
        }
        ItemStack input = offer.m_45358_();
        // Rejects offers whose first input is empty or another item, whose second input is
        // non-empty, or whose result is not Items.f_42616_. The price is the first input's count,
        // and -1 if that count is not positive.
        if (input.m_41619_() || !input.m_150930_(item)
                || !offer.m_45364_().m_41619_()
                || !offer.m_45368_().m_150930_(Items.f_42616_)) {
            return -1;
        }
        return input.m_41613_() > 0 ? input.m_41613_() : -1;
    }

    /**
     * Non-positive costs are skipped. For example, offers costing 24, -1 and 18 yield 18, and no
     * usable offer yields -1 rather than Integer.MAX_VALUE.
     */
    public static int minimumBuyCost(Iterable<MerchantOffer> offers, Item item, boolean requireStock) {
        int minimum = Integer.MAX_VALUE;
        for (MerchantOffer offer : offers) {
            int cost = buyCost(offer, item, requireStock);
            if (cost > 0) {
                minimum = Math.min(minimum, cost);
            }
        }
        return minimum == Integer.MAX_VALUE ? -1 : minimum;
    }

    /**
     * When m_9236_() is not a ServerLevel, the table value is returned directly, without the clamp
     * chooseDefault applies.
     */
    public static int defaultAmount(RecruitEntity courier, Item item) {
        if (!(courier.m_9236_() instanceof ServerLevel level)) {
            return baseMinimum(item);
        }
        int currentlyStocked = Integer.MAX_VALUE;
        int knownVillagerPrice = Integer.MAX_VALUE;
        // Searches the courier's m_20191_() box passed through m_82400_(48.0D). It excludes
        // recruits, entities failing m_6084_ or passing m_6162_, and any with a non-null
        // m_7962_().
        for (Villager villager : level.m_6443_(Villager.class, courier.m_20191_().m_82400_(48.0D),
                candidate -> !(candidate instanceof RecruitEntity)
                        && candidate.m_6084_() && !candidate.m_6162_() && candidate.m_7962_() == null)) {
            // Each villager's offers are scanned twice, so a known price is still remembered when
            // every matching offer fails the requireStock test.
            int cost = minimumBuyCost(villager.m_6616_(), item, true);
            if (cost > 0) {
                currentlyStocked = Math.min(currentlyStocked, cost);
            }
            cost = minimumBuyCost(villager.m_6616_(), item, false);
            if (cost > 0) {
                knownVillagerPrice = Math.min(knownVillagerPrice, cost);
            }
        }
        return chooseDefault(currentlyStocked, knownVillagerPrice, baseMinimum(item));
    }

    /**
     * Zero, negative values and Integer.MAX_VALUE all mean unknown. For example, (MAX_VALUE, 18,
     * 22) picks 18, and (MAX_VALUE, MAX_VALUE, 22) picks 22. A chosen 5000 becomes 4096, and a
     * base of 0 becomes 1.
     */
    public static int chooseDefault(int currentlyStocked, int knownVillagerPrice, int baseMinimum) {
        int chosen = currentlyStocked > 0 && currentlyStocked < Integer.MAX_VALUE ? currentlyStocked
                : knownVillagerPrice > 0 && knownVillagerPrice < Integer.MAX_VALUE
                ? knownVillagerPrice : baseMinimum;
        return Math.max(1, Math.min(4096, chosen));
    }

    /** A zero request falls back to the minimum when the item changed, otherwise
     * to the remembered amount. */
    public static int configuredAmount(int requestedAmount, boolean itemChanged, int remembered, int minimum) {
        // Only exactly zero triggers the fallback; a negative request is kept and then clamped up
        // to 1.
        int amount = requestedAmount != 0 ? requestedAmount
                : itemChanged ? minimum : remembered;
        return Math.max(1, Math.min(4096, amount));
    }

    /**
     * Zero or negative requests never fit, even when unlimited. Otherwise unlimited skips the cap,
     * and a request equal to dailyLimit fits.
     */
    public static boolean fitsDailyLimit(boolean unlimited, int dailyLimit, int requestedAmount) {
        return requestedAmount > 0 && (unlimited || requestedAmount <= dailyLimit);
    }
}
