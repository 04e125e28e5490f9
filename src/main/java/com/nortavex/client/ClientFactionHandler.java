/*
 * Turns each incoming FactionDataPacket into the faction screen its openTarget asks for, and keeps
 * the latest packet for later lookups. handle stores the packet before switching, so find and
 * getFactionColorForMember read the newest faction list.
 */
package com.nortavex.client;

import com.nortavex.client.screen.FactionDetailScreen;
import com.nortavex.client.screen.FactionDiplomacyScreen;
import com.nortavex.client.screen.FactionHubScreen;
import com.nortavex.client.screen.FactionListScreen;
import com.nortavex.network.FactionDataPacket;
import com.nortavex.network.ModNetwork;
import com.nortavex.network.OpenFactionManagePacket;

import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class ClientFactionHandler {

    /**
     * Replaced on every handle call, even when the target is unmatched. It stays null until the
     * first packet arrives.
     */
    private static FactionDataPacket latestPacket;

    private ClientFactionHandler() {}

    public static void handle(FactionDataPacket packet) {
        latestPacket = packet;
        Minecraft mc = Minecraft.m_91087_();
        // The OWN, MANAGE and DIPLOMACY cases first look up the player's own faction by
        // playerFactionId. If that lookup fails, or access is not allowed, they fall back to
        // FactionHubScreen.
        switch (packet.openTarget()) {
            case LIST -> mc.m_91152_(new FactionListScreen(packet, 0));
            case HUB -> mc.m_91152_(new FactionHubScreen(packet));
            case OWN -> {
                FactionDataPacket.Entry own = find(packet, packet.playerFactionId());
                if (own == null) mc.m_91152_(new FactionHubScreen(packet));
                else mc.m_91152_(new FactionDetailScreen(packet, own, true));
            }
            case MANAGE -> {
                FactionDataPacket.Entry own = find(packet, packet.playerFactionId());
                // Owner means the local player's UUID equals the faction's ownerId. A missing
                // player or faction counts as not owner.
                boolean owner = own != null && mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(own.ownerId());
                // An owner opens no screen here. An OpenFactionManagePacket goes to the server
                // instead, and non-owners get the hub.
                if (!owner) mc.m_91152_(new FactionHubScreen(packet));
                else ModNetwork.CHANNEL.sendToServer(new OpenFactionManagePacket());
            }
            case DIPLOMACY -> {
                FactionDataPacket.Entry own = find(packet, packet.playerFactionId());
                if (own == null || !own.viewerCanFactionAccess()) mc.m_91152_(new FactionHubScreen(packet));
                else mc.m_91152_(new FactionDiplomacyScreen(packet, own, mc.f_91080_ instanceof FactionDiplomacyScreen screen ? screen : null));
            }
            default -> {
            }
        }
    }

    public static FactionDataPacket latestPacket() {
        return latestPacket;
    }

    /**
     * Does a linear scan and returns the first entry whose id matches. A null id or packet, or no
     * match, gives null.
     */
    public static FactionDataPacket.Entry find(FactionDataPacket packet, UUID id) {
        if (id == null || packet == null) return null;
        for (FactionDataPacket.Entry entry : packet.factions()) if (entry.id().equals(id)) return entry;
        return null;
    }

    /**
     * Searches every faction's member list in the cached packet and returns the first match's
     * unitColor masked to its low 24 bits, so 0xFF112233 becomes 0x112233. It returns null before
     * any packet arrives or when the player is in no faction.
     */
    public static Integer getFactionColorForMember(UUID playerUuid) {
        if (playerUuid == null || latestPacket == null) return null;
        for (FactionDataPacket.Entry faction : latestPacket.factions()) {
            for (FactionDataPacket.MemberEntry member : faction.members()) {
                if (member.id().equals(playerUuid)) {
                    return faction.unitColor() & 0xFFFFFF;
                }
            }
        }
        return null;
    }
}
