/*
 * Sends the client a siege weapon's engineer picker: the weapon id and name, the optional current
 * engineer, and a capped list of candidates. encode and decode use the same field order and string
 * limits. The boolean written before the current engineer tells decode whether a UUID and name
 * follow. handle forwards the decoded packet to ClientSiegeEngineerSelectionHandler only on the
 * client distribution.
 */
package com.nortavex.network;

import com.nortavex.client.ClientSiegeEngineerSelectionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SiegeEngineerSelectionDataPacket(
        int weaponEntityId,
        String weaponName,
        java.util.UUID currentEngineerUuid,
        String currentEngineerName,
        List<EngineerEntry> engineers) {
    /**
     * Bounds the list on both sides: encode sends at most this many entries, and decode never
     * reads more.
     */
    public static final int MAX_ENGINEERS = 64;
    public record EngineerEntry(java.util.UUID uuid, String displayName) {}

    public static void encode(SiegeEngineerSelectionDataPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.weaponEntityId);
        // A null weapon name is sent as "Siege Weapon"; the 48 limit here must match the one in
        // decode.
        buf.m_130072_(msg.weaponName == null ? "Siege Weapon" : msg.weaponName, 48);
        // The presence flag lets decode tell a null current engineer apart from a set one; when
        // the flag is false, current stays null and the name stays empty.
        buf.writeBoolean(msg.currentEngineerUuid != null);
        if (msg.currentEngineerUuid != null) {
            buf.m_130077_(msg.currentEngineerUuid);
            buf.m_130072_(msg.currentEngineerName == null ? "" : msg.currentEngineerName, 64);
        }
        // With 70 engineers, count is 64, so only the first 64 entries are written and the rest
        // are dropped.
        int count = Math.min(MAX_ENGINEERS, msg.engineers.size());
        buf.m_130130_(count);
        for (int index = 0; index < count; index++) {
            EngineerEntry engineer = msg.engineers.get(index);
            buf.m_130077_(engineer.uuid());
            buf.m_130072_(engineer.displayName(), 64);
        }
    }

    public static SiegeEngineerSelectionDataPacket decode(FriendlyByteBuf buf) {
        int entityId = buf.m_130242_();
        String weaponName = buf.m_130136_(48);
        java.util.UUID current = null;
        String currentName = "";
        if (buf.readBoolean()) {
            current = buf.m_130259_();
            currentName = buf.m_130136_(64);
        }
        // A negative count becomes 0 and a count above 64 becomes 64, so the list allocation is
        // always bounded.
        int count = Math.min(MAX_ENGINEERS, Math.max(0, buf.m_130242_()));
        List<EngineerEntry> engineers = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            engineers.add(new EngineerEntry(buf.m_130259_(), buf.m_130136_(64)));
        }
        // List.copyOf makes the decoded list unmodifiable.
        return new SiegeEngineerSelectionDataPacket(entityId, weaponName, current, currentName, List.copyOf(engineers));
    }

    public static void handle(SiegeEngineerSelectionDataPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // DistExecutor keeps the client handler from running on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientSiegeEngineerSelectionHandler.handle(msg)));
        context.setPacketHandled(true);
    }
}
