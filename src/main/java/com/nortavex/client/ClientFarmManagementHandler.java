/*
 * Opens, refreshes or closes the farm management screen for an incoming FarmManagementDataPacket,
 * keeping the seed and worker dropdowns open when the same area is refreshed.
 */
package com.nortavex.client;

import com.nortavex.client.screen.FarmManagementScreen;
import com.nortavex.network.FarmManagementDataPacket;

import net.minecraft.client.Minecraft;

public final class ClientFarmManagementHandler {

    private ClientFarmManagementHandler() {}

    public static void handle(FarmManagementDataPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        // Non-existent data closes only a FarmManagementScreen that is showing.
        if (!packet.exists()) {
            if (mc.f_91080_ instanceof FarmManagementScreen) mc.m_91152_(null);
            return;
        }
        // Both flags stay false unless the open screen's areaId matches the packet's areaId.
        boolean wasSeedDrop = false, wasWorkerDrop = false;
        if (mc.f_91080_ instanceof FarmManagementScreen current && current.getAreaId() == packet.areaId()) {
            wasSeedDrop = current.isSeedDropdownOpen();
            wasWorkerDrop = current.isWorkerDropdownOpen();
        }
        mc.m_91152_(new FarmManagementScreen(packet, wasSeedDrop, wasWorkerDrop));
    }
}
