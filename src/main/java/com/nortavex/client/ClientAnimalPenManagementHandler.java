/*
 * Opens, refreshes or closes the animal pen management screen when an
 * AnimalPenManagementDataPacket arrives, keeping which dropdowns were open across a refresh of the
 * same area.
 */
package com.nortavex.client;

import com.nortavex.client.screen.AnimalPenManagementScreen;
import com.nortavex.network.AnimalPenManagementDataPacket;

import net.minecraft.client.Minecraft;

public final class ClientAnimalPenManagementHandler {

    private ClientAnimalPenManagementHandler() {}

    public static void handle(AnimalPenManagementDataPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        // A packet whose exists flag is false closes the screen only when an
        // AnimalPenManagementScreen is the one showing; otherwise nothing changes.
        if (!packet.exists()) {
            if (mc.f_91080_ instanceof AnimalPenManagementScreen) mc.m_91152_(null);
            return;
        }
        // Dropdown state carries over only when the open screen shows the same areaId, so data for
        // another area opens with both dropdowns closed.
        boolean wasAnimalDrop = false, wasWorkerDrop = false;
        if (mc.f_91080_ instanceof AnimalPenManagementScreen current && current.getAreaId() == packet.areaId()) {
            wasAnimalDrop = current.isAnimalDropdownOpen();
            wasWorkerDrop = current.isWorkerDropdownOpen();
        }
        mc.m_91152_(new AnimalPenManagementScreen(packet, wasAnimalDrop, wasWorkerDrop));
    }
}
