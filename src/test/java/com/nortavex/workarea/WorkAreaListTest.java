/*
 * Tests the Manage Areas list screen, reached through the R menu. Row buttons select an area, and
 * the shared buttons move, resize, rotate, hide the frame of or delete the selected area. The
 * selected row is the one shown inactive, which labels() marks with " (off)". Changes are checked
 * in the saved data, and refusals through the player's last message.
 */
package com.nortavex.workarea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortavex.client.screen.WorkAreaManagementScreen;
import com.nortavex.entity.FarmMarkerEntity;

import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

/** W9: R > Worker > Manage Areas (ClientWorkAreaTarget.openWorkAreaManager) lists the areas; its buttons send ModifyWorkAreaPacket. */
class WorkAreaListTest extends WorkAreaTestBase {
    @Test
    void theListMovesResizesRotatesAndDeletesAreas() {
        WorkAreaSavedData.WorkArea farm = deploy("Place Farm", 0, 0);
        WorkAreaSavedData.WorkArea plantation = deploy("Place Plantation", 20, 0);
        rMenu("Manage Areas");
        assertInstanceOf(WorkAreaManagementScreen.class, screen());
        // The last area is selected; its row is the one that cannot be clicked.
        assertTrue(labels().contains("Plantation #2 (off)"));
        assertTrue(labels().contains("Farm Area #1"));

        // A plantation can be resized (by 2, round the marker's corner); Forward follows its facing (south).
        click("X +");
        // The resize buttons step by 2: 9 becomes 11, and one "Z -" returns 11 to 9.
        assertEquals(11, area(plantation.id()).sizeX());
        click("Z +");
        assertEquals(11, area(plantation.id()).sizeZ());
        click("Z -");
        assertEquals(9, area(plantation.id()).sizeZ());
        click("Forward");
        assertEquals(plantation.centerZ() + 1, area(plantation.id()).centerZ());
        // Index 1 is rotate right; from south that gives west.
        click("", 1);
        assertEquals(Direction.WEST, area(plantation.id()).facing());
        click("Enable Frame");
        assertTrue(area(plantation.id()).hideFrame());
        // Unlike Destroy in a manager, these buttons leave the list open.
        assertInstanceOf(WorkAreaManagementScreen.class, screen());

        // A farm has no resize buttons.
        click("Farm Area #1");
        // Clicking a row selects it, and the resize buttons then disappear because the farm cannot
        // be resized.
        assertEquals(farm.id(), ((WorkAreaManagementScreen) screen()).getSelectedAreaId());
        assertFalse(labels().contains("X +"));
        click("Delete");
        assertNull(area(farm.id()));
        assertEquals("Work area removed.", lastMessage());
        // The tick removes the marker and refreshes the list, and the plantation becomes the
        // selected row again.
        host.tick();
        assertTrue(all(FarmMarkerEntity.class).isEmpty());
        assertFalse(labels().contains("Farm Area #1"));
        assertTrue(labels().contains("Plantation #2 (off)"));
    }

    @Test
    void theListRefusesOverlapsAndShowsWhenEmpty() {
        rMenu("Manage Areas");
        // The empty message is read from the rendered screen frame, since there are no rows to
        // label.
        assertTrue(host.minecraft().lastFrame().screen().shownText().contains("No work areas deployed in this dimension."));
        host.closeScreen();

        WorkAreaSavedData.WorkArea farm = deploy("Place Farm", 0, 0);
        // A second farm 9 blocks south; the test expects one step Forward for the first farm to
        // collide with it.
        deploy("Place Farm", 0, 9);
        rMenu("Manage Areas");
        click("Farm Area #1");
        click("Forward");
        assertEquals("That adjustment would overlap another work area.", lastMessage());
        // A refused move leaves the center unchanged.
        assertEquals(farm.centerZ(), area(farm.id()).centerZ());
    }
}
