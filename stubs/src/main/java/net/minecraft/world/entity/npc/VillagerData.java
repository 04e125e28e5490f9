// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.npc.VillagerData, only what the mod calls.
package net.minecraft.world.entity.npc;

/** A villager's biome type, profession and trade level (immutable; the setters return a copy). */
public class VillagerData {
    private final VillagerType type;
    private final VillagerProfession profession;
    private final int level;

    public VillagerData(VillagerType type, VillagerProfession profession, int level) {
        this.type = type;
        this.profession = profession;
        this.level = Math.max(1, level);
    }

    /** getType */
    public VillagerType m_35560_() {
        return this.type;
    }

    /** getProfession */
    public VillagerProfession m_35571_() {
        return this.profession;
    }

    /** getLevel */
    public int m_35576_() {
        return this.level;
    }

    /** setProfession */
    public VillagerData m_35565_(VillagerProfession profession) {
        return new VillagerData(this.type, profession, this.level);
    }

    @Override
    public String toString() {
        return "VillagerData[" + this.profession + ", level " + this.level + "]";
    }
}
