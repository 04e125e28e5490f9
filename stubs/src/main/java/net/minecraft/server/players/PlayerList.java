// Stand-in for Minecraft 1.20.1: net.minecraft.server.players.PlayerList, only what the mod calls.
package net.minecraft.server.players;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The logged-in players; their data is kept in <world>/playerdata/<uuid>.dat. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final int viewDistance = 10;
    private final int simulationDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() {
        return players;
    }

    /** getPlayer */
    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(uuid)) return player;
        }
        return null;
    }

    /** getPlayerCount */
    public int m_11309_() {
        return players.size();
    }

    /** getViewDistance */
    public int m_11312_() {
        return viewDistance;
    }

    /** getSimulationDistance */
    public int m_184213_() {
        return simulationDistance;
    }

    private File dataFile(ServerPlayer player) {
        return new File(new File(server.worldFolder(), "playerdata"), player.m_20148_() + ".dat");
    }

    /**
     * Logs a player in: reads its saved data (if any), adds it to the overworld and the list.
     * The host posts PlayerLoggedInEvent afterwards.
     */
    public void placeNewPlayer(ServerPlayer player) {
        File file = dataFile(player);
        if (file.exists()) {
            try {
                player.m_20258_(NbtIo.readCompressed(file));
            } catch (IOException e) {
                throw new UncheckedIOException("Reading the player file " + file + " failed", e);
            }
        }
        server.m_129927_().add(player.m_36316_());
        players.add(player);
        server.m_129783_().addNewPlayer(player);
    }

    /** Logs a player out: saves it and takes it out of the level and the list. */
    public void remove(ServerPlayer player) {
        save(player);
        players.remove(player);
        server.m_129783_().removePlayer(player);
    }

    private void save(ServerPlayer player) {
        File file = dataFile(player);
        CompoundTag tag = new CompoundTag();
        player.m_20240_(tag);
        try {
            file.getParentFile().mkdirs();
            NbtIo.writeCompressed(tag, file);
        } catch (IOException e) {
            throw new UncheckedIOException("Writing the player file " + file + " failed", e);
        }
    }

    public void saveAll() {
        for (ServerPlayer player : players) save(player);
    }
}
