package com.nortavex.network;

import com.nortavex.workarea.WorkAreaAction;
import com.nortavex.workarea.WorkAreaService;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client request to move, resize, rotate, hide or delete one of the sender's work areas. The
 * target is the block the management screen was opened for; the snapshot sent back carries it.
 */
public record ModifyWorkAreaPacket(int areaId, int actionOrdinal, BlockPos target) {
    public static void encode(ModifyWorkAreaPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.areaId());
        buf.m_130130_(msg.actionOrdinal());
        buf.m_130064_(msg.target());
    }

    public static ModifyWorkAreaPacket decode(FriendlyByteBuf buf) {
        return new ModifyWorkAreaPacket(buf.m_130242_(), buf.m_130242_(), buf.m_130135_());
    }

    public static void handle(ModifyWorkAreaPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // The ordinal comes from the client, so it is bounds-checked before byOrdinal, which
            // would otherwise turn a bad value into MOVE_FORWARD. Bad requests get no reply.
            if (player == null || msg.areaId() <= 0
                    || msg.actionOrdinal() < 0 || msg.actionOrdinal() >= WorkAreaAction.values().length) {
                return;
            }
            WorkAreaService.modify(player, msg.areaId(), WorkAreaAction.byOrdinal(msg.actionOrdinal()), msg.target());
        });
        context.setPacketHandled(true);
    }
}
