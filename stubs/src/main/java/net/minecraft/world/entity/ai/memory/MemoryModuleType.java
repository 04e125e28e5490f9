// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.memory.MemoryModuleType, only what the mod calls.
package net.minecraft.world.entity.ai.memory;

import java.util.List;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.PositionTracker;

/**
 * Minecraft registers each memory type with an optional codec that decides whether it is saved,
 * but this stub keeps only a name.
 */
public class MemoryModuleType<U> {
    /** HOME */
    public static final MemoryModuleType<GlobalPos> f_26359_ = new MemoryModuleType<>("home");
    /** JOB_SITE */
    public static final MemoryModuleType<GlobalPos> f_26360_ = new MemoryModuleType<>("job_site");
    /** POTENTIAL_JOB_SITE */
    public static final MemoryModuleType<GlobalPos> f_26361_ = new MemoryModuleType<>("potential_job_site");
    /** MEETING_POINT */
    public static final MemoryModuleType<GlobalPos> f_26362_ = new MemoryModuleType<>("meeting_point");
    /** WALK_TARGET */
    public static final MemoryModuleType<WalkTarget> f_26370_ = new MemoryModuleType<>("walk_target");
    /** LOOK_TARGET */
    public static final MemoryModuleType<PositionTracker> f_26371_ = new MemoryModuleType<>("look_target");
    /** BREED_TARGET */
    public static final MemoryModuleType<AgeableMob> f_26375_ = new MemoryModuleType<>("breed_target");
    /** HURT_BY */
    public static final MemoryModuleType<DamageSource> f_26381_ = new MemoryModuleType<>("hurt_by");
    /** NEAREST_HOSTILE */
    public static final MemoryModuleType<LivingEntity> f_26323_ = new MemoryModuleType<>("nearest_hostile");

    private final String name;

    private MemoryModuleType(String name) {
        this.name = name;
    }

    /** Host: the memory's id path (also its save key). */
    public String name() {
        return this.name;
    }

    /** Host: the memories that hold a place (saved with the entity). */
    public static List<MemoryModuleType<GlobalPos>> globalPosTypes() {
        return List.of(f_26359_, f_26360_, f_26361_, f_26362_);
    }

    @Override
    public String toString() {
        return "minecraft:" + this.name;
    }
}
