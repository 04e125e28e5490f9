// Stand-in for Minecraft 1.20.1: net.minecraft.tags.ItemTags, only what the mod calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    private static final ResourceKey<Registry<Item>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("item"));

    public static final TagKey<Item> f_13182_ = bind("logs");
    public static final TagKey<Item> f_13168_ = bind("planks");
    public static final TagKey<Item> f_271207_ = bind("axes");
    public static final TagKey<Item> f_271360_ = bind("pickaxes");

    private ItemTags() {
    }

    private static TagKey<Item> bind(String path) {
        return TagKey.m_203882_(REGISTRY, new ResourceLocation("minecraft", path));
    }
}
