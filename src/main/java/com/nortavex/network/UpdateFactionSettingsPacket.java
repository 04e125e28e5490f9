/*
 * Lets a faction leader rename the faction and set its faction and unit colours. The client writes
 * a name capped at 32 characters and two colours masked to 24-bit RGB. The server checks
 * ownership, cleans and length-checks the name and commits through updateFactionIdentity. Only
 * after a successful commit does it resync loaded recruit members and territory presence and write
 * a log entry. Each rejection sends the player a message.
 */
package com.nortavex.network;

import com.nortavex.event.FactionEvents;
import com.nortavex.faction.FactionSavedData;
import com.nortavex.faction.FactionService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record UpdateFactionSettingsPacket(String name, int color, int unitColor) {
    public static void encode(UpdateFactionSettingsPacket msg, FriendlyByteBuf buf) {
        // A null name is written as an empty string, so the write never sees null; 32 is the same
        // limit decode passes when reading.
        buf.m_130072_(msg.name == null ? "" : msg.name, 32);
        // Masking keeps only the low 24 bits, so 0xFF112233 is sent as 0x112233; decode masks
        // again, so the values stay in RGB range whoever sent them.
        buf.writeInt(msg.color & 0xFFFFFF);
        buf.writeInt(msg.unitColor & 0xFFFFFF);
    }

    public static UpdateFactionSettingsPacket decode(FriendlyByteBuf buf) {
        return new UpdateFactionSettingsPacket(buf.m_130136_(32), buf.readInt() & 0xFFFFFF,
                buf.readInt() & 0xFFFFFF);
    }

    public static void handle(UpdateFactionSettingsPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || player.m_20194_() == null) return;
            FactionSavedData data = FactionSavedData.get(player.m_20194_());
            FactionSavedData.Faction faction = data.getFactionForPlayer(player.m_20148_());
            if (faction == null || !faction.isOwner(player.m_20148_())) {
                player.m_5661_(Component.m_237113_("Only the Faction Leader can use this management action."), true);
                return;
            }
            String name = FactionSavedData.sanitizeName(msg.name());
            // The length check runs on the sanitized name, so anything sanitizeName strips does
            // not count toward the 3-character minimum.
            if (name.length() < 3) {
                player.m_5661_(Component.m_237113_("Faction name must be at least 3 characters."), true);
                return;
            }
            if (!data.updateFactionIdentity(faction.id(), player.m_20148_(), name, msg.color(), msg.unitColor())) {
                player.m_5661_(Component.m_237113_("Faction name is already used or the update was rejected."), true);
                return;
            }
            // Both resyncs run only after updateFactionIdentity succeeds, so they read the
            // committed faction data.
            FactionService.syncLoadedRecruitMembers(player.m_20194_(), data);
            FactionEvents.syncAllTerritoryPresence(player.m_20194_());
            // %06X pads each colour to six uppercase hex digits, so 0x00AB12 is logged as 00AB12.
            FactionService.log("UPDATE faction={} manager={} name={} factionColor=#{} unitColor=#{}",
                    faction.id(), player.m_20148_(), faction.name(), String.format("%06X", faction.color()),
                    String.format("%06X", faction.unitColor()));
        });
        context.setPacketHandled(true);
    }
}
