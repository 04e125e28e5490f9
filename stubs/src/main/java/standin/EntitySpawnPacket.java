// Stand-in host glue: the spawn packet NetworkHooks hands out; the host's client views the server's entities directly, so nothing sends it.
package standin;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;

public record EntitySpawnPacket(Entity entity) implements Packet<ClientGamePacketListener> {
}
