/*
 * Asks the server to create a recruit group for the sender with a name, an icon and a panel, then
 * sends the updated group snapshot back. The icon travels as an ordinal that
 * RecruitGroupIcon.byOrdinal resolves. workerGroup picks the WORKER panel, otherwise ATTACK. The
 * handler passes the name on as received, with 32 as the length bound in the codec.
 */
package com.nortavex.network;

import com.nortavex.group.RecruitGroupIcon;
import com.nortavex.group.RecruitGroupSavedData;
import com.nortavex.group.RecruitGroupService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record CreateRecruitGroupPacket(String name, int iconOrdinal, boolean workerGroup) {
    public static final int VFH_PROTECTED_PATCH_REVISION = 74;

    public static void encode(CreateRecruitGroupPacket msg, FriendlyByteBuf buf) {
        // A null name is sent as an empty string.
        buf.m_130072_(msg.name == null ? "" : msg.name, 32);
        buf.m_130130_(msg.iconOrdinal);
        buf.writeBoolean(msg.workerGroup);
    }

    public static CreateRecruitGroupPacket decode(FriendlyByteBuf buf) {
        return new CreateRecruitGroupPacket(buf.m_130136_(32), buf.m_130242_(), buf.readBoolean());
    }

    public static void handle(CreateRecruitGroupPacket msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            RecruitGroupSavedData data = RecruitGroupSavedData.get(player.m_20194_());
            data.createGroup(
                player.m_20148_(),
                msg.name,
                RecruitGroupIcon.byOrdinal(msg.iconOrdinal),
                msg.workerGroup ? RecruitGroupSavedData.GroupPanel.WORKER : RecruitGroupSavedData.GroupPanel.ATTACK
            );
            // createGroup's result is not checked, so the snapshot goes back after every request,
            // whether or not a group was made.
            RecruitGroupService.sendSnapshot(player);
        });
        ctx.setPacketHandled(true);
    }
}
