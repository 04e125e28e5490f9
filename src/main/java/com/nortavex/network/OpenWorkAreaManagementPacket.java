package com.nortavex.network;

import com.nortavex.workarea.WorkAreaService;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Asks for a work-area snapshot around the block the client targets. The reply is a
 * WorkAreaDataPacket that carries the target back.
 */
public record OpenWorkAreaManagementPacket(BlockPos target) {
    public static void encode(OpenWorkAreaManagementPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.target());
    }

    public static OpenWorkAreaManagementPacket decode(FriendlyByteBuf buf) {
        return new OpenWorkAreaManagementPacket(buf.m_130135_());
    }

    public static void handle(OpenWorkAreaManagementPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            // The target comes from the client. One that is unloaded or beyond the deploy range
            // is replaced by the player's own block, as the login snapshot uses.
            BlockPos target = WorkAreaService.targetIsValid(player, msg.target()) ? msg.target() : player.m_20183_();
            WorkAreaService.sendSnapshot(player, target);
        });
        context.setPacketHandled(true);
    }
}
