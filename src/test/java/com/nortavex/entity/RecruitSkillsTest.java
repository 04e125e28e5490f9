package com.nortavex.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortavex.client.screen.RecruitInventoryScreen;
import com.nortavex.client.screen.RecruitManagementScreen;
import com.nortavex.client.screen.RecruitUpgradeScreen;
import com.nortavex.network.SelectRecruitSpecializationPacket;
import com.nortavex.network.UpgradeRecruitAdvancementPacket;
import com.nortavex.network.UpgradeRecruitSkillPacket;

import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** R10 worker skills, specialisation and RecruitUpgradeScreen; R11 soldier advancements. */
class RecruitSkillsTest extends OwnedRecruitTestBase {
    /** R10: the worker's skill tree (management screen) and the Upgrades popup both spend skill points. */
    @Test
    void workerSpendsSkillPointsFromTheTreeAndTheUpgradesPopup() {
        RecruitEntity farmer = spawnRecruit(RecruitProfession.FARMER, 2.5D, 0.5D);
        farmer.adminAddExperience(2000);
        assertEquals(19, farmer.getRecruitLevel());
        assertEquals(18, farmer.getRecruitSkillPoints());

        openManagement(farmer);
        assertInstanceOf(RecruitManagementScreen.class, host.minecraft().f_91080_);
        assertTrue(screen().shownText().contains("18 SP"));
        clickIcon(Items.f_42436_, 0); // Vitality's node
        assertEquals(1, farmer.getSkillRank(RecruitSkill.VITALITY));
        assertEquals(17, farmer.getRecruitSkillPoints());
        assertEquals(20.5D, farmer.m_21233_(), 1.0E-6D, "Vitality +2.5% max HP");

        host.clickWidget("Close");
        host.tick();
        assertInstanceOf(RecruitInventoryScreen.class, host.minecraft().f_91080_);
        host.clickWidget("Upgrades");
        host.tick();
        assertInstanceOf(RecruitUpgradeScreen.class, host.minecraft().f_91080_);
        assertTrue(screen().shownText().contains("Farmer Upgrades"));
        assertTrue(screen().shownText().contains("Level 19/30   EXP 110/200   SP 17"));
        host.clickWidget("+"); // the first row of the Common tab: Armor Training
        host.tick();
        assertEquals(1, farmer.getSkillRank(RecruitSkill.ARMOR_TRAINING));
        assertEquals(16, farmer.getRecruitSkillPoints());

        host.clickWidget("Profession");
        host.tick();
        assertTrue(screen().shownText().contains("Bountiful Harvest"));
        // Bountiful Harvest needs Pathfinder too: the server refuses, nothing is spent.
        host.clickWidget("+");
        host.tick();
        assertEquals(0, farmer.getSkillRank(RecruitSkill.FARMER_BOUNTIFUL_HARVEST));
        assertEquals(16, farmer.getRecruitSkillPoints());

        host.clickWidget("Back");
        host.tick();
        assertInstanceOf(RecruitInventoryScreen.class, host.minecraft().f_91080_);
    }

    /**
     * R10: at level 20 spending stops at 19 points until a specialisation is chosen; the chosen one
     * costs a point, amplifies its skill and locks the others.
     */
    @Test
    void specialisationUnlocksAtTwentyAndLocksTheOtherPaths() {
        RecruitEntity farmer = spawnRecruit(RecruitProfession.FARMER, 2.5D, 0.5D);
        farmer.adminAddExperience(2500);
        assertEquals(21, farmer.getRecruitLevel());
        RecruitSkill[] plan = {RecruitSkill.VITALITY, RecruitSkill.ARMOR_TRAINING, RecruitSkill.PATHFINDER,
                RecruitSkill.REGENERATION, RecruitSkill.FARMER_BOUNTIFUL_HARVEST};
        for (RecruitSkill skill : plan) {
            for (int rank = 0; rank < 4 && RecruitSkillTree.pointsSpent(farmer) < 19; rank++) {
                assertTrue(farmer.upgradeSkill(skill), skill + " rank " + rank);
            }
        }
        assertEquals(19, RecruitSkillTree.pointsSpent(farmer));
        assertEquals(1, farmer.getRecruitSkillPoints());

        openManagement(farmer);
        clickIcon(Items.f_42406_, 0); // Lesser Food: allowed by the tree, but the 19-point stop holds
        assertEquals(0, farmer.getSkillRank(RecruitSkill.LESSER_FOOD));

        scrollAt("Vitality", -10); // scroll the tree to its right end, where the specialisations are
        assertTrue(screen().shownText().contains("SPECIALIZE"));
        clickIcon(Items.f_42686_, 0); // path 0, Master Harvester
        assertEquals(0, farmer.getRecruitSpecializationPath());
        assertEquals(0, farmer.getRecruitSkillPoints());
        double harvest = farmer.getSkillBonus(RecruitSkill.FARMER_BOUNTIFUL_HARVEST);
        assertEquals(3 * RecruitSkill.BONUS_PER_RANK + RecruitSpecialization.CAPSTONE_BONUS, harvest, 1.0E-9D);

        farmer.adminAddExperience(1000);
        assertTrue(farmer.getRecruitSkillPoints() > 0);
        send(new SelectRecruitSpecializationPacket(farmer.m_19879_(), 1));
        assertEquals(0, farmer.getRecruitSpecializationPath(), "another path stays locked");
        scrollAt("Master Harvester", 10);
        clickIcon(Items.f_42406_, 0); // with a path chosen, spending goes on
        assertEquals(1, farmer.getSkillRank(RecruitSkill.LESSER_FOOD));
    }

    /** R10/R11 error paths: the server drops skill requests for others' recruits, far recruits and bad ordinals. */
    @Test
    void serverDropsSkillRequestsItMustNotHonour() {
        RecruitEntity foreign = spawnForeignRecruit(2.5D, 0.5D);
        foreign.setRecruitProfession(RecruitProfession.FARMER);
        foreign.adminAddExperience(100);
        RecruitEntity far = spawnRecruit(RecruitProfession.FARMER, 12.5D, 0.5D);
        far.adminAddExperience(100);
        RecruitEntity near = spawnRecruit(RecruitProfession.FARMER, -2.5D, 0.5D);
        near.adminAddExperience(100);
        int vitality = RecruitSkill.VITALITY.ordinal();

        send(new UpgradeRecruitSkillPacket(foreign.m_19879_(), vitality));
        send(new UpgradeRecruitSkillPacket(far.m_19879_(), vitality));
        send(new UpgradeRecruitSkillPacket(near.m_19879_(), RecruitSkill.values().length));
        send(new UpgradeRecruitSkillPacket(near.m_19879_(), -1));
        send(new UpgradeRecruitSkillPacket(near.m_19879_(), RecruitSkill.GUARD_RIPOSTE.ordinal()));
        assertEquals(0, foreign.getSkillRank(RecruitSkill.VITALITY));
        assertEquals(0, far.getSkillRank(RecruitSkill.VITALITY));
        assertEquals(3, near.getRecruitSkillPoints(), "nothing spent on bad or foreign ordinals");

        send(new UpgradeRecruitSkillPacket(near.m_19879_(), vitality));
        assertEquals(1, near.getSkillRank(RecruitSkill.VITALITY));
        // Advancements are for soldiers only.
        send(new UpgradeRecruitAdvancementPacket(near.m_19879_(), RecruitCombatClass.RECRUIT.ordinal(),
                RecruitAdvancementSkill.HP.ordinal()));
        assertEquals(0, near.getCombatAdvancementRank(RecruitCombatClass.RECRUIT, RecruitAdvancementSkill.HP));
        assertEquals(2, near.getRecruitSkillPoints());
    }

    /** R11: a soldier's advancement cards: left click learns, right click refunds, max level and class budget hold. */
    @Test
    void soldierLearnsAndRefundsAdvancementsWithinTheClassBudget() {
        RecruitEntity guard = spawnRecruit(RecruitProfession.GUARD, 2.5D, 0.5D);
        guard.adminConfigureSpawnedCombatUnit(RecruitCombatClass.FOOTMAN, true, false);
        assertEquals(4, guard.getRecruitSkillPoints());
        double baseHealth = guard.m_21233_();

        openManagement(guard);
        assertInstanceOf(RecruitManagementScreen.class, host.minecraft().f_91080_);
        clickIcon(Items.f_42436_, 0); // Tier 1 (Recruit) HP card
        assertEquals(1, guard.getCombatAdvancementRank(RecruitCombatClass.RECRUIT, RecruitAdvancementSkill.HP));
        assertEquals(3, guard.getRecruitSkillPoints());
        assertTrue(guard.m_21233_() > baseHealth);

        clickIcon(Items.f_42436_, 0);
        clickIcon(Items.f_42436_, 0); // HP is capped at 2 in the Recruit tier
        assertEquals(2, guard.getCombatAdvancementRank(RecruitCombatClass.RECRUIT, RecruitAdvancementSkill.HP));
        clickIcon(Items.f_42383_, 0); // Atk: the third point, the Recruit tier's budget of 3
        clickIcon(Items.f_42402_, 0); // Move Speed: over budget
        assertEquals(1, guard.getCombatAdvancementRank(RecruitCombatClass.RECRUIT, RecruitAdvancementSkill.ATTACK));
        assertEquals(0, guard.getCombatAdvancementRank(RecruitCombatClass.RECRUIT, RecruitAdvancementSkill.MOVE_SPEED));
        assertEquals(1, guard.getRecruitSkillPoints());

        clickIcon(Items.f_42436_, 1); // right click: unlearn one HP level, refund its point
        assertEquals(1, guard.getCombatAdvancementRank(RecruitCombatClass.RECRUIT, RecruitAdvancementSkill.HP));
        assertEquals(2, guard.getRecruitSkillPoints());
        clickIcon(Items.f_42402_, 0); // budget free again
        assertEquals(1, guard.getCombatAdvancementRank(RecruitCombatClass.RECRUIT, RecruitAdvancementSkill.MOVE_SPEED));
        assertEquals(1, guard.getRecruitSkillPoints());
    }

    /** R11: Leadership and Warlord exclude each other; a refund frees the choice. */
    @Test
    void commandRolesExcludeEachOther() {
        RecruitEntity captain = spawnRecruit(RecruitProfession.GUARD, 2.5D, 0.5D);
        captain.adminConfigureSpawnedCombatUnit(RecruitCombatClass.CAPTAIN, true, false);
        int captainClass = RecruitCombatClass.CAPTAIN.ordinal();
        int leadership = RecruitAdvancementSkill.LEADERSHIP.ordinal();
        int warlord = RecruitAdvancementSkill.WARLORD.ordinal();

        send(new UpgradeRecruitAdvancementPacket(captain.m_19879_(), captainClass, leadership));
        send(new UpgradeRecruitAdvancementPacket(captain.m_19879_(), captainClass, warlord));
        assertEquals(1, captain.getCombatAdvancementRank(RecruitCombatClass.CAPTAIN, RecruitAdvancementSkill.LEADERSHIP));
        assertEquals(0, captain.getCombatAdvancementRank(RecruitCombatClass.CAPTAIN, RecruitAdvancementSkill.WARLORD));

        send(UpgradeRecruitAdvancementPacket.downgrade(captain.m_19879_(), captainClass, leadership));
        send(new UpgradeRecruitAdvancementPacket(captain.m_19879_(), captainClass, warlord));
        assertEquals(0, captain.getCombatAdvancementRank(RecruitCombatClass.CAPTAIN, RecruitAdvancementSkill.LEADERSHIP));
        assertEquals(1, captain.getCombatAdvancementRank(RecruitCombatClass.CAPTAIN, RecruitAdvancementSkill.WARLORD));
        // Warlord counts while commanding nobody: +10% at this tier.
        assertEquals(0.10D, captain.getCombatAdvancementBonus(RecruitAdvancementSkill.WARLORD), 1.0E-9D);
    }
}
