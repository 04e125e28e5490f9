package com.nortavex.network;

import com.nortavex.config.ServerConfig;
import com.nortavex.faction.FactionSavedData;
import com.nortavex.menu.FactionCreationMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

/**
 * Client request to open the faction creation screen. It carries no fields; the server opens
 * FactionCreationMenu only for a player who is in no faction.
 */
public record OpenFactionCreationPacket() {
    public static void encode(OpenFactionCreationPacket msg, FriendlyByteBuf buf) {
    }

    public static OpenFactionCreationPacket decode(FriendlyByteBuf buf) {
        return new OpenFactionCreationPacket();
    }

    public static void handle(OpenFactionCreationPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> open(context.getSender()));
        context.setPacketHandled(true);
    }

    private static void open(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) return;
        FactionSavedData data = FactionSavedData.get(player.m_20194_());
        // The same refusal CreateFactionPacket gives, shown before any menu opens.
        if (data.getFactionForPlayer(player.m_20148_()) != null) {
            player.m_5661_(Component.m_237113_("You are already in a Faction."), true);
            return;
        }

        // Sent as read; FactionCreationMenu clamps them on both sides.
        final int createEmeraldCost = ServerConfig.FACTION_CREATE_EMERALD_COST.get();
        final int memberUpgradeEmeraldCost = ServerConfig.FACTION_MEMBER_UPGRADE_EMERALD_COST.get();
        final int memberUpgradeEmeraldIncrement = ServerConfig.FACTION_MEMBER_UPGRADE_EMERALD_INCREMENT.get();
        final int memberUpgradeSize = ServerConfig.FACTION_MEMBER_UPGRADE_SIZE.get();
        final int maxMemberLimit = ServerConfig.FACTION_MAX_MEMBER_LIMIT.get();

        NetworkHooks.openScreen(player,
                new SimpleMenuProvider((containerId, inventory, ignored) -> new FactionCreationMenu(containerId, inventory),
                        Component.m_237113_("Create Faction")),
                buffer -> {
                    // The client menu reads the five varints in this order: create cost, upgrade
                    // cost, increment, upgrade size, max limit.
                    buffer.m_130130_(createEmeraldCost);
                    buffer.m_130130_(memberUpgradeEmeraldCost);
                    buffer.m_130130_(memberUpgradeEmeraldIncrement);
                    buffer.m_130130_(memberUpgradeSize);
                    buffer.m_130130_(maxMemberLimit);
                });
    }
}
