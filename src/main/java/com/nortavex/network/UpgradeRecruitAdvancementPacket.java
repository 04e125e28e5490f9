/*
 * Requests an upgrade or a downgrade of one advancement skill for a recruit's combat class. Both
 * directions share the skillOrdinal field: non-negative values mean upgrade, and negative values
 * carry a downgrade built by downgrade. The handler checks the recruit, ownership, distance and
 * combat profession. It then validates both ordinals, decodes the skill and calls the matching
 * RecruitEntity method.
 */
package com.nortavex.network;

import com.nortavex.entity.RecruitAdvancementSkill;
import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public record UpgradeRecruitAdvancementPacket(int recruitId, int combatClassOrdinal, int skillOrdinal) {
    // A downgrade is sent as a negative skill ordinal (-ordinal - 1).
    public static UpgradeRecruitAdvancementPacket downgrade(int recruitId, int combatClassOrdinal, int skillOrdinal) {
        return new UpgradeRecruitAdvancementPacket(recruitId, combatClassOrdinal, -skillOrdinal - 1);
    }

    public static void encode(UpgradeRecruitAdvancementPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.recruitId);
        buf.m_130130_(msg.combatClassOrdinal);
        buf.m_130130_(msg.skillOrdinal);
    }

    public static UpgradeRecruitAdvancementPacket decode(FriendlyByteBuf buf) {
        return new UpgradeRecruitAdvancementPacket(buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(UpgradeRecruitAdvancementPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            Entity entity = player.m_9236_().m_6815_(msg.recruitId);
            if (!(entity instanceof RecruitEntity recruit) || !recruit.m_6084_() || !recruit.isOwnedBy(player))
                return;
            if (player.m_20280_(recruit) > 64.0D || !recruit.getRecruitProfession().isCombat()) return;
            // The class ordinal is range-checked here, before byOrdinal is called with it.
            if (msg.combatClassOrdinal < 0 || msg.combatClassOrdinal >= RecruitCombatClass.values().length) return;
            boolean downgrade = msg.skillOrdinal < 0;
            // The value is widened to long first: negating Integer.MIN_VALUE as an int would
            // overflow back to a negative number, while as a long it gives 2147483647, which then
            // fails the range check; -4 decodes to 3.
            long decodedSkillOrdinalLong = downgrade ? -(long) msg.skillOrdinal - 1L : msg.skillOrdinal;
            if (decodedSkillOrdinalLong < 0 || decodedSkillOrdinalLong >= RecruitAdvancementSkill.values().length) return;
            int decodedSkillOrdinal = (int) decodedSkillOrdinalLong;
            RecruitCombatClass combatClass = RecruitCombatClass.byOrdinal(msg.combatClassOrdinal);
            RecruitAdvancementSkill skill = RecruitAdvancementSkill.byOrdinal(decodedSkillOrdinal);
            if (downgrade) recruit.downgradeCombatAdvancement(combatClass, skill);
            else recruit.upgradeCombatAdvancement(combatClass, skill);
        });
        context.setPacketHandled(true);
    }
}
