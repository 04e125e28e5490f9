// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.npc.VillagerType, only what the mod calls.
package net.minecraft.world.entity.npc;

public final class VillagerType {
    /** PLAINS */
    public static final VillagerType f_35821_ = new VillagerType("plains");

    private final String name;

    private VillagerType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
