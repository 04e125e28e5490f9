// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.village.poi.PoiType, only what the mod calls.
package net.minecraft.world.entity.ai.village.poi;

/** A kind of point of interest and how many villagers may claim one at a time. */
public final class PoiType {
    private final int maxTickets;

    PoiType(int maxTickets) {
        this.maxTickets = maxTickets;
    }

    /** maxTickets */
    public int f_27325_() {
        return this.maxTickets;
    }
}
