// Stand-in for Minecraft 1.20.1: net.minecraft.client.multiplayer.ClientPacketListener, only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/** The client's connection to the (integrated) server: here it knows the online player list. */
public class ClientPacketListener {
    private final ServerPlayer serverPlayer;

    public ClientPacketListener(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    /** The players on the server, as the tab list shows them. */
    public Collection<PlayerInfo> m_105142_() {
        List<PlayerInfo> infos = new ArrayList<>();
        for (ServerPlayer player : serverPlayer.m_20194_().m_6846_().m_11314_()) {
            infos.add(new PlayerInfo(player.m_36316_()));
        }
        return infos;
    }
}
