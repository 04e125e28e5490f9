/*
 * Gives one owned recruit an order chosen by ordinal. After the ownership and range checks,
 * command-rank or commander-assigned recruits go to RecruitGroupService first. Otherwise
 * RecruitOrderUtil.apply runs the order, and its Result picks the feedback: a reason line from
 * failureText on failure, or the order's name plus a voice acknowledgement on success.
 */
package com.nortavex.network;

import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.group.RecruitGroupService;
import com.nortavex.sound.RecruitOrderVoiceService;
import com.nortavex.util.RecruitOrderUtil;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public record RecruitCommandPacket(
        int recruitId,
        int orderOrdinal
) {
    public static final int VFH_PROTECTED_PATCH_REVISION = 79;

    public static void encode(RecruitCommandPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.recruitId);
        buf.m_130130_(msg.orderOrdinal);
    }

    public static RecruitCommandPacket decode(FriendlyByteBuf buf) {
        return new RecruitCommandPacket(
                buf.m_130242_(),
                buf.m_130242_()
        );
    }

    public static void handle(RecruitCommandPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Every entity lookup and change runs inside enqueueWork, on the main thread rather than
        // the network thread.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            Entity entity = player.m_9236_().m_6815_(msg.recruitId);
            if (!(entity instanceof RecruitEntity recruit)) {
                return;
            }

            if (!recruit.m_6084_()) {
                return;
            }

            // This packet requires ownership, whereas the stance packet asks
            // FactionService.canCommandRecruit.
            if (!recruit.isOwnedBy(player)) {
                return;
            }

            // 64 blocks, compared as squared distance
            if (player.m_20280_(recruit) > 64.0 * 64.0) {
                return;
            }

            // Mapping the raw ordinal to an order, including unknown values, is up to
            // RecruitOrder.byOrdinal.
            RecruitOrder order = RecruitOrder.byOrdinal(msg.orderOrdinal);
            if ((recruit.getRecruitCombatClass().isCommandRank() || recruit.isAssignedToCommander())
                    && RecruitGroupService.applyIndividualCommanderOrder(player, recruit, order)) {
                return;
            }
            RecruitOrderUtil.Result result;
            result = RecruitOrderUtil.apply(recruit, order);

            // A failure shows only the reason text, with a longer duration value than the success
            // line (90 against 50), and plays no voice line.
            if (result != RecruitOrderUtil.Result.SUCCESS) {
                recruit.showHeadChat(failureText(result), 90);
                return;
            }

            recruit.showHeadChat(order.displayName() + ".", 50);
            RecruitOrderVoiceService.playOrderAcknowledgement(recruit, order);
        });

        context.setPacketHandled(true);
    }

    /**
     * The switch covers every Result constant, so adding a constant to RecruitOrderUtil.Result
     * stops compilation until a text is added here. The SUCCESS case is not reached from handle,
     * which calls this only when the result is not SUCCESS.
     */
    private static String failureText(RecruitOrderUtil.Result result) {
        return switch (result) {
            case NEEDS_AXE -> "I need an Axe.";
            case NEEDS_PICKAXE -> "I need a Pickaxe.";
            case NEEDS_FISHING_ROD -> "I need a Fishing Rod.";
            case WORK_NOT_IMPLEMENTED -> "I cannot do worker jobs with this profession.";
            case SUCCESS -> "Ready.";
        };
    }
}
