/*
 * Plays out fights in the live host world tick by tick and checks the outcomes. It covers whether
 * a recruit attacks under each stance and order, how hostile mobs choose recruits as targets, how
 * friendly fire is cancelled, shield blocks, and the removal of recruit arrows. The AI does the
 * fighting, so each assertion follows a fixed number of ticks. The friendly-fire test changes a
 * shared server config value and restores it in a finally block, so later tests see the default.
 */
package com.nortavex.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortavex.config.ServerConfig;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** R14: recruits fight by stance and order, earn kill XP, spare friends, block with shields; mobs hunt them; arrows are swept. */
class RecruitCombatTest extends OwnedRecruitTestBase {
    /**
     * Creates an entity of any type, places it at height Y with zero rotation, and adds it to the
     * level so it ticks with the rest.
     */
    private <T extends net.minecraft.world.entity.Entity> T spawn(EntityType<T> type, double x, double z) {
        T entity = type.m_20615_(host.level());
        entity.m_7678_(x, Y, z, 0.0F, 0.0F);
        host.level().m_7967_(entity);
        return entity;
    }

    /**
     * A GUARD recruit with an item put in its main hand. It serves as the melee fighter in these
     * tests.
     */
    private RecruitEntity swordsman(double x, double z) {
        RecruitEntity recruit = spawnRecruit(RecruitProfession.GUARD, x, z);
        recruit.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        return recruit;
    }

    /** The stance and order buttons decide whether a passive cow is fought; its death pays kill XP. */
    @Test
    void stanceAndOrderDecideTheFightAndTheKillPaysExperience() {
        RecruitEntity guard = swordsman(2.5D, 0.5D);
        Cow cow = spawn(EntityType.f_20557_, 6.5D, 0.5D);
        // After 40 ticks the cow's health is still 10, which shows the default Neutral stance does
        // not attack a passive mob.
        host.tick(40);
        assertEquals(10.0F, cow.m_21223_(), "Neutral leaves a cow alone");

        openInventory(guard);
        // Stance and order change through the inventory screen's buttons, the same way a player
        // would change them.
        host.clickWidget("War");
        host.tick(40);
        assertEquals(RecruitCombatStance.WAR, guard.getCombatStance());
        // The cow is 4 blocks away, out of reach, so under Stay it survives even in War.
        assertEquals(10.0F, cow.m_21223_(), "under Stay a swordsman only strikes within reach");

        host.clickWidget("Follow");
        host.tick(60);
        assertFalse(cow.m_6084_(), "War + Follow: the cow is hunted down");
        assertEquals(1, guard.getRecruitKillCount());
        // Kill XP is a quarter of the victim's health: 10 / 4 = 2.5, rounded to 3.
        assertEquals(3, guard.getRecruitExperience(), "a quarter of the cow's 10 health, rounded");
    }

    /** Hostile mobs with no target pick the nearest recruit; creepers leave workers alone; the recruit fights back. */
    @Test
    void hostileMobsTargetRecruits() {
        RecruitEntity farmer = spawnRecruit(RecruitProfession.FARMER, -6.5D, 0.5D);
        Creeper creeper = spawn(EntityType.f_20558_, -9.5D, 0.5D);
        // The creeper is 3 blocks from the farmer and still has no target after 20 ticks.
        host.tick(20);
        assertNull(creeper.m_5448_(), "creepers never go for workers");

        RecruitEntity guard = swordsman(6.5D, 0.5D);
        host.tick(20);
        // Once a combat recruit exists, the creeper targets it instead of the worker.
        assertSame(guard, creeper.m_5448_());

        EnderMan enderman = spawn(EntityType.f_20566_, 9.5D, 6.5D);
        // Health is lowered to 8 so the reward is predictable: 8 / 4 = 2.
        enderman.m_21153_(8.0F);
        // From (9.5, 6.5) the guard at (6.5, 0.5) is about 6.7 blocks away and the farmer about
        // 17, so the guard is the nearest recruit.
        host.tick(11);
        assertSame(guard, enderman.m_5448_(), "the nearest recruit");
        host.tick(60);
        assertFalse(enderman.m_6084_(), "the guard strikes back");
        assertEquals(2, guard.getRecruitExperience(), "a quarter of the 8 health it had left");
        assertTrue(farmer.m_6084_());
    }

    /** With disableFriendlyFire on (the default) a recruit cannot hurt its owner or a comrade; a stranger it can. */
    @Test
    void friendlyFireIsCancelled() {
        RecruitEntity shooter = swordsman(2.5D, 0.5D);
        RecruitEntity comrade = swordsman(4.5D, 0.5D);
        RecruitEntity stranger = spawnForeignRecruit(-4.5D, 0.5D);
        float playerHealth = host.player().m_21223_();

        // Damage from a source built on the shooter. The comrade's hurt call returns false and
        // leaves it at full health, and the player's health is checked unchanged below.
        assertFalse(comrade.m_6469_(host.level().m_269111_().m_269333_(shooter), 4.0F));
        host.player().m_6469_(host.level().m_269111_().m_269333_(shooter), 4.0F);
        assertEquals(comrade.m_21233_(), comrade.m_21223_());
        assertEquals(playerHealth, host.player().m_21223_());
        // A recruit with another owner takes the same hit and loses health.
        assertTrue(stranger.m_6469_(host.level().m_269111_().m_269333_(shooter), 4.0F));
        assertTrue(stranger.m_21223_() < stranger.m_21233_());

        // With the option off, the same hit goes through. The finally block sets it back to true,
        // the default, even if the assertion fails.
        ServerConfig.DISABLE_FRIENDLY_FIRE.set(false);
        try {
            comrade.m_6469_(host.level().m_269111_().m_269333_(shooter), 4.0F);
            assertTrue(comrade.m_21223_() < comrade.m_21233_(), "allowed once the option is off");
        } finally {
            ServerConfig.DISABLE_FRIENDLY_FIRE.set(true);
        }
    }

    /** A footman raises its shield between strikes: blocked hits cost shield durability, not health. */
    @Test
    void shieldBlocksTakeDurabilityInsteadOfHealth() {
        RecruitEntity footman = swordsman(2.5D, 0.5D);
        // FOOTMAN is the class whose off-hand item is used to block here.
        footman.adminConfigureSpawnedCombatUnit(RecruitCombatClass.FOOTMAN, false, false);
        footman.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
        footman.setRecruitOrder(RecruitOrder.FOLLOW);
        RecruitEntity enemy = spawnForeignRecruit(6.5D, 0.5D);
        enemy.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        // The enemy belongs to another owner and is set to War and Follow, so it closes in and
        // attacks.
        enemy.setCombatStance(RecruitCombatStance.WAR);
        enemy.setRecruitOrder(RecruitOrder.FOLLOW);

        int blocks = 0;
        // Runs for at most 160 ticks and stops early once the enemy dies.
        for (int tick = 0; tick < 160 && enemy.m_6084_(); tick++) {
            float health = footman.m_21223_();
            int wear = footman.m_21206_().m_41773_();
            host.tick();
            // A rise in the off-hand item's damage value marks a blocked hit. In that same tick,
            // health must not drop.
            if (footman.m_21206_().m_41773_() > wear) {
                blocks++;
                assertEquals(health, footman.m_21223_(), "a blocked hit does no harm");
            }
        }
        assertTrue(blocks > 0, "the shield took hits");
        assertFalse(enemy.m_6084_(), "and the footman won");
    }

    /** Recruit arrows are tagged when shot and swept once they are 600 ticks old; other arrows stay. */
    @Test
    void recruitArrowsAreCleanedUp() {
        RecruitEntity archer = spawnRecruit(RecruitProfession.GUARD, 2.5D, 0.5D);
        archer.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42411_));
        archer.setRecruitOrder(RecruitOrder.FOLLOW);
        // The enderman is 14 blocks away, so the archer has to shoot. Its health of 8 keeps the
        // fight short.
        EnderMan enderman = spawn(EntityType.f_20566_, 16.5D, 0.5D);
        enderman.m_21153_(8.0F);
        AbstractArrow shot = null;
        // Polls for up to 60 ticks for an arrow entity in the level. If none appears, shot stays
        // null and the owner check throws.
        for (int tick = 0; tick < 60 && shot == null; tick++) {
            host.tick();
            for (var entity : host.level().m_8583_()) {
                if (entity instanceof AbstractArrow arrow) {
                    shot = arrow;
                }
            }
        }
        assertSame(archer, shot.m_19749_());
        // The archer's own shot carries this flag in its persistent data.
        assertTrue(shot.getPersistentData().m_128471_("VFHRecruitProjectile"));
        host.tick(20);
        assertFalse(enderman.m_6084_());

        // Two arrows placed by hand, one owned by the archer and one owned by the player.
        Arrow stray = spawn(EntityType.f_20548_, -3.5D, 3.5D);
        stray.m_5602_(archer);
        Arrow players = spawn(EntityType.f_20548_, -3.5D, -3.5D);
        players.m_5602_(host.player());
        // At 580 ticks the archer's arrow is still present. The next 40 ticks take it past 600, so
        // it is removed, while the player's arrow stays.
        host.tick(580);
        assertTrue(stray.m_6084_());
        host.tick(40);
        assertFalse(stray.m_6084_(), "swept at 600 ticks old");
        assertTrue(players.m_6084_(), "the player's arrow stays");
    }
}
