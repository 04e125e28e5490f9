package com.nortavex.naval.client;

/**
 * Legacy no-op client-event holder.
 */
@Deprecated(forRemoval = true)
public final class NavalClientEvents {
    /**
     * Private constructor; the class has no members and is never instantiated.
     */
    private NavalClientEvents() {
    }

}
