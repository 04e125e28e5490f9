// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.storage.loot.LootDataManager, only what the mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.Random;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The server's loot tables: fishing gives one fish; other tables give nothing. */
public class LootDataManager {
    private static final LootTable FISHING = new LootTable((params, out) -> {
        Random random = params.getLevel().random;
        int roll = random.nextInt(100);
        Item fish = roll < 60 ? Items.f_42526_ : roll < 85 ? Items.f_42527_ : roll < 87 ? Items.f_42528_ : Items.f_42529_;
        out.add(new ItemStack(fish));
    });

    /** getLootTable */
    public LootTable m_278676_(ResourceLocation id) {
        return BuiltInLootTables.f_78720_.equals(id) ? FISHING : LootTable.EMPTY;
    }
}
