/*
 * Carries a Plantation's management settings from server to client. Encode writes the flags, the
 * three sizes and two capped lists, and decode reads them back in the same order with the same
 * limits. Handle queues the work on the main thread and runs the client handler only on the client
 * side.
 */
package com.nortavex.network;

import com.nortavex.client.ClientLumberAreaManagementHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server response with a Plantation's settings for its management screen. When exists is false
 * the other fields are placeholders and the client closes the screen.
 */
public record LumberAreaManagementDataPacket(
        boolean exists,
        int areaId,
        String areaName,
        String selectedSaplingId,
        boolean hideFrame,
        int length,
        int width,
        int height,
        boolean allLumberjacks,
        boolean replant,
        boolean shearLeaves,
        boolean strippedLog,
        List<SaplingEntry> saplings,
        List<LumberjackEntry> lumberjacks
) {
    /**
     * Sapling choices past this cap are dropped. With 20 saplings, encode writes a count of 16 and
     * only the first 16 entries, so the client never sees the last 4.
     */
    public static final int MAX_SAPLINGS = 16;
    /**
     * Lumberjack cap, applied the same way as MAX_SAPLINGS. A count above 64 sent by the peer is
     * clamped in decode.
     */
    public static final int MAX_LUMBERJACKS = 64;

    /**
     * itemId is limited to 128 characters on the wire and displayName to 64, matching the read
     * limits in decode.
     */
    public record SaplingEntry(String itemId, String displayName) {}

    public record LumberjackEntry(UUID uuid, String displayName, boolean assigned) {}

    /**
     * The write order here is the wire format; decode reads the same fields in the same order with
     * the same string limits.
     */
    public static void encode(LumberAreaManagementDataPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.exists());
        buf.m_130130_(msg.areaId());
        // A null name or sapling id is sent as an empty string. Each string limit here must equal
        // the limit passed to the matching read in decode.
        buf.m_130072_(msg.areaName() == null ? "" : msg.areaName(), 64);
        buf.m_130072_(msg.selectedSaplingId() == null ? "" : msg.selectedSaplingId(), 128);
        buf.writeBoolean(msg.hideFrame());
        buf.m_130130_(msg.length());
        buf.m_130130_(msg.width());
        buf.m_130130_(msg.height());
        buf.writeBoolean(msg.allLumberjacks());
        buf.writeBoolean(msg.replant());
        buf.writeBoolean(msg.shearLeaves());
        buf.writeBoolean(msg.strippedLog());
        // The truncated count is written, so decode reads exactly as many entries as follow.
        int saplingCount = Math.min(MAX_SAPLINGS, msg.saplings().size());
        buf.m_130130_(saplingCount);
        for (int i = 0; i < saplingCount; i++) {
            SaplingEntry sapling = msg.saplings().get(i);
            buf.m_130072_(sapling.itemId(), 128);
            buf.m_130072_(sapling.displayName(), 64);
        }
        int workerCount = Math.min(MAX_LUMBERJACKS, msg.lumberjacks().size());
        buf.m_130130_(workerCount);
        for (int i = 0; i < workerCount; i++) {
            LumberjackEntry worker = msg.lumberjacks().get(i);
            buf.m_130077_(worker.uuid());
            buf.m_130072_(worker.displayName(), 64);
            buf.writeBoolean(worker.assigned());
        }
    }

    public static LumberAreaManagementDataPacket decode(FriendlyByteBuf buf) {
        boolean exists = buf.readBoolean();
        int areaId = buf.m_130242_();
        String areaName = buf.m_130136_(64);
        String selectedSaplingId = buf.m_130136_(128);
        boolean hideFrame = buf.readBoolean();
        int length = buf.m_130242_();
        int width = buf.m_130242_();
        int height = buf.m_130242_();
        boolean allLumberjacks = buf.readBoolean();
        boolean replant = buf.readBoolean();
        boolean shearLeaves = buf.readBoolean();
        boolean strippedLog = buf.readBoolean();
        // Received counts are clamped into 0..cap, so the list allocations stay bounded.
        int saplingCount = Math.max(0, Math.min(MAX_SAPLINGS, buf.m_130242_()));
        List<SaplingEntry> saplings = new ArrayList<>(saplingCount);
        for (int i = 0; i < saplingCount; i++) {
            // Java evaluates constructor arguments left to right, so itemId is read before
            // displayName, the same order encode writes them.
            saplings.add(new SaplingEntry(buf.m_130136_(128), buf.m_130136_(64)));
        }
        int workerCount = Math.max(0, Math.min(MAX_LUMBERJACKS, buf.m_130242_()));
        List<LumberjackEntry> lumberjacks = new ArrayList<>(workerCount);
        for (int i = 0; i < workerCount; i++) {
            // Left-to-right argument evaluation keeps the read order as uuid, name, then flag,
            // matching the write order in encode's loop.
            lumberjacks.add(new LumberjackEntry(buf.m_130259_(), buf.m_130136_(64), buf.readBoolean()));
        }
        // The lists are copied into immutable ones, so the client handler cannot change them.
        return new LumberAreaManagementDataPacket(exists, areaId, areaName, selectedSaplingId, hideFrame,
                length, width, height, allLumberjacks, replant, shearLeaves, strippedLog,
                List.copyOf(saplings), List.copyOf(lumberjacks));
    }

    public static void handle(LumberAreaManagementDataPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The nested supplier means ClientLumberAreaManagementHandler is only referenced when
        // running on the client. A dedicated server never loads that client class.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientLumberAreaManagementHandler.handle(msg)));
        // Marked handled right away. The queued work runs later on the main thread.
        context.setPacketHandled(true);
    }
}
