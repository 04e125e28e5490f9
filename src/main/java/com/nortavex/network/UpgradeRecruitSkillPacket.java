/*
 * Asks the server to upgrade one skill on a recruit the sender owns. The client writes the
 * recruit's entity id and the skill ordinal. The handler checks that the entity is a live
 * RecruitEntity owned by the sender and within the distance check. It range-checks the ordinal
 * against RecruitSkill and then calls upgradeSkill.
 */
package com.nortavex.network;

import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitSkill;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public record UpgradeRecruitSkillPacket(int recruitId, int skillOrdinal) {
    public static void encode(UpgradeRecruitSkillPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.recruitId);
        buf.m_130130_(msg.skillOrdinal);
    }

    public static UpgradeRecruitSkillPacket decode(FriendlyByteBuf buf) {
        return new UpgradeRecruitSkillPacket(buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(UpgradeRecruitSkillPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            Entity entity = player.m_9236_().m_6815_(msg.recruitId);
            if (!(entity instanceof RecruitEntity recruit) || !recruit.m_6084_() || !recruit.isOwnedBy(player))
                return;
            if (player.m_20280_(recruit) > 64.0D) return;
            RecruitSkill[] skills = RecruitSkill.values();
            // Ordinals outside 0 to length minus 1 are dropped, so the values() array is never
            // indexed out of bounds; unlike the advancement packet, there is no downgrade encoding
            // and no combat-profession check.
            if (msg.skillOrdinal < 0 || msg.skillOrdinal >= skills.length) return;
            recruit.upgradeSkill(skills[msg.skillOrdinal]);
        });
        context.setPacketHandled(true);
    }
}
