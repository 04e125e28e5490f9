/*
 * Sends this player a work-area snapshot from WorkAreaService at their current block position
 * after login, a dimension change and a respawn, since the player's position or level may have
 * changed at each of these points.
 */
package com.nortavex.event;

import com.nortavex.workarea.WorkAreaService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "nortavex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WorkAreaPlayerSyncHandler {
    private WorkAreaPlayerSyncHandler() {}

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The snapshot is centred on the player's current block position, read after the
            // event, so it reflects where they now are.
            WorkAreaService.sendSnapshot(player, player.m_20183_());
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            WorkAreaService.sendSnapshot(player, player.m_20183_());
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            WorkAreaService.sendSnapshot(player, player.m_20183_());
        }
    }
}
