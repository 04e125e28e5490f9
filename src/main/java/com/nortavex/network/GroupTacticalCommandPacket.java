package com.nortavex.network;

import com.nortavex.entity.RecruitTacticalCommand;
import com.nortavex.group.RecruitGroupService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent from client to server to give one group a tactical command. targetEntityId is -1 when the
 * command names no entity; for the fire toggle it carries the wanted state instead.
 */
public record GroupTacticalCommandPacket(int groupId, int commandOrdinal, int targetEntityId, boolean workersOnly) {
    public static final int VFH_PROTECTED_PATCH_REVISION = 52;

    /**
     * The write order must match decode: group id, command ordinal, target id, then the flag.
     */
    public static void encode(GroupTacticalCommandPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.groupId());
        buf.m_130130_(msg.commandOrdinal());
        buf.writeInt(msg.targetEntityId());
        buf.writeBoolean(msg.workersOnly());
    }

    public static GroupTacticalCommandPacket decode(FriendlyByteBuf buf) {
        return new GroupTacticalCommandPacket(buf.readInt(), buf.m_130242_(), buf.readInt(), buf.readBoolean());
    }

    public static void handle(GroupTacticalCommandPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Group ids below -1 are ignored. An out-of-range command ordinal decodes to NONE.
            if (player == null || msg.groupId() < -1) return;
            RecruitGroupService.applyGroupTacticalCommand(
                    player,
                    msg.groupId(),
                    RecruitTacticalCommand.byOrdinal(msg.commandOrdinal()),
                    msg.targetEntityId(),
                    msg.workersOnly()
            );
            // After the command, the sender gets a fresh group snapshot.
            RecruitGroupService.sendSnapshot(player);
        });
        context.setPacketHandled(true);
    }
}
