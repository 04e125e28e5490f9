// Stand-in for Minecraft 1.20.1: net.minecraft.server.level.ChunkMap, only what the mod calls.
package net.minecraft.server.level;

public class ChunkMap {
    private final DistanceManager distanceManager;

    public ChunkMap(ServerLevel level) {
        this.distanceManager = new DistanceManager(level);
    }

    /** getDistanceManager */
    public DistanceManager m_143145_() {
        return distanceManager;
    }
}
