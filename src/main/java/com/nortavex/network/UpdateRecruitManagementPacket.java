/*
 * Renames a recruit the sender owns and moves it into one of the sender's groups. The handler
 * checks the group id's sign and that the entity is a live recruit owned by the sender and within
 * the distance check. It then requires that the group exists and accepts this recruit's combat or
 * non-combat profession. Only then does it clean the name and apply the name, the flag and the
 * group together.
 */
package com.nortavex.network;

import com.nortavex.entity.RecruitEntity;
import com.nortavex.group.RecruitGroupSavedData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public record UpdateRecruitManagementPacket(int recruitId, String name, int groupId) {
    public static void encode(UpdateRecruitManagementPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.recruitId);
        buf.m_130072_(msg.name == null ? "" : msg.name, 32);
        buf.m_130130_(msg.groupId);
    }

    public static UpdateRecruitManagementPacket decode(FriendlyByteBuf buf) {
        return new UpdateRecruitManagementPacket(buf.m_130242_(), buf.m_130136_(32), buf.m_130242_());
    }

    public static void handle(UpdateRecruitManagementPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A negative group id ends the handler before the entity lookup.
            if (player == null || msg.groupId < 0) return;
            Entity entity = player.m_9236_().m_6815_(msg.recruitId);
            if (!(entity instanceof RecruitEntity recruit) || !recruit.m_6084_() || !recruit.isOwnedBy(player)) return;
            if (player.m_20280_(recruit) > 64.0D) return;
            RecruitGroupSavedData groups = RecruitGroupSavedData.get(player.m_20194_());
            // Both group checks must pass before anything on the recruit changes, so a rejected
            // move also leaves the old name in place.
            if (!groups.groupExists(player.m_20148_(), msg.groupId)) return;
            if (!groups.groupAcceptsCombat(player.m_20148_(), msg.groupId,
                    recruit.getRecruitProfession().isCombat())) return;
            // Control characters are removed before trimming, then the result is cut to 32
            // characters; a name of only spaces falls back to the profession's display name.
            String cleaned = msg.name == null ? "" : msg.name.replaceAll("[\\p{Cntrl}]", "").trim();
            if (cleaned.length() > 32) cleaned = cleaned.substring(0, 32);
            if (cleaned.isBlank()) cleaned = recruit.getRecruitProfession().displayName();
            recruit.m_6593_(Component.m_237113_(cleaned));
            recruit.m_20340_(true);
            recruit.setRecruitGroupId(msg.groupId);
            recruit.showHeadChat("Updated.", 45);
        });
        context.setPacketHandled(true);
    }
}
