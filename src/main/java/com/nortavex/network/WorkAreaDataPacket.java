/*
 * Sends a target position, the player's facing and up to 64 work-area records, each with up to 12
 * label/value rows, to the client. encode and decode walk the same fields in the same order and
 * cap both list sizes, so any field added or reordered must change in both methods at once. handle
 * passes the decoded packet to the client handler on the main thread.
 */
package com.nortavex.network;

import com.nortavex.client.ClientWorkAreaManagementHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record WorkAreaDataPacket(BlockPos target, int playerFacing2D, List<AreaEntry> areas) {
    public static final int MAX_AREAS = 64;
    public static final int MAX_DETAIL_ROWS = 12;
    public record AreaEntry(int id, int typeOrdinal, String name, int centerX, int baseY, int centerZ,
                            int sizeX, int sizeZ, int height, int facing2D, boolean hideFrame,
                            boolean miningStairs, boolean miningStairsDown, List<DetailEntry> details) {
        /**
         * A null details list becomes empty and any other list is copied into an unmodifiable one,
         * so encode can call size() on it without a null check.
         */
        public AreaEntry {
            details = details == null ? List.of() : List.copyOf(details);
        }
    }
    public record DetailEntry(String label, String value) {
        /**
         * A null label or value becomes "", so every row has two strings to write.
         */
        public DetailEntry {
            label = label == null ? "" : label;
            value = value == null ? "" : value;
        }
    }

    public static void encode(final WorkAreaDataPacket message, final FriendlyByteBuf buf) {
        buf.m_130064_(message.target);
        buf.m_130130_(message.playerFacing2D);
        // Areas past 64 are dropped and the count written matches the entries that follow; a list
        // of 70 areas sends 64.
        int count = Math.min(MAX_AREAS, message.areas.size());
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) {
            AreaEntry area = message.areas.get(i);
            buf.m_130130_(area.id());
            buf.m_130130_(area.typeOrdinal());
            buf.m_130072_(area.name() == null ? "" : area.name(), 64);
            // The centre and base coordinates go through writeInt and readInt, while the other
            // numbers use the same call as the id; decode must mirror each choice, or every later
            // field is read from the wrong bytes.
            buf.writeInt(area.centerX());
            buf.writeInt(area.baseY());
            buf.writeInt(area.centerZ());
            buf.m_130130_(area.sizeX());
            buf.m_130130_(area.sizeZ());
            buf.m_130130_(area.height());
            buf.m_130130_(area.facing2D());
            buf.writeBoolean(area.hideFrame());
            buf.writeBoolean(area.miningStairs());
            buf.writeBoolean(area.miningStairsDown());
            // Rows past 12 are dropped in the same way. The label is written with limit 64 and the
            // value with 384, the same limits decode passes.
            int detailCount = Math.min(MAX_DETAIL_ROWS, area.details().size());
            buf.m_130130_(detailCount);
            for (int j = 0; j < detailCount; j++) {
                DetailEntry detail = area.details().get(j);
                buf.m_130072_(detail.label(), 64);
                buf.m_130072_(detail.value(), 384);
            }
        }
    }

    public static WorkAreaDataPacket decode(final FriendlyByteBuf buf) {
        BlockPos target = buf.m_130135_();
        int facing = buf.m_130242_();
        // The count is clamped to 0..64 on read as well, so a negative value yields an empty list
        // and a larger one never reads past 64 entries.
        int count = Math.max(0, Math.min(MAX_AREAS, buf.m_130242_()));
        List<AreaEntry> areas = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int id = buf.m_130242_();
            int typeOrdinal = buf.m_130242_();
            String name = buf.m_130136_(64);
            int centerX = buf.readInt();
            int baseY = buf.readInt();
            int centerZ = buf.readInt();
            int sizeX = buf.m_130242_();
            int sizeZ = buf.m_130242_();
            int height = buf.m_130242_();
            int facing2D = buf.m_130242_();
            boolean hideFrame = buf.readBoolean();
            boolean miningStairs = buf.readBoolean();
            boolean miningStairsDown = buf.readBoolean();
            int detailCount = Math.max(0, Math.min(MAX_DETAIL_ROWS, buf.m_130242_()));
            List<DetailEntry> details = new ArrayList<>(detailCount);
            for (int j = 0; j < detailCount; j++) {
                details.add(new DetailEntry(buf.m_130136_(64), buf.m_130136_(384)));
            }
            areas.add(new AreaEntry(id, typeOrdinal, name, centerX, baseY, centerZ, sizeX, sizeZ, height,
                    facing2D, hideFrame, miningStairs, miningStairsDown, List.copyOf(details)));
        }
        // The area list handed on is unmodifiable, like each entry's details.
        return new WorkAreaDataPacket(target, facing, List.copyOf(areas));
    }

    public static void handle(final WorkAreaDataPacket message, final Supplier<NetworkEvent.Context> contextSupplier) {
        final NetworkEvent.Context context = contextSupplier.get();
        // As with the thought packet, the work is queued for the main thread and runs only on the
        // client dist.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientWorkAreaManagementHandler.handle(message)));
        context.setPacketHandled(true);
    }
}
