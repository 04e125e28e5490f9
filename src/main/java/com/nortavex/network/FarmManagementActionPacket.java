/*
 * Carries a client's request to apply one farm-management action, given by ordinal, with a string
 * value, to a numbered work area; the server checks only the packet's shape and hands the rest to
 * WorkAreaService.
 */
package com.nortavex.network;

import com.nortavex.workarea.FarmManagementAction;
import com.nortavex.workarea.WorkAreaService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record FarmManagementActionPacket(int areaId, int actionOrdinal, String value) {
    public static void encode(FarmManagementActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.areaId());
        buf.m_130130_(msg.actionOrdinal());
        // A null value is sent as an empty string, under the same 128 limit decode reads with.
        buf.m_130072_(msg.value() == null ? "" : msg.value(), 128);
    }
    public static FarmManagementActionPacket decode(FriendlyByteBuf buf) {
        return new FarmManagementActionPacket(buf.m_130242_(), buf.m_130242_(), buf.m_130136_(128));
    }
    public static void handle(FarmManagementActionPacket msg,
            Supplier<NetworkEvent.Context> contextSupplier) {
        var ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // Packets with no sender, an area id of 0 or below, or an ordinal outside
            // FarmManagementAction's range are dropped without a reply. An ordinal equal to
            // values().length is ignored, so byOrdinal only ever receives a valid index.
            if (player != null && msg.areaId() > 0
                    && msg.actionOrdinal() >= 0
                    && msg.actionOrdinal() < FarmManagementAction.values().length) {
                WorkAreaService.handleFarmManagementAction(player, msg.areaId(),
                        FarmManagementAction.byOrdinal(msg.actionOrdinal()), msg.value());
            }
        });
        ctx.setPacketHandled(true);
    }
}
