// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.goal.BreedGoal, only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Animal;

/** An animal in love walks to the nearest partner in love; after 60 ticks close together they breed. */
public class BreedGoal extends Goal {
    protected final Animal animal;
    private final double speedModifier;
    @Nullable
    protected Animal partner;
    private int loveTime;

    public BreedGoal(Animal animal, double speedModifier) {
        this.animal = animal;
        this.speedModifier = speedModifier;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!this.animal.m_27593_()) {
            return false;
        }
        this.partner = this.getFreePartner();
        return this.partner != null;
    }

    @Override
    public boolean m_8045_() {
        return this.partner != null && this.partner.m_6084_() && this.partner.m_27593_() && this.loveTime < 60;
    }

    @Override
    public void m_8041_() {
        this.partner = null;
        this.loveTime = 0;
    }

    @Override
    public void m_8037_() {
        this.animal.m_21563_().m_24960_(this.partner, 10.0F, this.animal.m_8132_());
        this.animal.m_21573_().m_5624_(this.partner, this.speedModifier);
        this.loveTime++;
        if (this.loveTime >= this.m_183277_(60) && this.animal.m_20280_(this.partner) < 9.0D
                && this.animal.m_9236_() instanceof ServerLevel level) {
            this.animal.m_27563_(level, this.partner);
        }
    }

    @Nullable
    private Animal getFreePartner() {
        // Minecraft keeps only candidates within 8 blocks of the animal, but this stub takes every
        // one of the class inside the box grown by 8, so mates near its corners count too.
        List<? extends Animal> nearby = this.animal.m_9236_().m_45976_(this.animal.getClass(),
                this.animal.m_20191_().m_82400_(8.0D));
        double best = Double.MAX_VALUE;
        Animal found = null;
        for (Animal other : nearby) {
            if (this.animal.m_7848_(other) && this.animal.m_20280_(other) < best) {
                found = other;
                best = this.animal.m_20280_(other);
            }
        }
        return found;
    }
}
