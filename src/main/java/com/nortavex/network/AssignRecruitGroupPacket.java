/*
 * Moves one owned recruit into one of the sender's recruit groups, then resends the group snapshot
 * so the client view matches. Every check runs on the server thread before any change is made. The
 * group id must be non-negative. The entity must be a recruit that passes m_6084_, is owned by the
 * sender and is within the m_20280_ limit. The group must exist for the sender's m_20148_.
 */
package com.nortavex.network;

import com.nortavex.entity.RecruitEntity;
import com.nortavex.group.RecruitGroupSavedData;
import com.nortavex.group.RecruitGroupService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public record AssignRecruitGroupPacket(int recruitId, int groupId) {

    public static void encode(AssignRecruitGroupPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.recruitId);
        buf.m_130130_(msg.groupId);
    }

    public static AssignRecruitGroupPacket decode(FriendlyByteBuf buf) {
        return new AssignRecruitGroupPacket(buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(AssignRecruitGroupPacket msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null || msg.groupId < 0) return;
            Entity entity = player.m_9236_().m_6815_(msg.recruitId);
            if (!(entity instanceof RecruitEntity recruit) || !recruit.m_6084_()) return;
            if (!recruit.isOwnedBy(player) || player.m_20280_(recruit) > 64.0D * 64.0D) return;
            RecruitGroupSavedData data = RecruitGroupSavedData.get(player.m_20194_());
            if (!data.groupExists(player.m_20148_(), msg.groupId)) return;
            // The group must accept the recruit's combat or non-combat profession, or the handler
            // returns before setRecruitGroupId and nothing changes.
            if (!data.groupAcceptsCombat(player.m_20148_(), msg.groupId, recruit.getRecruitProfession().isCombat())) return;
            recruit.setRecruitGroupId(msg.groupId);
            // The snapshot is sent only after a successful assignment; a rejected request gets no
            // reply.
            RecruitGroupService.sendSnapshot(player);
        });
        ctx.setPacketHandled(true);
    }
}
