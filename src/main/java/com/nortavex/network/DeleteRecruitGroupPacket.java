/*
 * Handles a client request to delete one of the sender's recruit groups, on the server thread
 * queued by enqueueWork. The handler rejects missing senders and non-positive ids, asks
 * RecruitGroupSavedData to delete the group under the sender's id, then moves the sender's
 * recruits out of it and sends a fresh group snapshot back.
 */
package com.nortavex.network;

import com.nortavex.entity.RecruitEntity;
import com.nortavex.group.RecruitGroupSavedData;
import com.nortavex.group.RecruitGroupService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record DeleteRecruitGroupPacket(int groupId) {

    public static void encode(DeleteRecruitGroupPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.groupId);
    }

    public static DeleteRecruitGroupPacket decode(FriendlyByteBuf buf) {
        return new DeleteRecruitGroupPacket(buf.m_130242_());
    }

    public static void handle(DeleteRecruitGroupPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Group id 0 is the value given to recruits with no group (see the reset below), so it
            // and negative ids are refused before any saved data is touched.
            if (player == null || msg.groupId <= 0) return;
            RecruitGroupSavedData data = RecruitGroupSavedData.get(player.m_20194_());
            // A false result from deleteGroup ends the request, so recruits and the client
            // snapshot change only when the saved data actually changed.
            if (!data.deleteGroup(player.m_20148_(), msg.groupId)) return;
            // Only recruits returned by findOwnedLoadedRecruits are reset here.
            for (RecruitEntity recruit : RecruitGroupService.findOwnedLoadedRecruits(player)) {
                if (recruit.getRecruitGroupId() == msg.groupId) recruit.setRecruitGroupId(0);
            }
            RecruitGroupService.sendSnapshot(player);
        });
        context.setPacketHandled(true);
    }
}
