// Stand-in for the smallships mod: its mod class, registering the ship type NortaVex's SmallShipsCompat looks up (smallships:cog).
package com.talhanation.smallships;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Loaded only in runs started with -Dstandin.mods=smallships (see standin.ModLoader). */
@Mod("smallships")
public class SmallShips {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "smallships");
    public static final RegistryObject<EntityType<Ship>> COG = ENTITY_TYPES.register("cog",
            () -> EntityType.Builder.<Ship>m_20704_(Ship::new, MobCategory.MISC).m_20699_(3.5F, 1.5F).m_20712_("smallships:cog"));

    public SmallShips() {
        ENTITY_TYPES.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}
