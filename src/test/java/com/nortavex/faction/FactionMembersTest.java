/*
 * Drives the faction member screens end to end through the inherited host. Each test sets up
 * factions directly in the saved data with otherFaction, joinFaction, registerOrUpdateUnit and the
 * toggle calls. It then works the client screens by key, button label, list row and popup index,
 * and checks both the screen text and the server-side faction records. Population counts players
 * plus registered units against a cap of 50, so most expected numbers are sums traced from the
 * setup. Member rights come as two flags, expel (canRemoveMembers) and faction access, and the
 * tests check which buttons a member sees and that clicks without a right leave the faction as it
 * was.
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

import com.nortavex.client.screen.FactionDetailScreen;
import com.nortavex.client.screen.FactionListScreen;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.PlayerMessages;

/** F3 list and join, F4 the own-faction view, F5 expel and grant access, F6 invite, F7 permissions. */
class FactionMembersTest extends FactionHostTest {
    /**
     * Dev is the host's own player, and this UUID is what the faction records store for it, so
     * tests can join Dev into other factions directly.
     */
    private UUID dev() {
        return host.player().m_20148_();
    }

    @Test
    void listAndJoinAnotherFaction() {
        // Bob owns Bobland and is logged in, which gives the joined view a second player and a
        // leader row.
        ServerPlayer bob = host.logInOther("Bob");
        FactionSavedData.Faction bobland = otherFaction(bob.m_20148_(), "Bobland", 0x3AB3DA);
        // Carolia has a random owner id and no logged-in player; it is there only to be filtered
        // out by the search.
        otherFaction(UUID.randomUUID(), "Carolia", 0xB02E26);
        // /spawnrec gives Dev ten recruits before joining, which is where NPCs: 10 and the
        // population of 12 (Bob, Dev and ten units) come from.
        host.command("/spawnrec");

        pressFactionKey();
        clickButton("List of Faction");
        assertInstanceOf(FactionListScreen.class, screen());
        assertTrue(screenText().containsAll(List.of("Bobland", "Carolia")));
        // Join is inactive until a row is picked, so clickButton returns false and nothing is
        // sent.
        assertFalse(clickButton("Join"), "Join waits for a selected faction");

        // The search needs a tick to filter the list; "land" matches Bobland but not Carolia,
        // leaving Bobland as row 0.
        host.typeInto("Search Factions", "land");
        host.tick();
        assertFalse(screenText().contains("Carolia"));
        listRow(0);
        assertTrue(clickButton("Join"));

        assertTrue(chat().contains("Joined Faction: Bobland"));
        assertSame(bobland, ownFaction());
        assertInstanceOf(FactionDetailScreen.class, screen());
        List<String> view = screenText();
        // The player's ten recruits come along as units, in Bobland's unit colour.
        assertTrue(view.containsAll(List.of("Bobland", "Population: 12 / 50", "Players: 2", "NPCs: 10", "Dev", "Lv 0 Member", "Back")));
        assertEquals(0x3AB3DA, recruits().get(0).getFactionUnitColor());
        // A plain member gets neither the leader's buttons nor Diplomacy.
        assertFalse(view.contains("Manage") || view.contains("Delete") || view.contains("Permission") || view.contains("Diplomacy"));
    }

    @Test
    void joinIsRefusedWhenTheFactionIsFullCountingItsUnits() {
        // With a random owner id, only the owner and the units count toward Bobland: 1 + 48 = 49
        // of 50, so the list still enables Join for row 0.
        FactionSavedData.Faction bobland = otherFaction(UUID.randomUUID(), "Bobland", 0x3AB3DA);
        for (int i = 0; i < 48; i++) {
            data().registerOrUpdateUnit(bobland.id(), UUID.randomUUID(), bobland.ownerId(), "Guard", 1, "Guard");
        }
        pressFactionKey();
        clickButton("List of Faction");
        listRow(0);

        // The list showed 49 / 50; a recruit joins before the click.
        data().registerOrUpdateUnit(bobland.id(), UUID.randomUUID(), bobland.ownerId(), "Guard", 1, "Guard");
        // The click goes through because the button was active in the drawn list, so the refusal
        // has to come from the check made at join time.
        assertTrue(clickButton("Join"));
        // Dev stays factionless, and the count stays at 50 because Dev was never added.
        assertEquals(List.of("That Faction is full."), actionBar());
        assertNull(ownFaction());
        assertEquals(50, bobland.populationCount());

        // The fresh list it answers with keeps Join inactive for the full faction.
        assertInstanceOf(FactionListScreen.class, screen());
        // The fresh list shows Bobland at 50 of 50, so Join stays greyed and clickButton returns
        // false.
        listRow(0);
        assertFalse(clickButton("Join"));
    }

    @Test
    void ownFactionViewShowsLeaderPopulationAndMembers() {
        createOwnFaction("Alpha");
        // Zed is a bare id made from a fixed name with no logged-in player; its row reads Lv --
        // where the online Dev shows a level, yet it still counts in Players: 2.
        data().joinFaction(ownFaction().id(), UUID.nameUUIDFromBytes("Zed".getBytes()));
        openOwnView();

        assertInstanceOf(FactionDetailScreen.class, screen());
        List<String> view = screenText();
        assertEquals("Alpha", view.get(0));
        assertTrue(view.containsAll(List.of("Leader:", "Population: 2 / 50", "Players: 2", "NPCs: 0",
                "Dev", "Lv 0 Emperor", "Lv -- Member", "Diplomacy", "Permission", "Delete", "Manage")));
        // The leader row comes first, then the other members.
        assertTrue(view.indexOf("Lv 0 Emperor") < view.indexOf("Lv -- Member"));
    }

    @Test
    void grantAccessAndExpelFromTheMemberMenu() {
        ServerPlayer bob = host.logInOther("Bob");
        createOwnFaction("Alpha");
        FactionSavedData.Faction alpha = ownFaction();
        // Bob joins as a plain member and owns the unit Zorro, so the population is Dev, Bob and
        // Zorro, 3 in all.
        data().joinFaction(alpha.id(), bob.m_20148_());
        data().registerOrUpdateUnit(alpha.id(), UUID.randomUUID(), bob.m_20148_(), "Zorro", 1, "Guard");
        openOwnView();
        assertTrue(screenText().contains("Population: 3 / 50"));

        // memberMenu(row, action): row 1 is Bob under the leader row; action 1 opens Grant Access,
        // action 0 expels and action 2 opens the invite popup.
        memberMenu(1, 1);
        assertTrue(screenText().containsAll(List.of("Grant Access", "Bob", "Expel Member", "Conquer / Diplomacy")));
        // Toggle 0 grants expel and faction access together, and the rank text reads King for that
        // pair.
        accessToggle(0);
        accessSave();
        assertTrue(alpha.canRemoveMembers(bob.m_20148_()) && alpha.canFactionAccess(bob.m_20148_()));
        assertTrue(screenText().contains("Lv 0 King"));

        // Taking Conquer / Diplomacy away also takes Expel Member away.
        memberMenu(1, 1);
        // Toggle 1 clears faction access and the expel right with it; with no rights the rank
        // falls back to Member.
        accessToggle(1);
        accessSave();
        assertFalse(alpha.canRemoveMembers(bob.m_20148_()) || alpha.canFactionAccess(bob.m_20148_()));
        assertTrue(screenText().contains("Lv 0 Member"));

        memberMenu(1, 1);
        // The same toggle again restores faction access alone, which ranks as Duke: access without
        // expel.
        accessToggle(1);
        accessSave();
        assertTrue(alpha.canFactionAccess(bob.m_20148_()) && !alpha.canRemoveMembers(bob.m_20148_()));
        assertTrue(screenText().contains("Lv 0 Duke"));

        // Expelling a player takes their recruits out with them.
        memberMenu(1, 0);
        // Expelling Bob also removes the unit he owns, so the population falls from 3 to 1 rather
        // than 2.
        assertNull(data().getFactionForPlayer(bob.m_20148_()));
        assertEquals(1, alpha.populationCount());
        assertTrue(screenText().contains("Population: 1 / 50"));
    }

    @Test
    void anExpelledRecruitStaysOutOfTheFaction() {
        host.command("/spawnrec");
        FactionSavedData.Faction alpha = createOwnFaction("Alpha");
        // The ten recruits spawned before the faction existed are counted on creation: Dev plus
        // ten makes 11.
        assertTrue(screenText().contains("Population: 11 / 50"));

        // Row 1, the first row under the leader, is a recruit here, so the expel takes units from
        // 10 to 9 and population from 11 to 10.
        memberMenu(1, 0);
        assertEquals(9, alpha.unitMemberCount());
        assertTrue(screenText().contains("Population: 10 / 50"));
        List<Integer> colours = recruits().stream().map(recruit -> recruit.getFactionUnitColor()).toList();
        // A colour of -1 marks a recruit without a faction colour, and exactly one of the ten
        // should carry it.
        assertEquals(1, colours.stream().filter(colour -> colour == -1).count(), "the expelled recruit loses the unit colour");

        // The reload and the following tick make the recruits enter the world again before the
        // unit count is read.
        host.reload();
        host.tick();
        assertEquals(9, ownFaction().unitMemberCount(), "it does not rejoin when it enters the world again");
    }

    @Test
    void onlyMembersWithExpelRightsExpelAndNobodyExpelsTheLeader() {
        ServerPlayer bob = host.logInOther("Bob");
        FactionSavedData.Faction bobland = otherFaction(bob.m_20148_(), "Bobland", 0x3AB3DA);
        UUID carol = host.logInOther("Carol").m_20148_();
        data().joinFaction(bobland.id(), dev());
        data().joinFaction(bobland.id(), carol);
        openOwnView();

        // Rows: Bob (leader), Carol, Dev. A plain member's Expel does nothing.
        memberMenu(1, 0);
        assertTrue(bobland.contains(carol));

        // Bob, as owner, gives Dev the expel right; the view is reopened so its rows and buttons
        // come from a fresh snapshot.
        data().toggleManager(bobland.id(), bob.m_20148_(), dev());
        openOwnView();
        // Row 0 is the leader, and the expel request for it is ignored even from a member who may
        // expel.
        memberMenu(0, 0);
        assertTrue(bobland.contains(bob.m_20148_()), "the leader cannot be expelled");
        memberMenu(1, 0);
        assertFalse(bobland.contains(carol));
        // Only Bob and Dev remain, so population is 2.
        assertTrue(screenText().contains("Population: 2 / 50"));
    }

    @Test
    void inviteAnOnlinePlayerFromTheMemberMenu() {
        ServerPlayer bob = host.logInOther("Bob");
        ServerPlayer carol = host.logInOther("Carol");
        // Carol owns Carolia and so is already in a faction, which leaves Bob as the only player
        // to offer.
        otherFaction(carol.m_20148_(), "Carolia", 0xB02E26);
        createOwnFaction("Alpha");

        // Row 0 is Dev as leader; action 2 on it opens the invite popup.
        memberMenu(0, 2);
        List<String> popup = screenText();
        assertTrue(popup.containsAll(List.of("Invite Player", "Bob", "Invite")));
        assertFalse(popup.contains("Carol"), "players already in a faction are not offered");

        // Index 0 picks Bob, the only player offered, and confirming adds him to Alpha straight
        // away.
        inviteSelect(0);
        inviteConfirm();

        assertSame(ownFaction(), data().getFactionForPlayer(bob.m_20148_()));
        assertTrue(actionBar().contains("Bob joined Alpha."));
        // PlayerMessages keeps what Bob was sent; the first entry is the notice naming the faction
        // and the inviter.
        assertEquals("You were added to the Faction Alpha by Dev.", PlayerMessages.of("Bob").get(0).text());
        assertTrue(screenText().containsAll(List.of("Population: 2 / 50", "Bob", "Lv 0 Member")));

        // Nobody is left to invite.
        memberMenu(0, 2);
        // With Bob in Alpha and Carol in Carolia, no online player is left to offer.
        assertTrue(screenText().contains("No available players online."));
    }

    @Test
    void permissionsPopupSavesTheFactionFlags() {
        createOwnFaction("Alpha");
        FactionSavedData.Faction alpha = ownFaction();

        // Permission is on the own-faction view that createOwnFaction leaves open.
        clickButton("Permission");
        assertTrue(screenText().containsAll(List.of("Faction Permissions", "Disable Break / Place Block",
                "Restricted Allies", "Worker Sharing", "Army Sharing")));
        // The toggles index the four flags in the order listed: 0 block protection, 1 restricted
        // allies, 2 worker sharing, 3 army sharing. From protection on and the rest off, toggling
        // 0, 2 and 3 gives the values asserted below.
        permissionToggle(0);
        permissionToggle(2);
        permissionToggle(3);
        permissionSave();
        assertFalse(alpha.blockProtectionEnabled());
        assertFalse(alpha.restrictedAllies());
        assertTrue(alpha.workerSharing());
        assertTrue(alpha.armySharing());

        // Cancel keeps the saved flags.
        clickButton("Permission");
        permissionToggle(1);
        // origin gives the top-left of the 220 by 154 popup; Cancel is clicked by position at 153,
        // 135 inside it.
        int[] o = origin(220, 154);
        click(o[0] + 153, o[1] + 135);
        // Restricted allies stays false because the toggle of index 1 was dropped by Cancel.
        assertFalse(alpha.restrictedAllies());
    }

    @Test
    void aMemberEditsPermissionsOnlyWithExpelAndDiplomacyRights() {
        ServerPlayer bob = host.logInOther("Bob");
        FactionSavedData.Faction bobland = otherFaction(bob.m_20148_(), "Bobland", 0x3AB3DA);
        data().joinFaction(bobland.id(), dev());
        // Bob gives Dev faction access only, which shows Diplomacy but not Permission.
        data().toggleFactionAccess(bobland.id(), bob.m_20148_(), dev());
        openOwnView();
        assertTrue(screenText().contains("Diplomacy"));
        assertFalse(screenText().contains("Permission"));

        // Adding the expel right makes Permission appear once the view is reopened.
        data().toggleManager(bobland.id(), bob.m_20148_(), dev());
        openOwnView();
        clickButton("Permission");
        permissionToggle(1);
        permissionSave();
        assertTrue(bobland.restrictedAllies());
        // Block protection was not toggled and keeps its default, true.
        assertTrue(bobland.blockProtectionEnabled());
    }
}
