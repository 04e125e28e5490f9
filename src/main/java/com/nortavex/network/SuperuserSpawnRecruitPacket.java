/*
 * Carries a request to spawn recruits for a faction from client to server. On the server the
 * handler runs on the work queue, checks the sender and validates the class ordinal against
 * RecruitCombatClass. It then hands every field to SuperuserService.spawn. encode and decode must
 * keep the same field order: UUID, class ordinal, count, then the two flags.
 */
package com.nortavex.network;

import com.nortavex.command.SuperuserService;
import com.nortavex.entity.RecruitCombatClass;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record SuperuserSpawnRecruitPacket(UUID factionId, int classOrdinal, int count, boolean maxLevel, boolean autoAdvancement) {
    public static void encode(SuperuserSpawnRecruitPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.factionId());
        buf.m_130130_(msg.classOrdinal());
        buf.m_130130_(msg.count());
        buf.writeBoolean(msg.maxLevel());
        buf.writeBoolean(msg.autoAdvancement());
    }

    public static SuperuserSpawnRecruitPacket decode(FriendlyByteBuf buf) {
        // Constructor arguments are evaluated left to right, so these reads follow the write order
        // in encode; swapping the two int reads would swap class and count.
        return new SuperuserSpawnRecruitPacket(buf.m_130259_(), buf.m_130242_(),
                buf.m_130242_(), buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(SuperuserSpawnRecruitPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || !player.m_20310_(2)) return;
            RecruitCombatClass[] classes = RecruitCombatClass.values();
            // An out-of-range ordinal, for example 7 when only 5 classes exist, is dropped
            // silently here instead of failing on the array index; count and the flags reach spawn
            // unchecked.
            if (msg.classOrdinal() < 0 || msg.classOrdinal() >= classes.length) return;
            SuperuserService.spawn(player, msg.factionId(), classes[msg.classOrdinal()],
                    msg.count(), msg.maxLevel(), msg.autoAdvancement());
        });
        context.setPacketHandled(true);
    }
}
