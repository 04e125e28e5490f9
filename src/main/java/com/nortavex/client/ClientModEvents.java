/*
 * Performs client-side setup on the mod event bus. It binds menu types to their screen
 * constructors and registers the recruit model layer, the entity renderers and the key mappings.
 * Last, it attaches armor decorations to the recruit renderer once layers are being added.
 */
package com.nortavex.client;

import com.nortavex.client.key.ModKeyMappings;
import com.nortavex.client.model.RecruitModel;
import com.nortavex.client.renderer.FarmMarkerRenderer;
import com.nortavex.client.renderer.RecruitFishingBobberRenderer;
import com.nortavex.client.renderer.RecruitRenderer;
import com.nortavex.client.renderer.SiegeProjectileRenderer;
import com.nortavex.client.renderer.SiegeWeaponRenderer;
import com.nortavex.client.screen.FactionCreationScreen;
import com.nortavex.client.screen.FactionManageScreen;
import com.nortavex.client.screen.HireVillagerScreen;
import com.nortavex.client.screen.RecruitInventoryScreen;
import com.nortavex.registry.ModEntities;
import com.nortavex.registry.ModItems;
import com.nortavex.registry.ModMenus;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "nortavex", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientModEvents {
    private ClientModEvents() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Register the UI screens to the menu types.
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(ModMenus.HIRE_VILLAGER.get(), HireVillagerScreen::new);
            MenuScreens.m_96206_(ModMenus.RECRUIT_INVENTORY.get(), RecruitInventoryScreen::new);
            MenuScreens.m_96206_(ModMenus.FACTION_CREATION.get(), FactionCreationScreen::new);
            MenuScreens.m_96206_(ModMenus.FACTION_MANAGE.get(), FactionManageScreen::new);
        });
    }

    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // The recruit model layer must be registered through this event so a renderer can bake
        // RecruitModel.LAYER_LOCATION when it is built.
        event.registerLayerDefinition(RecruitModel.LAYER_LOCATION, RecruitModel::createBodyLayer);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.RECRUIT.get(), RecruitRenderer::new);
        event.registerEntityRenderer(ModEntities.RECRUIT_FISHING_BOBBER.get(), RecruitFishingBobberRenderer::new);
        // The three siege engines share one renderer class, each given its own item and a pair of
        // float settings that differ per engine.
        event.registerEntityRenderer(ModEntities.BALLISTA.get(), context -> new SiegeWeaponRenderer<>(context, ModItems.BALLISTA.get(), 0.95f, 1.05f));
        event.registerEntityRenderer(ModEntities.TREBUCHET.get(), context -> new SiegeWeaponRenderer<>(context, ModItems.TREBUCHET.get(), 1.75f, 2.05f));
        event.registerEntityRenderer(ModEntities.CANNON.get(), context -> new SiegeWeaponRenderer<>(context, ModItems.CANNON.get(), 1.15f, 1.15f));
        event.registerEntityRenderer(ModEntities.SIEGE_PROJECTILE.get(), SiegeProjectileRenderer::new);
        // Each work-area marker entity type gets a dedicated renderer.
        event.registerEntityRenderer(ModEntities.FARM_MARKER.get(), FarmMarkerRenderer::new);
        event.registerEntityRenderer(ModEntities.ANIMAL_PEN_MARKER.get(), com.nortavex.client.renderer.AnimalPenMarkerRenderer::new);
        event.registerEntityRenderer(ModEntities.LUMBER_AREA_MARKER.get(), com.nortavex.client.renderer.LumberAreaMarkerRenderer::new);
        event.registerEntityRenderer(ModEntities.FISHING_AREA_MARKER.get(), com.nortavex.client.renderer.FishingAreaMarkerRenderer::new);
        event.registerEntityRenderer(ModEntities.GENERIC_WORK_AREA_MARKER.get(), com.nortavex.client.renderer.GenericWorkAreaMarkerRenderer::new);
        // The naval sloop renderer comes from the naval package rather than the client renderer
        // package.
        event.registerEntityRenderer(com.nortavex.naval.NavalRegistry.NAVAL_SLOOP.get(), com.nortavex.naval.client.NavalSloopRenderer::new);
    }

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        // Each mapping has to be registered in this event to be bound to a key and listed in the
        // controls settings.
        event.register(ModKeyMappings.GROUP_MANAGEMENT);
        event.register(ModKeyMappings.FACTION_MENU);
        event.register(ModKeyMappings.SUPERUSER_PANEL);
        event.register(ModKeyMappings.CATAPULT_CAMERA_DEBUG);
        event.register(ModKeyMappings.CATAPULT_NEXT_PROJECTILE);
        event.register(ModKeyMappings.SIEGE_ELEVATION_DOWN);
        event.register(ModKeyMappings.SIEGE_ELEVATION_UP);
        event.register(ModKeyMappings.FORMATION_LINE);
        event.register(ModKeyMappings.FORMATION_SHIELD_WALL);
        event.register(ModKeyMappings.FORMATION_LOOSE);
        event.register(ModKeyMappings.FORMATION_WEDGE);
        event.register(ModKeyMappings.FORMATION_CIRCLE);
        event.register(ModKeyMappings.FORMATION_BREAK);
    }

    /**
     * LOWEST priority makes this run after listeners with higher priority on the same event. The
     * instanceof check skips the call when the registered recruit renderer is not a
     * RecruitRenderer.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void addArmorDecorations(EntityRenderersEvent.AddLayers event) {
        if (event.getRenderer(ModEntities.RECRUIT.get()) instanceof RecruitRenderer renderer) {
            renderer.addArmorDecorations(event.getContext());
        }
    }
}
