// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.sensing.Sensing, only what the mod calls.
package net.minecraft.world.entity.ai.sensing;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Line-of-sight answers for one mob, remembered until the next tick. */
public class Sensing {
    private final Mob mob;
    private final Set<Integer> seen = new HashSet<>();
    private final Set<Integer> unseen = new HashSet<>();

    public Sensing(Mob mob) {
        this.mob = mob;
    }

    /** tick */
    public void m_26789_() {
        this.seen.clear();
        this.unseen.clear();
    }

    /** hasLineOfSight */
    public boolean m_148306_(Entity entity) {
        int id = entity.m_19879_();
        if (this.seen.contains(id)) {
            return true;
        }
        if (this.unseen.contains(id)) {
            return false;
        }
        boolean visible = this.mob.m_142582_(entity);
        (visible ? this.seen : this.unseen).add(id);
        return visible;
    }
}
