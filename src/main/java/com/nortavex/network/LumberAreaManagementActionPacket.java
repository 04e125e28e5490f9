package com.nortavex.network;

import com.nortavex.workarea.LumberAreaManagementAction;
import com.nortavex.workarea.WorkAreaService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Same wire layout as the farm and fishing action packets: area id, action ordinal, then a value
 * of up to 128 characters (a sapling id or a lumberjack UUID, else empty).
 */
public record LumberAreaManagementActionPacket(int areaId, int actionOrdinal, String value) {
    public static void encode(LumberAreaManagementActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.areaId());
        buf.m_130130_(msg.actionOrdinal());
        // A null value is sent as an empty string, so the handler always receives a non-null
        // value.
        buf.m_130072_(msg.value() == null ? "" : msg.value(), 128);
    }

    public static LumberAreaManagementActionPacket decode(FriendlyByteBuf buf) {
        return new LumberAreaManagementActionPacket(buf.m_130242_(), buf.m_130242_(), buf.m_130136_(128));
    }

    public static void handle(LumberAreaManagementActionPacket msg,
            Supplier<NetworkEvent.Context> contextSupplier) {
        var ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // A non-positive areaId or an ordinal outside LumberAreaManagementAction is ignored
            // without any feedback.
            if (player == null || msg.areaId() <= 0) return;
            int ordinal = msg.actionOrdinal();
            if (ordinal >= 0 && ordinal < LumberAreaManagementAction.values().length) {
                WorkAreaService.handleLumberAreaManagementAction(player, msg.areaId(),
                        LumberAreaManagementAction.byOrdinal(ordinal), msg.value());
            }
        });
        ctx.setPacketHandled(true);
    }
}
