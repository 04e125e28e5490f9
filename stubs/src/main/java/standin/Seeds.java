// Stand-in host glue: the seeds behind every random source, reset when a world opens, so a run replays the same way.
package standin;

import java.util.Random;
import java.util.UUID;

public final class Seeds {
    private static Random seeds = new Random(0L);
    /** Entity UUIDs never repeat in one game session, so their sequence is not reset with a world. */
    private static final Random UUIDS = new Random(1L);

    private Seeds() {
    }

    /** Starts the sequence again; the host calls this when it opens a world. */
    public static synchronized void reset() {
        seeds = new Random(0L);
    }

    public static synchronized long next() {
        return seeds.nextLong();
    }

    public static synchronized double nextDouble() {
        return seeds.nextDouble();
    }

    /** A version-4 UUID drawn from the session-wide sequence. */
    public static synchronized UUID uuid() {
        long most = (UUIDS.nextLong() & ~0xF000L) | 0x4000L;
        long least = (UUIDS.nextLong() & 0x3FFFFFFFFFFFFFFFL) | 0x8000000000000000L;
        return new UUID(most, least);
    }
}
