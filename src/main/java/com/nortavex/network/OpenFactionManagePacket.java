/*
 * Handles an empty client request to open the faction management screen; encode writes nothing and
 * decode returns a fresh instance, so the packet is only a trigger. handle defers open to the work
 * queue, where open looks up the sender's faction in FactionSavedData, refuses anyone but its
 * owner, reads the member-upgrade settings from ServerConfig and opens a FactionManageMenu. The
 * faction and settings are used twice: passed straight to the server-side menu constructor and
 * written into the extra-data buffer that the client side reads.
 */
package com.nortavex.network;

import com.nortavex.config.ServerConfig;
import com.nortavex.faction.FactionSavedData;
import com.nortavex.menu.FactionManageMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

public record OpenFactionManagePacket() {
    public static void encode(OpenFactionManagePacket msg, FriendlyByteBuf buf) {
    }

    public static OpenFactionManagePacket decode(FriendlyByteBuf buf) {
        return new OpenFactionManagePacket();
    }

    public static void handle(OpenFactionManagePacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // enqueueWork runs open later on the main thread rather than the network thread, while the
        // packet is marked handled at once, before that work runs.
        context.enqueueWork(() -> open(context.getSender()));
        context.setPacketHandled(true);
    }

    private static void open(ServerPlayer player) {
        // FactionSavedData.get needs the m_20194_() value, so a missing sender or a null value
        // ends the request before any lookup.
        if (player == null || player.m_20194_() == null) return;

        FactionSavedData data = FactionSavedData.get(player.m_20194_());
        FactionSavedData.Faction faction = data.getFactionForPlayer(player.m_20148_());
        // A player with no faction and a member who is not the owner get the same refusal, so the
        // screen opens only for the faction's owner.
        if (faction == null || !faction.isOwner(player.m_20148_())) {
            player.m_5661_(Component.m_237113_("Only the Faction Leader can manage this page."), true);
            return;
        }

        // Config values are floored before use: a configured cost of 4 becomes 10, and a negative
        // increment becomes 0.
        final int memberUpgradeEmeraldCost = Math.max(10, ServerConfig.FACTION_MEMBER_UPGRADE_EMERALD_COST.get());
        final int memberUpgradeEmeraldIncrement = Math.max(0, ServerConfig.FACTION_MEMBER_UPGRADE_EMERALD_INCREMENT.get());
        final int memberUpgradeSize = ServerConfig.FACTION_MEMBER_UPGRADE_SIZE.get();
        final int maxMemberLimit = ServerConfig.FACTION_MAX_MEMBER_LIMIT.get();

        NetworkHooks.openScreen(player,
                new SimpleMenuProvider((containerId, inventory, ignored) ->
                        new FactionManageMenu(
                                containerId,
                                inventory,
                                faction,
                                memberUpgradeEmeraldCost,
                                memberUpgradeEmeraldIncrement,
                                memberUpgradeSize,
                                maxMemberLimit
                        ),
                        Component.m_237113_("Manage Faction")),
                buffer -> {
                    // The client must read these fields in exactly this order. Colors keep only
                    // their low 24 bits, so 0xFF112233 is sent as 0x00112233, and the counts are
                    // floored again, so the client never sees a member limit below 50 or an
                    // upgrade size below 1.
                    buffer.m_130077_(faction.id());
                    buffer.m_130072_(faction.name(), 32);
                    buffer.writeInt(faction.color() & 0x00FFFFFF);
                    buffer.writeInt(faction.unitColor() & 0x00FFFFFF);
                    buffer.m_130055_(faction.banner());
                    buffer.m_130130_(Math.max(0, faction.populationCount()));
                    buffer.m_130130_(Math.max(50, faction.memberLimit()));
                    buffer.m_130130_(Math.max(10, memberUpgradeEmeraldCost));
                    buffer.m_130130_(Math.max(0, memberUpgradeEmeraldIncrement));
                    buffer.m_130130_(Math.max(1, memberUpgradeSize));
                    buffer.m_130130_(Math.max(50, maxMemberLimit));
                });
    }
}
