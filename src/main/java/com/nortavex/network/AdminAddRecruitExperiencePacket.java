/*
 * Carries a recruit entity id and an experience amount from client to server, where handle checks
 * the sender again before granting the experience. encode and decode must keep the same field
 * order, because decode reads both values back by position into recruitId and amount.
 */
package com.nortavex.network;

import com.nortavex.entity.RecruitEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public record AdminAddRecruitExperiencePacket(int recruitId, int amount) {

    public static void encode(AdminAddRecruitExperiencePacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.recruitId);
        // The amount is clamped to zero here and again in handle, so -5 is sent as 0, and a
        // negative value that arrives anyway is granted as 0.
        buf.m_130130_(Math.max(0, msg.amount));
    }

    public static AdminAddRecruitExperiencePacket decode(FriendlyByteBuf buf) {
        return new AdminAddRecruitExperiencePacket(buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(AdminAddRecruitExperiencePacket msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // Each guard returns without a reply: no sender, failing m_20310_(2), a missing or
            // non-recruit entity, a recruit failing m_6084_, a recruit with another owner, or
            // m_20280_ above 64.0.
            if (player == null || !player.m_20310_(2)) return;
            Entity entity = player.m_9236_().m_6815_(msg.recruitId);
            if (!(entity instanceof RecruitEntity recruit) || !recruit.m_6084_()) return;
            if (!recruit.isOwnedBy(player)) return;
            if (player.m_20280_(recruit) > 64.0D) return;
            recruit.adminAddExperience(Math.max(0, msg.amount));
        });
        ctx.setPacketHandled(true);
    }
}
