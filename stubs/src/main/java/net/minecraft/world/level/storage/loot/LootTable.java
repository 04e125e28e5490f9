// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.storage.loot.LootTable, only what the mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.world.item.ItemStack;

/** A loot table: rolls a list of stacks for some parameters. */
public class LootTable {
    public static final LootTable EMPTY = new LootTable((params, out) -> { });

    private final BiConsumer<LootParams, List<ItemStack>> roll;

    public LootTable(BiConsumer<LootParams, List<ItemStack>> roll) {
        this.roll = roll;
    }

    /** getRandomItems */
    public List<ItemStack> m_287195_(LootParams params) {
        List<ItemStack> out = new ArrayList<>();
        roll.accept(params, out);
        return out;
    }
}
