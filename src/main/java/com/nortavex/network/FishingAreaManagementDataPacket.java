/*
 * Carries one fishing area's settings, its measured water figures, its speed and luck bonus
 * percentages and a list of workers with their assigned flags to the client, where handle passes
 * the decoded record to ClientFishingAreaManagementHandler. The buffer has no field tags, so
 * encode and decode must write and read every field in the same order. A field added to one method
 * has to be added at the same position in the other. The worker list is capped at MAX_WORKERS on
 * both ends, so a list of 70 workers arrives as its first 64.
 */
package com.nortavex.network;

import com.nortavex.client.ClientFishingAreaManagementHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record FishingAreaManagementDataPacket(
        boolean exists,
        int areaId,
        String areaName,
        boolean hideFrame,
        int length,
        int width,
        int depth,
        boolean validWater,
        int surfaceBlocks,
        int waterSpanX,
        int waterSpanZ,
        int maxWaterDepth,
        int averageDepthTenths,
        int speedBonusPercent,
        int luckBonusPercent,
        boolean allFishermen,
        List<FishermanEntry> fishermen
) {
    /**
     * Upper bound on worker rows: encode writes at most this many, and decode clamps the received
     * count to 0..64, so a bad count cannot drive an unbounded loop or allocation.
     */
    public static final int MAX_WORKERS = 64;

    public record FishermanEntry(UUID uuid, String displayName, boolean assigned) {}

    public static void encode(FishingAreaManagementDataPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.exists());
        buf.m_130130_(msg.areaId());
        // A null name goes out as an empty string, so decode never yields a null areaName; the
        // bound of 64 must match the m_130136_(64) read in decode.
        buf.m_130072_(msg.areaName() == null ? "" : msg.areaName(), 64);
        buf.writeBoolean(msg.hideFrame());
        buf.m_130130_(msg.length());
        buf.m_130130_(msg.width());
        buf.m_130130_(msg.depth());
        buf.writeBoolean(msg.validWater());
        buf.m_130130_(msg.surfaceBlocks());
        buf.m_130130_(msg.waterSpanX());
        buf.m_130130_(msg.waterSpanZ());
        buf.m_130130_(msg.maxWaterDepth());
        buf.m_130130_(msg.averageDepthTenths());
        buf.m_130130_(msg.speedBonusPercent());
        buf.m_130130_(msg.luckBonusPercent());
        buf.writeBoolean(msg.allFishermen());
        // The count written is the truncated one, so the reader's loop consumes exactly the
        // entries that follow it.
        int count = Math.min(MAX_WORKERS, msg.fishermen().size());
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) {
            FishermanEntry worker = msg.fishermen().get(i);
            buf.m_130077_(worker.uuid());
            buf.m_130072_(worker.displayName(), 64);
            buf.writeBoolean(worker.assigned());
        }
    }

    public static FishingAreaManagementDataPacket decode(FriendlyByteBuf buf) {
        boolean exists = buf.readBoolean();
        int areaId = buf.m_130242_();
        String name = buf.m_130136_(64);
        boolean hideFrame = buf.readBoolean();
        int length = buf.m_130242_();
        int width = buf.m_130242_();
        int depth = buf.m_130242_();
        boolean validWater = buf.readBoolean();
        int surfaceBlocks = buf.m_130242_();
        int waterSpanX = buf.m_130242_();
        int waterSpanZ = buf.m_130242_();
        int maxWaterDepth = buf.m_130242_();
        int averageDepthTenths = buf.m_130242_();
        int speedBonusPercent = buf.m_130242_();
        int luckBonusPercent = buf.m_130242_();
        boolean allFishermen = buf.readBoolean();
        // A negative count gives an empty list, and one above 64 reads only 64 entries.
        int count = Math.max(0, Math.min(MAX_WORKERS, buf.m_130242_()));
        List<FishermanEntry> fishermen = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Java evaluates constructor arguments left to right, so the reads happen in the same
            // uuid, name, flag order that encode used.
            fishermen.add(new FishermanEntry(buf.m_130259_(), buf.m_130136_(64), buf.readBoolean()));
        }
        // List.copyOf hands the client an unmodifiable list.
        return new FishingAreaManagementDataPacket(exists, areaId, name, hideFrame, length, width, depth,
                validWater, surfaceBlocks, waterSpanX, waterSpanZ, maxWaterDepth, averageDepthTenths,
                speedBonusPercent, luckBonusPercent, allFishermen, List.copyOf(fishermen));
    }

    public static void handle(FishingAreaManagementDataPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The work is queued for the main thread, and DistExecutor runs the handler only on the
        // client dist; the nested supplier keeps the client handler class from being referenced on
        // a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientFishingAreaManagementHandler.handle(msg)));
        // The packet is marked handled right away, before the queued work has run.
        context.setPacketHandled(true);
    }
}
