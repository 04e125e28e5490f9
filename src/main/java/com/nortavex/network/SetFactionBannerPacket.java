/*
 * Applies the banner placed in the faction manage menu's replacement slot as the faction's banner.
 * The packet has no fields: the empty message only triggers the server, which reads the banner
 * from the sender's open FactionManageMenu. The leader is checked first, then the slot is
 * inspected and consumed. The stored banner is replaced, the returned banner goes to the player's
 * inventory, territory presence is resynced for the server, and a log line is written.
 */
package com.nortavex.network;

import com.nortavex.event.FactionEvents;
import com.nortavex.faction.FactionSavedData;
import com.nortavex.faction.FactionService;
import com.nortavex.menu.FactionManageMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/** Commits the banner currently held in the manage menu's dedicated slot. */
public record SetFactionBannerPacket() {
    /**
     * Nothing is written, because the banner comes from the server-side menu rather than from the
     * client.
     */
    public static void encode(SetFactionBannerPacket message, FriendlyByteBuf buffer) {
    }

    public static SetFactionBannerPacket decode(FriendlyByteBuf buffer) {
        return new SetFactionBannerPacket();
    }

    public static void handle(SetFactionBannerPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || player.m_20194_() == null) {
                return;
            }
            // Acts only when f_36096_ is a FactionManageMenu; any other open menu makes the
            // request a silent no-op.
            if (player.f_36096_ instanceof FactionManageMenu menu) {
                FactionSavedData data = FactionSavedData.get(player.m_20194_());
                FactionSavedData.Faction faction = data.getFactionForPlayer(player.m_20148_());
                // The sender must own their faction, and the menu must be for that same faction,
                // so a menu opened for a different faction id is refused.
                if (faction == null || !faction.isOwner(player.m_20148_())
                        || !faction.id().equals(menu.getFactionId())) {
                    player.m_5661_(
                            Component.m_237113_("Only the Faction Leader can use this management action."),
                            true);
                    return;
                }
                ItemStack stored = menu.getReplacementBannerStack();
                // The slot is only peeked here, so an empty slot or a non-banner item stays in
                // place untouched.
                if (stored.m_41619_() || !(stored.m_41720_() instanceof BannerItem)) {
                    return;
                }
                ItemStack banner = menu.consumeReplacementBanner();
                if (banner.m_41619_()) {
                    return;
                }
                // The count is forced to 1 before storing, so a stack of banners commits only one;
                // what consumeReplacementBanner removed beyond that is not handled here.
                banner.m_41764_(1);
                // The previous banner goes back to the leader's inventory.
                player.m_150109_().m_150079_(data.replaceBanner(faction.id(), player.m_20148_(), banner));
                // m_38946_ is called on the menu after the slot has changed.
                menu.m_38946_();
                FactionEvents.syncAllTerritoryPresence(player.m_20194_());
                FactionService.log("BANNER faction={} manager={} source=manage-slot", faction.id(), player.m_20148_());
            }
        });
        context.setPacketHandled(true);
    }
}
