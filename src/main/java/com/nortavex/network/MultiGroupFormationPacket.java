package com.nortavex.network;

import com.nortavex.entity.RecruitFormation;
import com.nortavex.group.RecruitGroupSavedData;
import com.nortavex.group.RecruitGroupService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent from client to server to set one formation on several groups at once. A group id of -1
 * selects all groups.
 */
public record MultiGroupFormationPacket(int[] groupIds, int formationOrdinal, boolean workersOnly) {
    public static final int VFH_PROTECTED_PATCH_REVISION = 52;
    /**
     * Every saved group of one owner, plus Unassigned (0) and all groups (-1). Ids past the cap
     * are dropped in encode and the received count is clamped in decode.
     */
    public static final int MAX_GROUP_IDS = RecruitGroupSavedData.MAX_TOTAL_GROUPS_PER_PLAYER + 2;

    public MultiGroupFormationPacket {
        groupIds = groupIds == null ? new int[0] : groupIds.clone();
    }

    public static void encode(MultiGroupFormationPacket msg, FriendlyByteBuf buf) {
        int count = Math.min(MAX_GROUP_IDS, msg.groupIds().length);
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) {
            buf.writeInt(msg.groupIds()[i]);
        }
        buf.m_130130_(msg.formationOrdinal());
        buf.writeBoolean(msg.workersOnly());
    }

    public static MultiGroupFormationPacket decode(FriendlyByteBuf buf) {
        // A negative or oversized count cannot size the array.
        int count = Math.max(0, Math.min(MAX_GROUP_IDS, buf.m_130242_()));
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = buf.readInt();
        }
        return new MultiGroupFormationPacket(ids, buf.m_130242_(), buf.readBoolean());
    }

    public static void handle(MultiGroupFormationPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // An empty id list is ignored. Invalid ids in the list are dropped by the service. The
            // formation ordinal is passed to RecruitFormation.byOrdinal with no range check here.
            if (player == null || msg.groupIds().length == 0) return;
            RecruitGroupService.applyGroupsFormation(player, msg.groupIds(),
                    RecruitFormation.byOrdinal(msg.formationOrdinal()), msg.workersOnly());
            // The client keeps this only while the group screen is open or its key is held.
            RecruitGroupService.sendSnapshot(player);
        });
        context.setPacketHandled(true);
    }
}
