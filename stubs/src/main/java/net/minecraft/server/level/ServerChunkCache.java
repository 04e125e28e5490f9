// Stand-in for Minecraft 1.20.1: net.minecraft.server.level.ServerChunkCache, only what the mod calls.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ForcedChunksSavedData;
import net.minecraft.world.level.chunk.LevelChunk;

/** The level's chunks: the flat world has every chunk at hand. */
public class ServerChunkCache {
    private final ServerLevel level;
    /** chunkMap */
    public final ChunkMap f_8325_;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.f_8325_ = new ChunkMap(level);
    }

    /** getChunkNow */
    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        // Each call builds a new LevelChunk and never gives null, unlike Minecraft, which returns
        // null for a chunk that is not loaded.
        return new LevelChunk(level, new ChunkPos(chunkX, chunkZ));
    }

    /** getLoadedChunksCount: chunks in view of players, holding entities or kept by tickets. */
    public int m_8482_() {
        Set<Long> chunks = new HashSet<>();
        int view = level.m_7654_() == null ? 10 : level.m_7654_().m_6846_().m_11312_();
        for (Player player : level.playerList()) {
            ChunkPos center = new ChunkPos(player.m_20183_());
            for (int dx = -view; dx <= view; dx++) {
                for (int dz = -view; dz <= view; dz++) {
                    chunks.add(new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz).m_45588_());
                }
            }
        }
        for (Entity entity : level.entityList()) chunks.add(new ChunkPos(entity.m_20183_()).m_45588_());
        ForcedChunksSavedData forced = level.m_8895_().m_164858_(ForcedChunksSavedData::m_151483_, "chunks");
        if (forced != null) {
            for (Map<Long, ForcedChunksSavedData.Owners> byChunk : forced.entityTickets().values()) chunks.addAll(byChunk.keySet());
        }
        return chunks.size();
    }
}
