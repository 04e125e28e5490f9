/*
 * Drives the superuser panel as a player would: it opens the panel by /superuser or by the key
 * bound to PANEL_KEY, clicks widgets by label, scrolls, and reads the text of a rendered frame.
 * Factions are created directly in FactionSavedData. Each check then reads server state
 * (relations, units, inventory, dropped items) or the last chat message. Most clicks are followed
 * by two ticks before results are read, and the panel keeps its faction choice, count and Max
 * Level toggle between openings.
 */
package com.nortavex.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.nortavex.HostTestBase;
import com.nortavex.client.screen.SuperuserScreen;
import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.faction.FactionRelation;
import com.nortavex.faction.FactionSavedData;
import com.nortavex.registry.ModItems;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import standin.ClientHost;
import standin.PlayerMessages;

/** A2-A5: the superuser panel (/superuser or Z): faction choice, spawning units, all diplomacy, giving items. */
class SuperuserPanelTest extends HostTestBase {
    private static final String PANEL_KEY = "key.nortavex.superuser_panel";

    private FactionSavedData factions() {
        return FactionSavedData.get(host.server());
    }

    private FactionSavedData.Faction faction(UUID owner, String name) {
        // Every test faction gets the same colour 0x808080, the same item and the same last
        // argument 10; only owner and name differ.
        return factions().createFaction(owner, name, 0x808080, new ItemStack(Items.f_42660_), 10);
    }

    private List<String> shown() {
        // Order matters: the title comes first, and spawnUnitsForTheSelectedFaction reads index 1
        // as the unit count.
        return host.minecraft().renderFrame().screen().shownText();
    }

    private String lastMessage() {
        return PlayerMessages.last().text();
    }

    private void openWithZ() {
        host.tapKey(PANEL_KEY);
        host.tick(2);
        // Fails at once if the key opened no SuperuserScreen, so later reads never run against a
        // missing screen.
        assertInstanceOf(SuperuserScreen.class, host.minecraft().f_91080_);
    }

    private void click(String label) {
        host.clickWidget(label);
        host.tick(2);
    }

    private int count(Item item) {
        int total = 0;
        for (int slot = 0; slot < host.player().m_150109_().m_6643_(); slot++) {
            ItemStack stack = host.player().m_150109_().m_8020_(slot);
            // Adds up stack sizes of the item over every slot index from 0 up to m_6643_().
            total += stack.m_150930_(item) ? stack.m_41613_() : 0;
        }
        return total;
    }

    /** Turns the mouse wheel over the rank list until this rank's row is the first shown. */
    private void scrollRanksTo(RecruitCombatClass rank) {
        // Places the mouse on the first "Spawn " button's centre so that the wheel turns go to the
        // rank list.
        AbstractWidget first = host.minecraft().f_91080_.children().stream().map(AbstractWidget.class::cast)
                .filter(w -> w.m_6035_().getString().startsWith("Spawn ")).findFirst().orElseThrow();
        float[] at = first.shownCenter();
        ClientHost.moveMouse(at[0], at[1]);
        // Fourteen +1 notches, more than the eight ranks, bring the list to one end from any
        // earlier offset. Then one -1 notch per rank before the wanted one follows; KNIGHT at
        // index 7 takes seven. The list order here must match the panel's.
        for (int i = 0; i < 14; i++) {
            host.scroll(1.0D);
        }
        for (int i = 0; i < List.of(RecruitCombatClass.RECRUIT, RecruitCombatClass.BOWMAN, RecruitCombatClass.CROSSBOWMAN,
                RecruitCombatClass.FOOTMAN, RecruitCombatClass.LONGBOWMAN, RecruitCombatClass.ENGINEER,
                RecruitCombatClass.HORSE_ARCHER, RecruitCombatClass.KNIGHT).indexOf(rank); i++) {
            host.scroll(-1.0D);
        }
    }

    @Test
    void thePanelOpensFromTheCommandAndTheKeyAndChoosesAFaction() {
        // No factions yet: nothing to spawn for.
        host.command("/superuser");
        host.tick(2);
        assertInstanceOf(SuperuserScreen.class, host.minecraft().f_91080_);
        assertTrue(shown().contains("Faction: None"));
        // With no faction there is no clickable Spawn Recruit button, so clickWidget returns
        // false.
        assertFalse(host.clickWidget("Spawn Recruit"));
        // Z closes it, as Hide does.
        host.pressKey(PANEL_KEY);
        host.releaseKey(PANEL_KEY);
        // No tick is needed: the screen is gone as soon as the key is released.
        assertNull(host.minecraft().f_91080_);

        FactionSavedData.Faction gamma = faction(UUID.randomUUID(), "Gamma");
        FactionSavedData.Faction beta = faction(UUID.randomUUID(), "Beta");
        FactionSavedData.Faction alpha = faction(host.player().m_20148_(), "alpha");
        openWithZ();
        // The lowercase "alpha" still sorts before "Beta" and "Gamma", which shows the order
        // ignores case.
        assertTrue(shown().contains("Faction: alpha"), "the first by name, any case: " + shown());
        // One step forward from alpha in the order alpha, Beta, Gamma.
        host.clickWidget(">");
        host.tick(2);
        assertTrue(shown().contains("Faction: Beta"));
        click("Hide");
        assertNull(host.minecraft().f_91080_);
        openWithZ();
        assertTrue(shown().contains("Faction: Beta"), "the server kept the choice");
        host.clickWidget("<");
        // Two steps back from Beta: to alpha, then wrapping round to Gamma.
        host.clickWidget("<");
        host.tick(2);
        assertTrue(shown().contains("Faction: Gamma"), "< wraps round");
        host.closeScreen();

        // A faction that is gone is not kept: the panel falls back to the first.
        factions().disbandFaction(gamma.id(), gamma.ownerId());
        // Gamma was the stored choice when it was disbanded, so this opening falls back to alpha.
        openWithZ();
        assertTrue(shown().contains("Faction: alpha"));
        host.closeScreen();

        // Below operator level 2 the key opens nothing.
        host.setPermissionLevel(0);
        host.tapKey(PANEL_KEY);
        // At level 0, three ticks after the key there is still no screen, and the remaining
        // factions are untouched.
        host.tick(3);
        assertNull(host.minecraft().f_91080_);
        assertTrue(factions().getFaction(beta.id()) != null && factions().getFaction(alpha.id()) != null);
    }

    @Test
    void spawnUnitsForTheSelectedFaction() {
        FactionSavedData.Faction wardens = faction(UUID.randomUUID(), "Wardens");
        openWithZ();
        // Knight is the last of the eight ranks, so its row is scrolled to the top, where index 1
        // is its count.
        scrollRanksTo(RecruitCombatClass.KNIGHT);
        assertTrue(shown().contains("Spawn Knight"), shown().toString());
        // The count (drawn after the title, first row first; the panel keeps it from last time):
        // down to its floor of 1 and one more, then up to 3.
        int count = Integer.parseInt(shown().get(1));
        // From any count of at least 1, this many clicks of - reaches 1 and stays there. Starting
        // from 3, the clicks give 2, 1, 1.
        for (int i = 0; i < count; i++) {
            host.clickWidget("-");
        }
        assertEquals("1", shown().get(1));
        host.clickWidget("+");
        host.clickWidget("+");
        assertEquals("3", shown().get(1));
        // The toggle keeps its state from earlier openings, so it is clicked only when unchecked.
        if (shown().contains("[ ] Max Level")) {
            host.clickWidget("[ ] Max Level");
        }
        assertTrue(shown().contains("[X] Max Level"));
        click("Spawn Knight");
        assertEquals("Spawned 3 Knight units for Wardens.", lastMessage());

        List<RecruitEntity> knights = host.level().m_6443_(RecruitEntity.class, host.player().m_20191_().m_82400_(16.0D), r -> true);
        // Three knights within 16 blocks: each is owned by the faction's owner, at the rank's
        // level cap and riding a horse, and all three are listed as the faction's units.
        assertEquals(3, knights.size());
        for (RecruitEntity knight : knights) {
            assertEquals(RecruitCombatClass.KNIGHT, knight.getRecruitCombatClass());
            assertEquals(wardens.ownerId(), knight.getOwnerUUID(), "the faction's owner owns them");
            assertEquals(RecruitCombatClass.KNIGHT.levelCap(), knight.getRecruitLevel());
            assertInstanceOf(Horse.class, knight.m_20202_(), "knights come mounted");
        }
        assertEquals(3, factions().getFaction(wardens.id()).units().size());

        // The faction goes while the panel is open.
        factions().disbandFaction(wardens.id(), wardens.ownerId());
        click("Spawn Knight");
        // The open panel still names the disbanded faction. The server refuses with a message, and
        // the count of recruits stays at 3.
        assertEquals("Selected faction no longer exists.", lastMessage());
        assertEquals(3, host.level().m_6443_(RecruitEntity.class, host.player().m_20191_().m_82400_(16.0D), r -> true).size());
    }

    @Test
    void setAllDiplomacyForEveryPairOfFactions() {
        FactionSavedData.Faction a = faction(UUID.randomUUID(), "Ash");
        FactionSavedData.Faction b = faction(UUID.randomUUID(), "Birch");
        FactionSavedData.Faction c = faction(UUID.randomUUID(), "Cedar");
        host.command("/superuser");
        host.tick(2);
        click("War");
        // Three factions make three unordered pairs: Ash-Birch, Ash-Cedar and Birch-Cedar. The
        // pairs are read back with their ids in mixed order.
        assertEquals("Set all Faction diplomacy to War (3 pairs).", lastMessage());
        assertEquals(FactionRelation.WAR, factions().getRelation(a.id(), b.id()));
        assertEquals(FactionRelation.WAR, factions().getRelation(c.id(), a.id()));
        assertEquals(FactionRelation.WAR, factions().getRelation(b.id(), c.id()));
        click("Friendly");
        assertEquals(FactionRelation.FRIENDLY, factions().getRelation(b.id(), a.id()));
        click("Neutral");
        assertEquals(FactionRelation.NEUTRAL, factions().getRelation(a.id(), c.id()));

        // An operator no longer: the open panel's buttons do nothing on the server.
        int messages = host.messages().size();
        // Permission drops while the panel is open, so clicking still sends a request, but no
        // message arrives and Ash-Birch stays NEUTRAL.
        host.setPermissionLevel(0);
        click("War");
        assertEquals(messages, host.messages().size());
        assertEquals(FactionRelation.NEUTRAL, factions().getRelation(a.id(), b.id()));
    }

    @Test
    void giveItemsOfNineHundredNinetyNine() {
        host.command("/superuser");
        host.tick(2);
        click("Give Cannon Ball x999");
        assertEquals("Given 999 x Cannon Ball.", lastMessage());
        // All 999 must be in the inventory, so none of them spilled.
        assertEquals(999, count(ModItems.CANNON_BALL.get()));

        // 32 slots hold the cannon balls; 4 are left, so most javelins land at the player's feet.
        click("Give Javelin x999");
        assertEquals("Given 999 x Javelin.", lastMessage());
        // Four free slots of 64 take 256 javelins, so 999 - 256 = 743 must lie as item entities
        // within 2 blocks.
        assertEquals(4 * 64, count(ModItems.JAVELIN.get()));
        int dropped = host.level().m_6443_(ItemEntity.class, host.player().m_20191_().m_82400_(2.0D),
                e -> e.m_32055_().m_150930_(ModItems.JAVELIN.get())).stream().mapToInt(e -> e.m_32055_().m_41613_()).sum();
        assertEquals(999 - 4 * 64, dropped);

        // A mineable block, chosen in the panel.
        host.player().m_150109_().m_6211_();
        click("Give Mineable Block x999");
        assertTrue(lastMessage().startsWith("Given 999 x "), lastMessage());
        // The name is the text between "Given 999 x " and the message's final character, its full
        // stop.
        String name = lastMessage().substring("Given 999 x ".length(), lastMessage().length() - 1);
        assertTrue(shown().contains(name), "the block the panel shows: " + name);
        ItemStack first = host.player().m_150109_().m_8020_(0);
        // Slot 0 must hold the block the panel showed, and all 999 of that item must be in the
        // inventory.
        assertEquals(name, first.m_41786_().getString());
        assertEquals(999, count(first.m_41720_()));
    }
}
