/*
 * Asks the server to mount or dismount a recruit group, with a target entity id, through
 * RecruitGroupService.applyGroupMountCommand. Apart from requiring a sender, handle does no
 * checks, so the service receives groupId and targetEntityId exactly as sent. Unlike the stance,
 * formation and order packets, groupId is written with m_130130_ rather than writeInt, and handle
 * sends no snapshot afterwards.
 */
package com.nortavex.network;

import com.nortavex.group.RecruitGroupService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record GroupMountCommandPacket(
        int groupId,
        boolean mount,
        int targetEntityId
) {
    public static void encode(GroupMountCommandPacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.groupId());
        buffer.writeBoolean(message.mount());
        // targetEntityId is sent for mount and dismount alike; how it is used is up to the
        // service.
        buffer.m_130130_(message.targetEntityId());
    }

    public static GroupMountCommandPacket decode(FriendlyByteBuf buffer) {
        return new GroupMountCommandPacket(
                buffer.m_130242_(),
                buffer.readBoolean(),
                buffer.m_130242_()
        );
    }

    public static void handle(GroupMountCommandPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // Only the missing-sender case is rejected here; no range check is applied to the ids.
            if (sender == null) {
                return;
            }
            RecruitGroupService.applyGroupMountCommand(
                    sender,
                    message.groupId(),
                    message.mount(),
                    message.targetEntityId()
            );
        });
        context.setPacketHandled(true);
    }
}
