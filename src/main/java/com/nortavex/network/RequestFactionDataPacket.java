/*
 * Asks the server for a faction snapshot and names which faction screen it is for. The target
 * travels as its OpenTarget ordinal, and on the main thread the server answers through
 * FactionService.sendSnapshot.
 */
package com.nortavex.network;

import com.nortavex.faction.FactionService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record RequestFactionDataPacket(FactionDataPacket.OpenTarget openTarget) {
    public static void encode(RequestFactionDataPacket msg, FriendlyByteBuf buf) {
        // Only the ordinal is written, so client and server must share the same OpenTarget
        // constant order.
        buf.m_130130_(msg.openTarget.ordinal());
    }

    public static RequestFactionDataPacket decode(FriendlyByteBuf buf) {
        int ordinal = buf.m_130242_();
        FactionDataPacket.OpenTarget[] values = FactionDataPacket.OpenTarget.values();
        // An ordinal outside the enum, such as -1 or values().length, falls back to HUB instead of
        // throwing, so a bad or mismatched client still gets the hub snapshot.
        if (ordinal < 0 || ordinal >= values.length) {
            ordinal = FactionDataPacket.OpenTarget.HUB.ordinal();
        }
        return new RequestFactionDataPacket(values[ordinal]);
    }

    public static void handle(RequestFactionDataPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                FactionService.sendSnapshot(player, msg.openTarget());
            }
        });
        context.setPacketHandled(true);
    }
}
