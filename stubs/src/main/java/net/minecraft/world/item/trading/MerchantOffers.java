// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.trading.MerchantOffers, only what the mod calls.
package net.minecraft.world.item.trading;

import java.util.ArrayList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** A villager's list of offers. */
public class MerchantOffers extends ArrayList<MerchantOffer> {
    public MerchantOffers() {
    }

    /** For the host: reads the list written by createTag ("Recipes"). */
    public MerchantOffers(CompoundTag tag) {
        ListTag list = tag.m_128437_("Recipes", 10);
        for (int i = 0; i < list.size(); i++) {
            add(new MerchantOffer(list.m_128728_(i)));
        }
    }

    /** For the host: writes the offers for saving the villager. */
    public CompoundTag createTag() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (MerchantOffer offer : this) {
            list.add(offer.createTag());
        }
        tag.m_128365_("Recipes", list);
        return tag;
    }
}
