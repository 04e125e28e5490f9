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
 * Client request to bring an online player who is in no faction into the sender's faction. There
 * is no pending-invite state: an accepted request adds the player at once through joinFaction.
 */
public record InviteFactionPlayerPacket(UUID playerId) {
    public static void encode(InviteFactionPlayerPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.playerId());
    }

    public static InviteFactionPlayerPacket decode(FriendlyByteBuf buf) {
        return new InviteFactionPlayerPacket(buf.m_130259_());
    }

    public static void handle(InviteFactionPlayerPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> invite(context.getSender(), msg.playerId()));
        context.setPacketHandled(true);
    }

    /**
     * Repeats the screen's rules on the server: the sender manages their faction, the faction has
     * room, and the target is another online player who is in no faction.
     */
    private static void invite(ServerPlayer player, UUID targetId) {
        if (player == null || player.m_20194_() == null || targetId == null) return;
        FactionSavedData data = FactionSavedData.get(player.m_20194_());
        FactionSavedData.Faction faction = data.getFactionForPlayer(player.m_20148_());
        if (faction == null) return;
        if (!faction.canManage(player.m_20148_())) {
            player.m_5661_(Component.m_237113_("You do not have permission to invite players."), true);
            return;
        }
        ServerPlayer target = player.m_20194_().m_6846_().m_11259_(targetId);
        if (target == null || targetId.equals(player.m_20148_())) {
            player.m_5661_(Component.m_237113_("That player is not online."), true);
            return;
        }
        if (data.getFactionForPlayer(targetId) != null) {
            player.m_5661_(Component.m_237113_(target.m_36316_().getName() + " is already in a Faction."), true);
            return;
        }
        // joinFaction refuses a full faction, counting units as well as players.
        if (!data.joinFaction(faction.id(), targetId)) {
            player.m_5661_(Component.m_237113_("Your Faction has no free member slot."), true);
            return;
        }
        // The invited player's loaded recruits join the faction as units.
        FactionService.syncLoadedRecruitMembers(player.m_20194_(), data);
        FactionService.log("INVITE faction={} manager={} player={} population={}/{}",
                faction.id(), player.m_20148_(), targetId, faction.populationCount(), faction.memberLimit());
        player.m_5661_(Component.m_237113_(target.m_36316_().getName() + " joined " + faction.name() + "."), true);
        target.m_5661_(Component.m_237113_("You were added to the Faction " + faction.name()
                + " by " + player.m_36316_().getName() + "."), false);
        FactionService.sendSnapshot(player, FactionDataPacket.OpenTarget.OWN);
    }
}
