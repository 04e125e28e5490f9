/*
 * Sends the four faction permission toggles from client to server, where they are applied to the
 * sender's own faction. The handler finds that faction through FactionSavedData and requires
 * canEditPermissions. It lets updateFactionPermissions report whether anything changed, and only
 * then logs and pushes a fresh OWN snapshot back to the sender. The four booleans travel in a
 * fixed order shared by encode and decode.
 */
package com.nortavex.network;

import com.nortavex.faction.FactionSavedData;
import com.nortavex.faction.FactionService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record UpdateFactionPermissionsPacket(boolean blockProtectionEnabled, boolean restrictedAllies,
                                             boolean workerSharing, boolean armySharing) {
    public static void encode(UpdateFactionPermissionsPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.blockProtectionEnabled());
        buf.writeBoolean(msg.restrictedAllies());
        buf.writeBoolean(msg.workerSharing());
        buf.writeBoolean(msg.armySharing());
    }

    public static UpdateFactionPermissionsPacket decode(FriendlyByteBuf buf) {
        return new UpdateFactionPermissionsPacket(buf.readBoolean(), buf.readBoolean(),
                buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(UpdateFactionPermissionsPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // enqueueWork defers the body to the server's main thread, so setPacketHandled at the end
        // runs before the update itself.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || player.m_20194_() == null) return;
            FactionSavedData data = FactionSavedData.get(player.m_20194_());
            FactionSavedData.Faction own = data.getFactionForPlayer(player.m_20148_());
            // Players with no faction or without edit rights are stopped here with no feedback
            // message, unlike the settings packet.
            if (own == null || !own.canEditPermissions(player.m_20148_())) return;
            boolean changed = data.updateFactionPermissions(own.id(), player.m_20148_(), msg.blockProtectionEnabled(),
                    msg.restrictedAllies(), msg.workerSharing(), msg.armySharing());
            // When updateFactionPermissions reports no change, both the log entry and the snapshot
            // are skipped.
            if (!changed) return;
            FactionService.log("PERMISSIONS faction={} actor={} blockProtection={} restrictedAllies={} workerSharing={} armySharing={}",
                    own.id(), player.m_20148_(), msg.blockProtectionEnabled(), msg.restrictedAllies(),
                    msg.workerSharing(), msg.armySharing());
            // Only the acting player's view is refreshed here; other faction members are not sent
            // a snapshot by this handler.
            FactionService.sendSnapshot(player, FactionDataPacket.OpenTarget.OWN);
        });
        context.setPacketHandled(true);
    }
}
