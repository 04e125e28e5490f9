// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.npc.VillagerProfession, only what the mod calls.
package net.minecraft.world.entity.npc;

import java.util.List;
import java.util.function.Supplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;

/** A villager job and its first-level trades (what it buys for an emerald, what it sells). */
public final class VillagerProfession {
    /** NONE */
    public static final VillagerProfession f_35585_ = new VillagerProfession("none", List::of);
    /** FARMER */
    public static final VillagerProfession f_35590_ = new VillagerProfession("farmer", () -> List.of(
            buy(new ItemStack(Items.f_42405_, 20)), buy(new ItemStack(Items.f_42620_, 26)),
            buy(new ItemStack(Items.f_42619_, 22)), buy(new ItemStack(Items.f_42732_, 15)),
            sell(1, new ItemStack(Items.f_42406_, 6))));
    /** FISHERMAN */
    public static final VillagerProfession f_35591_ = new VillagerProfession("fisherman", () -> List.of(
            buy(new ItemStack(Items.f_42401_, 20)), buy(new ItemStack(Items.f_42413_, 10)),
            buy(new ItemStack(Items.f_42526_, 15))));
    /** BUTCHER */
    public static final VillagerProfession f_35587_ = new VillagerProfession("butcher", () -> List.of(
            buy(new ItemStack(Items.f_42581_, 14)), buy(new ItemStack(Items.f_42485_, 7)),
            buy(new ItemStack(Items.f_42697_, 4))));
    /** SHEPHERD */
    public static final VillagerProfession f_35595_ = new VillagerProfession("shepherd", () -> List.of(
            buy(new ItemStack(Items.f_41870_, 18))));
    /** LIBRARIAN */
    public static final VillagerProfession f_35596_ = new VillagerProfession("librarian", () -> List.of(
            buy(new ItemStack(Items.f_42516_, 24))));
    /** LEATHERWORKER */
    public static final VillagerProfession f_35594_ = new VillagerProfession("leatherworker", () -> List.of(
            buy(new ItemStack(Items.f_42454_, 6))));

    private final String name;
    private final Supplier<List<MerchantOffer>> trades;

    private VillagerProfession(String name, Supplier<List<MerchantOffer>> trades) {
        this.name = name;
        this.trades = trades;
    }

    private static MerchantOffer buy(ItemStack cost) {
        return new MerchantOffer(cost, new ItemStack(Items.f_42616_, 1), 16, 2, 0.05F);
    }

    private static MerchantOffer sell(int emeralds, ItemStack result) {
        return new MerchantOffer(new ItemStack(Items.f_42616_, emeralds), result, 16, 1, 0.05F);
    }

    /** name */
    public String name() {
        return this.name;
    }

    /** Host: fresh first-level offers for a villager of this profession. */
    public List<MerchantOffer> createOffers() {
        // Each call runs the supplier and returns this profession's whole fixed list. In Minecraft
        // a profession holds no trades: a villager reaching a level gets two offers picked at
        // random from that level's list in VillagerTrades.
        return this.trades.get();
    }

    /** Host: the profession with this name (NONE if unknown). */
    public static VillagerProfession byName(String name) {
        // Only these seven professions are known here, so any other name, even a real
        // profession's, gives NONE.
        for (VillagerProfession profession : List.of(f_35585_, f_35590_, f_35591_, f_35587_, f_35595_, f_35596_, f_35594_)) {
            if (profession.name.equals(name)) {
                return profession;
            }
        }
        return f_35585_;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
