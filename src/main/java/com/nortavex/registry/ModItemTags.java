package com.nortavex.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/**
 * These are tag keys only. Membership comes from item tag data in the nortavex namespace,
 * and a missing file leaves a tag empty.
 */
public final class ModItemTags {
    public static final TagKey<Item> FARMER_LOOT = tag("farmer_loot");
    public static final TagKey<Item> ANIMAL_FARMER_LOOT = tag("animal_farmer_loot");
    public static final TagKey<Item> LUMBERJACK_LOOT = tag("lumberjack_loot");
    public static final TagKey<Item> MINER_LOOT = tag("miner_loot");
    public static final TagKey<Item> FISHERMAN_LOOT = tag("fisherman_loot");

    private ModItemTags() {}

    private static TagKey<Item> tag(String path) {
        // The path is placed under the mod namespace, so "miner_loot" becomes
        // nortavex:miner_loot.
        return TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("nortavex", path));
    }
}
