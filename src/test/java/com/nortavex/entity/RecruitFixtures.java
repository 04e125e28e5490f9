/*
 * Static helpers the recruit tests share: placing entities at ground height, spawning recruits the
 * host player already owns, counting the player's emeralds, and reading the latest message.
 */
package com.nortavex.entity;

import com.nortavex.registry.ModEntities;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Items;

import standin.Host;
import standin.LevelStore;

/** World set-up shared by the recruit job tests (R1-R9): villagers, owned recruits, emeralds. */
final class RecruitFixtures {
    /**
     * One block above the level's surface, so placed entities stand on the ground.
     */
    static final double GROUND = LevelStore.SURFACE_Y + 1;

    private RecruitFixtures() {
    }

    static <T extends Entity> T place(Host host, EntityType<T> type, double x, double z) {
        T entity = type.m_20615_(host.level());
        entity.m_7678_(x, GROUND, z, 0.0F, 0.0F);
        host.level().m_7967_(entity);
        return entity;
    }

    static Villager villager(Host host, double x, double z) {
        return place(host, EntityType.f_20492_, x, z);
    }

    /** A recruit the player already owns (as after a hire). */
    static RecruitEntity recruit(Host host, RecruitProfession profession, double x, double z) {
        // Owner and profession are set before the recruit is added to the level, so it is already
        // owned on its first tick.
        RecruitEntity recruit = ModEntities.RECRUIT.get().m_20615_(host.level());
        recruit.m_7678_(x, GROUND, z, 0.0F, 0.0F);
        recruit.setOwnerUUID(host.player().m_20148_());
        recruit.setRecruitProfession(profession);
        host.level().m_7967_(recruit);
        return recruit;
    }

    static int emeralds(Host host) {
        return host.player().m_150109_().m_18947_(Items.f_42616_);
    }

    static String lastMessage(Host host) {
        var all = host.messages();
        // Returns an empty string when no message has arrived yet.
        return all.isEmpty() ? "" : all.get(all.size() - 1).text();
    }
}
