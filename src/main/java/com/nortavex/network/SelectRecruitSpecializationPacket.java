/*
 * Passes a client-chosen specialization path number to selectSpecialization on one recruit, on the
 * server thread. The handler drops the request with no message when the sender is missing, or when
 * the entity is not a RecruitEntity that passes m_6084_, is owned by the sender and is within 64.0
 * by m_20280_. Unlike the combat-class request, it does not check the profession.
 */
package com.nortavex.network;

import com.nortavex.entity.RecruitEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/** Specialization path selection for an owned recruit. */
public record SelectRecruitSpecializationPacket(int recruitId, int specializationPath) {
    public static void encode(SelectRecruitSpecializationPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.recruitId);
        buf.m_130130_(msg.specializationPath);
    }

    public static SelectRecruitSpecializationPacket decode(FriendlyByteBuf buf) {
        return new SelectRecruitSpecializationPacket(buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(SelectRecruitSpecializationPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            Entity entity = player.m_9236_().m_6815_(msg.recruitId);
            if (!(entity instanceof RecruitEntity recruit) || !recruit.m_6084_() || !recruit.isOwnedBy(player)
                    || player.m_20280_(recruit) > 64.0D) {
                return;
            }
            // The path number is passed on exactly as decoded, with no range check in this
            // handler.
            recruit.selectSpecialization(msg.specializationPath);
        });
        context.setPacketHandled(true);
    }
}
