// Stand-in for Forge 47: net.minecraftforge.network.NetworkHooks, only what the mod calls.
package net.minecraftforge.network;

import java.util.function.Consumer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import standin.EntitySpawnPacket;
import standin.HostNetwork;

public class NetworkHooks {
    private NetworkHooks() {
    }

    /** The packet that spawns a modded entity on clients. */
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return new EntitySpawnPacket(entity);
    }

    /**
     * Opens a menu for the player: the server menu comes from the provider; the extra data the
     * writer puts in the buffer goes to the client, which builds its menu from the MenuType's
     * factory with that buffer and opens the screen registered in MenuScreens.
     */
    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.m_9236_().f_46443_) {
            return;
        }
        player.m_6915_();
        int windowId = HostNetwork.nextContainerId();
        ByteBuf extraData = Unpooled.buffer();
        extraDataWriter.accept(new FriendlyByteBuf(extraData));
        if (extraData.readableBytes() > 32600) {
            throw new IllegalArgumentException("The extra data for a menu is too large: " + extraData.readableBytes() + " bytes");
        }
        AbstractContainerMenu menu = containerSupplier.createMenu(windowId, player.m_150109_(), player);
        if (menu == null) {
            return;
        }
        player.f_36096_ = menu;
        MenuType<?> type = menu.getType();
        Component title = containerSupplier.m_5446_();
        byte[] bytes = new byte[extraData.readableBytes()];
        extraData.readBytes(bytes);
        HostNetwork.sendToClient(player, () -> openOnClient(player, menu, type, windowId, title, bytes));
    }

    private static void openOnClient(ServerPlayer player, AbstractContainerMenu serverMenu, MenuType<?> type, int windowId,
                                     Component title, byte[] extraData) {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        if (local == null || player.f_36096_ != serverMenu) {
            return;
        }
        AbstractContainerMenu clientMenu = type.create(windowId, local.m_150109_(), new FriendlyByteBuf(Unpooled.wrappedBuffer(extraData)));
        serverMenu.linkClientMenu(clientMenu);
        serverMenu.m_38946_();
        MenuScreens.create(type, clientMenu, title);
    }
}
