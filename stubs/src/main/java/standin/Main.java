// Stand-in host glue: the start (java ... standin.Main <worldDir>): runs the game loop, reading commands from stdin.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens (or reloads) the world in the folder named on the command line, logs the player in and
 * runs the loop at 20 ticks a second. Each line read from standard input: "/..." runs a chat
 * command as the player; "stop" (or the end of input) saves and exits; anything else is said in
 * chat. The player's messages are printed as they arrive; the log goes to standard error.
 */
public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("standin.main");
    private static final long TICK_NANOS = 50_000_000L;
    private static final String END = "\u0000end";

    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        Path worldDir = Paths.get(args.length > 0 ? args[0] : "world");
        PlayerMessages.echoTo(System.out);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> readLines(lines), "stdin");
        reader.setDaemon(true);

        Host host = Host.open(worldDir);
        System.out.println("World " + host.worldDir() + " is open; " + Host.PLAYER_NAME
                + " is in. Type /commands, chat lines, or stop.");
        reader.start();
        long next = System.nanoTime();
        int deadTicks = 0;
        boolean running = true;
        while (running) {
            String line;
            while (running && (line = lines.poll()) != null) {
                running = !line.equals(END) && handle(host, line.trim());
            }
            if (!running) {
                break;
            }
            try {
                host.tick();
            } catch (RuntimeException e) {
                LOGGER.error("Exception in the game loop", e);
            }
            deadTicks = host.player().m_6084_() ? 0 : deadTicks + 1;
            if (deadTicks == 20) {
                System.out.println("You died; respawning.");
                host.respawn();
            }
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } else if (wait < -20 * TICK_NANOS) {
                next = System.nanoTime();
            }
        }
        host.stop();
        System.out.println("Saved and stopped.");
    }

    /** Runs one input line; false when the host should stop. */
    private static boolean handle(Host host, String line) {
        if (line.equals("stop") || line.equals("/stop")) {
            return false;
        }
        if (line.isEmpty()) {
            return true;
        }
        try {
            if (line.startsWith("/")) {
                host.command(line);
            } else {
                host.chat(line);
            }
        } catch (RuntimeException e) {
            LOGGER.error("Command '{}' failed", line, e);
        }
        return true;
    }

    private static void readLines(BlockingQueue<String> lines) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            LOGGER.error("Reading standard input failed", e);
        }
        lines.add(END);
    }
}
