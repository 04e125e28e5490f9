/*
 * Asks the server to perform one management action on a work area, given by area id, an action
 * ordinal and a free-text value. On the server thread, handle checks the request and passes it to
 * WorkAreaService. Because the action travels as an ordinal, both sides must share the same
 * constant order in GenericWorkAreaManagementAction.
 */
package com.nortavex.network;

import com.nortavex.workarea.GenericWorkAreaManagementAction;
import com.nortavex.workarea.WorkAreaService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record GenericWorkAreaManagementActionPacket(int areaId, int actionOrdinal, String value) {
    public static void encode(GenericWorkAreaManagementActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.areaId());
        buf.m_130130_(msg.actionOrdinal());
        // Null becomes an empty string; the 128 bound matches the read in decode.
        buf.m_130072_(msg.value() == null ? "" : msg.value(), 128);
    }

    public static GenericWorkAreaManagementActionPacket decode(FriendlyByteBuf buf) {
        return new GenericWorkAreaManagementActionPacket(buf.m_130242_(), buf.m_130242_(), buf.m_130136_(128));
    }

    public static void handle(GenericWorkAreaManagementActionPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Drops requests with no sender, with an area id of zero or below, or with an ordinal
            // outside the enum (with five constants, ordinal 5 is rejected) before byOrdinal is
            // reached.
            if (player == null || msg.areaId() <= 0 || msg.actionOrdinal() < 0 || msg.actionOrdinal() >= GenericWorkAreaManagementAction.values().length) {
                return;
            }
            WorkAreaService.handleGenericWorkAreaManagementAction(player, msg.areaId(), GenericWorkAreaManagementAction.byOrdinal(msg.actionOrdinal()), msg.value());
        });
        context.setPacketHandled(true);
    }
}
