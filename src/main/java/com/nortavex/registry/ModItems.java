/*
 * Registers the mod's items through one deferred register and lists them in one creative tab. The
 * three siege items take the matching entity type as a method reference, so the type is looked up
 * when the item calls it, not when the item is built. That way the item and entity registration
 * order does not matter.
 */
package com.nortavex.registry;

import com.nortavex.item.SiegeWeaponItem;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModItems {
    private ModItems() {}

    /**
     * ITEMS must be declared before the item fields, since they call it during static
     * initialization in source order.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "nortavex");

    public static final RegistryObject<Item> BALLISTA = ITEMS.register("ballista",
            () -> new SiegeWeaponItem(new Item.Properties().m_41487_(1), ModEntities.BALLISTA::get));
    public static final RegistryObject<Item> TREBUCHET = ITEMS.register("trebuchet",
            () -> new SiegeWeaponItem(new Item.Properties().m_41487_(1), ModEntities.TREBUCHET::get));
    public static final RegistryObject<Item> CANNON = ITEMS.register("cannon",
            () -> new SiegeWeaponItem(new Item.Properties().m_41487_(1), ModEntities.CANNON::get));
    public static final RegistryObject<Item> JAVELIN = ITEMS.register("javelin",
            () -> new Item(new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> BALLISTA_BOLT = ITEMS.register("ballista_bolt",
            () -> new Item(new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> CATAPULT_TNT_BALL = ITEMS.register("catapult_tnt_ball",
            () -> new Item(new Item.Properties().m_41487_(16)));
    public static final RegistryObject<Item> CATAPULT_INCENDIARY_BALL = ITEMS.register("catapult_incendiary_ball",
            () -> new Item(new Item.Properties().m_41487_(16)));
    public static final RegistryObject<Item> CANNON_BALL = ITEMS.register("cannon_ball",
            () -> new Item(new Item.Properties().m_41487_(32)));

    public static void register(final IEventBus modEventBus) {
        // The tab listener is added on the same mod bus; without it the items still exist but
        // appear in no tab.
        ITEMS.register(modEventBus);
        modEventBus.addListener(ModItems::addCreativeTabContents);
    }

    private static void addCreativeTabContents(final BuildCreativeModeTabContentsEvent event) {
        // Only the tab whose key equals CreativeModeTabs.f_256797_ gets entries, and every other
        // tab passes through unchanged. Items appear in the order they are accepted below.
        if (event.getTabKey() == CreativeModeTabs.f_256797_) {
            event.accept(BALLISTA);
            event.accept(TREBUCHET);
            event.accept(CANNON);
            event.accept(JAVELIN);
            event.accept(BALLISTA_BOLT);
            event.accept(CATAPULT_TNT_BALL);
            event.accept(CATAPULT_INCENDIARY_BALL);
            event.accept(CANNON_BALL);
        }
    }
}
