/*
 * Forge entry point for the nortavex mod, whose constructor wires everything onto the mod event
 * bus in a fixed order. It first calls ProtectedPatchGuard.verify, then adds the common-setup
 * listener and registers two server configs. Next it registers entities, items, menus, sounds and
 * naval content, then the network channel. The chunk-loading callback is left until common setup.
 */
package com.nortavex;

import com.mojang.logging.LogUtils;
import com.nortavex.config.ServerConfig;
import com.nortavex.config.UnitMatrixConfig;
import com.nortavex.event.PersistentUnitActivityService;
import com.nortavex.guard.ProtectedPatchGuard;
import com.nortavex.naval.NavalRegistry;
import com.nortavex.network.ModNetwork;
import com.nortavex.registry.ModEntities;
import com.nortavex.registry.ModItems;
import com.nortavex.registry.ModMenus;
import com.nortavex.registry.ModSounds;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(NortaVex.MOD_ID)
public class NortaVex {

    public static final String MOD_ID = "nortavex";
    public static final Logger LOGGER = LogUtils.getLogger();

    public NortaVex() {
        // verify is called before any listener, config or registry is attached, so if it throws,
        // construction stops and nothing below gets registered.
        ProtectedPatchGuard.verify();
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.addListener(this::commonSetup);
        // Both configs are SERVER type, so the file names are what keep them apart on disk.
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, ServerConfig.SPEC, "nortavex-server.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, UnitMatrixConfig.SPEC, "nortavex-unit-matrix.toml");
        ModEntities.register(modBus);
        ModItems.register(modBus);
        ModMenus.register(modBus);
        ModSounds.register(modBus);
        NavalRegistry.register(modBus);
        ModNetwork.register();
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the callback registration until after the setup event, onto the main
        // thread, instead of running it on the parallel setup thread.
        event.enqueueWork(PersistentUnitActivityService::registerChunkLoadingCallback);
    }
}
