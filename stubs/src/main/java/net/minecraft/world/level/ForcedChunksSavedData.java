// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.ForcedChunksSavedData, only what the mod calls.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The chunks kept loaded (saved as "chunks"): Forge's entity-owned tickets by mod, chunk and owner,
 * ticking or not.
 */
public class ForcedChunksSavedData extends SavedData {
    /** mod id -> chunk (packed ChunkPos) -> owners */
    private final Map<String, Map<Long, Owners>> entityTickets = new LinkedHashMap<>();

    /** The owners holding one chunk for one mod. */
    public static final class Owners {
        public final Set<UUID> ticking = new LinkedHashSet<>();
        public final Set<UUID> normal = new LinkedHashSet<>();

        boolean isEmpty() {
            return ticking.isEmpty() && normal.isEmpty();
        }
    }

    public Map<String, Map<Long, Owners>> entityTickets() {
        return entityTickets;
    }

    /** Adds or removes one entity-owned ticket; returns whether anything changed. */
    public boolean setEntityTicket(String modId, UUID owner, long chunk, boolean add, boolean ticking) {
        boolean changed;
        // Only this saved record changes; unlike Forge's forceChunk, no chunk ticket is added to
        // the level's chunk source.
        if (add) {
            Owners owners = entityTickets.computeIfAbsent(modId, id -> new LinkedHashMap<>())
                    .computeIfAbsent(chunk, c -> new Owners());
            changed = (ticking ? owners.ticking : owners.normal).add(owner);
        } else {
            Map<Long, Owners> chunks = entityTickets.get(modId);
            Owners owners = chunks == null ? null : chunks.get(chunk);
            changed = owners != null && (ticking ? owners.ticking : owners.normal).remove(owner);
            if (owners != null && owners.isEmpty()) chunks.remove(chunk);
            if (chunks != null && chunks.isEmpty()) entityTickets.remove(modId);
        }
        if (changed) m_77762_();
        return changed;
    }

    /** load */
    public static ForcedChunksSavedData m_151483_(CompoundTag tag) {
        // Only entity-owned tickets are read here and written by save; Forge's block-owned tickets
        // and the vanilla forced-chunk list in the same save are neither read nor written.
        ForcedChunksSavedData data = new ForcedChunksSavedData();
        ListTag mods = tag.m_128437_("ForgeForced", 10);
        for (int i = 0; i < mods.size(); i++) {
            CompoundTag mod = mods.m_128728_(i);
            String modId = mod.m_128461_("Mod");
            ListTag entries = mod.m_128437_("ModForced", 10);
            for (int j = 0; j < entries.size(); j++) {
                CompoundTag entry = entries.m_128728_(j);
                Owners owners = data.entityTickets.computeIfAbsent(modId, id -> new LinkedHashMap<>())
                        .computeIfAbsent(entry.m_128454_("Chunk"), c -> new Owners());
                for (Tag owner : entry.m_128437_("TickingEntities", 11)) owners.ticking.add(NbtUtils.m_129233_(owner));
                for (Tag owner : entry.m_128437_("Entities", 11)) owners.normal.add(NbtUtils.m_129233_(owner));
            }
        }
        return data;
    }

    /** save */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag mods = new ListTag();
        for (Map.Entry<String, Map<Long, Owners>> mod : entityTickets.entrySet()) {
            CompoundTag modTag = new CompoundTag();
            modTag.m_128359_("Mod", mod.getKey());
            ListTag entries = new ListTag();
            for (Map.Entry<Long, Owners> chunk : mod.getValue().entrySet()) {
                CompoundTag entry = new CompoundTag();
                entry.m_128356_("Chunk", chunk.getKey());
                entry.m_128365_("TickingEntities", uuids(chunk.getValue().ticking));
                entry.m_128365_("Entities", uuids(chunk.getValue().normal));
                entries.add(entry);
            }
            modTag.m_128365_("ModForced", entries);
            mods.add(modTag);
        }
        tag.m_128365_("ForgeForced", mods);
        return tag;
    }

    private static ListTag uuids(Set<UUID> owners) {
        ListTag list = new ListTag();
        for (UUID uuid : owners) {
            long most = uuid.getMostSignificantBits();
            long least = uuid.getLeastSignificantBits();
            list.add(new IntArrayTag(new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
        }
        return list;
    }
}
