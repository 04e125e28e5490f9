/*
 * Tests promotion of a combat recruit, both through the Rank Up popup and through
 * SelectRecruitCombatClassPacket sent directly. The server checks the level cap, whether the class
 * can be reached from the current one and, for mounted classes, that a horse is present, all
 * before taking the emerald cost. A refusal takes nothing and sends an action bar message. A
 * success removes the emeralds and replaces the granted kit. Spawning, opening screens, sending
 * packets and reading messages go through OwnedRecruitTestBase.
 */
package com.nortavex.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortavex.client.screen.RecruitInventoryScreen;
import com.nortavex.client.screen.RecruitRankUpScreen;
import com.nortavex.network.SelectRecruitCombatClassPacket;
import com.nortavex.util.RecruitLoadoutHelper;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** R12: rank up from the inventory screen's Rank Up popup, with its checks and cost. */
class RecruitRankUpTest extends OwnedRecruitTestBase {
    /**
     * Counts the player's items of the kind the cost messages call Emeralds.
     */
    private int emeralds() {
        return host.player().m_150109_().m_18947_(Items.f_42616_);
    }

    private void giveEmeralds(int count) {
        // Adds the given count of that cost item to the player's inventory.
        host.player().m_150109_().m_36054_(new ItemStack(Items.f_42616_, count));
    }

    @Test
    void rankUpToFootmanTakesTheCostAndSwapsTheKit() {
        RecruitEntity guard = spawnRecruit(RecruitProfession.GUARD, 2.5D, 0.5D);
        RecruitLoadoutHelper.grantHireLoadout(guard);
        // 20 experience raises the recruit to level 2, the cap that the refusal message in the
        // next test names.
        guard.adminAddExperience(20);
        assertEquals(2, guard.getRecruitLevel());
        // Records the granted kit's held item and one stored item so that their replacement can be
        // checked after the rank-up.
        assertSame(Items.f_42411_, guard.m_21205_().m_41720_());
        assertTrue(guard.findStorageSlot(stack -> stack.m_150930_(Items.f_42425_)) >= 0);
        // Five emeralds are fewer than the Footman cost of 8, so the first attempt must be
        // refused.
        giveEmeralds(5);

        openInventory(guard);
        assertTrue(host.clickWidget("Rank Up"));
        host.tick();
        assertInstanceOf(RecruitRankUpScreen.class, host.minecraft().f_91080_);
        assertTrue(screen().shownText().containsAll(java.util.List.of("Crossbowman", "Archer", "Footman")));
        host.clickWidget("Footman");
        host.tick();
        assertEquals("[action bar] Requires: 8 Emeralds.", lastMessage());
        assertEquals(RecruitCombatClass.RECRUIT, guard.getRecruitCombatClass());
        // The 5 emeralds are untouched, and the popup closes back to the inventory screen.
        assertEquals(5, emeralds(), "a refused rank-up takes nothing");
        assertInstanceOf(RecruitInventoryScreen.class, host.minecraft().f_91080_);

        // With 10 emeralds, the cost of 8 leaves the 2 checked below.
        giveEmeralds(5);
        host.clickWidget("Rank Up");
        host.tick();
        host.clickWidget("Footman");
        host.tick();
        assertEquals("[action bar] Recruit ranked up to Footman.", lastMessage());
        assertEquals(RecruitCombatClass.FOOTMAN, guard.getRecruitCombatClass());
        assertEquals(2, emeralds());
        assertSame(Items.f_42428_, guard.m_21205_().m_41720_(), "the Footman kit's stone axe");
        assertEquals(-1, guard.findStorageSlot(stack -> stack.m_150930_(Items.f_42425_)), "the old granted kit is gone");
        assertTrue(screen().shownText().contains("Level 2 Footman"));
    }

    /** The level cap, the class tree and the mounted classes' horse are checked before any cost. */
    @Test
    void rankUpChecksLevelBranchAndHorse() {
        RecruitEntity guard = spawnRecruit(RecruitProfession.GUARD, 2.5D, 0.5D);
        giveEmeralds(64);
        openInventory(guard);
        // clickWidget returns false for an inactive button, because the level-1 recruit is below
        // its cap of 2.
        assertFalse(host.clickWidget("Rank Up"), "inactive below the level cap");
        host.tick();
        assertInstanceOf(RecruitInventoryScreen.class, host.minecraft().f_91080_);
        // The packet skips the inactive button, so the server's own level check is what is tested
        // here.
        send(new SelectRecruitCombatClassPacket(guard.m_19879_(), RecruitCombatClass.FOOTMAN.ordinal()));
        assertEquals("[action bar] Recruit must reach its level cap of 2 before ranking up.", lastMessage());

        guard.adminAddExperience(20);
        // KNIGHT cannot be reached from RECRUIT, and the 64 emeralds stay untouched.
        send(new SelectRecruitCombatClassPacket(guard.m_19879_(), RecruitCombatClass.KNIGHT.ordinal()));
        assertEquals("[action bar] That class is not available from Recruit.", lastMessage());
        assertEquals(64, emeralds());

        // Makes the guard a FOOTMAN, from which KNIGHT is reachable, so the next refusal comes
        // from the horse check instead.
        guard.adminConfigureSpawnedCombatUnit(RecruitCombatClass.FOOTMAN, true, false);
        // Gives the player a saddle, which a successful Knight rank-up uses up, as checked below.
        host.player().m_150109_().m_36054_(new ItemStack(Items.f_42450_));
        send(new SelectRecruitCombatClassPacket(guard.m_19879_(), RecruitCombatClass.KNIGHT.ordinal()));
        // With no horse spawned yet, the horse check refuses and the class stays FOOTMAN.
        assertEquals("[action bar] Requires a nearby, unoccupied Horse.", lastMessage());
        assertEquals(RecruitCombatClass.FOOTMAN, guard.getRecruitCombatClass());

        Horse horse = EntityType.f_20457_.m_20615_(host.level());
        // Spawns the horse at x 6.5, four blocks from the guard, to count as nearby.
        horse.m_7678_(6.5D, Y, 0.5D, 0.0F, 0.0F);
        host.level().m_7967_(horse);
        send(new SelectRecruitCombatClassPacket(guard.m_19879_(), RecruitCombatClass.KNIGHT.ordinal()));
        assertEquals(RecruitCombatClass.KNIGHT, guard.getRecruitCombatClass());
        // The Knight rank-up costs 15 emeralds, leaving 49.
        assertEquals(64 - 15, emeralds());
        assertEquals(0, host.player().m_150109_().m_18947_(Items.f_42450_), "the saddle is used");
        assertTrue(horse.m_6254_(), "the horse is saddled");
        assertSame(horse, guard.m_20202_(), "the knight rides it");
    }
}
