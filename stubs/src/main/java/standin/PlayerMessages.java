// Stand-in host glue: the messages the host's player receives (chat and action bar), kept and printed.
package standin;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * ServerPlayer.sendSystemMessage / displayClientMessage and the client's chat and action bar call
 * {@link #receive}; tests read {@link #all()}, the start prints each line as it arrives.
 */
public final class PlayerMessages {
    /** One received message: its text and whether it went to the action bar. */
    public record Message(String text, boolean actionBar) {
        @Override
        public String toString() {
            return (actionBar ? "[action bar] " : "[chat] ") + text;
        }
    }

    private static final List<Message> MESSAGES = new ArrayList<>();
    private static final java.util.Map<String, List<Message>> OTHERS = new java.util.HashMap<>();
    private static PrintStream echo;

    private PlayerMessages() {
    }

    public static void receive(Component message, boolean actionBar) {
        Message m = new Message(message.getString(), actionBar);
        MESSAGES.add(m);
        if (echo != null) {
            echo.println(m);
        }
    }

    /** A message to a player by name: the host's player's go to {@link #all()}, other players' are kept apart. */
    public static void receive(String recipient, Component message, boolean actionBar) {
        if (Host.PLAYER_NAME.equals(recipient)) {
            receive(message, actionBar);
            return;
        }
        Message m = new Message(message.getString(), actionBar);
        OTHERS.computeIfAbsent(recipient, name -> new ArrayList<>()).add(m);
        if (echo != null) {
            echo.println("(to " + recipient + ") " + m);
        }
    }

    /** What another player (one with no client on the host) received. */
    public static List<Message> of(String recipient) {
        return Collections.unmodifiableList(OTHERS.getOrDefault(recipient, List.of()));
    }

    public static List<Message> all() {
        return Collections.unmodifiableList(MESSAGES);
    }

    /** The text of the chat lines (action bar excluded). */
    public static List<String> chat() {
        return MESSAGES.stream().filter(m -> !m.actionBar()).map(Message::text).toList();
    }

    /** The text of the action-bar messages. */
    public static List<String> actionBar() {
        return MESSAGES.stream().filter(Message::actionBar).map(Message::text).toList();
    }

    public static Message last() {
        return MESSAGES.isEmpty() ? null : MESSAGES.get(MESSAGES.size() - 1);
    }

    public static void clear() {
        MESSAGES.clear();
        OTHERS.clear();
    }

    /** Print each message to this stream as it arrives (null: keep quiet). */
    public static void echoTo(PrintStream stream) {
        echo = stream;
    }
}
