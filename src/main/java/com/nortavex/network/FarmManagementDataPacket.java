/*
 * Sends a farm area's settings from the server to the client's farm management handler. The packet
 * holds an existence flag, the id and name, the selected seed, two flags, and capped lists of seed
 * and farmer entries. Encode and decode walk the fields in one fixed order, each list preceded by
 * its count. Handle passes the result to ClientFarmManagementHandler only on the client.
 */
package com.nortavex.network;

import com.nortavex.client.ClientFarmManagementHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server response with a farm area's settings. Contains at most sixteen seed
 * entries and sixty-four farmer entries.
 */
public record FarmManagementDataPacket(boolean exists, int areaId, String areaName,
        String selectedSeedId, boolean allFarmers, boolean hideFrame,
        List<SeedEntry> seeds, List<FarmerEntry> farmers) {
    /**
     * Caps the seed entries encode writes and decode accepts; a list of 20 seeds sends only the
     * first 16.
     */
    public static final int MAX_SEEDS = 16;
    /**
     * The matching cap for farmer entries.
     */
    public static final int MAX_FARMERS = 64;
    public record SeedEntry(String itemId, String displayName, int count) {}
    public record FarmerEntry(UUID uuid, String displayName, boolean assigned) {}
    public static void encode(FarmManagementDataPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.exists()); buf.m_130130_(msg.areaId());
        buf.m_130072_(msg.areaName() == null ? "" : msg.areaName(), 64);
        buf.m_130072_(msg.selectedSeedId() == null ? "" : msg.selectedSeedId(), 128);
        buf.writeBoolean(msg.allFarmers()); buf.writeBoolean(msg.hideFrame());
        // The written count is the capped size, so the prefix and the loop agree and decode reads
        // exactly that many entries.
        int seedCount = Math.min(MAX_SEEDS, msg.seeds().size()); buf.m_130130_(seedCount);
        for (int i = 0; i < seedCount; i++) { SeedEntry seed = msg.seeds().get(i); buf.m_130072_(seed.itemId(), 128); buf.m_130072_(seed.displayName(), 64); buf.m_130130_(seed.count()); }
        int farmerCount = Math.min(MAX_FARMERS, msg.farmers().size()); buf.m_130130_(farmerCount);
        for (int i = 0; i < farmerCount; i++) { FarmerEntry farmer = msg.farmers().get(i); buf.m_130077_(farmer.uuid()); buf.m_130072_(farmer.displayName(), 64); buf.writeBoolean(farmer.assigned()); }
    }
    public static FarmManagementDataPacket decode(FriendlyByteBuf buf) {
        boolean exists = buf.readBoolean(); int areaId = buf.m_130242_(); String areaName = buf.m_130136_(64);
        String selectedSeedId = buf.m_130136_(128); boolean allFarmers = buf.readBoolean(); boolean hideFrame = buf.readBoolean();
        // The count is clamped into 0..MAX_SEEDS before the list is sized, so a negative count
        // reads as zero entries.
        int seedCount = Math.max(0, Math.min(MAX_SEEDS, buf.m_130242_())); List<SeedEntry> seeds = new ArrayList<>(seedCount);
        for (int i = 0; i < seedCount; i++) seeds.add(new SeedEntry(buf.m_130136_(128), buf.m_130136_(64), buf.m_130242_()));
        int farmerCount = Math.max(0, Math.min(MAX_FARMERS, buf.m_130242_())); List<FarmerEntry> farmers = new ArrayList<>(farmerCount);
        for (int i = 0; i < farmerCount; i++) farmers.add(new FarmerEntry(buf.m_130259_(), buf.m_130136_(64), buf.readBoolean()));
        // List.copyOf yields unmodifiable lists, so the client handler receives read-only entries.
        return new FarmManagementDataPacket(exists, areaId, areaName, selectedSeedId, allFarmers, hideFrame, List.copyOf(seeds), List.copyOf(farmers));
    }
    public static void handle(FarmManagementDataPacket msg,
            Supplier<NetworkEvent.Context> contextSupplier) {
        var ctx = contextSupplier.get();
        // DistExecutor keeps ClientFarmManagementHandler from being invoked anywhere but the
        // client distribution.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientFarmManagementHandler.handle(msg)));
        ctx.setPacketHandled(true);
    }
}
