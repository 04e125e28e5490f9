/*
 * Sets a personal hold point for one owned recruit, taken from the sender's position. Before
 * storing it, the handler frees the recruit from smart-command control: command-rank recruits
 * leave autonomous mode and are released by RecruitSmartCommandAI, while recruits with an assigned
 * commander are released from that commander. Then the hold point, the HOLD_POSITION order and a
 * cleared tactical directive are set, followed by head chat and a voice acknowledgement.
 */
package com.nortavex.network;

import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.ai.RecruitSmartCommandAI;
import com.nortavex.sound.RecruitOrderVoiceService;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/**
 * Stores a player-owned recruit's hold position on the entity, at the block where the player is
 * standing.
 */
public record RecruitHoldPositionPacket(int recruitId) {
    public static final int VFH_PROTECTED_PATCH_REVISION = 79;

    public static void encode(RecruitHoldPositionPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.recruitId);
    }

    public static RecruitHoldPositionPacket decode(FriendlyByteBuf buf) {
        return new RecruitHoldPositionPacket(buf.m_130242_());
    }

    public static void handle(RecruitHoldPositionPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            Entity entity = player.m_9236_().m_6815_(msg.recruitId);
            if (!(entity instanceof RecruitEntity recruit)) return;
            // Liveness, ownership and range are checked before any state changes, so a rejected
            // packet leaves the recruit untouched.
            if (!recruit.m_6084_() || !recruit.isOwnedBy(player)) return;
            if (player.m_20280_(recruit) > 64.0 * 64.0) return;

            // The branches are exclusive: a command-rank recruit is not released from an assigned
            // commander here, even if getAssignedCommanderUuid is set.
            if (recruit.getRecruitCombatClass().isCommandRank()) {
                recruit.disableAutonomousCommandMode("PERSONAL_HOLD_POSITION");
                RecruitSmartCommandAI.releaseForManualOverride(recruit);
            } else if (recruit.getAssignedCommanderUuid() != null) {
                recruit.releaseSmartCommandFrom(recruit.getAssignedCommanderUuid());
            }

            // The hold point comes from the player, not from the recruit.
            BlockPos hold = player.m_20183_().m_7949_();
            recruit.setPersonalHoldPosition(hold);
            recruit.setRecruitOrder(RecruitOrder.HOLD_POSITION);
            // The directive is cleared after the order is set, so a directive from earlier
            // commands does not carry over into the hold.
            recruit.clearTacticalDirective();
            recruit.showHeadChat("Holding your position.", 60);
            RecruitOrderVoiceService.playOrderAcknowledgement(recruit, RecruitOrder.HOLD_POSITION);
        });

        context.setPacketHandled(true);
    }
}
