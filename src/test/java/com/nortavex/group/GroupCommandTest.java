/*
 * Exercises the group menu held on the R key. The host presses the key, switches to the Worker or
 * Attack panel, selects all groups, clicks buttons by label, then reads orders, stances,
 * formations, tactical anchors and positions back from the server entities, plus the player's last
 * chat message. Each test starts from the ten recruits /spawnrec gives, found by a search around
 * the player. The panel decides who receives a command: the Worker panel reaches the working
 * recruits and the Attack panel the combat ones. The selection carries over between clicks, and a
 * right click at 5,5 toggles all groups, which is how tests both select everything and clear the
 * selection.
 */
package com.nortavex.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Predicate;

import com.nortavex.HostTestBase;
import com.nortavex.command.SuperuserService;
import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitCombatStance;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitFormation;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.entity.RecruitTacticalCommand;
import com.nortavex.faction.FactionSavedData;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import standin.ClientHost;
import standin.PlayerMessages;

/** G3-G7: the commands of the R menu (order, stance, formations, tactics, mount) on the recruits. */
class GroupCommandTest extends HostTestBase {
    /**
     * Key mapping the host presses and releases to hold the R menu open; releasing it closes the
     * menu.
     */
    private static final String GROUP_KEY = "key.nortavex.group_management";

    private List<RecruitEntity> recruits(Predicate<RecruitEntity> filter) {
        // Every recruit lookup in these tests goes through this search around the player, with
        // 64.0 as its size; the filter narrows it further.
        return host.level().m_6443_(RecruitEntity.class, host.player().m_20191_().m_82400_(64.0D), filter::test);
    }

    private List<RecruitEntity> recruits() {
        return recruits(r -> true);
    }

    private List<String> shown() {
        // Text of the open screen in a newly rendered client frame.
        return host.minecraft().renderFrame().screen().shownText();
    }

    private String lastMessage() {
        List<PlayerMessages.Message> all = host.messages();
        // Commands report their outcome as a player message, so assertions read the latest one
        // right after a click.
        return all.get(all.size() - 1).text();
    }

    /** Hold R, switch to the panel, and select every group on it (right-click toggles all). */
    private void openPanelWithAllSelected(String panel) {
        host.pressKey(GROUP_KEY);
        // Three ticks let the menu open before the panel button is clicked.
        host.tick(3);
        host.clickWidget(panel);
        // The right click toggles all groups, so it is sent only when not everything is already
        // selected; a second toggle would clear the selection.
        if (!shown().contains("Selected: All groups selected")) {
            ClientHost.clickAt(5, 5, 1);
        }
        assertTrue(shown().contains("Selected: All groups selected"));
    }

    private void click(String label) {
        host.clickWidget(label);
        // Two ticks carry the command to the server and its effect back before the entities are
        // checked.
        host.tick(2);
    }

    @Test
    void groupOrdersFromTheWorkerPanelReachOnlyWorkers() {
        host.command("/spawnrec");
        // The first three of the ten become farmers, leaving seven combat recruits; the Worker
        // panel counts only the farmers, as 3 / 3.
        List<RecruitEntity> farmers = recruits().subList(0, 3);
        farmers.forEach(r -> r.setRecruitProfession(RecruitProfession.FARMER));
        openPanelWithAllSelected("Worker");
        assertTrue(shown().contains("3 / 3"));
        click("Stay");
        assertTrue(farmers.stream().allMatch(r -> r.getRecruitOrder() == RecruitOrder.STAY));
        // The seven others keep Follow, so Stay from the Worker panel did not reach them.
        assertEquals(7, recruits(r -> r.getRecruitOrder() == RecruitOrder.FOLLOW).size());

        // The player walks off: the guards follow, the workers told to stay keep their place.
        double farmerZ = farmers.get(0).m_20189_();
        // The player moves to z 14.5; after 80 ticks the farmers are within 0.5 of their old z
        // while every other recruit is past z 7.
        host.player().m_6034_(0.5D, 64.0D, 14.5D);
        host.tick(80);
        assertEquals(farmerZ, farmers.get(0).m_20189_(), 0.5D);
        assertTrue(recruits(r -> !farmers.contains(r)).stream().allMatch(r -> r.m_20189_() > 7.0D));

        click("Follow");
        host.tick(80);
        assertTrue(farmers.stream().allMatch(r -> r.getRecruitOrder() == RecruitOrder.FOLLOW && r.m_20189_() > 7.0D));
        click("Work");
        assertTrue(farmers.stream().allMatch(r -> r.getRecruitOrder() == RecruitOrder.WORK));

        // The attack panel's Wander reaches the combat recruits only.
        openPanelWithAllSelected("Attack");
        click("Wander");
        // Wander from the Attack panel reaches the seven combat recruits and leaves the farmers on
        // Work.
        assertEquals(7, recruits(r -> r.getRecruitOrder() == RecruitOrder.WANDER).size());
        assertTrue(farmers.stream().allMatch(r -> r.getRecruitOrder() == RecruitOrder.WORK));
    }

    @Test
    void stanceButtonsSetTheStanceAndKeepTheOrders() {
        host.command("/spawnrec");
        RecruitEntity farmer = recruits().get(0);
        farmer.setRecruitProfession(RecruitProfession.FARMER);
        // The farmer's stance is saved first to show the Attack panel's stance buttons leave it
        // unchanged.
        RecruitCombatStance farmerStance = farmer.getCombatStance();
        openPanelWithAllSelected("Attack");
        // Hold sets the tactical command first, so the checks below can show that Peaceful keeps
        // it and the Follow order.
        click("Hold");
        click("Peaceful");
        List<RecruitEntity> guards = recruits(r -> r != farmer);
        assertTrue(guards.stream().allMatch(r -> r.getCombatStance() == RecruitCombatStance.PEACEFUL));
        assertTrue(guards.stream().allMatch(r -> r.getTacticalCommand() == RecruitTacticalCommand.HOLD_GROUND
                && r.getRecruitOrder() == RecruitOrder.FOLLOW), "the stance keeps order and command");
        assertEquals(farmerStance, farmer.getCombatStance());
        click("War");
        assertTrue(guards.stream().allMatch(r -> r.getCombatStance() == RecruitCombatStance.WAR));
    }

    @Test
    void formationsFromTheButtonsAndTheKeys() {
        host.command("/spawnrec");
        openPanelWithAllSelected("Attack");
        click("Line");
        // The message counts the ten recruits placed in the line.
        assertEquals("Formation: Line (10)", lastMessage());
        assertTrue(recruits().stream().allMatch(r -> r.getFormation() == RecruitFormation.LINE
                && r.getRecruitOrder() == RecruitOrder.STAY));
        host.tick(100);
        // Looking at open ground, the line forms on the player's block, 1.75 apart across the view.
        List<RecruitEntity> line = recruits();
        // On open ground the line lies across the view, so every recruit ends near z 0.5, within
        // 1.5.
        assertTrue(line.stream().allMatch(r -> Math.abs(r.m_20189_() - 0.5D) < 1.5D), "all on the line");
        double minX = line.stream().mapToDouble(RecruitEntity::m_20185_).min().orElseThrow();
        double maxX = line.stream().mapToDouble(RecruitEntity::m_20185_).max().orElseThrow();
        // Ten recruits 1.75 apart leave 9 gaps: 9 × 1.75 = 15.75 between the outermost, within 2.
        assertEquals(9 * 1.75D, maxX - minX, 2.0D);

        // The active formation's button reads Cancel and cancels it.
        assertTrue(shown().contains("Cancel"));
        click("Cancel");
        assertEquals("Formation cancelled: Line", lastMessage());
        assertTrue(recruits().stream().allMatch(r -> r.getFormation() == RecruitFormation.NONE));

        // Loose, then the same button (now Tight) tightens it.
        click("Loose");
        assertTrue(recruits().stream().allMatch(r -> r.getFormation() == RecruitFormation.LOOSE));
        click("Tight");
        assertTrue(recruits().stream().allMatch(r -> r.getFormation() == RecruitFormation.TIGHT));

        // F10 with the menu open, F12 with it closed.
        host.pressKey("key.nortavex.formation_circle");
        host.releaseKey("key.nortavex.formation_circle");
        host.tick(2);
        assertTrue(recruits().stream().allMatch(r -> r.getFormation() == RecruitFormation.CIRCLE));
        // Releasing the group key closes the menu; the next keys are tapped with no screen open.
        host.releaseKey(GROUP_KEY);
        host.tick();
        assertNull(host.minecraft().f_91080_);
        host.tapKey("key.nortavex.formation_break");
        host.tick(2);
        assertEquals("Formation cancelled.", lastMessage());
        assertTrue(recruits().stream().allMatch(r -> r.getFormation() == RecruitFormation.NONE));
        // The line key works with the menu closed, using the selection kept from the menu.
        host.tapKey("key.nortavex.formation_line");
        host.tick(2);
        assertTrue(recruits().stream().allMatch(r -> r.getFormation() == RecruitFormation.LINE));

        // With nothing selected in the menu, the keys only tell the player so.
        host.pressKey(GROUP_KEY);
        host.tick(3);
        // The right click clears the all-groups selection, which the wedge key then finds empty.
        ClientHost.clickAt(5, 5, 1);
        assertTrue(shown().contains("Selected: None selected"));
        host.releaseKey(GROUP_KEY);
        host.tick();
        host.tapKey("key.nortavex.formation_wedge");
        host.tick(2);
        assertEquals("Select at least one group in the R menu first.", lastMessage());
        // The refused wedge key leaves the earlier Line formation in place.
        assertTrue(recruits().stream().allMatch(r -> r.getFormation() == RecruitFormation.LINE));
    }

    @Test
    void tacticalCommandsMoveAndSetTheRecruits() {
        host.command("/spawnrec");
        openPanelWithAllSelected("Attack");
        // Charge: 15 blocks ahead (the player faces +z), spread out, and they get there.
        click("Charge");
        List<RecruitEntity> all = recruits();
        assertTrue(all.stream().allMatch(r -> r.getTacticalCommand() == RecruitTacticalCommand.CHARGE
                && r.getTacticalAnchor() != null && r.getTacticalAnchor().m_123343_() >= 12));
        assertEquals(10, all.stream().map(RecruitEntity::getTacticalAnchor).distinct().count());
        host.tick(100);
        // 100 ticks is the time allowed; each recruit's distance value to its anchor must then be
        // 4.0 or less.
        assertTrue(all.stream().allMatch(r -> r.m_20183_().m_123331_(r.getTacticalAnchor()) <= 4.0D), "arrived");

        // Retreat: 10 blocks behind the player.
        click("Retreat");
        assertTrue(all.stream().allMatch(r -> r.getTacticalCommand() == RecruitTacticalCommand.RETREAT
                && r.getTacticalAnchor().m_123343_() <= -7));
        host.tick(120);
        assertTrue(all.stream().allMatch(r -> r.m_20189_() < -5.0D), "retreated");

        // Fallback: to a rally point round the player's block.
        click("Fallback");
        assertTrue(all.stream().allMatch(r -> r.getTacticalCommand() == RecruitTacticalCommand.FALL_BACK
                && r.getTacticalAnchor().m_123331_(host.player().m_20183_()) <= 9.0D));
        host.tick(120);
        // Falling back brings the recruits from below z -5 back above z -4.
        assertTrue(all.stream().allMatch(r -> r.m_20189_() > -4.0D), "fell back");

        // Hold: each holds its own block.
        click("Hold");
        assertTrue(all.stream().allMatch(r -> r.getTacticalCommand() == RecruitTacticalCommand.HOLD_GROUND
                && r.getTacticalAnchor().equals(r.m_20183_())));

        // Face: everyone turns the way the player looks.
        host.player().m_146922_(90.0F);
        host.tick();
        click("Face Dir.");
        assertEquals("Strategy: Face Direction", lastMessage());
        assertTrue(all.stream().allMatch(r -> Math.abs(r.m_146908_() - 90.0F) < 0.01F));

        // Fire at Will and back (the recruits carry bows), then the weapon mode cycle.
        click("Fire at Will");
        assertTrue(lastMessage().startsWith("Fire at Will: "), lastMessage());
        // Fire at Will sets volley fire, clears hold fire and picks a fire target; the button then
        // reads Hold Fire.
        assertTrue(all.stream().allMatch(r -> r.isVolleyFire() && !r.isHoldFire() && r.getStrategicFireTarget() != null));
        assertTrue(shown().contains("Hold Fire"));
        click("Hold Fire");
        assertEquals("Hold Fire.", lastMessage());
        // Hold Fire also clears the target.
        assertTrue(all.stream().allMatch(r -> r.isHoldFire() && r.getStrategicFireTarget() == null));

        // The mode button shows the current mode and each click moves to the next: Auto to Melee
        // Only, Melee Only to Range Only, and Range Only back to Auto with both flags clear.
        click("Auto");
        assertTrue(all.stream().allMatch(r -> r.isMeleeOnlyStrategy() && !r.isArrowsOnlyStrategy()));
        click("Melee Only");
        assertTrue(all.stream().allMatch(r -> !r.isMeleeOnlyStrategy() && r.isArrowsOnlyStrategy()));
        click("Range Only");
        assertTrue(all.stream().allMatch(r -> !r.isMeleeOnlyStrategy() && !r.isArrowsOnlyStrategy()));

        // Shield Wall: none of these can hold a shield.
        click("Shield Wall");
        assertEquals("No selected Recruit can use a Shield.", lastMessage());
        // None of the ten holds a shield, so the command only reports that and no recruit enters
        // the stance.
        assertTrue(all.stream().noneMatch(RecruitEntity::isShieldWallStance));

        // With nothing selected a command only asks for a selection.
        ClientHost.clickAt(5, 5, 1);
        click("Charge");
        assertEquals("Select at least one group first.", lastMessage());
        // The refused Charge leaves the earlier Hold in place.
        assertTrue(all.stream().allMatch(r -> r.getTacticalCommand() == RecruitTacticalCommand.HOLD_GROUND));
    }

    @Test
    void shieldWallRaisesAndLowersTheShieldsOfFootmen() {
        FactionSavedData factions = FactionSavedData.get(host.server());
        // Dev's new faction gives SuperuserService an id to spawn the three footmen under.
        FactionSavedData.Faction mine = factions.createFaction(host.player().m_20148_(), "Wardens", 0x3366FF,
                new ItemStack(Items.f_42660_), 10);
        SuperuserService.spawn(host.player(), mine.id(), RecruitCombatClass.FOOTMAN, 3, false, false);
        // /spawnrec adds the usual ten, so the stance must pick the three footmen out of thirteen.
        host.command("/spawnrec");
        openPanelWithAllSelected("Attack");
        List<RecruitEntity> footmen = recruits(r -> r.getRecruitCombatClass() == RecruitCombatClass.FOOTMAN);
        assertEquals(3, footmen.size());
        // Their tower shields come from another mod; the player hands them vanilla shields.
        footmen.forEach(r -> r.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_)));
        click("Shield Wall");
        assertEquals("Strategy: Shield Wall", lastMessage());
        assertTrue(footmen.stream().allMatch(RecruitEntity::isShieldWallStance));
        // Counting every recruit in the stance gives 3, so the ten without shields stayed out.
        assertEquals(3, recruits(RecruitEntity::isShieldWallStance).size(), "only the shield users");
        click("Shields Down");
        assertEquals("Strategy: Shield Wall released", lastMessage());
        // Shields Down releases the stance on every recruit.
        assertTrue(recruits().stream().noneMatch(RecruitEntity::isShieldWallStance));
    }

    @Test
    void mountAndDismountTheSelectedRecruits() {
        host.command("/spawnrec");
        openPanelWithAllSelected("Attack");
        click("Mount");
        // With no mount under the crosshair, Mount only answers with a message.
        assertEquals("Point at a mountable entity before using Mount.", lastMessage());

        // A horse under the crosshair takes one recruit; asked again, it is full.
        Horse horse = EntityType.f_20457_.m_20615_(host.level());
        horse.m_7678_(0.5D, 64.0D, 3.0D, 0.0F, 0.0F);
        host.level().m_7967_(horse);
        // The pitch set on the player brings the horse, 3 blocks ahead on z, under the crosshair.
        host.player().m_146926_(20.0F);
        host.tick();
        click("Mount");
        // One recruit takes the horse, and a second Mount finds it full.
        assertEquals(1, horse.m_20197_().size());
        assertTrue(horse.m_20197_().get(0) instanceof RecruitEntity);
        click("Mount");
        assertEquals("That mount is full.", lastMessage());

        click("Dismount");
        // After Dismount the horse carries no rider.
        assertTrue(horse.m_20197_().isEmpty());
        assertTrue(recruits().stream().noneMatch(RecruitEntity::m_20159_));

        // A horse the recruits are too far from.
        Horse far = EntityType.f_20457_.m_20615_(host.level());
        far.m_7678_(0.5D, 64.0D, 33.0D, 0.0F, 0.0F);
        host.level().m_7967_(far);
        // Only the player moves beside the far horse; the recruits stay behind, so the command is
        // refused for distance and nobody mounts.
        host.player().m_6034_(0.5D, 64.0D, 30.5D);
        host.tick();
        click("Mount");
        assertEquals("Selected Recruits must be within 12 blocks of the mount.", lastMessage());
        assertTrue(far.m_20197_().isEmpty());
        assertNotNull(host.minecraft().f_91080_);
        assertFalse(recruits().stream().anyMatch(RecruitEntity::m_20159_));
    }
}
