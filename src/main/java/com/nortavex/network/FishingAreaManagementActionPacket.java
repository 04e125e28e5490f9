/*
 * Carries a client's fishing-area management action: an area id, an action ordinal and a string
 * value of up to 128 characters. On the server thread, handle drops packets with no sender or a
 * non-positive area id. It forwards only ordinals within FishingAreaManagementAction's range to
 * WorkAreaService, passing the value on unchanged.
 */
package com.nortavex.network;

import com.nortavex.workarea.FishingAreaManagementAction;
import com.nortavex.workarea.WorkAreaService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record FishingAreaManagementActionPacket(int areaId, int actionOrdinal, String value) {
    public static void encode(FishingAreaManagementActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.areaId());
        buf.m_130130_(msg.actionOrdinal());
        // A null value is written as an empty string, under the same 128 limit decode reads with.
        buf.m_130072_(msg.value() == null ? "" : msg.value(), 128);
    }
    public static FishingAreaManagementActionPacket decode(FriendlyByteBuf buf) {
        return new FishingAreaManagementActionPacket(buf.m_130242_(), buf.m_130242_(),
                buf.m_130136_(128));
    }
    public static void handle(FishingAreaManagementActionPacket msg,
            Supplier<NetworkEvent.Context> contextSupplier) {
        var ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // Invalid senders, area ids and ordinals are ignored silently, with no message back,
            // and byOrdinal is reached only with an in-range ordinal.
            if (player == null || msg.areaId() <= 0) return;
            int ordinal = msg.actionOrdinal();
            if (ordinal >= 0 && ordinal < FishingAreaManagementAction.values().length) {
                WorkAreaService.handleFishingAreaManagementAction(player, msg.areaId(),
                        FishingAreaManagementAction.byOrdinal(ordinal), msg.value());
            }
        });
        ctx.setPacketHandled(true);
    }
}
