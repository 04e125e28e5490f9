/*
 * Sends the client a full view of one generic work area for its management screen. The view covers
 * type, name, behaviour toggles, mining options, dimensions and facing, plus three lists: workers,
 * allowed storage professions and allowed upkeep groups. encode and decode walk the same fixed
 * field order, then each list as a count followed by its entries. Each list is truncated to its
 * cap when written and clamped again when read. handle passes the result to
 * ClientGenericWorkAreaManagementHandler on the client's main thread.
 */
package com.nortavex.network;

import com.nortavex.client.ClientGenericWorkAreaManagementHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record GenericWorkAreaManagementDataPacket(
        boolean exists,
        int areaId,
        int typeOrdinal,
        String areaName,
        boolean frameEnabled,
        boolean allWorkers,
        boolean feedVillager,
        boolean wanderFood,
        boolean miningFillFloor,
        String miningFloorBlockId,
        boolean miningMineOres,
        boolean miningPreserveArea,
        boolean miningStairs,
        boolean miningStairsDown,
        int sizeX,
        int sizeZ,
        int height,
        int facingOrdinal,
        List<WorkerEntry> workers,
        List<ProfessionEntry> storageProfessions,
        List<UpkeepGroupEntry> upkeepGroups
) {
    /**
     * Caps for the three lists; encode truncates to them and decode clamps incoming counts to
     * 0..cap.
     */
    public static final int MAX_WORKERS = 64;
    public static final int MAX_PROFESSIONS = 16;
    public static final int MAX_UPKEEP_GROUPS = 8;

    /**
     * Worker row; professionOrdinal is sent as a plain number, so both sides must agree on the
     * profession order.
     */
    public record WorkerEntry(UUID uuid, String displayName, int professionOrdinal, boolean assigned) {}
    public record ProfessionEntry(int professionOrdinal, String displayName, boolean allowed) {}
    /**
     * groupId is sent as at least 1 by encode, but decode does not clamp it.
     */
    public record UpkeepGroupEntry(int groupId, String displayName, boolean allowed) {}

    public static void encode(GenericWorkAreaManagementDataPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.exists());
        buf.m_130130_(msg.areaId());
        buf.m_130130_(msg.typeOrdinal());
        // Both strings map null to empty, so decode never returns null for areaName or
        // miningFloorBlockId.
        buf.m_130072_(msg.areaName() == null ? "" : msg.areaName(), 64);
        buf.writeBoolean(msg.frameEnabled());
        buf.writeBoolean(msg.allWorkers());
        buf.writeBoolean(msg.feedVillager());
        buf.writeBoolean(msg.wanderFood());
        buf.writeBoolean(msg.miningFillFloor());
        buf.m_130072_(msg.miningFloorBlockId() == null ? "" : msg.miningFloorBlockId(), 64);
        buf.writeBoolean(msg.miningMineOres());
        buf.writeBoolean(msg.miningPreserveArea());
        buf.writeBoolean(msg.miningStairs());
        buf.writeBoolean(msg.miningStairsDown());
        // Dimensions are floored at 1 before sending (sizeX 0 or -3 goes out as 1), and decode
        // applies the same floor, so a received area always has positive sizes.
        buf.m_130130_(Math.max(1, msg.sizeX()));
        buf.m_130130_(Math.max(1, msg.sizeZ()));
        buf.m_130130_(Math.max(1, msg.height()));
        // Facing is floored at 0 only; its upper range is left to the receiver.
        buf.m_130130_(Math.max(0, msg.facingOrdinal()));
        // Each list writes its truncated count first, so the reader knows exactly how many entries
        // follow.
        int workerCount = Math.min(MAX_WORKERS, msg.workers().size());
        buf.m_130130_(workerCount);
        for (int i = 0; i < workerCount; i++) {
            WorkerEntry entry = msg.workers().get(i);
            buf.m_130077_(entry.uuid());
            buf.m_130072_(entry.displayName(), 64);
            buf.m_130130_(entry.professionOrdinal());
            buf.writeBoolean(entry.assigned());
        }

        int professionCount = Math.min(MAX_PROFESSIONS, msg.storageProfessions().size());
        buf.m_130130_(professionCount);
        for (int i = 0; i < professionCount; i++) {
            ProfessionEntry entry = msg.storageProfessions().get(i);
            buf.m_130130_(entry.professionOrdinal());
            buf.m_130072_(entry.displayName(), 64);
            buf.writeBoolean(entry.allowed());
        }

        int groupCount = Math.min(MAX_UPKEEP_GROUPS, msg.upkeepGroups().size());
        buf.m_130130_(groupCount);
        for (int i = 0; i < groupCount; i++) {
            UpkeepGroupEntry entry = msg.upkeepGroups().get(i);
            // A group id of 0 or less is sent as 1.
            buf.m_130130_(Math.max(1, entry.groupId()));
            buf.m_130072_(entry.displayName(), 64);
            buf.writeBoolean(entry.allowed());
        }
    }

    public static GenericWorkAreaManagementDataPacket decode(FriendlyByteBuf buf) {
        boolean exists = buf.readBoolean();
        int areaId = buf.m_130242_();
        int typeOrdinal = buf.m_130242_();
        String areaName = buf.m_130136_(64);
        boolean frameEnabled = buf.readBoolean();
        boolean allWorkers = buf.readBoolean();
        boolean feedVillager = buf.readBoolean();
        boolean wanderFood = buf.readBoolean();
        boolean miningFillFloor = buf.readBoolean();
        String miningFloorBlockId = buf.m_130136_(64);
        boolean miningMineOres = buf.readBoolean();
        boolean miningPreserveArea = buf.readBoolean();
        boolean miningStairs = buf.readBoolean();
        boolean miningStairsDown = buf.readBoolean();
        // The floors are applied again here, so the values hold even if the sender did not apply
        // them.
        int sizeX = Math.max(1, buf.m_130242_());
        int sizeZ = Math.max(1, buf.m_130242_());
        int height = Math.max(1, buf.m_130242_());
        int facingOrdinal = Math.max(0, buf.m_130242_());
        // A negative count gives an empty list; an oversized count reads only up to the cap.
        int workerCount = Math.max(0, Math.min(MAX_WORKERS, buf.m_130242_()));
        List<WorkerEntry> workers = new ArrayList<>(workerCount);
        // Arguments are evaluated left to right, which matches encode's uuid, name, profession,
        // assigned order.
        for (int i = 0; i < workerCount; i++) workers.add(new WorkerEntry(buf.m_130259_(), buf.m_130136_(64), buf.m_130242_(), buf.readBoolean()));

        int professionCount = Math.max(0, Math.min(MAX_PROFESSIONS, buf.m_130242_()));
        List<ProfessionEntry> professions = new ArrayList<>(professionCount);
        // Reads ordinal, name, allowed in the order encode wrote them; the next list's count
        // follows directly.
        for (int i = 0; i < professionCount; i++) professions.add(new ProfessionEntry(buf.m_130242_(), buf.m_130136_(64), buf.readBoolean()));

        int groupCount = Math.max(0, Math.min(MAX_UPKEEP_GROUPS, buf.m_130242_()));
        List<UpkeepGroupEntry> groups = new ArrayList<>(groupCount);
        for (int i = 0; i < groupCount; i++) groups.add(new UpkeepGroupEntry(buf.m_130242_(), buf.m_130136_(64), buf.readBoolean()));
        // Every list is wrapped with List.copyOf, so the client receives unmodifiable lists.
        return new GenericWorkAreaManagementDataPacket(exists, areaId, typeOrdinal, areaName, frameEnabled, allWorkers, feedVillager, wanderFood, miningFillFloor, miningFloorBlockId, miningMineOres, miningPreserveArea, miningStairs, miningStairsDown, sizeX, sizeZ, height, facingOrdinal, List.copyOf(workers), List.copyOf(professions), List.copyOf(groups));
    }

    public static void handle(GenericWorkAreaManagementDataPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The work is queued for the main thread and runs only on the client dist; the packet is
        // marked handled immediately.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientGenericWorkAreaManagementHandler.handle(msg)));
        context.setPacketHandled(true);
    }
}
