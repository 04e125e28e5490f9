/*
 * Removes arrows fired by recruits once they are at least 600 ticks old. markRecruitProjectile
 * tags an arrow's persistent data and stamps the game time when the arrow is in a ServerLevel.
 * onLevelTick runs on the END phase of server levels every 20 game ticks: it gathers expired
 * tagged or recruit-owned arrows, then discards them after the scan. Each removal adds to a static
 * counter that consumeCleanedCount reads and resets.
 */
package com.nortavex.event;

import com.nortavex.entity.RecruitEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Once per second, removes recruit arrows that have existed for at least
 * {@link #MAX_PROJECTILE_AGE_TICKS} ticks.
 */
@Mod.EventBusSubscriber(modid = "nortavex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RecruitProjectileCleanupEvents {
    public static final int VFH_PROTECTED_PATCH_REVISION = 82;

    private static final String TAG_RECRUIT_PROJECTILE = "VFHRecruitProjectile";
    private static final String TAG_BORN_GAME_TIME = "VFHRecruitProjectileBornGameTime";
    private static final long MAX_PROJECTILE_AGE_TICKS = 600L;
    /**
     * This one counter is shared by every level.
     */
    private static long cleanedSinceLastReport;

    private RecruitProjectileCleanupEvents() {
    }

    /**
     * Null arrows are ignored; outside a ServerLevel no birth time is stored, so the arrow's age
     * later falls back to f_19797_.
     */
    public static void markRecruitProjectile(AbstractArrow arrow) {
        if (arrow == null) {
            return;
        }
        CompoundTag data = arrow.getPersistentData();
        data.m_128379_(TAG_RECRUIT_PROJECTILE, true);
        if (arrow.m_9236_() instanceof ServerLevel level) {
            data.m_128356_(TAG_BORN_GAME_TIME, level.m_46467_());
        }
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        // floorMod keeps the 20-tick schedule correct even for negative game times.
        if (Math.floorMod(level.m_46467_(), 20L) != 0L) {
            return;
        }
        long now = level.m_46467_();
        int cleaned = 0;
        // Expired arrows are collected first and discarded afterwards, so m_146870_ is never
        // called while the level's entity list is being iterated.
        List<AbstractArrow> expired = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (!(entity instanceof AbstractArrow arrow) || !arrow.m_6084_()) {
                continue;
            }
            CompoundTag data = arrow.getPersistentData();
            boolean tagged = data.m_128471_(TAG_RECRUIT_PROJECTILE);
            // An untagged arrow still qualifies if its m_19749_() is a recruit.
            boolean recruitOwned = arrow.m_19749_() instanceof RecruitEntity;
            if (!tagged && !recruitOwned) {
                continue;
            }
            long age;
            if (data.m_128441_(TAG_BORN_GAME_TIME)) {
                // Age is measured from the stored birth time and clamped at 0; an arrow born at
                // 1000 is 600 ticks old at 1600 and is removed.
                age = Math.max(0L, now - data.m_128454_(TAG_BORN_GAME_TIME));
            } else {
                age = Math.max(0, arrow.f_19797_);
            }
            if (age >= MAX_PROJECTILE_AGE_TICKS) {
                expired.add(arrow);
                cleaned++;
            }
        }
        for (AbstractArrow arrow : expired) {
            arrow.m_146870_();
        }
        if (cleaned > 0) {
            cleanedSinceLastReport += cleaned;
        }
    }

    /**
     * Returns the total since the previous call and resets it, so each removal is reported once.
     */
    public static long consumeCleanedCount() {
        long value = cleanedSinceLastReport;
        cleanedSinceLastReport = 0L;
        return value;
    }
}
