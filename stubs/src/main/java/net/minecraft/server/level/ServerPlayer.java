// Stand-in for Minecraft 1.20.1: net.minecraft.server.level.ServerPlayer, only what the mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import standin.PlayerMessages;

/** The server's player, without a network connection: the host delivers its messages and screens. */
public class ServerPlayer extends Player {
    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    /** serverLevel */
    public ServerLevel m_284548_() {
        return (ServerLevel) this.m_9236_();
    }

    @Override
    public MinecraftServer m_20194_() {
        return this.server;
    }

    /** hasPermissions: the server's op list gives the level. */
    @Override
    public boolean m_20310_(int level) {
        return this.server.operatorLevel(this.m_36316_().getId()) >= level;
    }

    /** displayClientMessage: kept (and printed) by the host. */
    @Override
    public void m_5661_(Component message, boolean overlay) {
        PlayerMessages.receive(this.m_36316_().getName(), message, overlay);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.f_36096_ != null) {
            if (!this.f_36096_.m_6875_(this)) {
                this.m_6915_();
            } else {
                this.f_36096_.m_38946_();
            }
        }
    }
}
