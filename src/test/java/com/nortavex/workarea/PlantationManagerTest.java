/*
 * Tests the plantation manager from its axe marker: choosing a sapling, toggling options,
 * resizing, moving, rotating, assigning workers and destroying the area. The sapling list is built
 * from the player's inventory, and the server checks that inventory again when a sapling is
 * picked, so clearing the inventory in between gets the pick refused. Results are read from the
 * area record, the plantation config store and the HUD frame.
 */
package com.nortavex.workarea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import com.nortavex.client.screen.LumberAreaManagementScreen;
import com.nortavex.entity.LumberAreaMarkerEntity;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitProfession;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** W5: the plantation manager (LumberAreaManagementData/ActionPacket), opened from the axe marker. */
class PlantationManagerTest extends WorkAreaTestBase {
    /**
     * Uses getOrCreate, so after the area is destroyed this returns a config equal to
     * defaultConfig.
     */
    private LumberAreaConfigSavedData.Config config(int id) {
        return LumberAreaConfigSavedData.get(host.server()).getOrCreate(host.player().m_20148_(), id);
    }

    @Test
    void plantationManagerButtonsDoWhatTheySay() {
        RecruitEntity lena = recruit(RecruitProfession.LUMBERJACK, "Lena", 3.0D, -6.0D);
        // Four of one item go into the inventory before the manager opens, because the sapling
        // list only shows what the player carries.
        host.player().m_150109_().m_36054_(new ItemStack(Items.f_42799_, 4));
        WorkAreaSavedData.WorkArea plantation = deploy("Place Plantation", 0, 0);
        openManager(all(LumberAreaMarkerEntity.class).get(0));
        assertInstanceOf(LumberAreaManagementScreen.class, screen());

        // Only saplings the player carries are offered.
        click("Select Sapling");
        assertTrue(labels().contains("Oak Sapling"));
        assertFalse(labels().contains("Birch Sapling"));
        click("Oak Sapling");
        // The choice is stored on the area as its registry id.
        assertEquals("minecraft:oak_sapling", area(plantation.id()).selectedSeedId());
        // The selection button now names the chosen sapling.
        assertTrue(labels().contains("Sapling: Oak Sapling"));

        click("Replant");
        click("Shear Leaves");
        click("Stripped Log");
        // After one click on each option the stored config reads (false, true, true).
        assertEquals(new LumberAreaConfigSavedData.Config(false, true, true), config(plantation.id()));

        // Length grows along the facing (south) by 2, width across it; the marker's corner stays.
        click("+", 0);
        click("+", 1);
        // Plantation sizes move in steps of 2, so both sides grow from 9 to 11.
        assertEquals(11, area(plantation.id()).sizeZ());
        assertEquals(11, area(plantation.id()).sizeX());
        assertEquals(new BlockPos(0, 63, 0), WorkAreaService.farmCornerBlock(area(plantation.id())));
        click("-", 1);
        // One "-" on width brings it back from 11 to 9.
        assertEquals(9, area(plantation.id()).sizeX());

        click("Left");
        // The player faces south, so Left moves the area one block east (x + 1).
        assertEquals(plantation.centerX() + 1, area(plantation.id()).centerX());
        // Index 0 is the rotate-left button; turning left from south gives east.
        click("", 0);
        assertEquals(Direction.EAST, area(plantation.id()).facing());
        click("Enable Frame");
        assertTrue(area(plantation.id()).hideFrame());

        click("Assign Worker");
        click("Lena");
        assertEquals(Set.of(lena.m_20148_()), area(plantation.id()).assignedFarmers());
        click("All Lumberjacks");
        assertTrue(area(plantation.id()).allFarmers());

        click("Destroy");
        assertNull(area(plantation.id()));
        host.tick();
        assertTrue(all(LumberAreaMarkerEntity.class).isEmpty());
        assertNull(screen());
        // Destroy also drops the stored config, so getOrCreate hands back the default.
        assertEquals(LumberAreaConfigSavedData.defaultConfig(), config(plantation.id()));
    }

    @Test
    void aSaplingGivenAwayIsRefusedAndTheHudNamesTheTrees() {
        host.player().m_150109_().m_36054_(new ItemStack(Items.f_41826_, 4));
        WorkAreaSavedData.WorkArea plantation = deploy("Place Plantation", 0, 0);
        openManager(all(LumberAreaMarkerEntity.class).get(0));
        click("Select Sapling");
        // The inventory is emptied after the list is built but before the pick, so the click
        // itself has to be refused.
        host.player().m_150109_().m_6211_();
        click("Jungle Sapling");
        assertEquals("That sapling is not available in your inventory.", lastMessage());
        // The refused pick stores nothing.
        assertEquals("", area(plantation.id()).selectedSeedId());

        host.closeScreen();
        // With the item back in the inventory, the same pick goes through.
        host.player().m_150109_().m_36054_(new ItemStack(Items.f_41826_, 4));
        openManager(all(LumberAreaMarkerEntity.class).get(0));
        click("Select Sapling");
        click("Jungle Sapling");
        host.closeScreen();
        LumberAreaMarkerEntity marker = all(LumberAreaMarkerEntity.class).get(0);
        host.player().m_7678_(0.5D, 64.0D, -3.5D, 0.0F, 0.0F);
        lookAt(marker.m_20182_().m_82520_(0.0D, 0.22D, 0.0D));
        // The HUD names the tree kind that the selected sapling grows.
        assertTrue(host.minecraft().lastFrame().hud().shownText().contains("Trees : Jungle Wood"));
    }
}
