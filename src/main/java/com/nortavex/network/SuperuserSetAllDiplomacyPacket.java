package com.nortavex.network;

import com.nortavex.command.SuperuserService;
import com.nortavex.faction.FactionRelation;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Asks the server to set every pair of factions to one relation. The relation travels as a
 * FactionRelation ordinal, so client and server need the same enum order.
 */
public record SuperuserSetAllDiplomacyPacket(int relationOrdinal) {
    public static void encode(SuperuserSetAllDiplomacyPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.relationOrdinal());
    }

    public static SuperuserSetAllDiplomacyPacket decode(FriendlyByteBuf buf) {
        return new SuperuserSetAllDiplomacyPacket(buf.m_130242_());
    }

    public static void handle(SuperuserSetAllDiplomacyPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || !player.m_20310_(2)) return;
            // An out-of-range ordinal is dropped without a reply instead of becoming NEUTRAL.
            if (msg.relationOrdinal() < 0 || msg.relationOrdinal() >= FactionRelation.values().length) return;
            SuperuserService.setAllDiplomacy(player, FactionRelation.byOrdinal(msg.relationOrdinal()));
        });
        context.setPacketHandled(true);
    }
}
