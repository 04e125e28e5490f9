/*
 * Carries a client request to act on one member of the sender's faction: remove them, or flip one
 * of two permissions on them. Encode writes the member id and then the action's ordinal, and
 * decode reads them back in the same order. Handle applies the request on the server thread
 * against FactionSavedData, with a permission gate for each action. If the saved data reports no
 * change, the sender gets a refusal text; otherwise the action is logged and a fresh OWN snapshot
 * is sent back.
 */
package com.nortavex.network;

import com.nortavex.faction.FactionSavedData;
import com.nortavex.faction.FactionService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client -> server Faction member management action. */
public record FactionMemberActionPacket(UUID memberId, Action action) {
    /**
     * Only the ordinal crosses the wire, so both sides must share this exact constant order;
     * reordering the constants changes what a sent number means.
     */
    public enum Action { REMOVE, TOGGLE_MANAGE_ACCESS, TOGGLE_FACTION_ACCESS }
    public static void encode(FactionMemberActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.memberId);
        buf.m_130130_(msg.action.ordinal());
    }
    public static FactionMemberActionPacket decode(FriendlyByteBuf buf) {
        UUID id = buf.m_130259_();
        int ordinal = buf.m_130242_();
        Action[] values = Action.values();
        // An out-of-range ordinal falls back to 0, so an ordinal of 5 or -1 decodes as REMOVE and
        // still has to pass the removal permission check in handle.
        if (ordinal < 0 || ordinal >= values.length) ordinal = 0;
        return new FactionMemberActionPacket(id, values[ordinal]);
    }
    public static void handle(FactionMemberActionPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        var ctx = contextSupplier.get();
        // The lookups and mutation run inside enqueueWork so the saved data is touched on the
        // server thread, while setPacketHandled below runs immediately.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null || player.m_20194_() == null) return;
            FactionSavedData data = FactionSavedData.get(player.m_20194_());
            var faction = data.getFactionForPlayer(player.m_20148_());
            if (faction == null) return;
            boolean changed;
            // Both toggle actions are gated on faction ownership, while removal is gated on
            // canRemoveMembers instead.
            if (msg.action() == Action.TOGGLE_MANAGE_ACCESS) {
                if (!faction.isOwner(player.m_20148_())) { player.m_5661_(Component.m_237113_("Only the Faction Leader can grant Remove Member access."), true); return; }
                changed = data.toggleManager(faction.id(), player.m_20148_(), msg.memberId());
            } else if (msg.action() == Action.TOGGLE_FACTION_ACCESS) {
                if (!faction.isOwner(player.m_20148_())) { player.m_5661_(Component.m_237113_("Only the Faction Leader can grant Faction Access."), true); return; }
                changed = data.toggleFactionAccess(faction.id(), player.m_20148_(), msg.memberId());
            } else {
                if (!faction.canRemoveMembers(player.m_20148_())) { player.m_5661_(Component.m_237113_("You do not have permission to remove Faction members."), true); return; }
                changed = data.removeMember(faction.id(), player.m_20148_(), msg.memberId());
            }
            // Every branch funnels into this one check, so a change the data layer declines is
            // reported without logging and without sending a snapshot.
            if (!changed) { player.m_5661_(Component.m_237113_("That Faction member cannot be changed."), true); return; }
            FactionService.log("MEMBER-ACTION faction={} manager={} target={} action={}",
                    faction.id(), player.m_20148_(), msg.memberId(), msg.action());
            FactionService.sendSnapshot(player, FactionDataPacket.OpenTarget.OWN);
        });
        ctx.setPacketHandled(true);
    }
}
