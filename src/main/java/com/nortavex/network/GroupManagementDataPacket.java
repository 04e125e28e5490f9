/*
 * Sends the client a listing of recruit groups and of individual recruits for the group management
 * screen. Each group carries worker and combat counts, and each recruit carries its group, order,
 * command, formation, distance and capability flags. Both lists are written as a count followed by
 * entries, truncated to their caps on write and clamped on read. handle passes the decoded record
 * to ClientGroupManagementHandler on the client's main thread.
 */
package com.nortavex.network;

import com.nortavex.client.ClientGroupManagementHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record GroupManagementDataPacket(
        List<GroupEntry> groups,
        List<RecruitEntry> recruits
) {
    public static final int VFH_PROTECTED_PATCH_REVISION = 74;
    /**
     * Caps on list sizes, used both to truncate on encode and to clamp the count read on decode.
     */
    public static final int MAX_GROUPS = 24;
    public static final int MAX_RECRUITS = 256;

    public record GroupEntry(
            int id,
            String name,
            int iconOrdinal,
            int panelOrdinal,
            int workerActiveCount,
            int workerTotalCount,
            int combatActiveCount,
            int combatTotalCount
    ) {
        /**
         * Values for panelOrdinal; any other value, such as PANEL_LEGACY, falls through to the
         * member-count rules in visibleOnPanel.
         */
        public static final int PANEL_ATTACK = 0;
        public static final int PANEL_WORKER = 1;
        public static final int PANEL_LEGACY = 2;

        /**
         * Totals add the worker and combat figures.
         */
        public int activeCount() { return workerActiveCount + combatActiveCount; }
        public int totalCount() { return workerTotalCount + combatTotalCount; }

        /**
         * Decides whether the group shows on the worker panel (true) or the attack panel (false).
         * Id 0 shows everywhere, and an explicit panel wins. Otherwise the member mix decides:
         * with panel 2, 3 workers and 0 combat, the group shows only on the worker panel. With
         * members of both kinds, or none, it shows on both panels.
         */
        public boolean visibleOnPanel(boolean workerPanel) {
            if (id == 0) return true;
            if (panelOrdinal == PANEL_WORKER) return workerPanel;
            if (panelOrdinal == PANEL_ATTACK) return !workerPanel;
            if (workerTotalCount > 0 && combatTotalCount == 0) return workerPanel;
            if (combatTotalCount > 0 && workerTotalCount == 0) return !workerPanel;
            return true;
        }
    }

    public record RecruitEntry(
            int entityId,
            int professionOrdinal,
            int groupId,
            int orderOrdinal,
            int tacticalCommandOrdinal,
            int formationOrdinal,
            int distance,
            boolean holdFire,
            boolean volleyFire,
            boolean shieldWallStance,
            boolean rangedCapable,
            boolean shieldCapable,
            boolean meleeOnlyStrategy,
            boolean rangeOnlyStrategy
    ) {}

    public static void encode(GroupManagementDataPacket msg, FriendlyByteBuf buf) {
        int groupCount = Math.min(msg.groups.size(), MAX_GROUPS);
        buf.m_130130_(groupCount);
        for (int i = 0; i < groupCount; i++) {
            GroupEntry entry = msg.groups.get(i);
            buf.m_130130_(entry.id());
            // The 32-character bound matches the m_130136_(32) read in decode.
            buf.m_130072_(entry.name(), 32);
            buf.m_130130_(entry.iconOrdinal());
            buf.m_130130_(entry.panelOrdinal());
            buf.m_130130_(Math.max(0, entry.workerActiveCount()));
            // The total is raised to at least the active count, so a group sent with 5 active and
            // 3 total arrives with 5 total.
            buf.m_130130_(Math.max(entry.workerActiveCount(), entry.workerTotalCount()));
            buf.m_130130_(Math.max(0, entry.combatActiveCount()));
            buf.m_130130_(Math.max(entry.combatActiveCount(), entry.combatTotalCount()));
        }

        int recruitCount = Math.min(msg.recruits.size(), MAX_RECRUITS);
        buf.m_130130_(recruitCount);
        for (int i = 0; i < recruitCount; i++) {
            RecruitEntry entry = msg.recruits.get(i);
            buf.m_130130_(entry.entityId());
            buf.m_130130_(entry.professionOrdinal());
            buf.m_130130_(entry.groupId());
            buf.m_130130_(entry.orderOrdinal());
            buf.m_130130_(entry.tacticalCommandOrdinal());
            buf.m_130130_(entry.formationOrdinal());
            // Distance is floored at 0; the other ordinals are sent unchanged.
            buf.m_130130_(Math.max(0, entry.distance()));
            buf.writeBoolean(entry.holdFire());
            buf.writeBoolean(entry.volleyFire());
            buf.writeBoolean(entry.shieldWallStance());
            buf.writeBoolean(entry.rangedCapable());
            buf.writeBoolean(entry.shieldCapable());
            buf.writeBoolean(entry.meleeOnlyStrategy());
            buf.writeBoolean(entry.rangeOnlyStrategy());
        }
    }

    public static GroupManagementDataPacket decode(FriendlyByteBuf buf) {
        // Count clamped to 0..MAX_GROUPS; for example, 30 reads only 24 groups.
        int groupCount = Math.max(0, Math.min(buf.m_130242_(), MAX_GROUPS));
        List<GroupEntry> groups = new ArrayList<>(groupCount);
        for (int i = 0; i < groupCount; i++) {
            // Left-to-right argument evaluation keeps the reads in encode's id, name, icon, panel,
            // then four counts order.
            groups.add(new GroupEntry(buf.m_130242_(), buf.m_130136_(32), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_()));
        }

        int recruitCount = Math.max(0, Math.min(buf.m_130242_(), MAX_RECRUITS));
        List<RecruitEntry> recruits = new ArrayList<>(recruitCount);
        for (int i = 0; i < recruitCount; i++) {
            // The order must match encode: seven numbers, then seven booleans in the same
            // sequence.
            recruits.add(new RecruitEntry(
                    buf.m_130242_(),
                    buf.m_130242_(),
                    buf.m_130242_(),
                    buf.m_130242_(),
                    buf.m_130242_(),
                    buf.m_130242_(),
                    buf.m_130242_(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean()
            ));
        }
        // Both lists are wrapped with List.copyOf, so the client receives unmodifiable lists.
        return new GroupManagementDataPacket(List.copyOf(groups), List.copyOf(recruits));
    }

    public static void handle(GroupManagementDataPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The work is queued for the main thread and runs only on the client dist; the packet is
        // marked handled at once.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientGroupManagementHandler.handle(msg)
        ));
        context.setPacketHandled(true);
    }
}
