/*
 * Lets a faction leader buy a higher member limit with emeralds. The empty packet only triggers
 * upgrade on the server thread, which checks leadership, the configured maximum and the player's
 * emeralds. It takes the cost and asks FactionSavedData to raise the limit by the configured step.
 * If the raise is refused, the emeralds are refunded; on success it logs and updates an open
 * FactionManageMenu for the same faction.
 */
package com.nortavex.network;

import com.nortavex.config.ServerConfig;
import com.nortavex.faction.FactionSavedData;
import com.nortavex.faction.FactionService;
import com.nortavex.menu.FactionManageMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record UpgradeFactionMemberLimitPacket() {
    /**
     * No fields are written, so the packet acts purely as a signal.
     */
    public static void encode(UpgradeFactionMemberLimitPacket msg, FriendlyByteBuf buf) {}

    public static UpgradeFactionMemberLimitPacket decode(FriendlyByteBuf buf) {
        return new UpgradeFactionMemberLimitPacket();
    }

    public static void handle(UpgradeFactionMemberLimitPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> upgrade(context.getSender()));
        context.setPacketHandled(true);
    }

    private static void upgrade(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) return;
        FactionSavedData data = FactionSavedData.get(player.m_20194_());
        FactionSavedData.Faction faction = data.getFactionForPlayer(player.m_20148_());
        if (faction == null || !faction.isOwner(player.m_20148_())) {
            player.m_5661_(Component.m_237113_("Only the Faction Leader can use this management action."), true);
            return;
        }
        int max = ServerConfig.FACTION_MAX_MEMBER_LIMIT.get();
        int size = ServerConfig.FACTION_MEMBER_UPGRADE_SIZE.get();
        int cost = FactionService.memberUpgradeEmeraldCost(faction);
        // A limit at or above the maximum stops here, before any emeralds are checked or taken.
        if (faction.memberLimit() >= max) {
            player.m_5661_(Component.m_237113_("Faction population limit is already at the server maximum."), true);
            return;
        }
        // The shortfall message is skipped when the abilities flag is set; consumeEmeralds below
        // still runs and decides the outcome.
        if (FactionService.emeraldCount(player) < cost && !player.m_150110_().f_35937_) {
            player.m_5661_(Component.m_237113_("You need " + cost + " Emerald(s) for this upgrade."), true);
            return;
        }
        // A failed consume ends the handler without a message.
        if (!FactionService.consumeEmeralds(player, cost)) return;
        // Emeralds are taken before the limit is raised, so a refused raise must refund the same
        // cost, or the player would pay for nothing.
        if (!data.increaseMemberLimit(faction.id(), player.m_20148_(), size, max)) {
            FactionService.refundEmeralds(player, cost);
            return;
        }
        FactionService.log("LIMIT-UPGRADE manager={} faction={} newLimit={} cost={}",
                player.m_20148_(), faction.id(), faction.memberLimit(), cost);
        // Only an open menu showing this same faction gets the new limit; any other open menu is
        // left unchanged.
        if (player.f_36096_ instanceof FactionManageMenu menu
                && faction.id().equals(menu.getFactionId())) {
            menu.setMemberLimit(faction.memberLimit());
        }
    }
}
