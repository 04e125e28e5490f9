/*
 * Registers the mod's four menu types. IForgeMenuType.create wraps each constructor reference as a
 * factory that also receives a buffer, so a menu opened on the client is built from the extra data
 * sent with the open request.
 */
package com.nortavex.registry;

import com.nortavex.menu.FactionCreationMenu;
import com.nortavex.menu.FactionManageMenu;
import com.nortavex.menu.HireVillagerMenu;
import com.nortavex.menu.RecruitInventoryMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModMenus {
    private ModMenus() {}

    /**
     * MENUS is declared before the fields that register into it, because static fields initialize
     * from top to bottom.
     */
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "nortavex");

    public static final RegistryObject<MenuType<HireVillagerMenu>> HIRE_VILLAGER = MENUS.register("hire_villager", () -> IForgeMenuType.create(HireVillagerMenu::new));
    public static final RegistryObject<MenuType<RecruitInventoryMenu>> RECRUIT_INVENTORY = MENUS.register("recruit_inventory", () -> IForgeMenuType.create(RecruitInventoryMenu::new));
    public static final RegistryObject<MenuType<FactionCreationMenu>> FACTION_CREATION = MENUS.register("faction_creation", () -> IForgeMenuType.create(FactionCreationMenu::new));
    public static final RegistryObject<MenuType<FactionManageMenu>> FACTION_MANAGE = MENUS.register("faction_manage", () -> IForgeMenuType.create(FactionManageMenu::new));

    public static void register(final IEventBus modEventBus) {
        // Without this call on the mod bus, none of the menu types is registered and every get()
        // fails.
        MENUS.register(modEventBus);
    }
}
