// Stand-in host glue: in-process networking for SimpleChannel messages (encode, queue, decode, handle).
package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each sent message is encoded with its encoder into bytes (index byte first) and queued; the host
 * delivers the queue in its loop: the bytes are decoded with the decoder and the handler runs with
 * a Context. Server-to-client messages reach the one client if it is the target player's.
 */
public final class HostNetwork {
    private static final Logger LOGGER = LoggerFactory.getLogger("standin.network");
    private static final int MAX_ROUNDS = 64;

    /** A queued delivery: a message (bytes kept until delivered) or another server-to-client action. */
    private record Pending(ServerPlayer player, ByteBuf bytes, Runnable action) {
    }

    private static final List<SimpleChannel> CHANNELS = new ArrayList<>();
    private static final Deque<Pending> QUEUE = new ArrayDeque<>();
    private static final List<ServerPlayer> CONNECTED = new ArrayList<>();
    private static int containerCounter;

    private HostNetwork() {
    }

    public static void addChannel(SimpleChannel channel) {
        for (SimpleChannel other : CHANNELS) {
            if (other.getName().equals(channel.getName())) {
                throw new IllegalArgumentException("Network channel registered twice: " + channel.getName());
            }
        }
        CHANNELS.add(channel);
    }

    public static List<SimpleChannel> channels() {
        return List.copyOf(CHANNELS);
    }

    /** The player whose client is connected (the host's player), set on login and cleared on logout. */
    public static void connect(ServerPlayer player) {
        for (SimpleChannel channel : CHANNELS) {
            if (!channel.acceptsOwnVersion()) {
                throw new IllegalStateException("Connection rejected: channel " + channel.getName()
                        + " does not accept its own version " + channel.getProtocolVersion());
            }
        }
        CONNECTED.add(player);
    }

    public static void disconnect(ServerPlayer player) {
        CONNECTED.remove(player);
        QUEUE.removeIf(p -> {
            if (p.player() == player && p.bytes() != null) {
                p.bytes().release();
            }
            return p.player() == player;
        });
    }

    public static <MSG> void sendToServer(SimpleChannel channel, MSG message) {
        if (CONNECTED.isEmpty()) {
            LOGGER.warn("Dropped {} sent to the server: no client is connected", message.getClass().getSimpleName());
            return;
        }
        ByteBuf bytes = encode(channel, message, NetworkDirection.PLAY_TO_SERVER);
        if (bytes != null) {
            ServerPlayer sender = CONNECTED.get(0);
            QUEUE.add(new Pending(sender, bytes, () -> deliver(channel, bytes, NetworkDirection.PLAY_TO_SERVER, sender)));
        }
    }

    public static <MSG> void sendToClients(SimpleChannel channel, PacketDistributor.PacketTarget target, MSG message) {
        ByteBuf bytes = encode(channel, message, NetworkDirection.PLAY_TO_CLIENT);
        if (bytes == null) {
            return;
        }
        for (ServerPlayer player : target.recipients()) {
            if (player != null && CONNECTED.contains(player)) {
                ByteBuf copy = bytes.retainedDuplicate();
                QUEUE.add(new Pending(player, copy, () -> deliver(channel, copy, NetworkDirection.PLAY_TO_CLIENT, player)));
            }
        }
        bytes.release();
    }

    private static <MSG> ByteBuf encode(SimpleChannel channel, MSG message, NetworkDirection direction) {
        @SuppressWarnings("unchecked")
        SimpleChannel.Message<MSG> registered = channel.messageFor((Class<MSG>) message.getClass());
        if (registered == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on channel " + channel.getName());
        }
        if (registered.direction().isPresent() && registered.direction().get() != direction) {
            LOGGER.error("Dropped {}: registered for {} but sent {}", message.getClass().getSimpleName(),
                    registered.direction().get(), direction);
            return null;
        }
        ByteBuf bytes = Unpooled.buffer();
        bytes.writeByte(registered.index());
        registered.encoder().accept(message, new FriendlyByteBuf(bytes));
        return bytes;
    }

    /**
     * Delivers every queued message, and the ones their handlers send in reply, until the queue is
     * empty (bounded, so two handlers answering each other forever cannot hang the host).
     */
    public static int deliverAll() {
        int delivered = 0;
        for (int round = 0; round < MAX_ROUNDS && !QUEUE.isEmpty(); round++) {
            List<Pending> batch = new ArrayList<>(QUEUE);
            QUEUE.clear();
            for (Pending pending : batch) {
                pending.action().run();
                delivered++;
            }
        }
        if (!QUEUE.isEmpty()) {
            LOGGER.warn("{} messages still queued after {} delivery rounds", QUEUE.size(), MAX_ROUNDS);
        }
        return delivered;
    }

    /** Queues an action for the client of a player (like a packet to it), run on the next delivery. */
    public static void sendToClient(ServerPlayer player, Runnable action) {
        if (CONNECTED.contains(player)) {
            QUEUE.add(new Pending(player, null, action));
        }
    }

    private static void deliver(SimpleChannel channel, ByteBuf bytes, NetworkDirection direction, ServerPlayer player) {
        try {
            int index = bytes.readUnsignedByte();
            SimpleChannel.Message<?> message = channel.messageAt(index);
            if (message == null) {
                LOGGER.error("Unknown message index {} on channel {}", index, channel.getName());
                return;
            }
            handle(message, new FriendlyByteBuf(bytes), direction, player);
            if (bytes.readableBytes() > 0) {
                LOGGER.warn("{} left {} unread bytes after decoding", message.type().getSimpleName(), bytes.readableBytes());
            }
        } finally {
            bytes.release();
        }
    }

    private static <MSG> void handle(SimpleChannel.Message<MSG> message, FriendlyByteBuf buf, NetworkDirection direction,
                                     ServerPlayer player) {
        MSG decoded = message.decoder().apply(buf);
        ServerPlayer sender = direction == NetworkDirection.PLAY_TO_SERVER ? player : null;
        NetworkEvent.Context context = new NetworkEvent.Context(sender);
        message.handler().accept(decoded, () -> context);
        if (!context.getPacketHandled()) {
            LOGGER.debug("{} was not marked handled", message.type().getSimpleName());
        }
    }

    /** Forgets queued messages and connections (the world closes). */
    public static void reset() {
        for (Pending pending : QUEUE) {
            if (pending.bytes() != null) {
                pending.bytes().release();
            }
        }
        QUEUE.clear();
        CONNECTED.clear();
    }

    /** The window id for the next menu a server opens (1 to 100, as the game counts). */
    public static int nextContainerId() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }
}
