/*
 * Asks the server to give one recruit order to a group, optionally limited to workers, and then
 * sends the player an updated group snapshot. groupId is fixed-width (writeInt/readInt), the order
 * travels as an ordinal resolved by RecruitOrder.byOrdinal, and workersOnly is the last field on
 * the wire.
 */
package com.nortavex.network;

import com.nortavex.entity.RecruitOrder;
import com.nortavex.group.RecruitGroupService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record GroupOrderPacket(
        int groupId,
        int orderOrdinal,
        boolean workersOnly
) {
    public static final int VFH_PROTECTED_PATCH_REVISION = 52;

    /**
     * Convenience form that sends the order to the whole group by setting workersOnly to false.
     */
    public GroupOrderPacket(int groupId, int orderOrdinal) {
        this(groupId, orderOrdinal, false);
    }

    public static void encode(GroupOrderPacket msg, FriendlyByteBuf buf) {
        // encode writes the fields in the order decode reads them: int, ordinal, boolean.
        buf.writeInt(msg.groupId);
        buf.m_130130_(msg.orderOrdinal);
        buf.writeBoolean(msg.workersOnly);
    }

    public static GroupOrderPacket decode(FriendlyByteBuf buf) {
        return new GroupOrderPacket(buf.readInt(), buf.m_130242_(), buf.readBoolean());
    }

    public static void handle(GroupOrderPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Ids below -1 are dropped; -1 and above are passed to applyGroupOrder unchanged.
            if (player == null || msg.groupId < -1) return;
            RecruitGroupService.applyGroupOrder(
                    player,
                    msg.groupId,
                    RecruitOrder.byOrdinal(msg.orderOrdinal),
                    msg.workersOnly
            );
            // Sent after the order is applied, so the client's view reflects it.
            RecruitGroupService.sendSnapshot(player);
        });
        context.setPacketHandled(true);
    }
}
