package com.nortavex.workarea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import com.nortavex.client.screen.FishingAreaManagementScreen;
import com.nortavex.entity.FishingAreaMarkerEntity;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitProfession;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

/** W6: the fishing manager, opened from the fishing-rod marker; the area must keep a 3 x 3 of water. */
class FishingManagerTest extends WorkAreaTestBase {
    @Test
    void fishingManagerButtonsDoWhatTheySayAndKeepTheWater() {
        RecruitEntity finn = recruit(RecruitProfession.FISHERMAN, "Finn", 3.0D, -6.0D);
        // A 5 x 5 pond around the clicked water; the area runs south and west of it, over 3 x 3 of it.
        pond(-2, -2, 2, 2);
        WorkAreaSavedData.WorkArea fishing = deploy("Place Fishing", 0, 0);
        assertEquals(63, fishing.maxY());
        // The HUD rates the pond: 9 of 81 surface blocks, 4 deep of 9:
        // round((9/81 * 0.55 + 4/9 * 0.45) * 25) = 7 %.
        FishingAreaMarkerEntity marker = all(FishingAreaMarkerEntity.class).get(0);
        host.player().m_7678_(0.5D, 64.0D, -3.5D, 0.0F, 0.0F);
        lookAt(marker.m_20182_().m_82520_(0.0D, 0.22D, 0.0D));
        assertEquals(List.of("Fishing Area", "Work Area : 9 x 9 x -9", "Worker assigned : None", "Luck Bonus : 7%", "Lure Bonus : 7%"),
                host.minecraft().lastFrame().hud().shownText());

        openManager(marker);
        assertInstanceOf(FishingAreaManagementScreen.class, screen());
        // The player faces south. Back (north) and Left (east) keep the pond inside.
        click("Back");
        click("Left");
        assertEquals(fishing.centerZ() - 1, area(fishing.id()).centerZ());
        assertEquals(fishing.centerX() + 1, area(fishing.id()).centerX());
        assertEquals(1, all(FishingAreaMarkerEntity.class).size());
        click("Forward");
        click("Right");
        // One more Right (west) leaves two water columns: refused.
        click("Right");
        assertEquals("Fishing Area must still contain one connected body of water at least 3 x 3.", lastMessage());
        assertEquals(fishing.centerX(), area(fishing.id()).centerX());
        // Turning to the west around the corner keeps another 3 x 3 of the pond.
        click("", 1);
        assertEquals(Direction.WEST, area(fishing.id()).facing());
        assertEquals(new BlockPos(0, 63, 0), WorkAreaService.fishingAreaMarkerBlock(area(fishing.id())));

        click("Enable Frame");
        assertTrue(area(fishing.id()).hideFrame());
        click("Assign Worker");
        click("Finn");
        assertEquals(Set.of(finn.m_20148_()), area(fishing.id()).assignedFarmers());
        click("All Fishermen");
        assertTrue(area(fishing.id()).allFarmers());
        assertFalse(labels().contains("Assign Worker (None)"));

        click("Destroy");
        assertNull(area(fishing.id()));
        host.tick();
        assertTrue(all(FishingAreaMarkerEntity.class).isEmpty());
        assertNull(screen());
        assertEquals(List.of(), areas());
    }
}
