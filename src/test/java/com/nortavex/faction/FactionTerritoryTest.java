/*
 * Tests the diplomacy relation grid and the territory actions of the Conquer map, working the
 * client screens and reading the results back from FactionSavedData. A claim is a 5x5 chunk square
 * around the clicked chunk. It costs items the messages call Emeralds, needs ten faction NPCs and
 * an explored area, and grows one touching chunk at a time, counted against 50 expansions. The
 * helpers reopen the map through the own-faction view so each check reads a fresh snapshot.
 * tooltipOver and active read the widget under a label to show why a button is greyed.
 */
package com.nortavex.faction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.nortavex.client.screen.FactionDiplomacyScreen;
import com.nortavex.entity.RecruitEntity;

import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** F10 diplomacy relations; F11 claiming, expanding and deleting territory on the Conquer map. */
class FactionTerritoryTest extends FactionHostTest {
    /**
     * The point 5 pixels into the labelled widget is surely over it; callers take get(0), the
     * first tooltip's lines.
     */
    private List<List<String>> tooltipOver(String button) {
        var widget = standin.ClientHost.findWidget(button);
        return tooltipsAt(widget.m_252754_() + 5, widget.m_252907_() + 5);
    }

    /** Whether the labelled button is shown active (not greyed out). */
    private boolean active(String button) {
        return standin.ClientHost.findWidget(button).f_93623_;
    }

    /** A faction of the player's with the ten recruits /spawnrec gives, on the Conquer tab. */
    private FactionSavedData.Faction factionOnTheConquerMap() {
        // The faction is made before /spawnrec here, and the tick lets the new recruits register
        // as units, giving the ten NPCs a claim needs.
        createOwnFaction("Alpha");
        host.command("/spawnrec");
        host.tick();
        openConquerMap();
        return ownFaction();
    }

    /** . key, Faction, Diplomacy, Conquer: the map from a fresh snapshot. */
    private void openConquerMap() {
        openOwnView();
        clickButton("Diplomacy");
        clickButton("Conquer");
    }

    @Test
    void diplomacySetsRelationsOnBothSides() {
        FactionSavedData.Faction bobland = otherFaction(UUID.randomUUID(), "Bobland", 0x3AB3DA);
        FactionSavedData.Faction carolia = otherFaction(UUID.randomUUID(), "Carolia", 0xB02E26);
        FactionSavedData.Faction alpha = createOwnFaction("Alpha");

        clickButton("Diplomacy");
        assertInstanceOf(FactionDiplomacyScreen.class, screen());
        // Bobland and Carolia fill rows 0 and 1 under the title; Alpha itself is not listed.
        assertEquals(List.of("Diplomacy List of Factions", "Bobland", "Carolia"), screenText().subList(0, 3));

        // relationTile(row, relation) clicks that relation's tile in the row; War set from Alpha
        // is written into both factions' records.
        relationTile(0, FactionRelation.WAR);
        assertEquals(List.of("Bobland relation set to War."), actionBar());
        assertEquals(FactionRelation.WAR, alpha.relationTo(bobland.id()));
        assertEquals(FactionRelation.WAR, bobland.relationTo(alpha.id()));

        relationTile(1, FactionRelation.FRIENDLY);
        assertEquals(FactionRelation.FRIENDLY, carolia.relationTo(alpha.id()));
        // Setting Bobland back to Neutral leaves Carolia's Friendly untouched.
        relationTile(0, FactionRelation.NEUTRAL);
        assertEquals(FactionRelation.NEUTRAL, bobland.relationTo(alpha.id()));
        assertEquals(FactionRelation.FRIENDLY, alpha.relationTo(carolia.id()));
        // Tile index 2 in row 0 is the War tile, so its tooltip gives the War description.
        assertEquals(List.of(List.of("War: hostile Faction entities")), tooltipsAt(relationTileX(2), relationTileY(0)));
    }

    private int relationTileX(int tile) {
        // Tiles sit 24 pixels apart from x 205 in the 300 by 360 screen, plus 10 to land inside
        // one; tile 2 is at origin x + 205 + 48 + 10 = origin x + 263.
        return origin(300, 360)[0] + 205 + tile * 24 + 10;
    }

    private int relationTileY(int row) {
        // Rows are 36 pixels apart from y 93, so row 0 is at origin y + 93.
        return origin(300, 360)[1] + 93 + row * 36;
    }

    @Test
    void claimExpandAndDeleteTerritoryFromTheConquerMap() {
        FactionSavedData.Faction alpha = factionOnTheConquerMap();
        assertEquals(10, alpha.unitMemberCount());
        // 64 + 10 + 20 = 94 pays the 64-item claim and two expansions, the first at 10 and the
        // second at 20, leaving 30 after the claim and 0 after both.
        give(Items.f_42616_, 64 + 10 + 20);

        // openChunkMenu takes chunk coordinates; the square around 0,0 spans -2 to 2 on each axis,
        // so -2,2 is an owned corner.
        openChunkMenu(0, 0);
        assertTrue(screenText().contains("Territory"));
        assertTrue(clickButton("Set Territory"));
        assertEquals("Territory established: 5x5 chunks (80x80 blocks).", actionBar().get(0));
        assertEquals(25, alpha.territoryChunks().size());
        assertSame(alpha, data().getTerritoryOwner(OVERWORLD, -2, 2));
        assertEquals(30, count(Items.f_42616_));

        // Chunk 3,0 touches the square's edge at x 2, so it can be added; the tooltip counts it as
        // expansion 1 of 50.
        openChunkMenu(3, 0);
        assertEquals(List.of("Expand Territory", "Cost: 10 Emeralds", "Expansion: 1 / 50"),
                tooltipOver("Expand").get(0).subList(0, 3));
        clickButton("Expand");
        // 3,1 touches both the square and the chunk just added and becomes expansion 2.
        openChunkMenu(3, 1);
        clickButton("Expand");
        assertEquals("Territory expanded. 2/50", actionBar().get(actionBar().size() - 1));
        assertSame(alpha, data().getTerritoryOwner(OVERWORLD, 3, 1));
        assertEquals(2, alpha.territoryExpansionCount());
        assertEquals(0, count(Items.f_42616_));

        openChunkMenu(0, 0);
        // Delete removes the square and the expansions, so 3,1 has no owner afterwards.
        clickButton("Delete");
        assertEquals("Faction territory deleted.", actionBar().get(actionBar().size() - 1));
        assertFalse(alpha.hasTerritory());
        assertNull(data().getTerritoryOwner(OVERWORLD, 3, 1));
    }

    @Test
    void claimNeedsTenNpcsEnoughEmeraldsAndAFreeArea() {
        FactionSavedData.Faction alpha = factionOnTheConquerMap();
        // Killing one of the ten recruits leaves 9 units, one short of the ten a claim needs.
        RecruitEntity fallen = recruits().get(0);
        fallen.m_6469_(host.level().m_269111_().m_269341_(), 1000.0F);
        host.tick();
        assertEquals(9, alpha.unitMemberCount(), "a dead recruit no longer counts");
        openConquerMap();
        openChunkMenu(0, 0);
        assertFalse(active("Set Territory"));
        // The tooltip lists each condition with a tick or a cross; the cross marks the missing
        // NPC.
        assertTrue(tooltipOver("Set Territory").get(0).contains("\u2715 Faction NPCs: 9 / 10"), "the greyed button says what is missing");
        clickButton("Set Territory");
        assertFalse(alpha.hasTerritory());

        // A second /spawnrec adds ten more, for 19 of 10 NPCs, while 63 items is one short of the
        // 64 cost.
        host.command("/spawnrec");
        host.tick();
        openConquerMap();
        give(Items.f_42616_, 63);
        openChunkMenu(3, 0);
        assertFalse(active("Set Territory"), "chunks five east are not explored yet");
        openChunkMenu(0, 0);
        assertTrue(active("Set Territory"));
        assertTrue(tooltipOver("Set Territory").get(0).containsAll(List.of("Set Territory \u2014 5x5 chunks",
                "Cost: 64 Emeralds", "\u2713 Faction NPCs: 19 / 10", "\u2713 Explore complete 5x5 area")));
        // The button is active, so the shortfall is caught on the server: the action bar names the
        // cost and no items are taken.
        clickButton("Set Territory");
        assertEquals(List.of("You need 64 Emeralds to establish territory."), actionBar());
        assertFalse(alpha.hasTerritory());
        assertEquals(63, count(Items.f_42616_));

        // Another faction's claim two chunks east overlaps the 5x5 square.
        FactionSavedData.Faction bobland = otherFaction(UUID.randomUUID(), "Bobland", 0x3AB3DA);
        // Bobland's 5x5 centred on chunk 4,0 spans x 2 to 6, so it shares column x 2 with Alpha's
        // would-be square.
        data().createTerritory(bobland.id(), bobland.ownerId(), OVERWORLD, 4, 0);
        openConquerMap();
        openChunkMenu(0, 0);
        assertFalse(active("Set Territory"));
        clickButton("Set Territory");
        // The action bar still holds only the earlier cost message, so the greyed click sent
        // nothing.
        assertEquals(1, actionBar().size());
    }

    @Test
    void aMemberWithFactionAccessExpandsButOnlyTheLeaderDeletes() {
        FactionSavedData.Faction bobland = otherFaction(UUID.randomUUID(), "Bobland", 0x3AB3DA);
        // Bobland's square is centred on chunk 0,0, so the same chunk coordinates as in Alpha's
        // tests apply.
        data().createTerritory(bobland.id(), bobland.ownerId(), OVERWORLD, 0, 0);
        data().joinFaction(bobland.id(), host.player().m_20148_());
        // The owner grants Dev faction access but not the expel right: enough to expand, while
        // Delete stays greyed.
        data().toggleFactionAccess(bobland.id(), bobland.ownerId(), host.player().m_20148_());
        // 10 items pay exactly for a first expansion.
        give(Items.f_42616_, 10);
        openConquerMap();

        openChunkMenu(0, 0);
        assertFalse(active("Delete"));
        clickButton("Delete");
        assertTrue(bobland.hasTerritory());

        openChunkMenu(3, 0);
        clickButton("Expand");
        assertSame(bobland, data().getTerritoryOwner(OVERWORLD, 3, 0));
        assertEquals(0, count(Items.f_42616_), "the member who expands pays");
    }

    @Test
    void expansionGrowsOneConnectedLayerAtATime() {
        FactionSavedData.Faction alpha = factionOnTheConquerMap();
        // The 64 given are spent on the claim, leaving nothing for an expansion.
        give(Items.f_42616_, 64);
        openChunkMenu(0, 0);
        clickButton("Set Territory");

        // Chunk 4,0 is two past the square's edge at x 2; only the next ring, at 3, can be added.
        openChunkMenu(4, 0);
        assertFalse(active("Expand"), "layer 4 waits for layer 3");
        clickButton("Expand");
        // 3,3 meets the square only at its corner 2,2, which does not count as touching.
        openChunkMenu(3, 3);
        assertFalse(active("Expand"), "a corner touching nothing owned");
        openChunkMenu(1, 1);
        assertFalse(active("Expand"), "already owned");
        // Only the claim message is in the action bar, so the three greyed clicks sent nothing.
        assertEquals(1, actionBar().size());

        openChunkMenu(3, 0);
        assertTrue(active("Expand"));
        clickButton("Expand");
        // The active click reaches the server, which refuses for the missing 10 items and leaves
        // the expansion count at 0.
        assertEquals(List.of("You need 10 Emeralds for this expansion."), actionBar().subList(1, 2));
        assertEquals(0, alpha.territoryExpansionCount());
    }
}
