/*
 * Tests a hired soldier re-supplying from an Upkeep Area's chest. Food is split so the soldier
 * keeps eight, the armour goes into its head and chest slots, and the Items.f_42383_ stays behind.
 * Nothing is taken until the Recruit rank is granted on the area's manager screen, and later ticks
 * take no more.
 */
package com.nortavex.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortavex.HostTestBase;
import com.nortavex.entity.RecruitEntity;

import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** W18: soldiers re-supply food and armour from an Upkeep Area their rank may use. */
class UpkeepTest extends HostTestBase {
    private WorkerSetup setup;
    private RecruitEntity soldier;
    private Container chest;

    /** A hired Recruit (it follows the player), and an Upkeep Area with a stocked chest. */
    private void hireSoldierBesideUpkeep(boolean grantRecruitRank) {
        setup = new WorkerSetup(host);
        soldier = setup.hire("Recruit");
        setup.deploy("Place Upkeep", WorkerSetup.STORAGE_TARGET);
        // The rank is granted before the chest is placed, through the marker near
        // WorkerSetup.CHEST; no Work order follows, since the tests only tick.
        if (grantRecruitRank) grantRecruitRank();
        // The stock is 16 of Items.f_42406_, one Items.f_42383_, and the two armour pieces that
        // armoured() looks for.
        chest = setup.chest(WorkerSetup.CHEST, new ItemStack(Items.f_42406_, 16), new ItemStack(Items.f_42383_),
                new ItemStack(Items.f_42468_), new ItemStack(Items.f_42469_));
    }

    private void grantRecruitRank() {
        setup.openManager(WorkerSetup.CHEST);
        setup.click("Recruit");
        host.closeScreen();
    }

    private boolean armoured() {
        // True only once the head and chest slots both hold the chest's armour pieces.
        return soldier.m_6844_(EquipmentSlot.HEAD).m_150930_(Items.f_42468_) && soldier.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42469_);
    }

    @Test
    void soldierTakesFoodAndPutsOnArmourFromTheUpkeepChest() {
        hireSoldierBesideUpkeep(true);
        assertTrue(setup.tickUntil(this::armoured, 200));
        // Eight food in its bag; the chest keeps the rest, and the sword (it has its kit weapons).
        assertEquals(8, WorkerSetup.carried(soldier, Items.f_42406_));
        // The 16 are split evenly: 8 carried and 8 left in the chest.
        assertEquals(8, WorkerSetup.count(chest, Items.f_42406_));
        assertEquals(1, WorkerSetup.count(chest, Items.f_42383_));
        // Both armour pieces have left the chest.
        assertEquals(0, WorkerSetup.count(chest, Items.f_42468_) + WorkerSetup.count(chest, Items.f_42469_));
    }

    @Test
    void onlyAGrantedRankIsServedAndNoMoreThanItLacks() {
        hireSoldierBesideUpkeep(false);
        // For 100 ticks without access nothing may be taken, and the head slot stays empty.
        host.tick(100);
        assertEquals(16, WorkerSetup.count(chest, Items.f_42406_), "the Recruit rank has no access yet");
        assertTrue(soldier.m_6844_(EquipmentSlot.HEAD).m_41619_());

        grantRecruitRank();
        assertTrue(setup.tickUntil(this::armoured, 200));
        // Another 200 ticks after it is armoured check that later visits take nothing beyond the 8
        // it keeps.
        host.tick(200);
        assertEquals(8, WorkerSetup.count(chest, Items.f_42406_), "it keeps eight food, no more");
        assertEquals(1, WorkerSetup.count(chest, Items.f_42383_));
    }
}
