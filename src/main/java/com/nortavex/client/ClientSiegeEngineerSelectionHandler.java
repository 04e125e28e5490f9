/*
 * Opens a new siege engineer selection screen from each incoming packet, replacing whatever screen
 * is shown without checking its type.
 */
package com.nortavex.client;

import com.nortavex.client.screen.SiegeEngineerSelectionScreen;
import com.nortavex.network.SiegeEngineerSelectionDataPacket;

import net.minecraft.client.Minecraft;

public final class ClientSiegeEngineerSelectionHandler {
    private ClientSiegeEngineerSelectionHandler() {}

    public static void handle(SiegeEngineerSelectionDataPacket pkt) {
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91152_(new SiegeEngineerSelectionScreen(pkt));
    }
}
