// Stand-in host glue: the client's view of the server's level (same blocks, same entity objects).
package standin;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** Minecraft.f_91073_: a client-side Level reading the server level's store. */
public class ClientLevel extends Level {
    public ClientLevel(ServerLevel server) {
        super(server.store(), true, server.m_46472_());
    }

    /** The client never adds entities of its own: it shows the server's. */
    @Override
    public boolean addEntity(net.minecraft.world.entity.Entity entity, boolean loadedFromDisk) {
        return false;
    }

    /** The client never changes blocks: it shows the server's. */
    @Override
    public boolean m_7731_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        return false;
    }

    /** getServer: null on the client side. */
    @Override
    public MinecraftServer m_7654_() {
        return null;
    }
}
