/*
 * Declares the naval content's entity and item entries under the "nortavex" namespace through two
 * deferred registers. Each entry is built lazily by its supplier when the registry event runs, not
 * when this class loads. The register method must be called with the mod event bus during mod
 * setup, or none of these entries come into existence.
 */
package com.nortavex.naval;

import com.nortavex.naval.entity.NavalSloopEntity;
import com.nortavex.naval.item.NavalCannonKitItem;
import com.nortavex.naval.item.NavalSloopItem;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class NavalRegistry {
    private NavalRegistry() {}

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "nortavex");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "nortavex");

    /**
     * The sloop entity and its item share the name "naval_sloop", which is allowed because they
     * live in different registries.
     */
    public static final RegistryObject<EntityType<NavalSloopEntity>> NAVAL_SLOOP = ENTITIES.register(
            "naval_sloop",
            () -> EntityType.Builder.m_20704_(NavalSloopEntity::new, MobCategory.MISC)
                    .m_20699_(3.6F, 1.35F)
                    .m_20702_(14)
                    .m_20717_(2)
                    .m_20712_("nortavex:naval_sloop"));

    public static final RegistryObject<Item> NAVAL_SLOOP_ITEM = ITEMS.register(
            "naval_sloop",
            () -> new NavalSloopItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> NAVAL_CANNON_KIT = ITEMS.register(
            "naval_cannon_kit",
            () -> new NavalCannonKitItem(new Item.Properties().m_41487_(16)));
    /**
     * A plain item with no behavior of its own beyond its properties.
     */
    public static final RegistryObject<Item> NAVAL_CANNONBALL = ITEMS.register(
            "naval_cannonball",
            () -> new Item(new Item.Properties().m_41487_(64)));

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
    }
}
