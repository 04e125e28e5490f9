package com.nortavex.workarea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import com.nortavex.client.screen.FarmManagementScreen;
import com.nortavex.entity.FarmMarkerEntity;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitProfession;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** W3: the farm manager, opened by shift + right-clicking the hoe marker. */
class FarmManagerTest extends WorkAreaTestBase {
    private FarmMarkerEntity marker() {
        return all(FarmMarkerEntity.class).get(0);
    }

    @Test
    void farmManagerButtonsDoWhatTheySay() {
        RecruitEntity farmer = recruit(RecruitProfession.FARMER, "Ada", 3.0D, -6.0D);
        recruit(RecruitProfession.LUMBERJACK, "Bob", 4.0D, -6.0D);
        host.player().m_150109_().m_36054_(new ItemStack(Items.f_42404_, 3));
        WorkAreaSavedData.WorkArea farm = deploy("Place Farm", 0, 0);
        assertEquals(Direction.SOUTH, farm.facing());

        openManager(marker());
        assertInstanceOf(FarmManagementScreen.class, screen());
        // The player faces south: Forward moves the farm one block south, Right one block west.
        click("Forward");
        assertEquals(farm.centerZ() + 1, area(farm.id()).centerZ());
        click("Right");
        assertEquals(farm.centerX() - 1, area(farm.id()).centerX());
        assertEquals(new BlockPos(-1, 63, 1), marker().m_20183_().m_7495_().m_7495_());
        click("Left");
        click("Back");
        assertEquals(farm.centerX(), area(farm.id()).centerX());
        assertEquals(farm.centerZ(), area(farm.id()).centerZ());

        // Rotating turns the facing and keeps the marker's corner.
        click("", 1);
        assertEquals(Direction.WEST, area(farm.id()).facing());
        assertEquals(new BlockPos(0, 63, 0), WorkAreaService.farmCornerBlock(area(farm.id())));
        click("", 0);
        assertEquals(Direction.SOUTH, area(farm.id()).facing());

        click("Enable Frame");
        assertTrue(area(farm.id()).hideFrame());

        // Seeds held in the inventory are offered; picking one stores it.
        click("Select Seed");
        assertTrue(labels().contains("Wheat Seeds"));
        assertFalse(labels().contains("Carrot"));
        click("Wheat Seeds");
        assertEquals("minecraft:wheat_seeds", area(farm.id()).selectedSeedId());
        assertTrue(labels().contains("Seed: Wheat Seeds"));

        // Only farmers are offered as workers.
        click("Assign Worker");
        assertTrue(labels().contains("Ada"));
        assertFalse(labels().contains("Bob"));
        click("Ada");
        assertEquals(Set.of(farmer.m_20148_()), area(farm.id()).assignedFarmers());
        assertTrue(labels().contains("Assign Worker (1)"));
        click("All Workers");
        assertTrue(area(farm.id()).allFarmers());
        assertTrue(area(farm.id()).assignedFarmers().isEmpty());

        click("Destroy");
        assertNull(area(farm.id()));
        host.tick();
        assertTrue(all(FarmMarkerEntity.class).isEmpty());
        assertNull(screen());
    }

    @Test
    void farmManagerRefusesWhatItCannotDo() {
        RecruitEntity ada = recruit(RecruitProfession.FARMER, "Ada", 3.0D, -6.0D);
        recruit(RecruitProfession.FARMER, "Cy", 4.0D, -6.0D);
        WorkAreaSavedData.WorkArea farm = deploy("Place Farm", 0, 0);
        deploy("Place Farm", 0, 9);

        // A plain right-click on the marker opens nothing.
        host.player().m_7678_(0.5D, 64.0D, -2.0D, 0.0F, 0.0F);
        host.interact(marker(), false);
        host.tick();
        assertNull(screen());

        host.player().m_150109_().m_36054_(new ItemStack(Items.f_42619_, 1));
        openManager(host.level().m_6249_(null, new net.minecraft.world.phys.AABB(new BlockPos(0, 64, 0)).m_82400_(2.0D),
                FarmMarkerEntity.class::isInstance).get(0));
        // Moving into the next farm is refused and nothing moves.
        click("Forward");
        assertEquals("Farm Area cannot overlap another work area.", lastMessage());
        assertEquals(farm.centerZ(), area(farm.id()).centerZ());

        // A seed that was given away while the list was open is refused.
        click("Select Seed");
        host.player().m_150109_().m_6211_();
        click("Carrot");
        assertEquals("That seed is not available in your inventory.", lastMessage());
        assertEquals("", area(farm.id()).selectedSeedId());

        // With All on, unticking one farmer keeps the others that are here.
        click("Assign Worker");
        click("All Workers");
        click("Cy");
        assertFalse(area(farm.id()).allFarmers());
        assertEquals(Set.of(ada.m_20148_()), area(farm.id()).assignedFarmers());
    }
}
