// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.AgeableMob, only what the mod calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** A mob with an age: negative while a baby (counting up to 0), positive while it may not breed again. */
public abstract class AgeableMob extends PathfinderMob {
    /**
     * A plain field here; in Minecraft, clients see only a synced baby flag, not the exact age.
     */
    private int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    /** getBreedOffspring */
    @Nullable
    public abstract AgeableMob m_142606_(ServerLevel level, AgeableMob partner);

    /** getAge */
    public int m_146764_() {
        return this.age;
    }

    /** setAge */
    public void m_146762_(int age) {
        boolean wasBaby = this.age < 0;
        this.age = age;
        if (wasBaby != age < 0) {
            this.m_6210_();
        }
    }

    /** ageUp(seconds) */
    public void m_146758_(int seconds) {
        int grown = this.age;
        grown += seconds * 20;
        if (grown > 0 && this.age < 0) {
            grown = 0;
        }
        this.m_146762_(grown);
    }

    @Override
    public boolean m_6162_() {
        return this.age < 0;
    }

    /** setBaby */
    public void m_6863_(boolean baby) {
        this.m_146762_(baby ? -24000 : 0);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (this.m_6084_() && !this.m_9236_().f_46443_) {
            if (this.age < 0) {
                this.m_146762_(this.age + 1);
            } else if (this.age > 0) {
                this.m_146762_(this.age - 1);
            }
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only "Age" is written and read here; Minecraft's AgeableMob also saves and loads
        // "ForcedAge".
        tag.m_128405_("Age", this.age);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.m_146762_(tag.m_128451_("Age"));
    }
}
