/*
 * Carries a work-area type and a target block position from client to server, where the handler
 * checks the type index and passes both to WorkAreaService.deploy on the server thread. The type
 * travels as its enum ordinal, written and read in the same order as the record components.
 */
package com.nortavex.network;

import com.nortavex.workarea.WorkAreaService;
import com.nortavex.workarea.WorkAreaType;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record DeployWorkAreaPacket(int typeOrdinal, BlockPos target) {

    public static void encode(DeployWorkAreaPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.typeOrdinal);
        buf.m_130064_(msg.target);
    }

    public static DeployWorkAreaPacket decode(FriendlyByteBuf buf) {
        return new DeployWorkAreaPacket(buf.m_130242_(), buf.m_130135_());
    }

    public static void handle(DeployWorkAreaPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // The ordinal arrives from the client, so it is bounded to the WorkAreaType values
            // before byOrdinal runs; with four types, 4 or -1 is dropped silently.
            if (player == null || msg.typeOrdinal < 0 || msg.typeOrdinal >= WorkAreaType.values().length) return;
            WorkAreaService.deploy(player, WorkAreaType.byOrdinal(msg.typeOrdinal), msg.target);
        });
        context.setPacketHandled(true);
    }
}
