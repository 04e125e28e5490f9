// Stand-in for Minecraft 1.20.1: net.minecraft.server.level.DistanceManager, only what the mod calls.
package net.minecraft.server.level;

/** Which chunks tick: in the flat world every chunk ticks blocks and entities. */
public class DistanceManager {
    /** inEntityTickingRange */
    public boolean m_183913_(long chunkPos) {
        return true;
    }

    /** inBlockTickingRange */
    public boolean m_183916_(long chunkPos) {
        return true;
    }
}
