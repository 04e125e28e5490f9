// Stand-in for Minecraft 1.20.1: net.minecraft.client.player.LocalPlayer, only what the mod calls.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

/**
 * The client's own player: a separate entity with the server player's UUID (and profile), mirrored
 * from that ServerPlayer each client tick (position, rotation, health, inventory). What the server
 * keeps as shared state - the vehicle, messages - is read from the server player; the open menu
 * here is the client menu.
 */
public class LocalPlayer extends AbstractClientPlayer {
    private final ServerPlayer serverPlayer;
    private AbstractContainerMenu serverMenu;

    public LocalPlayer(Level level, ServerPlayer serverPlayer) {
        super(level, serverPlayer.m_36316_());
        this.serverPlayer = serverPlayer;
    }

    /** Host: the server player this client player mirrors. */
    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    /** Host: a container screen opened over this server menu (the client menu is f_36096_). */
    public void openedMenu(AbstractContainerMenu clientMenu) {
        f_36096_ = clientMenu;
        serverMenu = serverPlayer.f_36096_;
    }

    /** Host: whether the server has since closed (or replaced) the menu the client opened. */
    public boolean serverClosedMenu() {
        return serverMenu != null && serverPlayer.f_36096_ != serverMenu;
    }

    /** Host: the server closed the open menu; the client forgets it. */
    public void closedByServer() {
        f_36096_ = null;
        serverMenu = null;
    }

    /** Host: copies the server player's state into this one. */
    public void mirrorServerPlayer() {
        m_6034_(serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_());
        m_146922_(serverPlayer.m_146908_());
        m_146926_(serverPlayer.m_146909_());
        m_5616_(serverPlayer.m_146908_());
        m_5618_(serverPlayer.f_20883_);
        f_20884_ = serverPlayer.f_20884_;
        m_21153_(serverPlayer.m_21223_());
        Inventory from = serverPlayer.m_150109_();
        Inventory to = m_150109_();
        for (int slot = 0; slot < from.m_6643_(); slot++) {
            to.m_6836_(slot, from.m_8020_(slot).m_41777_());
        }
        to.f_35977_ = from.f_35977_;
    }

    @Override
    public Entity m_20202_() {
        return serverPlayer.m_20202_();
    }

    @Override
    public boolean m_20159_() {
        return serverPlayer.m_20159_();
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        serverPlayer.m_5661_(message, actionBar);
    }

    /** Closes the open menu on the server and the screen on the client. */
    @Override
    public void m_6915_() {
        serverPlayer.m_6915_();
        f_36096_ = null;
        serverMenu = null;
        Minecraft.m_91087_().m_91152_(null);
    }

    /** Line of sight is traced in the server level, where the entities live (this player there is the server player). */
    @Override
    public boolean m_142582_(Entity entity) {
        return serverPlayer.m_142582_(entity == this ? serverPlayer : entity);
    }

    @Override
    public boolean m_6047_() {
        return serverPlayer.m_6047_();
    }

    @Override
    public boolean m_5833_() {
        return serverPlayer.m_5833_();
    }

    @Override
    public boolean m_7500_() {
        return serverPlayer.m_7500_();
    }
}
