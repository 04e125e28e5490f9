/*
 * Sends a client's chosen animal-pen action to the server. There the action is range-checked and
 * passed to WorkAreaService.handleAnimalPenManagementAction with the area id and an optional
 * string value. The action travels as an ordinal, so both sides must agree on the constant order
 * of AnimalPenManagementAction.
 */
package com.nortavex.network;

import com.nortavex.workarea.AnimalPenManagementAction;
import com.nortavex.workarea.WorkAreaService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record AnimalPenManagementActionPacket(int areaId, int actionOrdinal, String value) {

    public static void encode(AnimalPenManagementActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.areaId());
        buf.m_130130_(msg.actionOrdinal());
        // A null value is sent as an empty string, and 128 is the length bound on both write and
        // read.
        buf.m_130072_(msg.value() == null ? "" : msg.value(), 128);
    }

    public static AnimalPenManagementActionPacket decode(FriendlyByteBuf buf) {
        return new AnimalPenManagementActionPacket(buf.m_130242_(), buf.m_130242_(), buf.m_130136_(128));
    }

    public static void handle(AnimalPenManagementActionPacket msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // Rejects area ids of zero or below and any ordinal outside the enum, so byOrdinal
            // only sees 0 to values().length - 1; with four actions, ordinal 4 would be dropped
            // here.
            if (player == null || msg.areaId() <= 0 || msg.actionOrdinal() < 0 ||
                msg.actionOrdinal() >= AnimalPenManagementAction.values().length) {
                return;
            }
            WorkAreaService.handleAnimalPenManagementAction(
                player,
                msg.areaId(),
                AnimalPenManagementAction.byOrdinal(msg.actionOrdinal()),
                msg.value()
            );
        });
        ctx.setPacketHandled(true);
    }
}
