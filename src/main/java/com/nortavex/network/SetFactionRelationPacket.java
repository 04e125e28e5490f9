/*
 * Sets the diplomatic relation from the sender's faction toward another faction named by UUID. The
 * handler resolves both factions and ignores requests for an unknown target or for the sender's
 * own faction. It requires Faction Access, and then asks setRelation to store the change. On
 * success it logs the change, tells the player, and sends a fresh faction snapshot tagged
 * DIPLOMACY.
 */
package com.nortavex.network;

import com.nortavex.faction.FactionRelation;
import com.nortavex.faction.FactionSavedData;
import com.nortavex.faction.FactionService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Stores player-directed diplomacy between two existing factions. */
public record SetFactionRelationPacket(UUID targetFactionId, int relationOrdinal) {
    /**
     * The UUID is written before the int, matching the order decode reads them.
     */
    public static void encode(SetFactionRelationPacket msg, FriendlyByteBuf buffer) {
        buffer.m_130077_(msg.targetFactionId);
        buffer.m_130130_(msg.relationOrdinal);
    }

    public static SetFactionRelationPacket decode(FriendlyByteBuf buffer) {
        return new SetFactionRelationPacket(buffer.m_130259_(), buffer.m_130242_());
    }

    public static void handle(SetFactionRelationPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || player.m_20194_() == null) {
                return;
            }
            FactionSavedData data = FactionSavedData.get(player.m_20194_());
            FactionSavedData.Faction own = data.getFactionForPlayer(player.m_20148_());
            FactionSavedData.Faction target = data.getFaction(msg.targetFactionId);
            // A player without a faction, an unknown target id, or a target equal to the own
            // faction ends silently.
            if (own == null || target == null || own.id().equals(target.id())) {
                return;
            }
            // Faction membership alone is not enough; canFactionAccess must also pass for the
            // sender.
            if (!own.canFactionAccess(player.m_20148_())) {
                player.m_5661_(Component.m_237113_("You do not have Faction Access."), true);
                return;
            }
            FactionRelation relation = FactionRelation.byOrdinal(msg.relationOrdinal);
            // When setRelation returns false, nothing is logged and no message or snapshot is
            // sent.
            if (!data.setRelation(own.id(), player.m_20148_(), target.id(), relation)) {
                return;
            }
            FactionService.log("DIPLOMACY faction={} manager={} target={} relation={}", own.id(), player.m_20148_(),
                    target.id(), relation);
            player.m_5661_(
                    Component.m_237113_(target.name() + " relation set to " + relation.displayName() + "."), true);
            FactionService.sendSnapshot(player, FactionDataPacket.OpenTarget.DIPLOMACY);
        });
        context.setPacketHandled(true);
    }
}
