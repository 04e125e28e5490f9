/*
 * Keeps the chunks around recruit entities force-loaded through Forge entity chunk tickets and
 * keeps an in-memory mirror of the tickets this mod holds for each owner UUID. Tickets restored
 * from save arrive through the loading callback and become pending owners. The level tick checks
 * these in round-robin batches: it reconciles them with a live recruit, releases them, or leaves
 * them pending. syncRecruit runs on entity join and from tickRecruit. It builds a square chunk
 * window around the recruit, drops the owner's tickets in other levels, and adds or removes
 * tickets to match. All state lives in static maps keyed weakly by level and is cleared when the
 * server stops; snapshot rereads saved tickets and reports counts per dimension.
 */
package com.nortavex.event;

import com.nortavex.config.ServerConfig;
import com.nortavex.entity.RecruitEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ForcedChunksSavedData;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "nortavex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PersistentUnitActivityService {
    public static final int VFH_PROTECTED_PATCH_REVISION = 117;

    /**
     * Chunk windows currently ticketed, per level and owner. Entries are added in syncRecruit and
     * removed in release(level, owner), and a level's map is dropped once it is empty. Weak keys
     * let a level that is no longer referenced be collected.
     */
    private static final Map<ServerLevel, Map<UUID, TicketState>> TRACKED = new WeakHashMap<>();
    /**
     * Owners with no tracked window that have already had one all-level sweep while inactive. This
     * keeps repeated inactive checks from sweeping every level again.
     */
    private static final Set<UUID> FALLBACK_SWEPT = new HashSet<>();
    /**
     * Owners whose saved tickets are not yet matched to a live recruit. The loading callback and
     * snapshot fill it, and removePendingOwner drains it.
     */
    private static final Map<ServerLevel, Map<UUID, RestoredOwner>> PENDING_OWNERS = new WeakHashMap<>();
    private static final Map<ServerLevel, Integer> VALIDATION_CURSOR = new WeakHashMap<>();
    /**
     * Mirror of this mod's saved tickets per owner. setTicket updates it on every change, so
     * reconciliation does not reread saved data.
     */
    private static final Map<ServerLevel, Map<UUID, SavedTickets>> SAVED_INVENTORY = new WeakHashMap<>();

    public record DimensionSnapshot(String dimension, int runtimeUnits, int runtimeChunks, int savedOwners, int savedChunks,
                                    int savedTickingTickets, int savedNonTickingTickets, int missingTickets, int surplusTickets,
                                    int pendingOwners, int readyUnresolvedOwners, int directFullChunks,
                                    int directBlockTickingRange, int directEntityTickingRange) {}

    public record Snapshot(int persistentUnits, int forcedChunks, int savedForcedChunks, int savedOwnerTickets,
                           int missingTickets, int surplusTickets, List<DimensionSnapshot> byDimension) {}

    /**
     * chunks is the exact set ticketed at the last sync, so a release can remove it even after the
     * config radius changes.
     */
    private record TicketState(int centerChunkX, int centerChunkZ, int radius, Set<ChunkPos> chunks) {}
    /**
     * Ticking and non-ticking tickets are kept apart because Forge stores them separately; a chunk
     * may appear in both sets.
     */
    record SavedTickets(Set<ChunkPos> ticking, Set<ChunkPos> nonTicking) {
        Set<ChunkPos> allChunks() {
            Set<ChunkPos> chunks = new HashSet<>(ticking);
            chunks.addAll(nonTicking);
            return chunks;
        }
    }
    private static final SavedTickets NO_TICKETS = new SavedTickets(Set.of(), Set.of());
    /**
     * readyUnresolved is set when the owner could not be found even though all of its chunks
     * passed the readiness checks; snapshot counts these owners.
     */
    private static final class RestoredOwner {
        final Set<ChunkPos> chunks;
        boolean readyUnresolved;
        RestoredOwner(Set<ChunkPos> chunks) { this.chunks = Set.copyOf(chunks); }
    }

    private PersistentUnitActivityService() {}

    /**
     * Forge hands over the restored tickets when a level loads. When the feature is disabled,
     * every entity-owned ticket is removed and an empty inventory is stored, so later lookups do
     * not load saved data again.
     */
    public static void registerChunkLoadingCallback() {
        ForgeChunkManager.setForcedChunkLoadingCallback("nortavex", (level, helper) -> {
            if (!ServerConfig.PERSISTENT_UNIT_ACTIVITY_ENABLED.get()) {
                for (UUID owner : helper.getEntityTickets().keySet()) helper.removeAllTickets(owner);
                PENDING_OWNERS.remove(level);
                SAVED_INVENTORY.put(level, new HashMap<>());
                return;
            }
            Map<UUID, RestoredOwner> pending = new HashMap<>();
            Map<UUID, SavedTickets> inventory = new HashMap<>();
            helper.getEntityTickets().forEach((owner, tickets) -> {
                Set<ChunkPos> chunks = new HashSet<>();
                Set<ChunkPos> nonTicking = new HashSet<>();
                Set<ChunkPos> ticking = new HashSet<>();
                // The first list is read as non-ticking and the second as ticking, matching the
                // SavedTickets fields they fill.
                for (long pos : tickets.getFirst()) nonTicking.add(new ChunkPos(pos));
                for (long pos : tickets.getSecond()) ticking.add(new ChunkPos(pos));
                chunks.addAll(nonTicking);
                chunks.addAll(ticking);
                inventory.put(owner, new SavedTickets(Set.copyOf(ticking), Set.copyOf(nonTicking)));
                // The pending entry takes the union of both kinds, because the readiness check
                // only needs the chunk positions.
                pending.put(owner, new RestoredOwner(chunks));
            });
            PENDING_OWNERS.put(level, pending);
            SAVED_INVENTORY.put(level, inventory);
        });
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears everything so that level and owner state does not carry into the next server
        // start.
        TRACKED.clear();
        FALLBACK_SWEPT.clear();
        PENDING_OWNERS.clear();
        VALIDATION_CURSOR.clear();
        SAVED_INVENTORY.clear();
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Work happens only in the END phase, on server levels, and when the level value read here
        // is a multiple of 20.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level) || Math.floorMod(level.m_46467_(), 20L) != 0) return;
        Map<UUID, RestoredOwner> pending = PENDING_OWNERS.get(level);
        if (pending == null || pending.isEmpty()) return;
        // Validate restored owners in small round-robin batches
        List<UUID> owners = new ArrayList<>(pending.keySet());
        // The stored cursor is wrapped by the current owner count because the pending map may have
        // shrunk. For example, a cursor of 10 with 6 owners starts at index 4 and visits 4, 5, 0,
        // 1, 2, 3.
        int cursor = Math.floorMod(VALIDATION_CURSOR.getOrDefault(level, 0), owners.size());
        // At most 8 owners are checked per run; when there are fewer, each owner is checked once.
        int checks = Math.min(8, owners.size());
        for (int index = 0; index < checks; index++) {
            // Iteration uses a copied key list, so owners removed by RECONCILE or RELEASE during
            // the loop do not disturb it; entries already gone are skipped.
            UUID owner = owners.get((cursor + index) % owners.size());
            RestoredOwner restored = pending.get(owner);
            if (restored == null) continue;
            Entity entity = resolveOwner(level.m_7654_(), owner);
            // A missing entity counts as unresolved. An entity that passes the same recruit checks
            // as resolveOwner counts as live. Any other entity found counts as confirmed invalid.
            PersistentTicketPolicy.OwnerPresence presence = entity == null ? PersistentTicketPolicy.OwnerPresence.UNRESOLVED
                    : entity instanceof RecruitEntity && entity.m_6084_() && !entity.m_213877_()
                    ? PersistentTicketPolicy.OwnerPresence.LIVE_RECRUIT
                    : PersistentTicketPolicy.OwnerPresence.CONFIRMED_INVALID;
            // Chunk readiness is only evaluated for unresolved owners; for any other presence it
            // stays false.
            boolean ready = presence == PersistentTicketPolicy.OwnerPresence.UNRESOLVED && entityScopeReady(level, restored.chunks);
            // RECONCILE forces a refresh, which also clears the pending entry. WAIT and
            // PRESERVE_UNRESOLVED only set the flag and leave the owner pending.
            switch (PersistentTicketPolicy.ownerDecision(presence, ready)) {
                case RECONCILE -> syncRecruit((RecruitEntity) entity, true);
                case RELEASE_CONFIRMED_INVALID -> releaseOwnerEverywhere(level.m_7654_(), owner);
                case WAIT -> restored.readyUnresolved = false;
                case PRESERVE_UNRESOLVED -> restored.readyUnresolved = true;
                default -> { }
            }
        }
        // The cursor is stored unwrapped and wrapped again on the next run, so it stays below the
        // owner count plus 8.
        VALIDATION_CURSOR.put(level, cursor + checks);
    }

    /**
     * Searches every level. It returns the first entity that passes the recruit checks, otherwise
     * the last non-matching entity found, or null when no level has the UUID.
     */
    private static Entity resolveOwner(MinecraftServer server, UUID owner) {
        Entity invalid = null;
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(owner);
            if (entity instanceof RecruitEntity && entity.m_6084_() && !entity.m_213877_()) return entity;
            if (entity != null) invalid = entity;
        }
        return invalid;
    }

    private static boolean entityScopeReady(ServerLevel level, Set<ChunkPos> chunks) {
        // An owner with no chunks is never ready.
        if (chunks.isEmpty()) return false;
        for (ChunkPos chunk : chunks) {
            // Every chunk must pass both checks; a single failing chunk makes the owner not ready.
            if (level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) == null || !level.m_143319_(chunk.m_45588_())) return false;
        }
        return true;
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        // Only recruits joining a server level are synced, with a forced refresh, so a recruit
        // that loads again reconciles its saved tickets at once.
        if (event.getLevel() instanceof ServerLevel && event.getEntity() instanceof RecruitEntity recruit) syncRecruit(recruit, true);
    }

    public static boolean keepsActive(RecruitEntity recruit) {
        // Returns false for null, for a recruit failing the first check, or for one whose level
        // has the flag set. After that it applies the global switch, then the combat or worker
        // switch.
        if (recruit == null || !recruit.m_6084_() || recruit.m_9236_().f_46443_) return false;
        if (!ServerConfig.PERSISTENT_UNIT_ACTIVITY_ENABLED.get()) return false;
        return recruit.getRecruitProfession().isCombat()
                ? ServerConfig.PERSISTENT_COMBATANTS_ENABLED.get()
                : ServerConfig.PERSISTENT_WORKERS_ENABLED.get();
    }

    public static void tickRecruit(RecruitEntity recruit) {
        if (recruit == null || recruit.m_9236_().f_46443_) return;
        // Syncs on about one call in ten per recruit, staggered by the UUID hash so recruits
        // spread across ticks; floorMod keeps negative sums in range. For example, counter 7 plus
        // hash 3 gives 10 mod 10 = 0, so the recruit syncs.
        if (Math.floorMod(recruit.f_19797_ + recruit.m_20148_().hashCode(), 10) != 0) return;
        syncRecruit(recruit, false);
    }

    private static void syncRecruit(RecruitEntity recruit, boolean forceRefresh) {
        if (!(recruit.m_9236_() instanceof ServerLevel level) || recruit.m_213877_()) return;
        // A recruit that should not stay active gets a non-final release, which may sweep all
        // levels only once.
        if (!keepsActive(recruit)) { releaseInactive(recruit); return; }
        UUID owner = recruit.m_20148_();
        // The combat radius is only clamped at 0. The worker radius is clamped to 0..2, so a
        // config of 5 becomes 2, which is a 5×5 window of 25 chunks.
        int radius = recruit.getRecruitProfession().isCombat()
                ? Math.max(0, ServerConfig.PERSISTENT_COMBATANT_CHUNK_RADIUS.get())
                : Math.min(2, Math.max(0, ServerConfig.PERSISTENT_WORKER_CHUNK_RADIUS.get()));
        ChunkPos center = recruit.m_146902_();
        Map<UUID, TicketState> byOwner = TRACKED.computeIfAbsent(level, ignored -> new HashMap<>());
        TicketState old = byOwner.get(owner);
        // Without a forced refresh, an unchanged center and radius skip all ticket work.
        if (!forceRefresh && old != null && old.centerChunkX() == center.f_45578_ && old.centerChunkZ() == center.f_45579_ && old.radius() == radius) return;
        Set<ChunkPos> desired = desiredChunks(center, radius);
        // Other levels are released first, so after a dimension change the owner holds tickets in
        // one level only.
        releaseFromOtherLevels(owner, level);
        // Reconciliation runs against the saved inventory rather than the old runtime state, so
        // tickets restored from save are matched too.
        reconcileSavedWindow(level, owner, desired);
        byOwner.put(owner, new TicketState(center.f_45578_, center.f_45579_, radius, desired));
        FALLBACK_SWEPT.remove(owner);
        removePendingOwner(level, owner);
    }

    /**
     * Removals are applied before additions. Only ticking tickets are ever added here, so
     * non-ticking tickets can only be removed.
     */
    private static void reconcileSavedWindow(ServerLevel level, UUID owner, Set<ChunkPos> desired) {
        SavedTickets saved = savedTickets(level).getOrDefault(owner, NO_TICKETS);
        var plan = PersistentTicketPolicy.reconcile(saved.ticking(), saved.nonTicking(), desired);
        for (ChunkPos pos : plan.removeTicking()) setTicket(level, owner, pos, false, true);
        for (ChunkPos pos : plan.removeNonTicking()) setTicket(level, owner, pos, false, false);
        for (ChunkPos pos : plan.addTicking()) setTicket(level, owner, pos, true, true);
    }

    /**
     * Builds a (2r+1)² square around the center: radius 0 gives only the center chunk, and radius
     * 1 gives 9 chunks.
     */
    private static Set<ChunkPos> desiredChunks(ChunkPos center, int radius) {
        Set<ChunkPos> result = new HashSet<>();
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++)
                result.add(new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz));
        return result;
    }

    /**
     * A final release always sweeps every level and then clears the sweep flag.
     */
    public static void release(RecruitEntity recruit) { releaseInternal(recruit, true); }
    private static void releaseInactive(RecruitEntity recruit) { releaseInternal(recruit, false); }
    private static void releaseInternal(RecruitEntity recruit, boolean finalRelease) {
        if (recruit == null || recruit.m_9236_().f_46443_) return;
        UUID owner = recruit.m_20148_();
        if (recruit.m_9236_() instanceof ServerLevel level) {
            Map<UUID, TicketState> tracked = TRACKED.get(level);
            boolean hadTrackedState = tracked != null && tracked.containsKey(owner);
            // Untracked inactive owners are swept across all levels only once
            if (hadTrackedState || finalRelease || FALLBACK_SWEPT.add(owner)) releaseOwnerEverywhere(level.m_7654_(), owner);
        }
        // Clearing the flag lets the same UUID get one fallback sweep again if it later turns up
        // inactive.
        if (finalRelease) FALLBACK_SWEPT.remove(owner);
    }

    private static boolean release(ServerLevel level, UUID owner) {
        Map<UUID, TicketState> byOwner = TRACKED.get(level);
        TicketState state = byOwner == null ? null : byOwner.remove(owner);
        // Reconciling against an empty window drops whatever the saved inventory reports for this
        // owner in this level.
        reconcileSavedWindow(level, owner, Set.of());
        // The tracked chunks are also cleared one by one, in case some of them are missing from
        // the saved inventory.
        if (state != null) for (ChunkPos pos : state.chunks()) setTicket(level, owner, pos, false, true);
        if (byOwner != null && byOwner.isEmpty()) TRACKED.remove(level);
        removePendingOwner(level, owner);
        // Returns whether this level had a tracked window for the owner.
        return state != null;
    }
    private static void releaseFromOtherLevels(UUID owner, ServerLevel keep) {
        if (keep == null) return;
        for (ServerLevel level : keep.m_7654_().m_129785_()) if (level != keep) release(level, owner);
    }
    private static void releaseOwnerEverywhere(MinecraftServer server, UUID owner) {
        // Calls release for every level, whether or not the owner was tracked there.
        for (ServerLevel level : server.m_129785_()) release(level, owner);
    }
    private static void removePendingOwner(ServerLevel level, UUID owner) {
        Map<UUID, RestoredOwner> pending = PENDING_OWNERS.get(level);
        if (pending != null) {
            pending.remove(owner);
            // Once the last pending owner of a level is gone, its cursor is dropped as well, so a
            // new batch starts from 0.
            if (pending.isEmpty()) {
                PENDING_OWNERS.remove(level);
                VALIDATION_CURSOR.remove(level);
            }
        }
    }

    private static Map<UUID, SavedTickets> savedTickets(ServerLevel level) {
        Map<UUID, SavedTickets> inventory = SAVED_INVENTORY.get(level);
        // The inventory is loaded from saved data on first use for a level and cached after that.
        return inventory != null ? inventory : refreshSavedTickets(level);
    }

    private static Map<UUID, SavedTickets> refreshSavedTickets(ServerLevel level) {
        // Reads Forge's saved forced-chunk data under the "chunks" key, writes it into a fresh tag
        // and decodes it. The result replaces the cached inventory, so snapshot resyncs the mirror
        // from storage.
        ForcedChunksSavedData data = level.m_8895_().m_164858_(ForcedChunksSavedData::m_151483_, "chunks");
        Map<UUID, SavedTickets> inventory = data == null ? new HashMap<>() : decodeSavedTickets(data.m_7176_(new CompoundTag()));
        SAVED_INVENTORY.put(level, inventory);
        return inventory;
    }

    private static void setTicket(ServerLevel level, UUID owner, ChunkPos pos, boolean add, boolean ticking) {
        Map<UUID, SavedTickets> inventory = savedTickets(level);
        // The Forge ticket changes first; then the mirror is rebuilt from copies, because the
        // stored sets are immutable.
        ForgeChunkManager.forceChunk(level, "nortavex", owner, pos.f_45578_, pos.f_45579_, add, ticking);
        SavedTickets old = inventory.getOrDefault(owner, NO_TICKETS);
        Set<ChunkPos> fullTicks = new HashSet<>(old.ticking());
        Set<ChunkPos> normal = new HashSet<>(old.nonTicking());
        Set<ChunkPos> changed = ticking ? fullTicks : normal;
        if (add) changed.add(pos); else changed.remove(pos);
        // An owner left with no tickets is removed, so lookups fall back to NO_TICKETS.
        if (fullTicks.isEmpty() && normal.isEmpty()) inventory.remove(owner);
        else inventory.put(owner, new SavedTickets(Set.copyOf(fullTicks), Set.copyOf(normal)));
    }

    /**
     * Walks the "ForgeForced" list of compound tags and keeps only the entries whose "Mod" is
     * "nortavex". Each entry holds a chunk as a long plus owner lists of int-array tags, read
     * separately for ticking and non-ticking. Every owner found in either map gets both sets, with
     * an empty set where it had none.
     */
    static Map<UUID, SavedTickets> decodeSavedTickets(CompoundTag data) {
        Map<UUID, Set<ChunkPos>> ticking = new HashMap<>();
        Map<UUID, Set<ChunkPos>> nonTicking = new HashMap<>();
        ListTag mods = data.m_128437_("ForgeForced", 10);
        for (int index = 0; index < mods.size(); index++) {
            CompoundTag mod = mods.m_128728_(index);
            if (!"nortavex".equals(mod.m_128461_("Mod"))) continue;
            ListTag entries = mod.m_128437_("ModForced", 10);
            for (int entryIndex = 0; entryIndex < entries.size(); entryIndex++) {
                CompoundTag entry = entries.m_128728_(entryIndex);
                ChunkPos pos = new ChunkPos(entry.m_128454_("Chunk"));
                readOwners(entry.m_128437_("TickingEntities", 11), pos, ticking);
                readOwners(entry.m_128437_("Entities", 11), pos, nonTicking);
            }
        }
        Set<UUID> owners = new HashSet<>(ticking.keySet());
        owners.addAll(nonTicking.keySet());
        Map<UUID, SavedTickets> result = new HashMap<>();
        for (UUID owner : owners) result.put(owner, new SavedTickets(Set.copyOf(ticking.getOrDefault(owner, Set.of())), Set.copyOf(nonTicking.getOrDefault(owner, Set.of()))));
        return result;
    }

    private static void readOwners(ListTag owners, ChunkPos pos, Map<UUID, Set<ChunkPos>> result) {
        // NbtUtils turns each int-array tag into a UUID, and the chunk is added to that owner's
        // set.
        for (Tag owner : owners) result.computeIfAbsent(NbtUtils.m_129233_(owner), ignored -> new HashSet<>()).add(pos);
    }

    public static Snapshot snapshot(MinecraftServer server) {
        // A null server yields an all-zero snapshot with no dimensions.
        if (server == null) return new Snapshot(0, 0, 0, 0, 0, 0, List.of());
        int units = 0, runtimeChunks = 0, savedChunks = 0, savedLinks = 0, missing = 0, surplus = 0;
        List<DimensionSnapshot> dimensions = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) {
            Map<UUID, TicketState> byOwner = TRACKED.getOrDefault(level, Map.of());
            // Reloading saved tickets here also replaces the cached inventory for the level.
            Map<UUID, SavedTickets> saved = refreshSavedTickets(level);
            units += byOwner.size();
            Set<ChunkPos> runtime = new HashSet<>();
            Set<ChunkPos> persisted = new HashSet<>();
            for (TicketState state : byOwner.values()) runtime.addAll(state.chunks());
            Set<UUID> owners = new HashSet<>(byOwner.keySet());
            owners.addAll(saved.keySet());
            int tickingLinks = 0, nonTickingLinks = 0, levelMissing = 0, levelSurplus = 0;
            for (UUID owner : owners) {
                SavedTickets actual = saved.getOrDefault(owner, NO_TICKETS);
                persisted.addAll(actual.allChunks());
                tickingLinks += actual.ticking().size();
                nonTickingLinks += actual.nonTicking().size();
                // Owners found only in saved data are compared against an empty window.
                Set<ChunkPos> desired = byOwner.containsKey(owner) ? byOwner.get(owner).chunks() : Set.of();
                var plan = PersistentTicketPolicy.reconcile(actual.ticking(), actual.nonTicking(), desired);
                levelMissing += plan.addTicking().size();
                levelSurplus += plan.removeTicking().size() + plan.removeNonTicking().size();
                if (!plan.addTicking().isEmpty() || !plan.removeTicking().isEmpty() || !plan.removeNonTicking().isEmpty()) {
                    // Any owner whose saved tickets differ from its window is queued for
                    // validation. computeIfAbsent keeps an existing entry together with its
                    // readyUnresolved flag.
                    PENDING_OWNERS.computeIfAbsent(level, ignored -> new HashMap<>()).computeIfAbsent(owner, ignored -> new RestoredOwner(actual.allChunks()));
                }
            }
            int full = 0, blockRange = 0, entityRange = 0;
            // The three counts are independent, so one chunk may add to all three.
            for (ChunkPos chunk : persisted) {
                if (level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) != null) full++;
                if (level.m_7726_().f_8325_.m_143145_().m_183916_(chunk.m_45588_())) blockRange++;
                if (level.m_7726_().f_8325_.m_143145_().m_183913_(chunk.m_45588_())) entityRange++;
            }
            Map<UUID, RestoredOwner> pending = PENDING_OWNERS.getOrDefault(level, Map.of());
            int unresolvedReady = (int) pending.values().stream().filter(restored -> restored.readyUnresolved).count();
            dimensions.add(new DimensionSnapshot(level.m_46472_().m_135782_().toString(), byOwner.size(), runtime.size(),
                    saved.size(), persisted.size(), tickingLinks, nonTickingLinks, levelMissing, levelSurplus, pending.size(),
                    unresolvedReady, full, blockRange, entityRange));
            runtimeChunks += runtime.size();
            savedChunks += persisted.size();
            // Links count owner, chunk and kind triples, so a chunk held by two owners counts
            // twice here but only once in savedChunks.
            savedLinks += tickingLinks + nonTickingLinks;
            missing += levelMissing;
            surplus += levelSurplus;
        }
        return new Snapshot(units, runtimeChunks, savedChunks, savedLinks, missing, surplus, List.copyOf(dimensions));
    }
}
