package com.nortavex.client;

import com.nortavex.client.screen.SuperuserScreen;
import com.nortavex.network.SuperuserPanelDataPacket;

import net.minecraft.client.Minecraft;

/**
 * Opens the superuser panel screen from a server snapshot.
 */
public final class ClientSuperuserHandler {
    private ClientSuperuserHandler() {}

    /**
     * Each packet opens a fresh screen, so no state carries over from a previous panel.
     */
    public static void handle(SuperuserPanelDataPacket pkt) {
        Minecraft.m_91087_().m_91152_(new SuperuserScreen(pkt));
    }
}
