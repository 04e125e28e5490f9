// Stand-in for Forge 47: net.minecraftforge.network.simple.SimpleChannel, only what the mod calls.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import standin.HostNetwork;

/**
 * Indexed messages: each is encoded to bytes with its encoder when sent and decoded with its
 * decoder when the host delivers it, then handed to its handler with a Context.
 */
public class SimpleChannel {
    /** One registered message type. */
    public record Message<MSG>(int index, Class<MSG> type, BiConsumer<MSG, net.minecraft.network.FriendlyByteBuf> encoder,
                               Function<net.minecraft.network.FriendlyByteBuf, MSG> decoder,
                               BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler,
                               Optional<NetworkDirection> direction) {
    }

    private final ResourceLocation name;
    private final String protocolVersion;
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name, String protocolVersion, Predicate<String> clientAcceptedVersions,
                         Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.protocolVersion = protocolVersion;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    public <MSG> void registerMessage(int index, Class<MSG> messageType,
                                      BiConsumer<MSG, net.minecraft.network.FriendlyByteBuf> encoder,
                                      Function<net.minecraft.network.FriendlyByteBuf, MSG> decoder,
                                      BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer) {
        registerMessage(index, messageType, encoder, decoder, messageConsumer, Optional.empty());
    }

    public <MSG> void registerMessage(int index, Class<MSG> messageType,
                                      BiConsumer<MSG, net.minecraft.network.FriendlyByteBuf> encoder,
                                      Function<net.minecraft.network.FriendlyByteBuf, MSG> decoder,
                                      BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer,
                                      Optional<NetworkDirection> networkDirection) {
        if (index < 0 || index > 255) {
            throw new IllegalArgumentException("A message index must fit in one byte (0 to 255), got " + index);
        }
        if (byIndex.containsKey(index)) {
            throw new IllegalArgumentException("Channel " + name + " already uses index " + index);
        }
        if (byType.containsKey(messageType)) {
            throw new IllegalArgumentException("Channel " + name + " already carries " + messageType.getName());
        }
        Message<MSG> message = new Message<>(index, messageType, encoder, decoder, messageConsumer, networkDirection);
        byIndex.put(index, message);
        byType.put(messageType, message);
    }

    /** From the client to the server: the sender is the host's player. */
    public <MSG> void sendToServer(MSG message) {
        HostNetwork.sendToServer(this, message);
    }

    /** From the server to the clients the target names. */
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        HostNetwork.sendToClients(this, target, message);
    }

    public ResourceLocation getName() {
        return name;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    /** Both sides run this same channel, so each side must accept its own version. */
    public boolean acceptsOwnVersion() {
        // Forge applies each predicate to the version the other side reports during the login
        // handshake, and refuses the connection when one fails; this stub exchanges nothing and
        // only tests its own version against both predicates.
        return clientAcceptedVersions.test(protocolVersion) && serverAcceptedVersions.test(protocolVersion);
    }

    @SuppressWarnings("unchecked")
    public <MSG> Message<MSG> messageFor(Class<MSG> type) {
        return (Message<MSG>) byType.get(type);
    }

    public Message<?> messageAt(int index) {
        return byIndex.get(index);
    }
}
