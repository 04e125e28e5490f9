package com.nortavex.network;

import com.nortavex.command.SuperuserService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent by the superuser key. It carries nothing; an operator gets a SuperuserPanelDataPacket back,
 * the same reply the /superuser command gives.
 */
public record OpenSuperuserPanelPacket() {
    public static void encode(OpenSuperuserPanelPacket msg, FriendlyByteBuf buf) {
    }

    public static OpenSuperuserPanelPacket decode(FriendlyByteBuf buf) {
        return new OpenSuperuserPanelPacket();
    }

    public static void handle(OpenSuperuserPanelPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Senders failing the m_20310_(2) check get nothing and no message.
            if (player == null || !player.m_20310_(2)) return;
            SuperuserService.openPanel(player);
        });
        context.setPacketHandled(true);
    }
}
