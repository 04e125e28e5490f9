/*
 * Reacts to lumber area data packets. When the area no longer exists, it closes an open lumber
 * area screen. Otherwise it opens a fresh screen from the packet.
 */
package com.nortavex.client;

import com.nortavex.client.screen.LumberAreaManagementScreen;
import com.nortavex.network.LumberAreaManagementDataPacket;

import net.minecraft.client.Minecraft;

public final class ClientLumberAreaManagementHandler {
    private ClientLumberAreaManagementHandler() {}

    public static void handle(LumberAreaManagementDataPacket pkt) {
        Minecraft mc = Minecraft.m_91087_();
        if (!pkt.exists()) {
            if (mc.f_91080_ instanceof LumberAreaManagementScreen) mc.m_91152_(null);
            return;
        }
        boolean keepSaplingDropdownOpen = false;
        boolean keepWorkerDropdownOpen = false;
        // Dropdown state carries over only when refreshing the same area, so an open dropdown
        // stays open across updates, while a different area opens with both closed.
        if (mc.f_91080_ instanceof LumberAreaManagementScreen current && current.getAreaId() == pkt.areaId()) {
            keepSaplingDropdownOpen = current.isSaplingDropdownOpen();
            keepWorkerDropdownOpen = current.isWorkerDropdownOpen();
        }
        mc.m_91152_(new LumberAreaManagementScreen(pkt, keepSaplingDropdownOpen, keepWorkerDropdownOpen));
    }
}
