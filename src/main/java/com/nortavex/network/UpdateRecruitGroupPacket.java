/*
 * Renames a recruit group and changes its icon for the sending player. The client writes the group
 * id, a name capped at 32 characters and an icon ordinal. The server passes them to
 * RecruitGroupSavedData.updateGroup, keyed by the player's UUID, and then sends a fresh group
 * snapshot.
 */
package com.nortavex.network;

import com.nortavex.group.RecruitGroupIcon;
import com.nortavex.group.RecruitGroupSavedData;
import com.nortavex.group.RecruitGroupService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record UpdateRecruitGroupPacket(int groupId, String name, int iconOrdinal) {
    public static void encode(UpdateRecruitGroupPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.groupId);
        buf.m_130072_(msg.name == null ? "" : msg.name, 32);
        buf.m_130130_(msg.iconOrdinal);
    }

    public static UpdateRecruitGroupPacket decode(FriendlyByteBuf buf) {
        return new UpdateRecruitGroupPacket(buf.m_130242_(), buf.m_130136_(32), buf.m_130242_());
    }

    public static void handle(UpdateRecruitGroupPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            RecruitGroupSavedData data = RecruitGroupSavedData.get(player.m_20194_());
            // Checks on the id, name and ordinal are left to updateGroup and byOrdinal; the
            // snapshot below is sent whether or not the update applied, since no result is
            // checked.
            data.updateGroup(player.m_20148_(), msg.groupId, msg.name,
                    RecruitGroupIcon.byOrdinal(msg.iconOrdinal));
            RecruitGroupService.sendSnapshot(player);
        });
        context.setPacketHandled(true);
    }
}
