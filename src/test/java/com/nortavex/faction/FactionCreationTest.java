/*
 * Drives the faction hub and the creation flow through FactionHostTest helpers, which press keys,
 * click labelled widgets and read the last drawn frame. Each test fills the inventory with give
 * before opening the screens, since the creation screen takes the banner by shift-click and Create
 * charges the cost item. The refusal tests check that a rejected Create leaves the saved data, the
 * cost items and the banner slot as they were, and that closing the screen returns a banner still
 * held by the menu.
 */
package com.nortavex.faction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.nortavex.client.screen.FactionCreationScreen;
import com.nortavex.client.screen.FactionDetailScreen;
import com.nortavex.client.screen.FactionHubScreen;
import com.nortavex.client.screen.FactionListScreen;
import com.nortavex.menu.FactionCreationMenu;

import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** F1 the hub from the . key; F2 creating a faction, and its refusals. */
class FactionCreationTest extends FactionHostTest {
    @Test
    void factionKeyOpensTheHub() {
        assertInstanceOf(FactionHubScreen.class, pressFactionKey());
        assertEquals(List.of("Faction", "Create Faction", "List of Faction"), screenText());

        clickButton("List of Faction");
        assertInstanceOf(FactionListScreen.class, screen());
        assertTrue(screenText().contains("No Factions have been created yet."));
        clickButton("Back");
        assertInstanceOf(FactionHubScreen.class, screen());

        // In a faction, the hub's first button leads to the own faction.
        host.closeScreen();
        // The hub is closed first so that createOwnFaction's key press opens it afresh; the second
        // close leaves no screen, so the next key press starts from a clean state.
        createOwnFaction("Alpha");
        host.closeScreen();
        assertNull(screen());
        pressFactionKey();
        // In a faction the Create Faction label is replaced by a second Faction label, which is
        // the one that leads to the detail screen.
        assertEquals(List.of("Faction", "Faction", "List of Faction"), screenText());
        clickButton("Faction");
        assertInstanceOf(FactionDetailScreen.class, screen());
        assertEquals("Alpha", screenText().get(0));
    }

    @Test
    void createFactionFromTheHub() {
        // 25 of the cost item: creation costs 20, so exactly 5 must remain afterwards.
        give(Items.f_42616_, 25);
        give(Items.f_42660_, 1);
        // The padded name checks trimming: the faction is saved as Alpha.
        fillCreationScreen("  Alpha ");
        assertTrue(screenText().contains("Cost: 20 Emeralds"));
        FactionCreationMenu menu = ((FactionCreationScreen) screen()).menu();
        // fillCreationScreen has shift-clicked the banner into the menu's slot, which is why the
        // inventory holds none once Create succeeds.
        assertTrue(menu.getBannerStack().m_150930_(Items.f_42660_));

        assertTrue(clickButton("Create"));

        assertTrue(chat().contains("Faction created: Alpha"));
        assertInstanceOf(FactionDetailScreen.class, screen());
        assertTrue(screenText().containsAll(List.of("Alpha", "Leader:", "Dev", "Population: 1 / 50")));
        FactionSavedData.Faction faction = ownFaction();
        assertEquals("Alpha", faction.name());
        assertTrue(faction.isOwner(host.player().m_20148_()));
        assertEquals(50, faction.memberLimit());
        // 0xFED83D is the colour expected when no colour was chosen on the creation screen.
        assertEquals(0xFED83D, faction.color());
        assertTrue(faction.banner().m_150930_(Items.f_42660_));
        assertTrue(faction.blockProtectionEnabled());
        assertEquals(5, count(Items.f_42616_));
        assertEquals(0, count(Items.f_42660_));
    }

    @Test
    void nameTooShortOrAlreadyTakenIsRefused() {
        // The other faction is written straight into saved data, so its name is taken without a
        // second client.
        otherFaction(UUID.randomUUID(), "Bobland", 0x3AB3DA);
        give(Items.f_42616_, 20);
        give(Items.f_42660_, 1);

        fillCreationScreen(" ab ");
        assertFalse(clickButton("Create"), "two letters after trimming leave Create inactive");
        assertInstanceOf(FactionCreationScreen.class, screen());
        retype("Faction Name", "Emberfall");
        assertInstanceOf(FactionCreationScreen.class, screen(), "E, the inventory key, is typed into the name");

        // BOBLAND differs from Bobland only in case, so the duplicate check ignores case; after
        // the refusal the cost items, faction count and banner slot must be unchanged.
        retype("Faction Name", "BOBLAND");
        assertTrue(clickButton("Create"));
        assertEquals("A Faction with that name already exists.", actionBar().get(actionBar().size() - 1));
        assertNull(ownFaction());
        assertEquals(1, data().getFactions().size());
        assertEquals(20, count(Items.f_42616_));
        assertTrue(((FactionCreationScreen) screen()).menu().getBannerStack().m_150930_(Items.f_42660_));
    }

    @Test
    void tooFewEmeraldsIsRefusedAndTheBannerComesBack() {
        // 19 is one short of the 20 the screen asks for.
        give(Items.f_42616_, 19);
        give(Items.f_42660_, 1);
        fillCreationScreen("Alpha");
        clickButton("Create");

        assertEquals(List.of("You need 20 Emerald(s) to create this Faction."), actionBar());
        assertNull(ownFaction());
        assertEquals(19, count(Items.f_42616_));
        // The banner count is 0 here because it still sits in the menu's slot after the refusal;
        // only closing the screen returns it, one tick later.
        assertEquals(0, count(Items.f_42660_));

        host.closeScreen();
        host.tick();
        assertNull(screen());
        assertEquals(1, count(Items.f_42660_), "closing the screen hands the banner back");
    }
}
