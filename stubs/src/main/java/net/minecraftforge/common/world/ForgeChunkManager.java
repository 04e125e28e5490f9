// Stand-in for Forge 47: net.minecraftforge.common.world.ForgeChunkManager, only what the mod calls.
package net.minecraftforge.common.world;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.mojang.datafixers.util.Pair;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ForcedChunksSavedData;
import net.minecraftforge.fml.ModList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chunk tickets owned by a mod and an entity UUID, kept in the level's ForcedChunksSavedData
 * ("chunks") so they are saved with the world. When the world is loaded again each mod's
 * validation callback sees its saved tickets and may drop them.
 */
public class ForgeChunkManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("ForgeChunkManager");
    private static final Map<String, LoadingValidationCallback> CALLBACKS = new LinkedHashMap<>();

    private ForgeChunkManager() {
    }

    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper ticketHelper);
    }

    public static void setForcedChunkLoadingCallback(String modId, LoadingValidationCallback callback) {
        if (!ModList.get().isLoaded(modId)) {
            throw new IllegalArgumentException("No loaded mod has the id " + modId + "; its chunk callback is refused");
        }
        CALLBACKS.put(modId, callback);
    }

    /** Adds or removes the owner's ticket for the chunk; true when the tickets changed. */
    public static boolean forceChunk(ServerLevel level, String modId, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        if (!ModList.get().isLoaded(modId)) {
            LOGGER.warn("Chunk not forced: no loaded mod has the id {}", modId);
            return false;
        }
        ForcedChunksSavedData data = level.m_8895_().m_164861_(ForcedChunksSavedData::m_151483_, ForcedChunksSavedData::new, "chunks");
        return data.setEntityTicket(modId, owner, new ChunkPos(chunkX, chunkZ).m_45588_(), add, ticking);
    }

    /**
     * Called by the host once a level is loaded: each mod's saved tickets go to its callback;
     * tickets of a mod without a callback are dropped.
     */
    public static void validateTickets(ServerLevel level) {
        ForcedChunksSavedData data = level.m_8895_().m_164858_(ForcedChunksSavedData::m_151483_, "chunks");
        if (data == null) {
            return;
        }
        for (String modId : Set.copyOf(data.entityTickets().keySet())) {
            LoadingValidationCallback callback = CALLBACKS.get(modId);
            if (callback == null) {
                LOGGER.warn("Dropping the forced chunks of {}: it gave no callback to check them", modId);
                new TicketHelper(level, modId, data).removeAll();
            } else {
                callback.validateTickets(level, new TicketHelper(level, modId, data));
            }
        }
    }

    /** What a validation callback gets: the mod's saved tickets per entity, and ways to drop them. */
    public static class TicketHelper {
        private final ServerLevel level;
        private final String modId;
        private final Map<UUID, Pair<Set<Long>, Set<Long>>> entityTickets = new LinkedHashMap<>();

        TicketHelper(ServerLevel level, String modId, ForcedChunksSavedData data) {
            this.level = level;
            this.modId = modId;
            Map<UUID, Set<Long>> normal = new LinkedHashMap<>();
            Map<UUID, Set<Long>> ticking = new LinkedHashMap<>();
            data.entityTickets().getOrDefault(modId, Map.of()).forEach((chunk, owners) -> {
                owners.normal.forEach(o -> normal.computeIfAbsent(o, k -> new HashSet<>()).add(chunk));
                owners.ticking.forEach(o -> ticking.computeIfAbsent(o, k -> new HashSet<>()).add(chunk));
            });
            Set<UUID> all = new HashSet<>(normal.keySet());
            all.addAll(ticking.keySet());
            for (UUID owner : all) {
                entityTickets.put(owner, Pair.of(Set.copyOf(normal.getOrDefault(owner, Set.of())),
                        Set.copyOf(ticking.getOrDefault(owner, Set.of()))));
            }
        }

        /** Owner UUID to (non-ticking chunks, ticking chunks), as saved. */
        public Map<UUID, Pair<Set<Long>, Set<Long>>> getEntityTickets() {
            return Collections.unmodifiableMap(entityTickets);
        }

        public void removeAllTickets(UUID owner) {
            Pair<Set<Long>, Set<Long>> tickets = entityTickets.get(owner);
            if (tickets == null) {
                return;
            }
            for (long chunk : tickets.getFirst()) {
                removeTicket(owner, chunk, false);
            }
            for (long chunk : tickets.getSecond()) {
                removeTicket(owner, chunk, true);
            }
        }

        public void removeTicket(UUID owner, long chunk, boolean ticking) {
            ChunkPos pos = new ChunkPos(chunk);
            forceChunk(level, modId, owner, pos.f_45578_, pos.f_45579_, false, ticking);
        }

        void removeAll() {
            for (UUID owner : entityTickets.keySet()) {
                removeAllTickets(owner);
            }
        }
    }
}
