/*
 * Lets a faction leader disband their faction from the client. The empty record carries no
 * payload, since the server looks up the sender's faction itself. On the server thread the handler
 * refuses non-owners with a message, removes the faction through FactionSavedData, re-syncs
 * territory presence for the server, logs the change and sends the player a hub snapshot.
 */
package com.nortavex.network;

import com.nortavex.event.FactionEvents;
import com.nortavex.faction.FactionSavedData;
import com.nortavex.faction.FactionService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record DisbandFactionPacket() {

    public static void encode(DisbandFactionPacket msg, FriendlyByteBuf buf) {}

    public static DisbandFactionPacket decode(FriendlyByteBuf buf) {
        return new DisbandFactionPacket();
    }

    public static void handle(DisbandFactionPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || player.m_20194_() == null) return;
            FactionSavedData data = FactionSavedData.get(player.m_20194_());
            FactionSavedData.Faction faction = data.getFactionForPlayer(player.m_20148_());
            // A sender with no faction gets the same refusal as a non-owner member.
            if (faction == null || !faction.isOwner(player.m_20148_())) {
                player.m_5661_(Component.m_237113_("Only the Faction Leader can disband the Faction."), true);
                return;
            }
            // The name is taken before disbandFaction runs and is used by both the log line and
            // the chat message.
            String name = faction.name();
            // A false result stops everything after it, so no resync, log or snapshot happens for
            // a disband that did not go through.
            if (!data.disbandFaction(faction.id(), player.m_20148_())) return;
            // Territory presence is resynced across the server, not just for the sender, because
            // every player who was standing in the removed faction's territory is affected.
            FactionEvents.syncAllTerritoryPresence(player.m_20194_());
            FactionService.log("DISBAND leader={} faction={} name={}", player.m_20148_(), faction.id(), name);
            player.m_5661_(Component.m_237113_("Faction disbanded: " + name), false);
            FactionService.sendSnapshot(player, FactionDataPacket.OpenTarget.HUB);
        });
        context.setPacketHandled(true);
    }
}
