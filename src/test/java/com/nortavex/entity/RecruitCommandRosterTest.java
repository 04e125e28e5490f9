/*
 * Tests the captain's command roster screen from selection to saving and to the group it forms. It
 * then switches the commander to automatic control from the group menu and checks the tactical
 * orders it gives. spawnSquad fills the three fields, and openRoster must run after it, because
 * openRoster opens the captain's inventory. The second test covers re-opening the roster,
 * releasing units, and requests sent directly that the server must refuse.
 */
package com.nortavex.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortavex.client.screen.RecruitCommandAuthorityScreen;
import com.nortavex.client.screen.RecruitInventoryScreen;
import com.nortavex.network.UpdateRecruitCommandAuthorityPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** R13: the command roster (Special → RecruitCommandAuthorityScreen) and the smart commander AI. */
class RecruitCommandRosterTest extends OwnedRecruitTestBase {
    /**
     * Set by spawnSquad and null until spawnSquad runs.
     */
    private RecruitEntity captain;
    private RecruitEntity alf;
    private RecruitEntity bob;

    private void spawnSquad() {
        captain = spawnRecruit(RecruitProfession.GUARD, 2.5D, 0.5D);
        // As a CAPTAIN, this recruit's inventory shows the Special button that leads to the
        // roster.
        captain.adminConfigureSpawnedCombatUnit(RecruitCombatClass.CAPTAIN, true, false);
        alf = spawnRecruit(RecruitProfession.GUARD, 4.5D, 2.5D);
        // The names let the roster rows be clicked by their text.
        alf.m_6593_(Component.m_237113_("Alf"));
        bob = spawnRecruit(RecruitProfession.GUARD, 4.5D, -2.5D);
        bob.m_6593_(Component.m_237113_("Bob"));
    }

    /**
     * Waits one tick after Special for the roster screen to replace the inventory screen.
     */
    private void openRoster() {
        openInventory(captain);
        host.clickWidget("Special");
        host.tick();
        assertInstanceOf(RecruitCommandAuthorityScreen.class, host.minecraft().f_91080_);
    }

    @Test
    void rosterAssignsUnitsAndAutoCommandDrivesThem() {
        spawnSquad();
        openRoster();
        // The selection count is shown against a cap of 10.
        assertTrue(screen().shownText().containsAll(List.of("Alf", "Bob", "Selected: 0 / 10")));
        clickText("Alf");
        clickText("Bob");
        assertTrue(screen().shownText().contains("Selected: 2 / 10"));
        host.clickWidget("Save");
        host.tick();
        assertInstanceOf(RecruitInventoryScreen.class, host.minecraft().f_91080_);
        // Saving returns to the inventory screen and reports the number assigned and the group
        // name.
        assertEquals("[action bar] Command roster: 2 assigned. Group: Recruit.", lastMessage());
        assertEquals(captain.m_20148_(), alf.getAssignedCommanderUuid());
        assertEquals(captain.m_20148_(), bob.getAssignedCommanderUuid());
        // Saving creates a command group with a positive id and puts the selected units in it.
        assertTrue(captain.getCommandGroupId() > 0);
        assertEquals(captain.getCommandGroupId(), alf.getRecruitGroupId());
        // Saving alone leaves smart command off. It is switched on from the group menu below.
        assertFalse(captain.isSmartCommandEnabled());
        host.closeScreen();
        host.tick();

        // R menu, Attack tab: select the commander's group and press Auto.
        host.pressKey("key.nortavex.group_management");
        // The group menu key stays held while the Attack tab, group and icon are clicked, and is
        // released afterwards.
        host.tick(2);
        host.clickWidget("Attack");
        host.tick();
        clickText("Recruit");
        // The second argument, 0, selects the first matching icon.
        clickIcon(Items.f_42524_, 0); // the clock: Commander Auto
        host.releaseKey("key.nortavex.group_management");
        host.tick();
        assertTrue(lastMessage().startsWith("[action bar] Auto Command: Ground to Defend set at"), lastMessage());
        assertTrue(captain.isSmartCommandEnabled());

        // 41 ticks gives the commander time to make its once-a-second decision.
        host.tick(41); // the commander thinks once a second
        assertEquals(2, captain.getSmartCommandRosterSize());
        assertNotNull(captain.getSmartPatrolDestination());
        for (RecruitEntity unit : List.of(alf, bob)) {
            assertTrue(unit.isUnderSmartCommand());
            // With no threat the units hold ground and are given a formation.
            assertEquals(RecruitTacticalCommand.HOLD_GROUND, unit.getTacticalCommand(), "no threat: the squad patrols");
            assertFalse(unit.getFormation() == RecruitFormation.NONE);
        }

        // A hostile in view, close to the captain: both units become its bodyguards, on the enemy's side.
        Creeper creeper = EntityType.f_20558_.m_20615_(host.level());
        // The creeper is placed at x=10.5, to the positive-x side of the captain.
        creeper.m_7678_(10.5D, Y, 0.5D, 0.0F, 0.0F);
        host.level().m_7967_(creeper);
        host.tick(40);
        for (RecruitEntity unit : List.of(alf, bob)) {
            assertEquals(RecruitTacticalCommand.HOLD_GROUND, unit.getTacticalCommand());
            BlockPos anchor = unit.getTacticalAnchor();
            // A squared distance of at most 49 keeps each anchor within 7 blocks of the captain.
            assertTrue(anchor.m_203198_(captain.m_20185_(), Y, captain.m_20189_()) <= 49.0D, "next to the captain: " + anchor);
            // The anchor's block centre lies at a greater x than the captain, on the creeper's
            // side.
            assertTrue(anchor.m_123341_() + 0.5D > captain.m_20185_(), "on the creeper's side: " + anchor);
        }
    }

    /** Re-opening pre-selects the roster; unticking releases; the request alone cannot switch Smart AI on. */
    @Test
    void rosterReleasesUnitsAndGuardsItsRules() {
        spawnSquad();
        // A second captain and another owner's recruit must stay off this captain's roster.
        RecruitEntity otherCaptain = spawnRecruit(RecruitProfession.GUARD, 0.5D, 3.5D);
        otherCaptain.adminConfigureSpawnedCombatUnit(RecruitCombatClass.CAPTAIN, true, false);
        RecruitEntity foreign = spawnForeignRecruit(0.5D, -3.5D);

        openInventory(alf);
        // A plain guard's screen offers Rank Up but no Special.
        assertTrue(screen().shownText().contains("Rank Up"));
        assertFalse(screen().shownText().contains("Special"), "only command ranks have a roster");
        host.closeScreen();

        openRoster();
        assertEquals(2, screen().shownText().stream().filter(text -> text.equals("Alf") || text.equals("Bob")).count());
        // The text Recruit does not appear in the roster, which is how the test shows neither
        // extra unit is listed.
        assertFalse(screen().shownText().contains("Recruit"), "another captain and a stranger's recruit are not listed");
        clickText("Alf");
        // The Smart AI Command checkbox is ticked and saved, yet smart command stays off.
        clickText("Smart AI Command");
        host.clickWidget("Save");
        host.tick();
        assertEquals(captain.m_20148_(), alf.getAssignedCommanderUuid());
        assertFalse(captain.isSmartCommandEnabled(), "the checkbox cannot switch Smart AI on by itself");

        openRoster();
        // Re-opening shows Alf already selected. Clicking Alf again deselects him, and Save then
        // releases him.
        assertTrue(screen().shownText().contains("Selected: 1 / 10"), "the roster is pre-selected");
        clickText("Alf");
        host.clickWidget("Save");
        host.tick();
        assertEquals("[action bar] Command roster: 0 assigned, 1 released. Group: Recruit.", lastMessage());
        assertNull(alf.getAssignedCommanderUuid());

        // A forged request naming units the captain may not command changes nothing.
        send(new UpdateRecruitCommandAuthorityPacket(captain.m_19879_(),
                List.of(otherCaptain.m_20148_(), foreign.m_20148_()), false));
        // The captain's request named units it may not command, so both still have no commander.
        assertNull(otherCaptain.getAssignedCommanderUuid());
        assertNull(foreign.getAssignedCommanderUuid());
        // Here the request comes from a plain guard, which has no command authority.
        send(new UpdateRecruitCommandAuthorityPacket(alf.m_19879_(), List.of(bob.m_20148_()), false));
        assertNull(bob.getAssignedCommanderUuid(), "a soldier has no command authority");
    }
}
