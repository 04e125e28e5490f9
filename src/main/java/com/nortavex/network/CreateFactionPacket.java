/*
 * Handles a client request to found a faction from an open FactionCreationMenu. create runs on the
 * server thread and stops with a message to the player at the first rule that fails. The rules
 * are: the sender is already in a faction, the sanitized name is under 3 characters, the name is
 * taken, no banner is in the slot, or there are too few emeralds. It then rounds the member limit
 * up to the configured upgrade step, takes the banner and the emeralds, and creates the faction.
 * If a later step fails, it gives back what it took.
 */
package com.nortavex.network;

import com.nortavex.config.ServerConfig;
import com.nortavex.faction.FactionSavedData;
import com.nortavex.faction.FactionService;
import com.nortavex.menu.FactionCreationMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record CreateFactionPacket(String name, int color, int unitColor, int memberLimit) {
    public static void encode(CreateFactionPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.name == null ? "" : msg.name, 32);
        // Colours are masked to the low 24 bits on write and again on read, so 0xFF123456 becomes
        // 0x123456.
        buf.writeInt(msg.color & 0xFFFFFF);
        buf.writeInt(msg.unitColor & 0xFFFFFF);
        // The member limit is floored at 50 here; create clamps it again against the server
        // config.
        buf.m_130130_(Math.max(50, msg.memberLimit));
    }

    public static CreateFactionPacket decode(FriendlyByteBuf buf) {
        return new CreateFactionPacket(buf.m_130136_(32), buf.readInt() & 0xFFFFFF, buf.readInt() & 0xFFFFFF, buf.m_130242_());
    }

    public static void handle(CreateFactionPacket msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> create(ctx.getSender(), msg));
        ctx.setPacketHandled(true);
    }

    private static void create(ServerPlayer player, CreateFactionPacket msg) {
        // Requests are ignored unless the sender's current container is a FactionCreationMenu,
        // which supplies the banner.
        if (player == null || !(player.f_36096_ instanceof FactionCreationMenu menu)) return;
        FactionSavedData data = FactionSavedData.get(player.m_20194_());
        if (data.getFactionForPlayer(player.m_20148_()) != null) {
            player.m_5661_(Component.m_237113_("You are already in a Faction."), true);
            return;
        }
        String cleanName = FactionSavedData.sanitizeName(msg.name());
        if (cleanName.length() < 3) {
            player.m_5661_(Component.m_237113_("Faction name must be at least 3 characters."), true);
            return;
        }
        if (data.nameExists(cleanName)) {
            player.m_5661_(Component.m_237113_("A Faction with that name already exists."), true);
            return;
        }
        ItemStack banner = menu.getBannerStack();
        if (banner.m_41619_() || !(banner.m_41720_() instanceof BannerItem)) {
            player.m_5661_(Component.m_237113_("Place a Banner in the Faction Banner slot."), true);
            return;
        }
        // Rounds the requested limit up to whole upgrade steps above the base of 50, capped at
        // maxLimit. Example: with upgradeSize 25 and maxLimit 200, a request of 60 gives extra 10,
        // one step, and a limit of 75. A request of 500 clamps to 200, giving extra 150, six steps
        // and a limit of 200.
        int upgradeSize = Math.max(1, ServerConfig.FACTION_MEMBER_UPGRADE_SIZE.get());
        int maxLimit = Math.max(50, ServerConfig.FACTION_MAX_MEMBER_LIMIT.get());
        int requested = Math.max(50, Math.min(maxLimit, msg.memberLimit()));
        int extra = Math.max(0, requested - 50);
        int upgradeSteps = (extra + upgradeSize - 1) / upgradeSize;
        int normalizedLimit = Math.min(maxLimit, 50 + upgradeSteps * upgradeSize);
        int emeraldCost = FactionService.creationEmeraldCost(normalizedLimit);
        // The cost is charged for the rounded limit, not the requested one, and this check is
        // skipped when m_150110_().f_35937_ is true.
        if (FactionService.emeraldCount(player) < emeraldCost && !player.m_150110_().f_35937_) {
            player.m_5661_(Component.m_237113_("You need " + emeraldCost + " Emerald(s) to create this Faction."), true);
            return;
        }
        // The banner is taken first, so a failed emerald charge can return it through m_150079_;
        // an empty result stops before any emeralds are charged.
        ItemStack consumedBanner = menu.consumeBanner();
        if (consumedBanner.m_41619_()) return;
        if (!FactionService.consumeEmeralds(player, emeraldCost)) {
            player.m_150109_().m_150079_(consumedBanner);
            return;
        }
        FactionSavedData.Faction created = data.createFaction(player.m_20148_(), cleanName, msg.color(), msg.unitColor(), consumedBanner, normalizedLimit);
        // A null result from createFaction rolls back both the banner and the emeralds already
        // taken.
        if (created == null) {
            player.m_150109_().m_150079_(consumedBanner);
            FactionService.refundEmeralds(player, emeraldCost);
            player.m_5661_(Component.m_237113_("Faction creation failed. Please try again."), true);
            return;
        }
        // Only after creation succeeds are loaded recruits resynced, the event logged with colours
        // as six hex digits, m_6915_ called and the owner's snapshot sent with OWN.
        FactionService.syncLoadedRecruitMembers(player.m_20194_(), data);
        FactionService.log("CREATE owner={} faction={} name={} color=#{} unitColor=#{} limit={} emeraldCost={}",
            player.m_20148_(), created.id(), created.name(), String.format("%06X", created.color()), String.format("%06X", created.unitColor()), created.memberLimit(), emeraldCost);
        player.m_5661_(Component.m_237113_("Faction created: " + created.name()), false);
        player.m_6915_();
        FactionService.sendSnapshot(player, FactionDataPacket.OpenTarget.OWN);
    }
}
