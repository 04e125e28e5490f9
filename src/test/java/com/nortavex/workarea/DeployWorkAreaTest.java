/*
 * Places each kind of work area through the R menu. For each one it checks the saved area's type,
 * the start of the deploy message, and the marker found in a small box around the clicked block.
 * Kinds are spaced 30 blocks apart along x, and fishing is placed separately by looking down at a
 * pond. The second test covers three refusals: no targeted block, fishing over dry ground, and an
 * area that would pass the build height.
 */
package com.nortavex.workarea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortavex.entity.AnimalPenMarkerEntity;
import com.nortavex.entity.FarmMarkerEntity;
import com.nortavex.entity.FishingAreaMarkerEntity;
import com.nortavex.entity.GenericWorkAreaMarkerEntity;
import com.nortavex.entity.LumberAreaMarkerEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** W1: each kind of area is placed from the R menu's Worker panel; its marker appears and a hint is shown. */
class DeployWorkAreaTest extends WorkAreaTestBase {
    @Test
    void eachKindIsPlacedFromTheRMenuAndAnOverlapIsRefused() {
        // Each row holds the menu label, the expected type, the marker class and the required
        // message prefix.
        Object[][] kinds = {
                {"Place Farm", WorkAreaType.FARM, FarmMarkerEntity.class, "Farm Area deployed. Shift + Right Click the Hoe marker"},
                {"Place Animal Pen", WorkAreaType.ANIMAL_PEN, AnimalPenMarkerEntity.class, "Animal Pen deployed."},
                {"Place Plantation", WorkAreaType.LUMBER, LumberAreaMarkerEntity.class, "Plantation deployed."},
                {"Place Kitchen", WorkAreaType.KITCHEN, GenericWorkAreaMarkerEntity.class, "Kitchen Area deployed (5 x 5 x 3)."},
                {"Place Mining", WorkAreaType.MINING, GenericWorkAreaMarkerEntity.class, "Mining Area deployed (8 x 8 x 3)."},
                {"Place Storage", WorkAreaType.STORAGE, GenericWorkAreaMarkerEntity.class, "Storage Area deployed (4 x 5 x 3)."},
                {"Place Home", WorkAreaType.HOME, GenericWorkAreaMarkerEntity.class, "Home deployed."},
                {"Place Upkeep", WorkAreaType.UPKEEP, GenericWorkAreaMarkerEntity.class, "Upkeep Area deployed (4 x 5 x 3)."},
        };
        int x = 0;
        for (Object[] kind : kinds) {
            WorkAreaSavedData.WorkArea area = deploy((String) kind[0], x, 0);
            assertEquals(kind[1], area.type());
            assertTrue(lastMessage().startsWith((String) kind[3]), lastMessage());
            // The marker stands at the clicked block, the area's corner, and serves this area.
            Entity marker = host.level().m_6249_(null, new net.minecraft.world.phys.AABB(new BlockPos(x, 63, 0)).m_82377_(0.5D, 3.0D, 0.5D),
                    e -> ((Class<?>) kind[2]).isInstance(e)).get(0);
            assertEquals(new BlockPos(x, 63, 0), WorkAreaService.farmCornerBlock(area));
            // Only generic markers report an area type, so the other classes are checked by their
            // class alone.
            if (marker instanceof GenericWorkAreaMarkerEntity generic) {
                assertEquals(kind[1], generic.getAreaType());
            }
            x += 30;
        }
        // Fishing aims at the water surface.
        pond(296, 2, 300, 6);
        // Standing above the pond with pitch 40 aims the look at the water; the maxY of 63
        // confirms the area sits on its surface.
        host.player().m_7678_(300.5D, 64.0D, 0.5D, 0.0F, 40.0F);
        host.tick();
        rMenu("Place Fishing");
        assertEquals(WorkAreaType.FISHING, last().type());
        assertEquals(63, last().maxY());
        assertEquals(1, all(FishingAreaMarkerEntity.class).size());
        assertTrue(lastMessage().startsWith("Fishing Area deployed."), lastMessage());

        // The eight table kinds plus fishing make nine areas.
        assertEquals(9, areas().size());
        // Point (4, 4) falls inside the first farm, so the area count and the farm marker count
        // stay unchanged.
        deploy("Place Farm", 4, 4);
        assertEquals("Unable to deploy: work areas cannot overlap, or your area limit was reached.", lastMessage());
        assertEquals(9, areas().size());
        assertEquals(1, all(FarmMarkerEntity.class).size());
    }

    @Test
    void placingNeedsATargetWaterForFishingAndRoomInTheBuildHeight() {
        // Looking at the sky: the client asks for a target and sends nothing.
        host.player().m_7678_(0.5D, 64.0D, 0.5D, 0.0F, -90.0F);
        host.tick();
        rMenu("Place Farm");
        assertEquals("Point at a block before holding R to place a work area.", lastMessage());
        assertTrue(areas().isEmpty());

        // Fishing over dry ground.
        deploy("Place Fishing", 20, 0);
        assertTrue(lastMessage().startsWith("Fishing Area requires at least one connected 3 x 3 water surface"), lastMessage());
        assertTrue(areas().isEmpty());

        // A 9-high Home on a pillar top at y 315 would reach past the build limit.
        host.level().m_7731_(new BlockPos(40, 315, 0), Blocks.f_50069_.m_49966_(), 3);
        // Standing on the pillar and looking straight down targets the block at y 315.
        host.player().m_7678_(40.5D, 316.0D, 0.5D, 0.0F, 90.0F);
        host.tick();
        rMenu("Place Home");
        assertEquals("The work area would be outside the world build height.", lastMessage());
        // When the height check fails, no area is stored and no generic marker is spawned.
        assertNull(last());
        assertTrue(all(GenericWorkAreaMarkerEntity.class).isEmpty());
    }
}
