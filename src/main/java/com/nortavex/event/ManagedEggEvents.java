/*
 * Routes thrown-egg lifecycle events on server levels to ManagedEggHatchService. The service takes
 * over the impacts of managed eggs, denyHatch can refuse joining entities, and thrown eggs are
 * restored on join and released on leave. The service's state is dropped per level on unload and
 * entirely on server stop. The impact and join handlers run at lowest priority so they see
 * whatever cancellation and impact result other listeners left.
 */
package com.nortavex.event;

import com.nortavex.entity.ai.ManagedEggHatchService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.projectile.ThrownEgg;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "nortavex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ManagedEggEvents {
    public static final int VFH_PROTECTED_PATCH_REVISION = 122;

    private ManagedEggEvents() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onImpact(ProjectileImpactEvent event) {
        // Anything already cancelled, given a non-DEFAULT impact result by another listener, not a
        // ThrownEgg, not on a ServerLevel or not managed keeps its default impact handling.
        if (event.isCanceled()
                || event.getImpactResult() != ProjectileImpactEvent.ImpactResult.DEFAULT
                || !(event.getProjectile() instanceof ThrownEgg egg)
                || !(egg.m_9236_() instanceof ServerLevel level)
                || !ManagedEggHatchService.isManaged(egg)) {
            return;
        }
        // Cancelling keeps the default egg impact from also running; the service handles the hit
        // instead.
        event.setCanceled(true);
        ManagedEggHatchService.impact(egg, level, event.getRayTraceResult());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || event.isCanceled()) {
            return;
        }
        // Every joining entity, not only eggs, is offered to denyHatch; an entity it refuses is
        // cancelled and never reaches restore.
        if (ManagedEggHatchService.denyHatch(event.getEntity(), level)) {
            event.setCanceled(true);
        } else if (event.getEntity() instanceof ThrownEgg egg) {
            ManagedEggHatchService.restore(egg, level);
        }
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof ThrownEgg egg) {
            ManagedEggHatchService.release(egg, level);
        }
    }

    @SubscribeEvent
    public static void onUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            ManagedEggHatchService.unload(level);
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        ManagedEggHatchService.clear();
    }
}
