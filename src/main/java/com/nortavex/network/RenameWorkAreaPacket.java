/*
 * Renames a work area for the sending player, given the area id and a new name. The name is
 * written and read with the same 64 limit, and the server-side handler passes sender, id and name
 * to WorkAreaService.renameWorkArea on the main thread.
 */
package com.nortavex.network;

import com.nortavex.workarea.WorkAreaService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record RenameWorkAreaPacket(int areaId, String name) {
    public static void encode(RenameWorkAreaPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.areaId());
        // A null name is sent as an empty string, so the write always has a value.
        buf.m_130072_(msg.name() == null ? "" : msg.name(), 64);
    }

    public static RenameWorkAreaPacket decode(FriendlyByteBuf buf) {
        return new RenameWorkAreaPacket(buf.m_130242_(), buf.m_130136_(64));
    }

    public static void handle(RenameWorkAreaPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Packets without a sender are ignored; every check on the id and name is left to
            // WorkAreaService.
            if (player != null) {
                WorkAreaService.renameWorkArea(player, msg.areaId(), msg.name());
            }
        });
        context.setPacketHandled(true);
    }
}
