// Stand-in for the magistuarmory mod: its mod class (Epic Knights), registering the items NortaVex looks up (a weapon, a horse armour, a decoration).
package com.magistuarmory;

import com.magistuarmory.item.ArmorDecoration;
import net.minecraft.world.item.HorseArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Loaded only in runs started with -Dstandin.mods=magistuarmory (see standin.ModLoader). */
@Mod("magistuarmory")
public class EpicKnights {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "magistuarmory");
    public static final RegistryObject<Item> DIAMOND_FLAMEBLADEDSWORD = ITEMS.register("diamond_flamebladedsword",
            () -> new SwordItem(Tiers.DIAMOND, 4, -2.6F, new Item.Properties()));
    public static final RegistryObject<Item> CHAINMAIL_HORSE_ARMOR = ITEMS.register("chainmail_horse_armor",
            () -> new HorseArmorItem(4, "chainmail", new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SURCOAT = ITEMS.register("surcoat",
            () -> new ArmorDecoration(new Item.Properties().m_41487_(1)));

    public EpicKnights() {
        ITEMS.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}
