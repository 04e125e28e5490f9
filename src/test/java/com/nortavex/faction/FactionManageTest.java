/*
 * Covers the manage screen and disbanding, reading results from FactionSavedData and the player's
 * inventory as well as from the drawn screen. Parts without labels are clicked at offsets from
 * manageOrigin, the top-left of the 266x292 panel centred on screen, so the numbers hold for any
 * window size. The disband test seeds a member, a war relation and a territory directly in saved
 * data before opening the own view, then checks that each is cleared.
 */
package com.nortavex.faction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.nortavex.client.screen.FactionDetailScreen;
import com.nortavex.client.screen.FactionDisbandConfirmScreen;
import com.nortavex.client.screen.FactionHubScreen;
import com.nortavex.client.screen.FactionManageScreen;
import com.nortavex.entity.RecruitEntity;

import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** F8 manage (member limit, settings, banner) and F9 disband. */
class FactionManageTest extends FactionHostTest {
    /**
     * The label clickButton matches; each accepted click raises the member limit by 10.
     */
    private static final String UPGRADE = "Increase Population +10";

    /** The manage screen (266x292): its origin. */
    private int[] manageOrigin() {
        return origin(266, 292);
    }

    private List<List<String>> upgradeTooltip() {
        int[] o = manageOrigin();
        // This point lies over the upgrade button, so the tooltip shows the cost of the next
        // upgrade.
        return tooltipsAt(o[0] + 100, o[1] + 115);
    }

    @Test
    void manageRaisesTheMemberLimitForRisingEmeraldCosts() {
        createOwnFaction("Alpha");
        clickButton("Manage");
        assertInstanceOf(FactionManageScreen.class, screen());
        assertTrue(screenText().contains("Population: 1 / 50"));
        assertEquals(List.of(List.of("Cost: 10 Emerald(s)")), upgradeTooltip());

        // Costs rise by 5 per upgrade: with 30 items, paying 10 leaves 20, paying 15 leaves 5, and
        // the third upgrade's 20 is refused.
        give(Items.f_42616_, 30);
        clickButton(UPGRADE);
        assertEquals(60, ownFaction().memberLimit());
        assertEquals(20, count(Items.f_42616_));
        assertTrue(screenText().contains("Population: 1 / 60"));
        assertEquals(List.of(List.of("Cost: 15 Emerald(s)")), upgradeTooltip());

        clickButton(UPGRADE);
        assertEquals(70, ownFaction().memberLimit());
        assertEquals(5, count(Items.f_42616_));

        clickButton(UPGRADE);
        // The action bar holds only this message because messages are cleared before each test and
        // the two paid upgrades sent none there.
        assertEquals(List.of("You need 20 Emerald(s) for this upgrade."), actionBar());
        assertEquals(70, ownFaction().memberLimit());
        assertEquals(5, count(Items.f_42616_));
    }

    @Test
    void manageSavesNameColoursAndBanner() {
        host.command("/spawnrec");
        createOwnFaction("Alpha");
        otherFaction(UUID.randomUUID(), "Bobland", 0x3AB3DA);
        give(Items.f_42727_, 1);
        clickButton("Manage");
        int[] o = manageOrigin();

        // Faction colour tile, then palette entry 3 (0x3AB3DA); unit colour tile, then entry 14 (0xB02E26).
        click(o[0] + 160, o[1] + 74);
        // Palette cells are 13 pixels apart after a 3-pixel inset, and +5 reaches a cell's centre:
        // entry 3 is column 3 of the first row, at x = 105 + 3 + 39 + 5 = 152.
        click(o[0] + 105 + 3 + 3 * 13 + 5, o[1] + 85 + 3 + 5);
        click(o[0] + 241, o[1] + 74);
        // Entry 14 lands in row 1, column 6 of this second palette, so its rows hold 8 entries; y
        // adds one 13-pixel row.
        click(o[0] + 148 + 3 + 6 * 13 + 5, o[1] + 85 + 3 + 13 + 5);
        shiftClickSlotWith(Items.f_42727_);
        retype("Faction Name", "Redmark");
        clickButton("Save");

        FactionSavedData.Faction faction = ownFaction();
        assertEquals("Redmark", faction.name());
        assertEquals(0x3AB3DA, faction.color());
        assertEquals(0xB02E26, faction.unitColor());
        assertTrue(faction.banner().m_150930_(Items.f_42727_));
        assertEquals(0, count(Items.f_42727_));
        assertEquals(1, count(Items.f_42660_), "the replaced white banner goes back to the leader");
        for (RecruitEntity recruit : recruits()) {
            assertEquals(0xB02E26, recruit.getFactionUnitColor(), "recruits take the new unit colour");
        }

        // A taken name is refused; a name under three letters is not sent at all.
        retype("Faction Name", "bobland");
        clickButton("Save");
        assertEquals("Faction name is already used or the update was rejected.", actionBar().get(actionBar().size() - 1));
        retype("Faction Name", "Xy");
        clickButton("Save");
        // The size stays 1 because the rejected Xy produced no action-bar message, so only the
        // duplicate refusal is recorded.
        assertEquals(1, actionBar().size());
        // faction was read before the rejected saves, so its name still reading Redmark shows
        // neither save changed the object.
        assertEquals("Redmark", faction.name());

        clickButton("Back");
        assertInstanceOf(FactionDetailScreen.class, screen());
        assertEquals("Redmark", screenText().get(0));
    }

    @Test
    void disbandFromTheOwnViewFreesMembersTerritoryAndRelations() {
        // A fixed id for a member who has no client and exists only in saved data.
        UUID bob = UUID.nameUUIDFromBytes("Bob".getBytes());
        FactionSavedData.Faction carolia = otherFaction(UUID.randomUUID(), "Carolia", 0xB02E26);
        createOwnFaction("Alpha");
        FactionSavedData.Faction alpha = ownFaction();
        data().joinFaction(alpha.id(), bob);
        data().setRelation(alpha.id(), host.player().m_20148_(), carolia.id(), FactionRelation.WAR);
        data().createTerritory(alpha.id(), host.player().m_20148_(), OVERWORLD, 0, 0);
        openOwnView();

        clickButton("Delete");
        assertInstanceOf(FactionDisbandConfirmScreen.class, screen());
        assertTrue(screenText().contains("Disband Alpha?"));
        clickButton("Cancel");
        assertInstanceOf(FactionDetailScreen.class, screen());
        // Identity comparison: Cancel must leave the very same Faction object in saved data, not a
        // recreated one.
        assertTrue(alpha == ownFaction());

        clickButton("Delete");
        clickButton("Disband");
        assertTrue(chat().contains("Faction disbanded: Alpha"));
        assertInstanceOf(FactionHubScreen.class, screen());
        assertTrue(screenText().contains("Create Faction"));
        assertNull(ownFaction());
        assertNull(data().getFactionForPlayer(bob));
        assertNull(data().getTerritoryOwner(OVERWORLD, 0, 0));
        // The war was set by Alpha's leader, yet Carolia's own record of Alpha is read here; it
        // must be NEUTRAL once Alpha is gone.
        assertEquals(FactionRelation.NEUTRAL, carolia.relationTo(alpha.id()));
        assertFalse(data().getFactions().contains(alpha));
    }
}
