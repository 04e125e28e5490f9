/*
 * Asks the server to set the formation of one recruit group, then pushes an updated group snapshot
 * back to the sender. groupId uses fixed-width writeInt/readInt, and the formation travels as an
 * ordinal that RecruitFormation.byOrdinal turns into a constant.
 */
package com.nortavex.network;

import com.nortavex.entity.RecruitFormation;
import com.nortavex.group.RecruitGroupService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record GroupFormationPacket(int groupId, int formationOrdinal) {
    public static void encode(GroupFormationPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.groupId());
        buf.m_130130_(msg.formationOrdinal());
    }

    public static GroupFormationPacket decode(FriendlyByteBuf buf) {
        return new GroupFormationPacket(buf.readInt(), buf.m_130242_());
    }

    public static void handle(GroupFormationPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Rejects a missing sender or an id below -1; -1 and above reach the service
            // unchanged.
            if (player == null || msg.groupId() < -1) return;
            RecruitGroupService.applyGroupFormation(player, msg.groupId(), RecruitFormation.byOrdinal(msg.formationOrdinal()));
            // Sent after the change so the client's group view includes the new formation.
            RecruitGroupService.sendSnapshot(player);
        });
        context.setPacketHandled(true);
    }
}
