package com.nortavex.network;

import com.nortavex.command.SuperuserService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells the server which faction the superuser panel now shows, so the next opening starts on it.
 */
public record SuperuserSelectFactionPacket(UUID factionId) {
    public static void encode(SuperuserSelectFactionPacket msg, FriendlyByteBuf buf) {
        // The flag precedes the UUID, as in SuperuserPanelDataPacket. Decode reads a UUID only
        // when the flag is true.
        buf.writeBoolean(msg.factionId() != null);
        if (msg.factionId() != null) buf.m_130077_(msg.factionId());
    }

    public static SuperuserSelectFactionPacket decode(FriendlyByteBuf buf) {
        return new SuperuserSelectFactionPacket(buf.readBoolean() ? buf.m_130259_() : null);
    }

    public static void handle(SuperuserSelectFactionPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Senders failing the m_20310_(2) check get nothing. An unknown or absent id leaves
            // the stored selection as it was.
            if (player == null || !player.m_20310_(2) || msg.factionId() == null) return;
            SuperuserService.selectFaction(player, msg.factionId());
        });
        context.setPacketHandled(true);
    }
}
