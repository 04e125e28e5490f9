/*
 * Applies a combat stance, sent as an ordinal, to one recruit. On the main thread the handler
 * checks that the id names a live RecruitEntity that FactionService lets the sender command and
 * that passes a range check. Command-rank or commander-assigned recruits are first offered to
 * RecruitGroupService, and only if it declines does the recruit take the stance directly and
 * announce it in head chat.
 */
package com.nortavex.network;

import com.nortavex.entity.RecruitCombatStance;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.faction.FactionService;
import com.nortavex.group.RecruitGroupService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public record RecruitCombatStancePacket(int recruitId, int stanceOrdinal) {
    public static void encode(RecruitCombatStancePacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.recruitId());
        buf.m_130130_(msg.stanceOrdinal());
    }

    public static RecruitCombatStancePacket decode(FriendlyByteBuf buf) {
        return new RecruitCombatStancePacket(buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(RecruitCombatStancePacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            Entity entity = player.m_9236_().m_6815_(msg.recruitId());
            // Any failed check drops the packet silently, with no message to the player.
            if (!(entity instanceof RecruitEntity recruit) || !recruit.m_6084_() || !FactionService.canCommandRecruit(player, recruit)) return;
            if (player.m_20280_(recruit) > 64.0D) return;

            // Turning the raw ordinal into a stance, including any out-of-range value, is left to
            // RecruitCombatStance.byOrdinal.
            RecruitCombatStance stance = RecruitCombatStance.byOrdinal(msg.stanceOrdinal());
            // A true result from applyIndividualCommanderStance means the group service took the
            // stance, so the direct setCombatStance below is skipped.
            if ((recruit.getRecruitCombatClass().isCommandRank() || recruit.isAssignedToCommander())
                    && RecruitGroupService.applyIndividualCommanderStance(player, recruit, stance)) {
                return;
            }

            recruit.setCombatStance(stance);
            recruit.showHeadChat(stance.displayName() + " stance.", 55);
        });
        context.setPacketHandled(true);
    }
}
