/*
 * Checks recruit sleep, flight and water escape by building the world through player inputs or
 * direct level edits, advancing a fixed number of ticks, then reading the recruit's state.
 * placeHome and placeBed set up a Home work area and beds inside it with the same key presses and
 * item use a player makes. occupied reads a bed block's occupied flag so tests can watch both
 * halves change. In the sleep tests the Home area is placed before any bed, and the bed position
 * is checked against that area's bounds before night is set.
 */
package com.nortavex.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import com.nortavex.workarea.WorkAreaSavedData;
import com.nortavex.workarea.WorkAreaType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;

import org.junit.jupiter.api.Test;

/** R15: sleeping in a Home area's beds at night; fleeing hostiles; escaping water. */
class RecruitSleepTest extends OwnedRecruitTestBase {
    /**
     * Day time set at the start of each night phase; the sleep checks expect recruits in bed
     * within 60 ticks of it, and 1000 is used as morning.
     */
    private static final long NIGHT = 13000L;

    /** The player looks at the ground in front, holds R and presses Place Home on the Worker tab. */
    private WorkAreaSavedData.WorkArea placeHome() {
        host.player().m_146926_(60.0F);
        host.player().m_146922_(0.0F);
        host.tick();
        host.pressKey("key.nortavex.group_management");
        host.tick(2);
        host.clickWidget("Worker");
        host.tick();
        host.clickWidget("Place Home");
        host.releaseKey("key.nortavex.group_management");
        host.tick();
        // The result is read from server saved data, filtered to the player's HOME areas in the
        // overworld. Exactly one must exist, and on failure the player's messages become the
        // assertion text so a refusal is shown in the report.
        List<WorkAreaSavedData.WorkArea> homes = WorkAreaSavedData.get(host.server())
                .getAreas(host.player().m_20148_(), "minecraft:overworld").stream()
                .filter(area -> area.type() == WorkAreaType.HOME).toList();
        assertEquals(1, homes.size(), host.messages().toString());
        return homes.get(0);
    }

    /** The player, facing south, puts a bed on the ground here: the foot here, the head one block south. */
    private BlockPos placeBed(int x, int z) {
        host.player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42570_));
        // The use targets the UP face of the block at Y - 1, so the bed stands at height Y;
        // CONSUME confirms the placement went through.
        assertEquals(InteractionResult.CONSUME, host.useItemOn(new BlockPos(x, Y - 1, z), Direction.UP));
        BlockPos head = new BlockPos(x, Y, z + 1);
        assertEquals(BedPart.HEAD, host.level().m_8055_(head).m_61143_(BedBlock.f_49440_));
        // The head position is returned because the tests compare it with the recruit's value
        // wrapped in Optional.of.
        return head;
    }

    private boolean occupied(BlockPos pos) {
        // pos must hold a bed block state, or the property read fails.
        return host.level().m_8055_(pos).m_61143_(BedBlock.f_49441_);
    }

    @Test
    void workerSleepsInAHomeBedAtNightAndGetsUpInTheMorning() {
        WorkAreaSavedData.WorkArea home = placeHome();
        // With the foot at minX + 2, minZ + 1, the head lands at minZ + 2; the assertion checks
        // that this still lies inside the area, e.g. it fails if maxZ is below minZ + 2.
        BlockPos head = placeBed(home.minX() + 2, home.minZ() + 1);
        assertTrue(home.minX() <= head.m_123341_() && head.m_123341_() <= home.maxX()
                && home.minZ() <= head.m_123343_() && head.m_123343_() <= home.maxZ());
        RecruitEntity farmer = spawnRecruit(RecruitProfession.FARMER, -3.5D, -3.5D);
        farmer.setRecruitOrder(RecruitOrder.WORK);
        // Forty daytime ticks under WORK establish that a free bed alone does not put the farmer
        // to sleep.
        host.tick(40);
        assertFalse(farmer.m_5803_(), "not by day");

        host.level().setDayTime(NIGHT);
        host.tick(60);
        assertTrue(farmer.m_5803_());
        assertEquals(Optional.of(head), farmer.m_21257_());
        assertTrue(occupied(head) && occupied(head.m_122012_()), "both halves are marked occupied");

        // 1000 is morning; twenty ticks must be enough for the farmer to wake and for both bed
        // halves to be released.
        host.level().setDayTime(1000L);
        host.tick(20);
        assertFalse(farmer.m_5803_());
        assertFalse(occupied(head) || occupied(head.m_122012_()));
    }

    /** Soldiers sleep only under Wander; a bed holds one sleeper, and a worker without one says so. */
    @Test
    void onlyWanderingSoldiersSleepAndABedHoldsOne() {
        WorkAreaSavedData.WorkArea home = placeHome();
        placeBed(home.minX() + 2, home.minZ() + 1);
        RecruitEntity guard = spawnRecruit(RecruitProfession.GUARD, -3.5D, -3.5D);
        guard.setRecruitOrder(RecruitOrder.FOLLOW);
        RecruitEntity cook = spawnRecruit(RecruitProfession.COOK, -5.5D, -3.5D);
        cook.setRecruitOrder(RecruitOrder.WORK);
        host.level().setDayTime(NIGHT);
        host.tick(60);
        assertFalse(guard.m_5803_(), "a soldier on Follow stays awake");
        assertTrue(cook.m_5803_());

        // Only one bed exists at this point and the cook already holds it, so this farmer finds
        // none.
        RecruitEntity farmer = spawnRecruit(RecruitProfession.FARMER, -4.5D, -5.5D);
        farmer.setRecruitOrder(RecruitOrder.WORK);
        host.tick(45);
        assertFalse(farmer.m_5803_());
        assertEquals("No bed available.", farmer.getHeadChatText());

        farmer.m_146870_(); // gone: the next bed is the guard's
        // The second bed is placed only after the farmer is removed, so that the guard, once set
        // to Wander, is the only recruit without a bed and must take this one.
        BlockPos second = placeBed(home.minX() + 4, home.minZ() + 1);
        openInventory(guard);
        host.clickWidget("Wander");
        host.closeScreen();
        // Eighty ticks cover both the order change made through the inventory screen and the walk
        // to the new bed.
        host.tick(80);
        assertEquals(RecruitOrder.WANDER, guard.getRecruitOrder());
        assertTrue(guard.m_5803_(), "a wandering soldier goes to bed");
        assertEquals(Optional.of(second), guard.m_21257_());
    }

    /** Workers run from a hostile mob. */
    @Test
    void workersFleeHostileMobs() {
        RecruitEntity farmer = spawnRecruit(RecruitProfession.FARMER, 2.5D, 4.5D);
        farmer.setRecruitOrder(RecruitOrder.WORK);
        EnderMan enderman = EntityType.f_20566_.m_20615_(host.level());
        enderman.m_7678_(12.5D, Y, 4.5D, 0.0F, 0.0F);
        enderman.m_21557_(true); // no AI: it stands where it is
        host.level().m_7967_(enderman);
        host.tick(60);
        // The two start 10 blocks apart on x (2.5 and 12.5), so the farmer must have gained more
        // than 4 further blocks of distance in 60 ticks.
        assertTrue(farmer.m_20270_(enderman) > 14.0F, "ran away: " + farmer.m_20182_());
        assertEquals(20.0F, farmer.m_21223_());
    }

    /** A recruit that falls into water swims to the nearest bank and climbs out. */
    @Test
    void recruitEscapesWater() {
        int surface = Y - 1;
        // The pool spans x 3 to 9 and z -3 to 3 at two depths, so solid ground starts at x below
        // 3; the final check requires the guard to finish there.
        for (int x = 3; x <= 9; x++) {
            for (int z = -3; z <= 3; z++) {
                host.level().m_7731_(new BlockPos(x, surface, z), Blocks.f_49990_.m_49966_(), 3);
                host.level().m_7731_(new BlockPos(x, surface - 1, z), Blocks.f_49990_.m_49966_(), 3);
            }
        }
        RecruitEntity guard = spawnRecruit(RecruitProfession.GUARD, 6.5D, 0.5D);
        guard.setRecruitOrder(RecruitOrder.FOLLOW);
        // The coordinates passed put the guard in the lower of the two layers, below the surface
        // row, so it starts fully inside the pool; two ticks let the level register that.
        guard.m_6034_(6.5D, surface - 1, 0.5D);
        host.tick(2);
        assertTrue(guard.m_20072_());
        host.tick(60);
        assertFalse(guard.m_20072_());
        assertTrue(guard.m_20096_(), "standing on the bank");
        assertTrue(guard.m_20185_() < 3.0D, "on the near shore: " + guard.m_20182_());
    }
}
