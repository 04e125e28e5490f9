/*
 * Asks the server to set the combat stance of one recruit group, then sends the player a fresh
 * group snapshot so the client sees the result. groupId is written with writeInt and read with
 * readInt, while the stance travels as an ordinal that RecruitCombatStance.byOrdinal resolves.
 */
package com.nortavex.network;

import com.nortavex.entity.RecruitCombatStance;
import com.nortavex.group.RecruitGroupService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record GroupCombatStancePacket(int groupId, int stanceOrdinal) {
    public static void encode(GroupCombatStancePacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.groupId());
        buf.m_130130_(msg.stanceOrdinal());
    }

    public static GroupCombatStancePacket decode(FriendlyByteBuf buf) {
        return new GroupCombatStancePacket(buf.readInt(), buf.m_130242_());
    }

    public static void handle(GroupCombatStancePacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Ids below -1 are dropped; -1, 0 and positive ids pass through, and their meaning is
            // decided by RecruitGroupService.
            if (player == null || msg.groupId() < -1) return;
            RecruitGroupService.applyGroupCombatStance(player, msg.groupId(), RecruitCombatStance.byOrdinal(msg.stanceOrdinal()));
            // The snapshot follows the apply call, so it reflects the stance just set.
            RecruitGroupService.sendSnapshot(player);
        });
        context.setPacketHandled(true);
    }
}
