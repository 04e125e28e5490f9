/*
 * Sends the client the Superuser Panel's faction list and its selected faction. encode writes a
 * presence flag and an optional UUID, then a count capped at MAX_FACTIONS, then that many id and
 * name pairs. decode reads the same layout, clamping the count and the name length. handle passes
 * the result to ClientSuperuserHandler only on the client.
 */
package com.nortavex.network;

import com.nortavex.client.ClientSuperuserHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: supplies the Superuser Panel with its faction list and
 * the currently selected faction.
 */
public record SuperuserPanelDataPacket(
        UUID selectedFactionId,
        List<FactionEntry> factions) {
    /**
     * Both sides cap the list here: with 300 factions, only the first 256 are sent, and decode
     * never reads more.
     */
    public static final int MAX_FACTIONS = 256;

    public record FactionEntry(UUID id, String name) {}

    public static void encode(SuperuserPanelDataPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.selectedFactionId != null);
        if (msg.selectedFactionId != null) buf.m_130077_(msg.selectedFactionId);
        // A null list is sent as a count of 0 instead of failing.
        int count = msg.factions == null ? 0 : Math.min(MAX_FACTIONS, msg.factions.size());
        buf.m_130130_(count);
        for (int index = 0; index < count; index++) {
            FactionEntry entry = msg.factions.get(index);
            buf.m_130077_(entry.id());
            // A null name is sent as "Faction"; the 32 limit must match the one in decode.
            buf.m_130072_(entry.name() == null ? "Faction" : entry.name(), 32);
        }
    }

    public static SuperuserPanelDataPacket decode(FriendlyByteBuf buf) {
        UUID selected = buf.readBoolean() ? buf.m_130259_() : null;
        // A negative count becomes 0, so the loop and the allocation stay within 0 to 256.
        int count = java.lang.Math.min(MAX_FACTIONS, java.lang.Math.max(0, buf.m_130242_()));
        List<FactionEntry> factions = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            factions.add(new FactionEntry(buf.m_130259_(), buf.m_130136_(32)));
        }
        // The selected id stays null when the flag was false, and the faction list is made
        // unmodifiable.
        return new SuperuserPanelDataPacket(selected, List.copyOf(factions));
    }

    public static void handle(SuperuserPanelDataPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientSuperuserHandler.handle(msg)));
        ctx.setPacketHandled(true);
    }
}
