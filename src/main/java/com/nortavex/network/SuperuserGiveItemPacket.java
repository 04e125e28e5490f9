/*
 * Handles a client request to receive a stock of one siege ammunition item. handle checks the
 * sender and their permission, then maps the type number to a registered item. For BLOCK,
 * resolveBlockAmmo validates the requested block item, and any accepted item goes to
 * SuperuserService.giveItem. Unknown types and rejected blocks end silently with nothing given.
 */
package com.nortavex.network;

import com.nortavex.command.SuperuserService;
import com.nortavex.entity.projectile.SiegeProjectileEntity;
import com.nortavex.registry.ModItems;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Client → server: request for a supply of siege ammunition.
 *
 * type == BLOCK carries a {@code blockItemId} resource location. All
 * other types ignore it. The server gates access on PermissionLevel 2 and
 * serves 999 of the selected item via SuperuserService.giveItem.
 */
public record SuperuserGiveItemPacket(int type, ResourceLocation blockItemId) {

    /**
     * These constants are the exact type values on the wire; the switch in handle maps each one to
     * its item.
     */
    public static final int CANNON_BALL = 0;
    public static final int JAVELIN = 1;
    public static final int IMPROVISED_TNT_BALL = 2;
    public static final int INCENDIARY_BALL = 3;
    public static final int BLOCK = 4;
    private static final int GIVE_COUNT = 999;

    public static void encode(SuperuserGiveItemPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.type);
        // blockItemId is written for every type, and decode always reads it, so both sides stay in
        // step even when it is ignored.
        buf.m_130085_(msg.blockItemId);
    }

    public static SuperuserGiveItemPacket decode(FriendlyByteBuf buf) {
        int type = buf.m_130242_();
        ResourceLocation blockItemId = buf.m_130281_();
        return new SuperuserGiveItemPacket(type, blockItemId);
    }

    public static void handle(SuperuserGiveItemPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender == null) return;
            // A sender failing m_20310_(2) gets no reply at all.
            if (!sender.m_20310_(2)) return;

            Item item = switch (msg.type) {
                case CANNON_BALL -> ModItems.CANNON_BALL.get();
                case JAVELIN -> ModItems.JAVELIN.get();
                case IMPROVISED_TNT_BALL -> ModItems.CATAPULT_TNT_BALL.get();
                case INCENDIARY_BALL -> ModItems.CATAPULT_INCENDIARY_BALL.get();
                case BLOCK -> resolveBlockAmmo(sender, msg.blockItemId);
                // Any type outside 0 to 4 produces null, which the next check turns into a no-op.
                default -> null;
            };
            if (item == null) return;

            SuperuserService.giveItem(sender, item, GIVE_COUNT);
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Rejects the request in order when: the id is null, the id is not in ForgeRegistries.ITEMS,
     * the item's default block state has none of the four BlockTags, m_60800_ at the sender's
     * position is negative, or isValidBlockBallAmmo rejects the stack. Each rejection returns
     * null.
     */
    private static Item resolveBlockAmmo(ServerPlayer sender, ResourceLocation itemId) {
        if (itemId == null) return null;
        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        if (item == null) return null;
        // The single-item stack exists only to pass to isValidBlockBallAmmo.
        ItemStack stack = new ItemStack(item);
        Block block = Block.m_49814_(item);
        BlockState state = block.m_49966_();
        boolean breakable = state.m_204336_(BlockTags.f_144282_)
                || state.m_204336_(BlockTags.f_144280_)
                || state.m_204336_(BlockTags.f_144283_)
                || state.m_204336_(BlockTags.f_144281_);
        if (!breakable) return null;
        // The block state is measured at the sender's own m_20183_ position in their level.
        if (state.m_60800_(sender.m_9236_(), sender.m_20183_()) < 0.0F) return null;
        return SiegeProjectileEntity.isValidBlockBallAmmo(stack, sender.m_9236_(), sender.m_20183_())
                ? item : null;
    }
}
