/*
 * Drives the generic manager for storage, upkeep, kitchen, home and mining areas from the player's
 * side. Each test places an area through the R menu, opens its manager with openGeneric and clicks
 * buttons by label. It then checks the server's saved data: the area record and the per-area
 * config stores. The base class ticks once after every click, so the request and its reply have
 * both landed before the next assertion. Configs are read through getOrCreate, keyed by the
 * player's id and the area id, so a lookup returns a config even when nothing was saved.
 */
package com.nortavex.workarea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import com.nortavex.client.screen.GenericWorkAreaManagementScreen;
import com.nortavex.entity.GenericWorkAreaMarkerEntity;
import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.group.RecruitGroupIcon;
import com.nortavex.group.RecruitGroupSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** W7: the Storage, Kitchen, Home, Mining and Upkeep manager, opened from the work area marker. */
class GenericManagerTest extends WorkAreaTestBase {
    /**
     * Picks the marker whose getAreaId matches this area, because several markers can be alive at
     * once (the kitchen and the home in one test), and taking the first would open the wrong
     * manager; orElseThrow fails the test if the area has no marker.
     */
    private void openGeneric(WorkAreaSavedData.WorkArea area) {
        openManager(all(GenericWorkAreaMarkerEntity.class).stream().filter(m -> m.getAreaId() == area.id()).findFirst().orElseThrow());
        // Guards the label clicks that follow: they only make sense on the generic screen, not on
        // another manager type.
        assertInstanceOf(GenericWorkAreaManagementScreen.class, screen());
    }

    @Test
    void storageAndUpkeepGrantAccessAndTheSharedButtonsWork() {
        WorkAreaSavedData.WorkArea storage = deploy("Place Storage", 0, 0);
        openGeneric(storage);
        // The storage manager offers no worker assignment at all, so no label may even start with
        // "Assign Worker", whatever suffix it carries.
        assertFalse(labels().stream().anyMatch(l -> l.startsWith("Assign Worker")));
        // The profession buttons toggle: Courier is clicked once and ends allowed, Miner twice and
        // ends refused.
        click("Courier");
        click("Miner");
        click("Miner");
        StorageAreaConfigSavedData.Config config = StorageAreaConfigSavedData.get(host.server()).getOrCreate(host.player().m_20148_(), storage.id());
        assertTrue(config.allows(RecruitProfession.COURIER));
        assertFalse(config.allows(RecruitProfession.MINER));

        // Forward follows the area's own facing (south); rotating swaps 4 x 5 to 5 x 4 round the marker's corner.
        click("Forward");
        // The move is exactly one block.
        assertEquals(storage.centerZ() + 1, area(storage.id()).centerZ());
        click("", 1);
        assertEquals(Direction.WEST, area(storage.id()).facing());
        assertEquals(5, area(storage.id()).sizeX());
        // The corner follows the earlier Forward: it started at the marker's block (0, 63, 0),
        // Forward shifted it to z 1, and the rotation keeps it at (0, 63, 1).
        assertEquals(new BlockPos(0, 63, 1), WorkAreaService.farmCornerBlock(area(storage.id())));
        click("Enable Frame");
        assertTrue(area(storage.id()).hideFrame());
        // Destroy both closes the screen and deletes the area record; the marker entity only goes
        // on the following tick.
        click("Destroy");
        assertNull(screen());
        assertNull(area(storage.id()));
        assertEquals("Work area removed.", lastMessage());
        host.tick();
        assertTrue(all(GenericWorkAreaMarkerEntity.class).isEmpty());

        // The group exists before the upkeep manager opens, so its list includes a "Guards"
        // button.
        RecruitGroupSavedData.get(host.server()).createGroup(host.player().m_20148_(), "Guards", RecruitGroupIcon.SWORD, RecruitGroupSavedData.GroupPanel.ATTACK);
        WorkAreaSavedData.WorkArea upkeep = deploy("Place Upkeep", 20, 0);
        openGeneric(upkeep);
        // Footman adds a combat rank and Guards adds the group; only the group count is checked,
        // since the group's id comes from createGroup.
        click("Footman");
        click("Guards");
        UpkeepAreaConfigSavedData.Config upkeepConfig = UpkeepAreaConfigSavedData.get(host.server()).getOrCreate(host.player().m_20148_(), upkeep.id());
        assertEquals(Set.of(RecruitCombatClass.FOOTMAN), upkeepConfig.allowedRanks());
        assertEquals(1, upkeepConfig.allowedGroups().size());
    }

    @Test
    void kitchenTakesCooksAndHomeTakesAnyone() {
        // Both recruits stand north of the areas; only the cook may be listed for the kitchen.
        RecruitEntity cora = recruit(RecruitProfession.COOK, "Cora", 3.0D, -6.0D);
        RecruitEntity fred = recruit(RecruitProfession.FARMER, "Fred", 4.0D, -6.0D);
        WorkAreaSavedData.WorkArea kitchen = deploy("Place Kitchen", 0, 0);
        openGeneric(kitchen);
        // Each option is clicked once, and the stored config reads (true, true).
        click("Feed Villager");
        click("Wander Food");
        assertEquals(new KitchenAreaConfigSavedData.Config(true, true),
                KitchenAreaConfigSavedData.get(host.server()).getOrCreate(host.player().m_20148_(), kitchen.id()));
        click("Assign Worker");
        // The kitchen's worker list is filtered by profession: the cook appears and the farmer
        // does not.
        assertTrue(labels().contains("Cora (Cook)"));
        assertFalse(labels().contains("Fred (Farmer)"));
        click("Cora (Cook)");
        assertEquals(Set.of(cora.m_20148_()), area(kitchen.id()).assignedFarmers());
        // The screen is closed first because deploy works through the R menu.
        host.closeScreen();

        WorkAreaSavedData.WorkArea home = deploy("Place Home", 20, 0);
        openGeneric(home);
        // The residents' list is always open and lists every profession.
        click("Fred (Farmer)");
        click("Cora (Cook)");
        assertEquals(Set.of(cora.m_20148_(), fred.m_20148_()), area(home.id()).assignedFarmers());
        click("All");
        assertTrue(area(home.id()).allFarmers());
    }

    @Test
    void miningManagerSizesAndOptions() {
        RecruitEntity mo = recruit(RecruitProfession.MINER, "Mo", 3.0D, -6.0D);
        WorkAreaSavedData.WorkArea mine = deploy("Place Mining", 0, 0);
        openGeneric(mine);
        // The three "+" are Extend (along the facing, south), Widen and Raise.
        click("+", 0);
        click("+", 1);
        click("+", 2);
        assertEquals(9, area(mine.id()).sizeZ());
        assertEquals(9, area(mine.id()).sizeX());
        assertEquals(4, area(mine.id()).height());
        assertEquals(new BlockPos(0, 63, 0), WorkAreaService.farmCornerBlock(area(mine.id())));
        // One "-" takes length 9 to 8, so mining sizes move by one block per click.
        click("-", 0);
        assertEquals(8, area(mine.id()).sizeZ());

        // "Block: Cobblestone" opens the block choice and "Stone" picks it, which stores the id
        // minecraft:stone.
        click("Fill Floor");
        click("Block: Cobblestone");
        click("Stone");
        click("Mine Ores");
        click("Preserve Area");
        click("Stairs");
        // With stairs on the height is locked.
        assertTrue(labels().contains("Y Locked (off)"));
        // With the height locked, this "+" leaves the height at 4.
        click("+", 2);
        assertEquals(4, area(mine.id()).height());
        click("Down");
        assertEquals(new MiningAreaConfigSavedData.Config(true, "minecraft:stone", false, false, true, false),
                MiningAreaConfigSavedData.get(host.server()).getOrCreate(host.player().m_20148_(), mine.id()));

        click("Assign Worker");
        click("Mo (Miner)");
        assertEquals(Set.of(mo.m_20148_()), area(mine.id()).assignedFarmers());
        host.closeScreen();
        // With stairs on, the outline is one box per step of the 8-long stairway.
        GenericWorkAreaMarkerEntity marker = all(GenericWorkAreaMarkerEntity.class).get(0);
        host.player().m_7678_(0.5D, 64.0D, -3.5D, 0.0F, 0.0F);
        lookAt(marker.m_20182_().m_82520_(0.0D, 0.22D, 0.0D));
        // 24 outline vertices make one box, as a single farm outline shows, and the 8-long
        // stairway gives 8 boxes: 8 * 24 = 192.
        assertEquals(8 * 24, host.minecraft().lastFrame().vertexCounts().get(net.minecraft.client.renderer.RenderType.m_110504_()));

        // High up, stairs that climb would pass the build limit: refused and left going down.
        host.level().m_7731_(new BlockPos(40, 310, 0), Blocks.f_50069_.m_49966_(), 3);
        // The player stands on the block and looks straight down (pitch 90).
        host.player().m_7678_(40.5D, 311.0D, 0.5D, 0.0F, 90.0F);
        host.tick();
        // rMenu is called directly, because deploy would move the player back to y 64.
        rMenu("Place Mining");
        WorkAreaSavedData.WorkArea high = last();
        // The area's base is the block the player aimed at.
        assertEquals(310, high.baseY());
        openGeneric(high);
        click("Stairs");
        // Clicking Down asks to switch the stairs to climb, and from y 310 that is refused.
        click("Down");
        assertEquals("That stair direction would exceed world build height.", lastMessage());
        // The config keeps stairsDown true, and the button keeps its label.
        assertTrue(MiningAreaConfigSavedData.get(host.server()).getOrCreate(host.player().m_20148_(), high.id()).stairsDown());
        assertTrue(labels().contains("Down"));
    }
}
