// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.trading.MerchantOffer, only what the mod calls.
package net.minecraft.world.item.trading;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** One villager trade: cost A (+ optional cost B) for a result, usable maxUses times. */
public class MerchantOffer {
    private final ItemStack baseCostA;
    private final ItemStack costB;
    private final ItemStack result;
    private int uses;
    private final int maxUses;
    private final int xp;
    private final float priceMultiplier;

    public MerchantOffer(ItemStack costA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(costA, ItemStack.f_41583_, result, 0, maxUses, xp, priceMultiplier);
    }

    public MerchantOffer(ItemStack costA, ItemStack costB, ItemStack result, int uses, int maxUses, int xp, float priceMultiplier) {
        this.baseCostA = costA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
    }

    /** For the host: reads an offer written by createTag. */
    public MerchantOffer(CompoundTag tag) {
        this(ItemStack.m_41712_(tag.m_128469_("buy")), ItemStack.m_41712_(tag.m_128469_("buyB")),
                ItemStack.m_41712_(tag.m_128469_("sell")), tag.m_128451_("uses"), tag.m_128451_("maxUses"),
                tag.m_128451_("xp"), tag.m_128457_("priceMultiplier"));
    }

    /** getCostA: the first cost (a copy). */
    public ItemStack m_45358_() {
        return baseCostA.m_41777_();
    }

    /** getCostB: the second cost, EMPTY if none (a copy). */
    public ItemStack m_45364_() {
        return costB.m_41777_();
    }

    /** getResult: the sold stack (the offer's own stack; callers copy it). */
    public ItemStack m_45368_() {
        return result;
    }

    /** isOutOfStock: used up until the villager restocks. */
    public boolean m_45380_() {
        return uses >= maxUses;
    }

    /** For the host: one more trade done (Villager.notifyTrade). */
    public void increaseUses() {
        uses++;
    }

    /** For the host: uses back to 0 (Villager restock). */
    public void resetUses() {
        uses = 0;
    }

    /** For the host: villager xp per trade. */
    public int getXp() {
        return xp;
    }

    /** For the host: writes the offer for saving the villager. */
    public CompoundTag createTag() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("buy", baseCostA.m_41739_(new CompoundTag()));
        tag.m_128365_("buyB", costB.m_41739_(new CompoundTag()));
        tag.m_128365_("sell", result.m_41739_(new CompoundTag()));
        tag.m_128405_("uses", uses);
        tag.m_128405_("maxUses", maxUses);
        tag.m_128405_("xp", xp);
        tag.m_128350_("priceMultiplier", priceMultiplier);
        return tag;
    }
}
