/*
 * Drives the animal pen screen through its button labels. Each result is read back from two saved
 * stores: the work area, for size, position, facing, frame and workers, and a per-player, per-area
 * pen config, for the animal, the limit and the toggles. The first test uses each button once and
 * then destroys the pen. The second probes the limits: size 9 to 18, an animal limit of 24, a
 * product-less animal, and overlap with a farm.
 */
package com.nortavex.workarea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import com.nortavex.client.screen.AnimalPenManagementScreen;
import com.nortavex.entity.AnimalPenMarkerEntity;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitProfession;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

/** W4: the animal pen manager, opened by shift + right-clicking the lead marker. */
class AnimalPenManagerTest extends WorkAreaTestBase {
    private AnimalPenConfigSavedData.Config config(int id) {
        // getOrCreate means a removed pen reads back as a fresh config, which the final default
        // check relies on.
        return AnimalPenConfigSavedData.get(host.server()).getOrCreate(host.player().m_20148_(), id);
    }

    @Test
    void animalPenManagerButtonsDoWhatTheySay() {
        RecruitEntity dora = recruit(RecruitProfession.ANIMAL_FARMER, "Dora", 3.0D, -6.0D);
        WorkAreaSavedData.WorkArea pen = deploy("Place Animal Pen", 0, 0);
        openManager(all(AnimalPenMarkerEntity.class).get(0));
        assertInstanceOf(AnimalPenManagementScreen.class, screen());

        click("Animal: Cow");
        click("Sheep");
        assertEquals("sheep", config(pen.id()).selectedAnimalId());
        assertTrue(labels().contains("Shear"));

        // The third "+" and "-" are Max Animal's (after Extend and Widen).
        click("+", 2);
        assertEquals(11, config(pen.id()).maxAnimals());
        assertTrue(labels().contains("Max Animal: 11 (off)"));
        click("-", 2);
        assertEquals(10, config(pen.id()).maxAnimals());

        click("Breed");
        click("Slaughter");
        click("Shear");
        // Record equality checks all five fields at once, after Breed, Slaughter and Shear were
        // each clicked once.
        assertEquals(new AnimalPenConfigSavedData.Config("sheep", 10, false, true, true), config(pen.id()));

        // Extend grows along the facing (south), Widen across it; the marker's corner stays.
        click("+", 0);
        click("+", 1);
        // Sizes move in steps of two: the starting 9 becomes 11 on both axes, and one "-" on
        // Extend then returns z to 9.
        assertEquals(11, area(pen.id()).sizeZ());
        assertEquals(11, area(pen.id()).sizeX());
        assertEquals(new BlockPos(0, 63, 0), WorkAreaService.farmCornerBlock(area(pen.id())));
        click("-", 0);
        assertEquals(9, area(pen.id()).sizeZ());

        click("Forward");
        assertEquals(pen.centerZ() + 1, area(pen.id()).centerZ());
        // The rotate button has an empty label, so it is found as the second unlabelled button.
        click("", 1);
        assertEquals(Direction.WEST, area(pen.id()).facing());
        click("Enable Frame");
        assertTrue(area(pen.id()).hideFrame());

        click("Assign Worker");
        click("Dora");
        assertEquals(Set.of(dora.m_20148_()), area(pen.id()).assignedFarmers());
        click("All Animal Farmers");
        assertTrue(area(pen.id()).allFarmers());

        click("Destroy");
        assertNull(area(pen.id()));
        host.tick();
        // The area record is gone at once, but the marker entity disappears only after a tick.
        assertTrue(all(AnimalPenMarkerEntity.class).isEmpty());
        assertNull(screen());
        // The pen's settings went with it.
        assertEquals(AnimalPenConfigSavedData.defaultConfig(), config(pen.id()));
    }

    @Test
    void animalPenLimits() {
        WorkAreaSavedData.WorkArea pen = deploy("Place Animal Pen", 0, 0);
        openManager(all(AnimalPenMarkerEntity.class).get(0));

        // Sizes stay within 9..18: at 9 the "-" is off, and the fifth Extend stops at 18.
        assertTrue(labels().subList(0, labels().indexOf("+")).contains("- (off)"));
        for (int i = 0; i < 5; i++) {
            click("+", 0);
        }
        assertEquals(18, area(pen.id()).sizeZ());
        assertTrue(labels().contains("+ (off)"));

        // Max Animal stops at the optimizer's 24, and says so.
        for (int i = 0; i < 14; i++) {
            // Fourteen clicks take the limit from 10 to exactly 24; one more changes nothing and
            // sends the message.
            click("+", 2);
        }
        assertEquals(24, config(pen.id()).maxAnimals());
        click("+", 2);
        assertEquals("Animal Pen Max Animal is limited to 24 by the server optimizer.", lastMessage());
        assertEquals(24, config(pen.id()).maxAnimals());

        // A pig has no product: its toggle is off.
        click("Animal: Cow");
        click("Pig");
        assertTrue(labels().contains("No Product (off)"));
        assertFalse(config(pen.id()).product());

        // A pen grown into its neighbour is refused.
        host.closeScreen();
        deploy("Place Farm", -10, 0);
        openManager(all(AnimalPenMarkerEntity.class).get(0));
        // The farm at x -10 borders the pen, so widening is refused and sizeX stays at 9.
        click("+", 1);
        assertEquals("Animal Pen cannot overlap another work area.", lastMessage());
        assertEquals(9, area(pen.id()).sizeX());
    }
}
