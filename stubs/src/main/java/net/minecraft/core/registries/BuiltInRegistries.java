// Stand-in for Minecraft 1.20.1: net.minecraft.core.registries.BuiltInRegistries, only what the mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import standin.HostRegistry;

/** The game's registries; the same objects as ForgeRegistries. */
public class BuiltInRegistries {
    /** ENTITY_TYPE */
    public static final Registry<EntityType<?>> f_256780_ = HostRegistry.ENTITY_TYPES;
    /** ITEM */
    public static final Registry<Item> f_257033_ = HostRegistry.ITEMS;
}
