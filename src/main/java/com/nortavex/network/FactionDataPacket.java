/*
 * Sends the client one full faction view: which screen to open, the viewer's faction id, faction
 * cost and limit settings, discovered map chunks and every faction with its territory and members.
 * encode and decode must read and write fields in exactly the same order; both cap list lengths
 * with the MAX_ constants and clamp numbers to the same minimums, so a capped or clamped value
 * reads back unchanged. On the client, handle passes the decoded packet to ClientFactionHandler,
 * deciding nothing itself.
 */
package com.nortavex.network;

import com.nortavex.NortaVex;
import com.nortavex.client.ClientFactionHandler;
import com.nortavex.config.ServerConfig;
import com.nortavex.faction.FactionRelation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record FactionDataPacket(
        OpenTarget openTarget,
        UUID playerFactionId,
        List<Entry> factions,
        int memberUpgradeEmeraldCost,
        int memberUpgradeSize,
        int maxMemberLimit,
        int territoryClaimEmeraldCost,
        int territoryRequiredNpcs,
        int territoryExpansionBaseCost,
        int territoryMaxExpansions,
        int mapDiscoveryRadiusChunks,
        List<DiscoveryChunkEntry> discoveredChunks) {

    /**
     * Caps shared by encode and decode; a list longer than its cap is cut, so with 600 factions
     * only the first 512 are written and read.
     */
    public static final int MAX_FACTIONS = 512;
    public static final int MAX_MEMBERS_PER_FACTION = 2048;
    public static final int MAX_TERRITORY_CHUNKS_PER_FACTION = 256;
    public static final int MAX_DISCOVERY_CHUNKS = 16384;

    public enum OpenTarget {
        HUB,
        LIST,
        OWN,
        MANAGE,
        DIPLOMACY
    }

    public record MemberEntry(UUID id, String name, int level, String profession, boolean player, boolean manager, boolean factionAccess) {
    }

    public record DiscoveryChunkEntry(String dimension, int x, int z) {
        /**
         * A null dimension becomes an empty string so encode never writes null.
         */
        public DiscoveryChunkEntry {
            dimension = dimension == null ? "" : dimension;
        }
    }

    public record TerritoryChunkEntry(String dimension, int x, int z) {
        public TerritoryChunkEntry {
            dimension = dimension == null ? "" : dimension;
        }
    }

    public record Entry(
            UUID id,
            UUID ownerId,
            String ownerName,
            String name,
            int color,
            int unitColor,
            ItemStack banner,
            int memberCount,
            int memberLimit,
            boolean viewerCanManage,
            boolean viewerCanFactionAccess,
            FactionRelation relationToViewer,
            boolean blockProtectionEnabled,
            boolean restrictedAllies,
            boolean workerSharing,
            boolean armySharing,
            String territoryDimension,
            int territoryCenterX,
            int territoryCenterZ,
            int territoryExpansionCount,
            List<TerritoryChunkEntry> territoryChunks,
            List<MemberEntry> members) {

        /**
         * The banner is copied on construction and again in banner(), so neither the caller's
         * stack nor the packet's stored stack is shared; lists become unmodifiable copies and null
         * relation falls back to NEUTRAL.
         */
        public Entry {
            banner = banner == null ? ItemStack.f_41583_ : banner.m_41777_();
            relationToViewer = relationToViewer == null ? FactionRelation.NEUTRAL : relationToViewer;
            territoryDimension = territoryDimension == null ? "" : territoryDimension;
            territoryChunks = territoryChunks == null ? List.<TerritoryChunkEntry>of() : List.copyOf(territoryChunks);
            members = members == null ? List.<MemberEntry>of() : List.copyOf(members);
        }

        public ItemStack banner() {
            return banner.m_41777_();
        }

        public boolean hasTerritory() {
            return !territoryChunks.isEmpty();
        }
    }

    public static void encode(FactionDataPacket msg, FriendlyByteBuf buf) {
        // Writer index at the start, used only by the performance log to report bytes written by
        // this packet.
        int perfStartWriterIndex = buf.writerIndex();
        buf.m_130130_(msg.openTarget.ordinal());
        buf.writeBoolean(msg.playerFactionId != null);
        // A boolean flag precedes the optional UUID, and decode reads the flag first to know
        // whether a UUID follows.
        if (msg.playerFactionId != null) buf.m_130077_(msg.playerFactionId);
        buf.m_130130_(Math.max(0, msg.memberUpgradeEmeraldCost));
        buf.m_130130_(Math.max(1, msg.memberUpgradeSize));
        // The member limit is floored at 50 on both sides, so a configured 30 is sent and read as
        // 50.
        buf.m_130130_(Math.max(50, msg.maxMemberLimit));
        buf.m_130130_(Math.max(0, msg.territoryClaimEmeraldCost));
        buf.m_130130_(Math.max(0, msg.territoryRequiredNpcs));
        buf.m_130130_(Math.max(0, msg.territoryExpansionBaseCost));
        buf.m_130130_(Math.max(1, msg.territoryMaxExpansions));
        buf.m_130130_(Math.max(0, msg.mapDiscoveryRadiusChunks));
        int discoveryCount = Math.min(MAX_DISCOVERY_CHUNKS, msg.discoveredChunks == null ? 0 : msg.discoveredChunks.size());
        buf.m_130130_(discoveryCount);
        // Only the first entry's dimension is written; decode stamps it on every chunk, so
        // discoveredChunks is expected to hold one dimension and an empty list sends an empty
        // string.
        String discoveryDimension = discoveryCount > 0 ? msg.discoveredChunks.get(0).dimension() : "";
        buf.m_130072_(discoveryDimension, 128);
        for (int i = 0; i < discoveryCount; i++) {
            DiscoveryChunkEntry chunk = msg.discoveredChunks.get(i);
            buf.writeInt(chunk.x());
            buf.writeInt(chunk.z());
        }
        // Unlike discoveredChunks, factions has no null check here.
        int count = Math.min(MAX_FACTIONS, msg.factions.size());
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) {
            Entry entry = msg.factions.get(i);
            buf.m_130077_(entry.id());
            buf.m_130077_(entry.ownerId());
            buf.m_130072_(entry.ownerName(), 48);
            buf.m_130072_(entry.name(), 32);
            // Only the low 24 bits survive, so 0xFF112233 is sent as 0x112233; decode masks again.
            buf.writeInt(entry.color() & 0x00FFFFFF);
            buf.writeInt(entry.unitColor() & 0x00FFFFFF);
            buf.m_130055_(entry.banner());
            buf.m_130130_(Math.max(0, entry.memberCount()));
            buf.m_130130_(Math.max(50, entry.memberLimit()));
            buf.writeBoolean(entry.viewerCanManage());
            buf.writeBoolean(entry.viewerCanFactionAccess());
            buf.m_130130_(entry.relationToViewer().ordinal());
            buf.writeBoolean(entry.blockProtectionEnabled());
            buf.writeBoolean(entry.restrictedAllies());
            buf.writeBoolean(entry.workerSharing());
            buf.writeBoolean(entry.armySharing());
            buf.m_130072_(entry.territoryDimension(), 128);
            buf.writeInt(entry.territoryCenterX());
            buf.writeInt(entry.territoryCenterZ());
            buf.m_130130_(Math.max(0, entry.territoryExpansionCount()));
            // Territory chunks each carry their own dimension, unlike discovered chunks, which
            // share one.
            int territoryCount = Math.min(MAX_TERRITORY_CHUNKS_PER_FACTION, entry.territoryChunks().size());
            buf.m_130130_(territoryCount);
            for (int t = 0; t < territoryCount; t++) {
                TerritoryChunkEntry chunk = entry.territoryChunks().get(t);
                buf.m_130072_(chunk.dimension(), 128);
                buf.writeInt(chunk.x());
                buf.writeInt(chunk.z());
            }
            int memberCount = Math.min(MAX_MEMBERS_PER_FACTION, entry.members().size());
            buf.m_130130_(memberCount);
            for (int m = 0; m < memberCount; m++) {
                MemberEntry member = entry.members().get(m);
                buf.m_130077_(member.id());
                buf.m_130072_(member.name(), 48);
                buf.writeInt(member.level());
                buf.m_130072_(member.profession(), 32);
                buf.writeBoolean(member.player());
                buf.writeBoolean(member.manager());
                buf.writeBoolean(member.factionAccess());
            }
        }
        // Logging is gated by the server config flag, so the byte count is measured only when
        // performance debugging is on.
        if (ServerConfig.PERFORMANCE_DEBUG_ENABLED.get()) {
            NortaVex.LOGGER.info(
                    "[Perf][FactionPacket] target={} bytes={} factions={} discoveredChunks={}",
                    msg.openTarget,
                    buf.writerIndex() - perfStartWriterIndex,
                    count,
                    discoveryCount);
        }
    }

    public static FactionDataPacket decode(FriendlyByteBuf buf) {
        int targetOrdinal = buf.m_130242_();
        OpenTarget[] targets = OpenTarget.values();
        // An unknown screen ordinal falls back to HUB instead of failing, so a value of 9 opens
        // the hub.
        if (targetOrdinal < 0 || targetOrdinal >= targets.length) targetOrdinal = OpenTarget.HUB.ordinal();
        UUID playerFactionId = buf.readBoolean() ? buf.m_130259_() : null;
        int upgradeCost = Math.max(0, buf.m_130242_());
        int upgradeSize = Math.max(1, buf.m_130242_());
        int maxLimit = Math.max(50, buf.m_130242_());
        int territoryClaimCost = Math.max(0, buf.m_130242_());
        int territoryRequiredNpcs = Math.max(0, buf.m_130242_());
        int territoryExpansionBaseCost = Math.max(0, buf.m_130242_());
        int territoryMaxExpansions = Math.max(1, buf.m_130242_());
        int mapDiscoveryRadiusChunks = Math.max(0, buf.m_130242_());
        // Counts are clamped to zero and the cap before they size any list, so a negative or
        // oversized count from the buffer cannot drive a large allocation.
        int discoveryCount = Math.max(0, Math.min(MAX_DISCOVERY_CHUNKS, buf.m_130242_()));
        String discoveryDimension = buf.m_130136_(128);
        List<DiscoveryChunkEntry> discoveredChunks = new ArrayList<>(discoveryCount);
        for (int i = 0; i < discoveryCount; i++) {
            // The two reads happen in argument order, x then z, matching the write order in
            // encode.
            discoveredChunks.add(new DiscoveryChunkEntry(discoveryDimension, buf.readInt(), buf.readInt()));
        }
        int count = Math.max(0, Math.min(MAX_FACTIONS, buf.m_130242_()));
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            UUID id = buf.m_130259_();
            UUID ownerId = buf.m_130259_();
            String ownerName = buf.m_130136_(48);
            String name = buf.m_130136_(32);
            int color = buf.readInt() & 0x00FFFFFF;
            int unitColor = buf.readInt() & 0x00FFFFFF;
            ItemStack banner = buf.m_130267_();
            int population = Math.max(0, buf.m_130242_());
            int memberLimit = Math.max(50, buf.m_130242_());
            boolean viewerCanManage = buf.readBoolean();
            boolean viewerCanFactionAccess = buf.readBoolean();
            // The relation ordinal is passed to FactionRelation.byOrdinal without a range check
            // here.
            FactionRelation relation = FactionRelation.byOrdinal(buf.m_130242_());
            boolean blockProtectionEnabled = buf.readBoolean();
            boolean restrictedAllies = buf.readBoolean();
            boolean workerSharing = buf.readBoolean();
            boolean armySharing = buf.readBoolean();
            String territoryDimension = buf.m_130136_(128);
            int territoryCenterX = buf.readInt();
            int territoryCenterZ = buf.readInt();
            int territoryExpansionCount = Math.max(0, buf.m_130242_());
            int territoryCount = Math.max(0, Math.min(MAX_TERRITORY_CHUNKS_PER_FACTION, buf.m_130242_()));
            List<TerritoryChunkEntry> territoryChunks = new ArrayList<>(territoryCount);
            for (int t = 0; t < territoryCount; t++) {
                // Each territory chunk reads its own dimension string with the same 128 limit
                // encode used.
                territoryChunks.add(new TerritoryChunkEntry(buf.m_130136_(128), buf.readInt(), buf.readInt()));
            }
            int memberCount = Math.max(0, Math.min(MAX_MEMBERS_PER_FACTION, buf.m_130242_()));
            List<MemberEntry> members = new ArrayList<>(memberCount);
            for (int m = 0; m < memberCount; m++) {
                // Arguments are read left to right, matching encode: id, name, level, profession,
                // then the three flags.
                members.add(new MemberEntry(
                        buf.m_130259_(),
                        buf.m_130136_(48),
                        buf.readInt(),
                        buf.m_130136_(32),
                        buf.readBoolean(),
                        buf.readBoolean(),
                        buf.readBoolean()));
            }
            // The Entry constructor copies the lists again and copies the banner, so the entry
            // holds its own unmodifiable lists.
            entries.add(new Entry(id, ownerId, ownerName, name, color, unitColor, banner, population, memberLimit,
                    viewerCanManage, viewerCanFactionAccess, relation, blockProtectionEnabled, restrictedAllies, workerSharing, armySharing,
                    territoryDimension, territoryCenterX, territoryCenterZ, territoryExpansionCount,
                    List.copyOf(territoryChunks), List.copyOf(members)));
        }
        return new FactionDataPacket(targets[targetOrdinal], playerFactionId, List.copyOf(entries),
                upgradeCost, upgradeSize, maxLimit, territoryClaimCost, territoryRequiredNpcs,
                territoryExpansionBaseCost, territoryMaxExpansions, mapDiscoveryRadiusChunks, List.copyOf(discoveredChunks));
    }

    public static void handle(FactionDataPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The double lambda means ClientFactionHandler is only touched when running on the client,
        // so a dedicated server never loads that class.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientFactionHandler.handle(msg)));
        context.setPacketHandled(true);
    }
}
