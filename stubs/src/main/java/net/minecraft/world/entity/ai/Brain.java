// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.Brain, only what the mod calls.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.schedule.Activity;

/** Memories (with optional expiry) and the active activities of a living entity. */
public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();
    private final Map<MemoryModuleType<?>, Long> expiries = new HashMap<>();
    private final Set<Activity> activeActivities = new HashSet<>(Set.of(Activity.f_37979_));

    public Brain() {
    }

    /** hasMemoryValue */
    public boolean m_21874_(MemoryModuleType<?> type) {
        return this.memories.containsKey(type);
    }

    /** getMemory */
    @SuppressWarnings("unchecked")
    public <U> Optional<U> m_21952_(MemoryModuleType<U> type) {
        return Optional.ofNullable((U) this.memories.get(type));
    }

    /** setMemory */
    public <U> void m_21879_(MemoryModuleType<U> type, U value) {
        if (value == null) {
            this.m_21936_(type);
        } else {
            this.memories.put(type, value);
            this.expiries.remove(type);
        }
    }

    /** setMemoryWithExpiry */
    public <U> void m_21882_(MemoryModuleType<U> type, U value, long ticks) {
        this.m_21879_(type, value);
        if (value != null) {
            this.expiries.put(type, ticks);
        }
    }

    /** eraseMemory */
    public <U> void m_21936_(MemoryModuleType<U> type) {
        this.memories.remove(type);
        this.expiries.remove(type);
    }

    /** isMemoryValue */
    public <U> boolean m_21938_(MemoryModuleType<U> type, U value) {
        return this.m_21952_(type).map(held -> held.equals(value)).orElse(false);
    }

    /** isActive */
    public boolean m_21954_(Activity activity) {
        return this.activeActivities.contains(activity);
    }

    /** setActiveActivityIfPossible: one activity (plus CORE) at a time. */
    public void m_21889_(Activity activity) {
        // The game checks the activity's memory requirements first and may refuse it; this stub
        // always switches.
        boolean core = this.activeActivities.contains(Activity.f_37978_);
        this.activeActivities.clear();
        if (core) {
            this.activeActivities.add(Activity.f_37978_);
        }
        this.activeActivities.add(activity);
    }

    /** tick: counts down expiring memories. */
    public void m_21865_() {
        // The game's tick also runs sensors and behaviours and takes the level and entity; this
        // stub only counts down expiring memories.
        for (MemoryModuleType<?> type : Set.copyOf(this.expiries.keySet())) {
            long left = this.expiries.get(type) - 1;
            if (left <= 0) {
                this.memories.remove(type);
                this.expiries.remove(type);
            } else {
                this.expiries.put(type, left);
            }
        }
    }

    /** Host: the saved memories (the places a villager holds: home, job site, meeting point). */
    public void save(CompoundTag tag) {
        CompoundTag saved = new CompoundTag();
        for (Map.Entry<MemoryModuleType<?>, Object> entry : this.memories.entrySet()) {
            if (entry.getValue() instanceof GlobalPos pos && entry.getKey().name() != null) {
                CompoundTag p = new CompoundTag();
                p.m_128359_("dimension", pos.m_122640_().m_135782_().toString());
                p.m_128405_("x", pos.m_122646_().m_123341_());
                p.m_128405_("y", pos.m_122646_().m_123342_());
                p.m_128405_("z", pos.m_122646_().m_123343_());
                saved.m_128365_(entry.getKey().name(), p);
            }
        }
        tag.m_128365_("Brain", saved);
    }

    /** Host: reads what save wrote. */
    public void load(CompoundTag tag) {
        CompoundTag saved = tag.m_128469_("Brain");
        for (MemoryModuleType<GlobalPos> type : MemoryModuleType.globalPosTypes()) {
            if (saved.m_128441_(type.name())) {
                CompoundTag p = saved.m_128469_(type.name());
                ResourceLocation dimension = ResourceLocation.m_135820_(p.m_128461_("dimension"));
                if (dimension != null) {
                    this.memories.put(type, GlobalPos.m_122643_(ResourceKey.m_135785_(Registries.f_256858_, dimension),
                            new BlockPos(p.m_128451_("x"), p.m_128451_("y"), p.m_128451_("z"))));
                }
            }
        }
    }
}
