/*
 * Tests the naval sloop: placing it from its item onto blocks laid in front of the player, fitting
 * cannon kits, being drawn and ridden, refusing a blocked or targetless placement, and keeping its
 * fitted cannons through a reload. Before each test, the recorded player messages are cleared and
 * a two-layer patch of blocks is laid, so every test starts with a surface to aim at. placeSloop
 * equips the item, tilts the view, taps use and returns the first sloop found. The tests then
 * check the outcome through sloops(), the last player message and the vertex count of the last
 * rendered frame.
 */
package com.nortavex.naval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.nortavex.HostTestBase;
import com.nortavex.naval.entity.NavalSloopEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.LevelStore;
import standin.PlayerMessages;

/** S11: the naval sloop is placed from its item, fitted with cannon kits, drawn and ridden. */
class NavalSloopTest extends HostTestBase {
    @BeforeEach
    void pondInFrontOfThePlayer() {
        // Cleared first so that PlayerMessages.last() in a test can only return a message that
        // test produced.
        PlayerMessages.clear();
        // x from −4 to 4 and z from 2 to 10 give 9 × 9 columns, all in front of the player at
        // positive z.
        for (int x = -4; x <= 4; x++) {
            for (int z = 2; z <= 10; z++) {
                // Two layers, SURFACE_Y − 1 and SURFACE_Y, so 162 blocks in all; the sloop is
                // expected to settle near SURFACE_Y + 1.
                for (int y = LevelStore.SURFACE_Y - 1; y <= LevelStore.SURFACE_Y; y++) {
                    host.level().m_7731_(new BlockPos(x, y, z), Blocks.f_49990_.m_49966_(), 3);
                }
            }
        }
    }

    private List<NavalSloopEntity> sloops() {
        // The box spans −50 to 50 on x and z and 0 to 100 on y, which covers the whole patch; the
        // filter accepts every sloop inside it.
        return host.level().m_6443_(NavalSloopEntity.class, new AABB(-50, 0, -50, 50, 100, 50), e -> true);
    }

    /** The player looks down at the water and right-clicks with the sloop. */
    private NavalSloopEntity placeSloop() {
        host.player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(NavalRegistry.NAVAL_SLOOP_ITEM.get()));
        // A pitch of 45 aims the use press at the laid blocks; the second test uses −60, and
        // nothing is placed.
        host.player().m_146926_(45.0F);
        host.tick();
        host.tapKey("key.use");
        host.tick();
        // Returns null when no sloop was placed, which callers that expect a failure rely on.
        return sloops().isEmpty() ? null : sloops().get(0);
    }

    private int drawnVertices() {
        return host.minecraft().lastFrame().vertexCount();
    }

    @Test
    void placeFitCannonsAndRide() {
        NavalSloopEntity sloop = placeSloop();
        assertEquals(1, sloops().size());
        assertTrue(host.player().m_21205_().m_41619_(), "the item is used up");
        host.tick(10);
        assertTrue(sloop.isWaterborne());
        // Allows 0.15 either way around SURFACE_Y + 1, because the floating height can change
        // slightly from tick to tick.
        assertEquals(LevelStore.SURFACE_Y + 1, sloop.m_20186_(), 0.15, "floats on the water");
        assertTrue(host.minecraft().lastFrame().renderedEntities().contains(sloop), "its renderer draws it");
        // Baseline vertex count without cannons, compared after fitting.
        int bare = drawnVertices();

        // Five kits, one more than the four hardpoints, so the fifth interaction hits the full
        // message and one kit is left.
        host.player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(NavalRegistry.NAVAL_CANNON_KIT.get(), 5));
        for (int i = 1; i <= 4; i++) {
            host.interact(sloop);
            assertEquals("Cannon installed: " + i + "/4", PlayerMessages.last().text());
        }
        host.interact(sloop);
        assertEquals("All 4 Sloop cannon hardpoints are occupied.", PlayerMessages.last().text());
        assertEquals(4, sloop.installedCannonCount());
        assertEquals(1, host.player().m_21205_().m_41613_(), "a kit is used per cannon fitted");
        host.tick();
        assertTrue(drawnVertices() > bare, "the fitted cannons are drawn");

        // An empty hand makes the interaction mount the sloop instead of fitting a cannon.
        host.player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        host.interact(sloop);
        assertSame(sloop, host.player().m_20202_());
        host.tick(5);
        assertTrue(host.player().m_20186_() > sloop.m_20186_(), "aboard");
    }

    @Test
    void placementNeedsATargetAndRoomAndTheCannonsAreKept() {
        host.player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(NavalRegistry.NAVAL_SLOOP_ITEM.get()));
        host.player().m_146926_(-60.0F);
        host.tick();
        host.tapKey("key.use");
        host.tick();
        assertTrue(sloops().isEmpty(), "nothing placed when looking at the sky");

        // A block two above the top layer at (1, 3), inside the patch, takes the room the sloop
        // needs.
        host.level().m_7731_(new BlockPos(1, LevelStore.SURFACE_Y + 2, 3), Blocks.f_50069_.m_49966_(), 3);
        placeSloop();
        assertTrue(sloops().isEmpty());
        assertEquals("Not enough room to place the Naval Sloop.", PlayerMessages.last().text());
        assertEquals(1, host.player().m_21205_().m_41613_(), "the item is kept");

        // Replacing that block state makes the same aim succeed on the next placement.
        host.level().m_7731_(new BlockPos(1, LevelStore.SURFACE_Y + 2, 3), Blocks.f_50016_.m_49966_(), 3);
        NavalSloopEntity sloop = placeSloop();
        // Two kits fill hardpoints 0 and 1 only, which the check after the reload expects.
        host.player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(NavalRegistry.NAVAL_CANNON_KIT.get(), 2));
        host.interact(sloop);
        host.interact(sloop);
        UUID id = sloop.m_20148_();
        host.reload();
        // Looked up again by UUID, because the reload creates new entity objects.
        NavalSloopEntity reloaded = (NavalSloopEntity) host.level().m_8791_(id);
        assertEquals(2, reloaded.installedCannonCount());
        assertTrue(reloaded.isCannonInstalled(0) && reloaded.isCannonInstalled(1) && !reloaded.isCannonInstalled(2));
    }
}
