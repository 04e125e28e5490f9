package com.nortavex.network;

import com.nortavex.faction.FactionSavedData;
import com.nortavex.faction.FactionService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client request to join the faction selected in the faction list.
 */
public record JoinFactionPacket(UUID factionId) {
    public static void encode(JoinFactionPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.factionId());
    }

    public static JoinFactionPacket decode(FriendlyByteBuf buf) {
        return new JoinFactionPacket(buf.m_130259_());
    }

    public static void handle(JoinFactionPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> join(context.getSender(), msg.factionId()));
        context.setPacketHandled(true);
    }

    /**
     * The list screen's enable rule is checked again here, since the client's snapshot may be
     * old: the sender must be in no faction and the faction must still exist with room.
     */
    private static void join(ServerPlayer player, UUID factionId) {
        if (player == null || player.m_20194_() == null || factionId == null) return;
        FactionSavedData data = FactionSavedData.get(player.m_20194_());
        if (data.getFactionForPlayer(player.m_20148_()) != null) {
            player.m_5661_(Component.m_237113_("You are already in a Faction."), true);
            return;
        }
        FactionSavedData.Faction faction = data.getFaction(factionId);
        if (faction == null) {
            player.m_5661_(Component.m_237113_("That Faction no longer exists."), true);
            FactionService.sendSnapshot(player, FactionDataPacket.OpenTarget.LIST);
            return;
        }
        // joinFaction refuses a full faction, counting units as well as players.
        if (!data.joinFaction(faction.id(), player.m_20148_())) {
            player.m_5661_(Component.m_237113_("That Faction is full."), true);
            FactionService.sendSnapshot(player, FactionDataPacket.OpenTarget.LIST);
            return;
        }
        // The new member's loaded recruits join the faction as units.
        FactionService.syncLoadedRecruitMembers(player.m_20194_(), data);
        FactionService.log("JOIN faction={} player={} population={}/{}",
                faction.id(), player.m_20148_(), faction.populationCount(), faction.memberLimit());
        player.m_5661_(Component.m_237113_("Joined Faction: " + faction.name()), false);
        FactionService.sendSnapshot(player, FactionDataPacket.OpenTarget.OWN);
    }
}
