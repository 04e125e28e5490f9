/*
 * Tests the recruit inventory menu by clicking menu slots directly. It covers moving stacks
 * between player and recruit, where shift-clicks send items, slot filters by equipment slot and
 * combat class, and that only the owner, while close enough, keeps the menu open. The constants
 * and the raw slot numbers in the tests rely on the menu order noted above them.
 */
package com.nortavex.entity;

import static com.nortavex.entity.RecruitFixtures.recruit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortavex.HostTestBase;
import com.nortavex.client.screen.RecruitInventoryScreen;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import standin.ClientHost;

/** R3: right-click an owned recruit: its inventory menu and screen; items move into its slots. */
class RecruitInventoryTest extends HostTestBase {
    // Menu order: 9 storage slots, head/chest/legs/feet/main/off, 27 player slots, 9 hotbar slots.
    private static final int HEAD = 9;
    /**
     * With HEAD at 9, the six equipment slots run from 9 to 14, and the two hands are the last
     * two.
     */
    private static final int MAIN_HAND = 13;
    private static final int OFF_HAND = 14;
    /**
     * The player's 27 main slots start right after the equipment, at 15. Player inventory slot 9
     * is this first one.
     */
    private static final int PLAYER_MAIN = 15;
    /**
     * 15 + 27 = 42, so hotbar slot 0 is menu slot 42.
     */
    private static final int HOTBAR = 42;

    @Test
    void itemsMoveIntoTheRecruitsSlots() {
        RecruitEntity recruit = recruit(host, RecruitProfession.FARMER, 2.5D, 0.5D);
        Inventory inventory = host.player().m_150109_();
        inventory.m_6836_(0, new ItemStack(Items.f_42468_));
        inventory.m_6836_(9, new ItemStack(Items.f_42594_, 20));
        host.tick();

        assertTrue(host.interact(recruit).consumesAction());
        host.tick();
        RecruitInventoryScreen screen = assertInstanceOf(RecruitInventoryScreen.class, host.minecraft().f_91080_);
        assertSame(recruit, screen.menu().getRecruit());
        // The level, profession and stat labels are read from the last rendered frame.
        assertTrue(host.minecraft().lastFrame().screen().shownText().containsAll(List.of("Level 1 Farmer", "HP", "EXP", "Hunger", "Morale")));

        // Pick up the cobblestone, put it in the recruit's last storage slot.
        ClientHost.clickSlot(PLAYER_MAIN, false);
        // The first click picked up the 20-item stack from player slot 9. This click sets it down
        // in storage slot 8.
        ClientHost.clickSlot(8, false);
        assertEquals(20, recruit.getStorage().getStackInSlot(8).m_41613_());
        assertTrue(inventory.m_8020_(9).m_41619_());
        // Shift-click the helmet: it goes to the empty head slot.
        ClientHost.clickSlot(HOTBAR, true);
        // Shift-clicking hotbar slot 0 sent the item to its matching empty equipment slot before
        // storage.
        assertSame(Items.f_42468_, recruit.m_6844_(EquipmentSlot.HEAD).m_41720_());
        assertTrue(inventory.m_8020_(0).m_41619_());
        // Shift-click from storage goes back to the player.
        ClientHost.clickSlot(8, true);
        // Shift-clicking storage sends the whole stack back to the player.
        assertEquals(20, inventory.m_18947_(Items.f_42594_));
        assertTrue(recruit.getStorage().getStackInSlot(8).m_41619_());

        host.closeScreen();
        host.tick();
        assertNull(host.minecraft().f_91080_);
    }

    /** The slots hold only what fits them: armour by its slot, hands by the combat class. */
    @Test
    void classFiltersHold() {
        RecruitEntity guard = recruit(host, RecruitProfession.GUARD, 2.5D, 0.5D);
        // The guard starts with an item in hand, which must survive the refused clicks.
        guard.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42411_));
        Inventory inventory = host.player().m_150109_();
        inventory.m_6836_(0, new ItemStack(Items.f_42594_, 5));
        inventory.m_6836_(1, new ItemStack(Items.f_42740_));
        inventory.m_6836_(2, new ItemStack(Items.f_42469_));
        inventory.m_6836_(3, new ItemStack(Items.f_42469_));
        host.tick();
        host.interact(guard);
        host.tick();

        // Cobblestone fits neither the head slot nor a Recruit's hand.
        ClientHost.clickSlot(HOTBAR, false);
        // The 5-stack is held while head and main hand both refuse it, then the next hotbar click
        // puts it back.
        ClientHost.clickSlot(HEAD, false);
        ClientHost.clickSlot(MAIN_HAND, false);
        assertTrue(guard.m_6844_(EquipmentSlot.HEAD).m_41619_());
        assertSame(Items.f_42411_, guard.m_21205_().m_41720_());
        ClientHost.clickSlot(HOTBAR, false);
        assertEquals(5, inventory.m_8020_(0).m_41613_());
        // A Recruit carries no shield.
        ClientHost.clickSlot(HOTBAR + 1, false);
        // The off hand refuses this item for a RECRUIT-class guard, and it is returned to its
        // hotbar slot.
        ClientHost.clickSlot(OFF_HAND, false);
        assertTrue(guard.m_21206_().m_41619_());
        ClientHost.clickSlot(HOTBAR + 1, false);
        // The first chestplate goes on, the second into storage.
        ClientHost.clickSlot(HOTBAR + 2, true);
        // Two identical chest items are shift-clicked. The first fills the empty chest slot and
        // the second goes to storage slot 0, leaving nothing on the cursor.
        ClientHost.clickSlot(HOTBAR + 3, true);
        assertSame(Items.f_42469_, guard.m_6844_(EquipmentSlot.CHEST).m_41720_());
        assertEquals(1, guard.getStorage().getStackInSlot(0).m_41613_());
        assertTrue(host.player().f_36096_.getCarried().m_41619_());
    }

    @Test
    void onlyTheOwnerNearbyKeepsTheMenu() {
        RecruitEntity stranger = recruit(host, RecruitProfession.FARMER, -1.5D, 0.5D);
        // A random owner makes this recruit belong to someone else.
        stranger.setOwnerUUID(UUID.randomUUID());
        RecruitEntity own = recruit(host, RecruitProfession.FARMER, 2.5D, 0.5D);
        host.tick();
        // Interacting with another owner's recruit does not consume the action and opens nothing.
        assertTrue(!host.interact(stranger).consumesAction());
        host.tick();
        assertNull(host.minecraft().f_91080_);

        host.interact(own);
        host.tick();
        assertInstanceOf(RecruitInventoryScreen.class, host.minecraft().f_91080_);
        // The recruit moves 10 blocks along x, out of range, so the menu closes within two ticks.
        own.m_6021_(12.5D, RecruitFixtures.GROUND, 0.5D);
        host.tick(2);
        assertNull(host.minecraft().f_91080_);
    }
}
