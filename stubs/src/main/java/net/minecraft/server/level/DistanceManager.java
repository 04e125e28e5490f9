// Stand-in for Minecraft 1.20.1: net.minecraft.server.level.DistanceManager, only what the mod calls.
package net.minecraft.server.level;

import java.util.Map;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ForcedChunksSavedData;

/**
 * Which chunks tick: those within the simulation distance of a player in the level, and those a
 * ticking chunk ticket (ForgeChunkManager) keeps loaded. Elsewhere entities and block entities wait.
 */
public class DistanceManager {
    private final ServerLevel level;

    public DistanceManager(ServerLevel level) {
        this.level = level;
    }

    /** inEntityTickingRange */
    public boolean m_183913_(long chunkPos) {
        return this.isTicking(new ChunkPos(chunkPos));
    }

    /** inBlockTickingRange */
    public boolean m_183916_(long chunkPos) {
        return this.isTicking(new ChunkPos(chunkPos));
    }

    private boolean isTicking(ChunkPos chunk) {
        int distance = this.level.m_7654_() == null ? 10 : this.level.m_7654_().m_6846_().m_184213_();
        for (Player player : this.level.playerList()) {
            ChunkPos at = new ChunkPos(player.m_20183_());
            if (Math.max(Math.abs(at.f_45578_ - chunk.f_45578_), Math.abs(at.f_45579_ - chunk.f_45579_)) <= distance) {
                return true;
            }
        }
        ForcedChunksSavedData forced = this.level.m_8895_().m_164858_(ForcedChunksSavedData::m_151483_, "chunks");
        if (forced != null) {
            for (Map<Long, ForcedChunksSavedData.Owners> byChunk : forced.entityTickets().values()) {
                ForcedChunksSavedData.Owners owners = byChunk.get(chunk.m_45588_());
                if (owners != null && !owners.ticking.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }
}
