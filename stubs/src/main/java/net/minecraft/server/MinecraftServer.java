// Stand-in for Minecraft 1.20.1: net.minecraft.server.MinecraftServer, only what the mod calls.
package net.minecraft.server;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootDataManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;

/**
 * The integrated server: one overworld, the player list, the command dispatcher and the tick count,
 * over a world folder. The host builds it, posts RegisterCommandsEvent on getCommands(), calls
 * loadLevel(), logs the player in through the player list, then calls tickServer() each tick and
 * saveAll()/stop() at the end.
 */
public class MinecraftServer {
    private final File worldFolder;
    private final Commands commands = new Commands();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final LootDataManager lootData = new LootDataManager();
    private final PlayerList playerList;
    private final ServerLevel overworld;
    private int tickCount;
    private final Map<UUID, Integer> operators = new HashMap<>();

    public MinecraftServer(File worldFolder) {
        this.worldFolder = worldFolder;
        this.playerList = new PlayerList(this);
        this.overworld = new ServerLevel(this, worldFolder);
    }

    public File worldFolder() {
        return worldFolder;
    }

    /** Host: the op list, a profile's permission level (0 when it is no operator). */
    public int operatorLevel(UUID profileId) {
        return operators.getOrDefault(profileId, 0);
    }

    public void setOperatorLevel(UUID profileId, int level) {
        operators.put(profileId, level);
    }

    public Commands getCommands() {
        return commands;
    }

    /** Loads the overworld's saved blocks, time and entities (if the folder has them). */
    public void loadLevel() {
        overworld.load();
    }

    /** overworld */
    public ServerLevel m_129783_() {
        return overworld;
    }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() {
        return List.of(overworld);
    }

    /** getLevel: the overworld for its key, null for any other dimension. */
    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return Level.OVERWORLD.equals(key) ? overworld : null;
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getProfileCache */
    public GameProfileCache m_129927_() {
        return profileCache;
    }

    /** getLootData */
    public LootDataManager m_278653_() {
        return lootData;
    }

    /** getTickCount */
    public int m_129921_() {
        return tickCount;
    }

    /** One server tick: ServerTickEvent START, the overworld, each player, ServerTickEvent END. */
    public void tickServer() {
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        overworld.tick();
        for (ServerPlayer player : List.copyOf(playerList.m_11314_())) {
            if (!player.m_213877_()) player.m_8119_();
        }
        overworld.removeRemovedEntities();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** Saves the level, its SavedData and the players. */
    public void saveAll() {
        overworld.save();
        playerList.saveAll();
    }

    /** Saves everything and unloads the level (LevelEvent.Unload); the host then posts ServerStoppedEvent. */
    public void stop() {
        saveAll();
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(overworld));
    }
}
