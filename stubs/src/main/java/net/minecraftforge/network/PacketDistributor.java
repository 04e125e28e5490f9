// Stand-in for Forge 47: net.minecraftforge.network.PacketDistributor, only what the mod calls.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import standin.HostNetwork;

/** Who receives a server-to-client message. */
public class PacketDistributor<T> {
    /** The one player given. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(p -> List.of(p.get()));
    /** Every connected player. */
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(v -> HostNetwork.connectedPlayers());
    /** Every connected player that sees the entity (is in its level), not the entity itself. */
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(e -> tracking(e.get(), false));
    /** As TRACKING_ENTITY, plus the entity when it is a player. */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(e -> tracking(e.get(), true));

    private final Function<Supplier<T>, List<ServerPlayer>> resolver;

    private PacketDistributor(Function<Supplier<T>, List<ServerPlayer>> resolver) {
        this.resolver = resolver;
    }

    private static List<ServerPlayer> tracking(Entity entity, boolean self) {
        List<ServerPlayer> result = new ArrayList<>();
        for (ServerPlayer player : HostNetwork.connectedPlayers()) {
            if (player == entity ? self : player.m_9236_() == entity.m_9236_()) {
                result.add(player);
            }
        }
        return result;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> resolver.apply(input));
    }

    public PacketTarget noArg() {
        return new PacketTarget(() -> resolver.apply(() -> null));
    }

    /** A resolved target: the players a message goes to. */
    public static class PacketTarget {
        private final Supplier<List<ServerPlayer>> recipients;

        PacketTarget(Supplier<List<ServerPlayer>> recipients) {
            this.recipients = recipients;
        }

        public List<ServerPlayer> recipients() {
            return recipients.get();
        }
    }
}
