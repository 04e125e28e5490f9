package com.nortavex.network;

import com.nortavex.group.RecruitGroupService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent when the group key is pressed. It carries nothing; the reply is a group snapshot, which the
 * client turns into the group screen while the key is still held.
 */
public record OpenGroupManagementPacket() {
    public static void encode(OpenGroupManagementPacket msg, FriendlyByteBuf buf) {}

    public static OpenGroupManagementPacket decode(FriendlyByteBuf buf) {
        return new OpenGroupManagementPacket();
    }

    public static void handle(OpenGroupManagementPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                RecruitGroupService.sendSnapshot(player);
            }
        });
        context.setPacketHandled(true);
    }
}
