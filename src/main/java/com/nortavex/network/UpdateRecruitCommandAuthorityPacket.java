/*
 * Assigns or releases units under a command-rank recruit and sets its smart command mode. The
 * client sends at most MAX_ASSIGNMENTS unit UUIDs, and decode rejects any larger count. On the
 * server the handler validates the commander and scans nearby recruits that both the commander's
 * class and the player may command. It assigns the requested ones and releases units left out that
 * were assigned to this commander. It then reconfigures command authority, prunes invalid
 * assignments, sends a group snapshot and reports the counts.
 */
package com.nortavex.network;

import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.ai.RecruitSmartCommandAI;
import com.nortavex.faction.FactionService;
import com.nortavex.group.RecruitGroupService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public record UpdateRecruitCommandAuthorityPacket(int recruitId, List<UUID> selectedUnitUuids, boolean smartAiEnabled) {
    /**
     * encode and decode share this cap, so a packet built by encode never fails the decode check.
     */
    public static final int MAX_ASSIGNMENTS = 10;
    /**
     * Distance passed when building the search area around the commander for candidate units.
     */
    private static final double ASSIGNMENT_RANGE = 128.0D;

    public static void encode(UpdateRecruitCommandAuthorityPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.recruitId());
        List<UUID> ids = msg.selectedUnitUuids() == null ? List.of() : msg.selectedUnitUuids();
        // UUIDs past the cap are silently dropped: a list of 12 sends only the first 10.
        int count = Math.min(MAX_ASSIGNMENTS, ids.size());
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) buf.m_130077_(ids.get(i));
        buf.writeBoolean(msg.smartAiEnabled());
    }

    public static UpdateRecruitCommandAuthorityPacket decode(FriendlyByteBuf buf) {
        int recruitId = buf.m_130242_();
        int rawCount = buf.m_130242_();
        // A negative or oversized count throws instead of reading that many UUIDs, so a bad packet
        // fails in decode before any work is queued.
        if (rawCount < 0 || rawCount > MAX_ASSIGNMENTS) {
            throw new IllegalArgumentException("Invalid command assignment count: " + rawCount);
        }
        List<UUID> ids = new ArrayList<>(rawCount);
        for (int i = 0; i < rawCount; i++) ids.add(buf.m_130259_());
        boolean smart = buf.readBoolean();
        return new UpdateRecruitCommandAuthorityPacket(recruitId, ids, smart);
    }

    public static void handle(UpdateRecruitCommandAuthorityPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return;
            Entity entity = level.m_6815_(msg.recruitId());
            // Each condition ends the handler silently: the commander must be a live RecruitEntity
            // the player may command, pass the 64.0 distance check and have a command-rank class.
            if (!(entity instanceof RecruitEntity commander) || !commander.m_6084_()
                    || !FactionService.canCommandRecruit(player, commander)
                    || player.m_20280_(commander) > 64.0D
                    || !commander.getRecruitCombatClass().isCommandRank()) return;

            // A HashSet gives constant-time lookups per candidate and collapses duplicate UUIDs.
            Set<UUID> requested = new HashSet<>(msg.selectedUnitUuids() == null ? List.of() : msg.selectedUnitUuids());
            int commandGroupId = commander.getCommandGroupId();
            // Only units found by this scan are touched; a requested UUID for a unit out of range
            // or not commandable is neither assigned nor counted.
            List<RecruitEntity> candidates = level.m_6443_(RecruitEntity.class,
                    commander.m_20191_().m_82400_(ASSIGNMENT_RANGE),
                    unit -> unit != commander && unit.m_6084_()
                            && unit.getRecruitProfession().isCombat()
                            && commander.getRecruitCombatClass().canCommandRank(unit.getRecruitCombatClass())
                            && FactionService.canCommandRecruit(player, unit));
            int assigned = 0;
            int released = 0;
            for (RecruitEntity unit : candidates) {
                if (requested.contains(unit.m_20148_())) {
                    if (unit.assignToCommander(commander)) {
                        // The commander group is set up once, on the first successful assignment;
                        // if nothing is assigned, commandGroupId keeps the value read from
                        // getCommandGroupId.
                        if (assigned == 0) commandGroupId = RecruitGroupService.ensureCommanderGroup(commander);
                        assigned++;
                    }
                } else if (commander.m_20148_().equals(unit.getAssignedCommanderUuid())) {
                    unit.clearCommanderAssignment(commander.m_20148_());
                    released++;
                }
            }
            // Smart mode stays on only if the client asks for it and the commander already has it
            // enabled, so this request can turn it off but never turn it on.
            boolean smartStillActive = msg.smartAiEnabled() && commander.isSmartCommandEnabled();
            commander.configureCommandAuthority(commander.getRecruitCombatClass().commandableRankMask(), smartStillActive);
            // Runs after configureCommandAuthority, so the pruning works against the updated
            // authority settings.
            RecruitSmartCommandAI.releaseInvalidAssignments(commander);
            commander.showHeadChat(smartStillActive ? "Smart Command ready." : "Command roster ready.", 60);
            RecruitGroupService.sendSnapshot(player);
            // With 2 assigned and 1 released the message reads "Command roster: 2 assigned, 1
            // released." with the group text appended when the group id is positive.
            if (assigned > 0 || released > 0) {
                String groupText = commandGroupId > 0 ? " Group: " + commander.m_7755_().getString() + "." : "";
                player.m_5661_(Component.m_237113_("Command roster: " + assigned + " assigned"
                        + (released > 0 ? ", " + released + " released" : "") + "." + groupText), true);
            }
        });
        context.setPacketHandled(true);
    }
}
