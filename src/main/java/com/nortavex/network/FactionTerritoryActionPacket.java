/*
 * Handles client requests to claim, expand or delete the faction's chunk territory. Handle runs on
 * the server thread: it loads the saved data, syncs recruit members, finds the sender's faction,
 * then dispatches. DELETE goes straight to deleteTerritory, while CLAIM and EXPAND first require
 * the packet's dimension to match the sender's current one. Each action runs its checks in order
 * and charges emeralds only after every check passes, refunding if the saved-data write fails. On
 * success it logs, resyncs territory presence for the server and sends a DIPLOMACY snapshot.
 */
package com.nortavex.network;

import com.nortavex.config.ServerConfig;
import com.nortavex.event.FactionEvents;
import com.nortavex.faction.FactionSavedData;
import com.nortavex.faction.FactionService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record FactionTerritoryActionPacket(Action action, String dimension, int chunkX, int chunkZ) {
    public enum Action { CLAIM, DELETE, EXPAND }
    public static void encode(FactionTerritoryActionPacket msg, FriendlyByteBuf buf) {
        // A null dimension is sent as an empty string. The fields go out as action, dimension
        // (limit 128), chunkX, chunkZ, and decode must read them in that order.
        buf.m_130130_(msg.action().ordinal()); buf.m_130072_(msg.dimension() == null ? "" : msg.dimension(), 128); buf.writeInt(msg.chunkX()); buf.writeInt(msg.chunkZ());
    }
    public static FactionTerritoryActionPacket decode(FriendlyByteBuf buf) {
        // An unknown ordinal falls back to 0, which is CLAIM, and still faces every claim check.
        int ordinal = buf.m_130242_(); Action[] actions = Action.values(); if (ordinal < 0 || ordinal >= actions.length) ordinal = 0;
        // Java evaluates the constructor arguments left to right, so the string and the two ints
        // are read in the order encode wrote them.
        return new FactionTerritoryActionPacket(actions[ordinal], buf.m_130136_(128), buf.readInt(), buf.readInt());
    }
    public static void handle(FactionTerritoryActionPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        var ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender(); if (player == null || player.m_20194_() == null) return;
            // Recruit membership is synced before the faction lookup on every action, DELETE
            // included.
            FactionSavedData data = FactionSavedData.get(player.m_20194_()); FactionService.syncLoadedRecruitMembers(player.m_20194_(), data);
            var faction = data.getFactionForPlayer(player.m_20148_()); if (faction == null) return;
            // Deletion returns before the dimension check, so it works from any dimension and
            // ignores the packet's dimension and chunk fields.
            if (msg.action() == Action.DELETE) { deleteTerritory(player, data, faction); return; }
            String dim = player.m_9236_().m_46472_().m_135782_().toString();
            // Claims and expansions act on chunks in msg.dimension(), so that string must equal
            // the one built from the sender's current level; a null dimension is always refused.
            if (msg.dimension() == null || !dim.equals(msg.dimension())) { player.m_5661_(Component.m_237113_("Territory must be managed in your current dimension."), true); return; }
            if (msg.action() == Action.CLAIM) claimInitialTerritory(player, data, faction, msg); else expandTerritory(player, data, faction, msg);
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Leader only. The checks run before any payment: there must be no existing territory, the
     * area within radius 2 of the centre must be discovered, the configured NPC count must be met,
     * and none of the 25 chunks may be owned. For centre (10, -3) the loop probes chunks x 8..12
     * and z -5..-1, and the 80x80 message is 5 chunks of 16 blocks a side. Emeralds are consumed
     * only after these checks and refunded if createTerritory fails, so no refusal leaves the
     * sender charged.
     */
    private static void claimInitialTerritory(ServerPlayer player, FactionSavedData data, FactionSavedData.Faction faction, FactionTerritoryActionPacket msg) { if (!faction.isOwner(player.m_20148_())) { player.m_5661_(Component.m_237113_("Only the Faction Leader can establish the initial territory."), true); return; } if (faction.hasTerritory()) { player.m_5661_(Component.m_237113_("Your Faction already has a territory."), true); return; } if (!data.isAreaDiscovered(player.m_20148_(), msg.dimension(), msg.chunkX(), msg.chunkZ(), 2)) { player.m_5661_(Component.m_237113_("Explore the complete 5x5 area before claiming it."), true); return; } int requiredNpcs = ServerConfig.FACTION_TERRITORY_REQUIRED_NPCS.get(); if (faction.unitMemberCount() < requiredNpcs) { player.m_5661_(Component.m_237113_("Requires at least " + requiredNpcs + " Faction NPCs. Current: " + faction.unitMemberCount()), true); return; } for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) if (data.getTerritoryOwner(msg.dimension(), msg.chunkX() + dx, msg.chunkZ() + dz) != null) { player.m_5661_(Component.m_237113_("The 5x5 territory overlaps an existing Faction territory."), true); return; } int cost = ServerConfig.FACTION_TERRITORY_CLAIM_EMERALD_COST.get(); if (!FactionService.consumeEmeralds(player, cost)) { player.m_5661_(Component.m_237113_("You need " + cost + " Emeralds to establish territory."), true); return; } if (!data.createTerritory(faction.id(), player.m_20148_(), msg.dimension(), msg.chunkX(), msg.chunkZ())) { FactionService.refundEmeralds(player, cost); player.m_5661_(Component.m_237113_("Territory could not be established."), true); return; } FactionService.log("TERRITORY-CLAIM faction={} leader={} dimension={} center=({}, {}) chunks=25 emeraldCost={} npcRequirement={}", faction.id(), player.m_20148_(), msg.dimension(), msg.chunkX(), msg.chunkZ(), cost, requiredNpcs); player.m_5661_(Component.m_237113_("Territory established: 5x5 chunks (80x80 blocks)."), true); FactionEvents.syncAllTerritoryPresence(player.m_20194_()); FactionService.sendSnapshot(player, FactionDataPacket.OpenTarget.DIPLOMACY); }


    /**
     * Leader only and free: no emeralds are charged or refunded. A successful delete is followed
     * by the same presence resync and DIPLOMACY snapshot as a claim.
     */
    private static void deleteTerritory(ServerPlayer player, FactionSavedData data, FactionSavedData.Faction faction) {
        if (!faction.isOwner(player.m_20148_())) { player.m_5661_(Component.m_237113_("Only the Faction Leader can delete territory."), true); return; }
        if (!faction.hasTerritory()) { player.m_5661_(Component.m_237113_("Your Faction does not have a territory."), true); return; }
        if (!data.deleteTerritory(faction.id(), player.m_20148_())) { player.m_5661_(Component.m_237113_("Territory could not be deleted."), true); return; }
        FactionService.log("TERRITORY-DELETE faction={} leader={}", faction.id(), player.m_20148_());
        player.m_5661_(Component.m_237113_("Faction territory deleted."), true);
        FactionEvents.syncAllTerritoryPresence(player.m_20194_());
        FactionService.sendSnapshot(player, FactionDataPacket.OpenTarget.DIPLOMACY);
    }

    /**
     * Open to any member passing canFactionAccess, not only the leader. The target chunk itself
     * must be discovered, and canExpandTerritory, given the configured maximum, decides whether it
     * is allowed yet. The cost is computed before expandTerritory runs; emeralds are taken after
     * all checks and refunded if the write fails. The count in the log and message is read from
     * the faction after the write.
     */
    private static void expandTerritory(ServerPlayer player, FactionSavedData data, FactionSavedData.Faction faction, FactionTerritoryActionPacket msg) { if (!faction.canFactionAccess(player.m_20148_())) { player.m_5661_(Component.m_237113_("You do not have Faction Access."), true); return; } if (!faction.hasTerritory()) { player.m_5661_(Component.m_237113_("The Faction Leader must establish territory first."), true); return; } if (!data.isChunkDiscovered(player.m_20148_(), msg.dimension(), msg.chunkX(), msg.chunkZ())) { player.m_5661_(Component.m_237113_("Explore that chunk before expanding into it."), true); return; } int max = ServerConfig.FACTION_TERRITORY_MAX_EXPANSIONS.get(); if (!data.canExpandTerritory(faction, msg.dimension(), msg.chunkX(), msg.chunkZ(), max)) { player.m_5661_(Component.m_237113_("That chunk cannot be expanded yet. Territory expands one connected layer at a time."), true); return; } int cost = FactionService.territoryExpansionEmeraldCost(faction); if (!FactionService.consumeEmeralds(player, cost)) { player.m_5661_(Component.m_237113_("You need " + cost + " Emeralds for this expansion."), true); return; } if (!data.expandTerritory(faction.id(), player.m_20148_(), msg.dimension(), msg.chunkX(), msg.chunkZ(), max)) { FactionService.refundEmeralds(player, cost); player.m_5661_(Component.m_237113_("Territory could not be expanded."), true); return; } FactionService.log("TERRITORY-EXPAND faction={} manager={} dimension={} chunk=({}, {}) expansion={}/{} emeraldCost={}", faction.id(), player.m_20148_(), msg.dimension(), msg.chunkX(), msg.chunkZ(), faction.territoryExpansionCount(), max, cost); player.m_5661_(Component.m_237113_("Territory expanded. " + faction.territoryExpansionCount() + "/" + max), true); FactionEvents.syncAllTerritoryPresence(player.m_20194_()); FactionService.sendSnapshot(player, FactionDataPacket.OpenTarget.DIPLOMACY); }
}
