/*
 * Replaces the generic work-area management screen whenever a data packet arrives. If the packet
 * says the area no longer exists, an open screen for that area id is closed and nothing opens.
 * Otherwise a new screen is built from the packet, and it keeps the open dropdowns and home-worker
 * offset only when the current screen shows the same area id.
 */
package com.nortavex.client;

import com.nortavex.client.screen.GenericWorkAreaManagementScreen;
import com.nortavex.network.GenericWorkAreaManagementDataPacket;

import net.minecraft.client.Minecraft;

public final class ClientGenericWorkAreaManagementHandler {
    private ClientGenericWorkAreaManagementHandler() {
    }

    public static void handle(GenericWorkAreaManagementDataPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!packet.exists()) {
            if (minecraft.f_91080_ instanceof GenericWorkAreaManagementScreen current
                    && current.getAreaId() == packet.areaId()) {
                minecraft.m_91152_(null);
            }
            return;
        }

        // Each flag is false and the offset 0 when the current screen is another type or another
        // area, so a different area opens with defaults.
        boolean workerOpen = minecraft.f_91080_ instanceof GenericWorkAreaManagementScreen current
                && current.getAreaId() == packet.areaId()
                && current.isWorkerDropdownOpen();
        boolean miningBlockOpen = minecraft.f_91080_ instanceof GenericWorkAreaManagementScreen current
                && current.getAreaId() == packet.areaId()
                && current.isMiningBlockDropdownOpen();
        int homeWorkerOffset = minecraft.f_91080_ instanceof GenericWorkAreaManagementScreen current
                && current.getAreaId() == packet.areaId()
                ? current.getHomeWorkerOffset()
                : 0;
        minecraft.m_91152_(new GenericWorkAreaManagementScreen(packet, workerOpen, miningBlockOpen, homeWorkerOffset));
    }
}
