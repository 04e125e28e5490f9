/*
 * Opens, refreshes or closes the fishing area management screen from a
 * FishingAreaManagementDataPacket. The worker dropdown stays open when the same area is refreshed.
 */
package com.nortavex.client;

import com.nortavex.client.screen.FishingAreaManagementScreen;
import com.nortavex.network.FishingAreaManagementDataPacket;

import net.minecraft.client.Minecraft;

public final class ClientFishingAreaManagementHandler {

    private ClientFishingAreaManagementHandler() {}

    public static void handle(FishingAreaManagementDataPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        // When exists is false, only an open FishingAreaManagementScreen is closed.
        if (!packet.exists()) {
            if (mc.f_91080_ instanceof FishingAreaManagementScreen) mc.m_91152_(null);
            return;
        }
        // Stays false when a different area or another screen is showing, so the new screen opens
        // with the dropdown closed.
        boolean wasWorkerDrop = false;
        if (mc.f_91080_ instanceof FishingAreaManagementScreen current && current.getAreaId() == packet.areaId()) {
            wasWorkerDrop = current.isWorkerDropdownOpen();
        }
        mc.m_91152_(new FishingAreaManagementScreen(packet, wasWorkerDrop));
    }
}
