package com.nortavex.workarea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortavex.entity.FarmMarkerEntity;
import com.nortavex.entity.LumberAreaMarkerEntity;

import org.junit.jupiter.api.Test;

/** W8: an area is renamed in its manager's name box (RenameWorkAreaPacket); the HUD and the list show the name. */
class RenameWorkAreaTest extends WorkAreaTestBase {
    @Test
    void renamingShowsTheNameAndABlankNameGivesTheDefaultBack() {
        WorkAreaSavedData.WorkArea farm = deploy("Place Farm", 0, 0);
        FarmMarkerEntity marker = all(FarmMarkerEntity.class).get(0);
        openManager(marker);
        rename("  North Field  ");
        assertEquals("North Field", area(farm.id()).name());
        host.closeScreen();
        host.player().m_7678_(0.5D, 64.0D, -3.5D, 0.0F, 0.0F);
        lookAt(marker.m_20182_().m_82520_(0.0D, 0.25D, 0.0D));
        assertEquals("North Field", host.minecraft().lastFrame().hud().shownText().get(0));
        rMenu("Manage Areas");
        assertTrue(labels().contains("North Field (off)"));

        // From the list: a blank name gives the default back.
        rename("");
        assertEquals("Farm Area #1", area(farm.id()).name());
        assertTrue(labels().contains("Farm Area #1 (off)"));

        // A plantation's old "Lumber Area" name is read as its default.
        host.closeScreen();
        WorkAreaSavedData.WorkArea plantation = deploy("Place Plantation", 20, 0);
        openManager(all(LumberAreaMarkerEntity.class).get(0));
        rename("Lumber Area");
        assertEquals("Plantation #2", area(plantation.id()).name());
    }
}
