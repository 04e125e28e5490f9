/*
 * Tests a Farmer's use of a Storage Area: each test hires a Farmer, assigns it to a Farm Area and
 * places a Storage Area whose chest holds one Items.f_42447_. The Farmer must fetch that item only
 * once the area lets Farmers in. Handed a bag of full stacks, it must unload all of it into the
 * chest, or, when the chest is full, say so and keep its load.
 */
package com.nortavex.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortavex.HostTestBase;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.workarea.WorkAreaSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** W17: a worker fetches what its work lacks from a Storage Area and unloads a full bag there. */
class StorageTest extends HostTestBase {
    /**
     * Set by hireFarmerWithFarm, which each test calls first; the other helpers rely on these two
     * fields.
     */
    private WorkerSetup setup;
    private RecruitEntity farmer;

    /** A Farmer assigned to a Farm Area on plain grass (no water yet, so it lacks a water bucket). */
    private void hireFarmerWithFarm() {
        setup = new WorkerSetup(host);
        farmer = setup.hire("Farmer");
        setup.deploy("Place Farm", WorkerSetup.AREA_TARGET);
        WorkAreaSavedData.WorkArea farm = setup.areas().get(0);
        setup.openManager(new BlockPos(farm.centerX(), 64, farm.centerZ()));
        setup.click("Assign Worker", "Farmer");
        host.closeScreen();
    }

    /**
     * Places the Storage Area at STORAGE_TARGET, whose marker lies near WorkerSetup.CHEST; with
     * false the Farmer toggle is left as the area starts.
     */
    private void storage(boolean openToFarmers) {
        setup.deploy("Place Storage", WorkerSetup.STORAGE_TARGET);
        if (openToFarmers) allowFarmers();
    }

    private void allowFarmers() {
        // Clicks the Farmer toggle on the Storage Area's manager screen, reached through the
        // marker nearest the chest.
        setup.openManager(WorkerSetup.CHEST);
        setup.click("Farmer");
        host.closeScreen();
    }

    @Test
    void farmerFetchesTheBucketItLacksAndUnloadsAFullBag() {
        hireFarmerWithFarm();
        storage(true);
        Container chest = setup.chest(WorkerSetup.CHEST, new ItemStack(Items.f_42447_));
        setup.order(farmer, "Work");
        // The bucket must move rather than be copied: the Farmer holds one and the chest none.
        assertTrue(setup.tickUntil(() -> WorkerSetup.carried(farmer, Items.f_42447_) == 1, 300));
        assertEquals(0, WorkerSetup.count(chest, Items.f_42447_));

        // Its bag full of wheat: it walks back and empties it into the chest.
        int room = farmer.getStorage().getSlots() - 1;
        // Full stacks fill one slot fewer than the Farmer's storage has; with a 9-slot storage,
        // for example, that is 8 stacks, or 512 items.
        setup.hand(farmer, null, WorkerSetup.stacks(Items.f_42405_, room, 0));
        // The whole load must arrive, room times 64, and the Farmer must keep none of it.
        assertTrue(setup.tickUntil(() -> WorkerSetup.count(chest, Items.f_42405_) == room * 64, 400));
        assertEquals(0, WorkerSetup.carried(farmer, Items.f_42405_));
    }

    @Test
    void storageItMayNotUseCountsAsNoneAndAFullChestIsSaidToo() {
        hireFarmerWithFarm();
        storage(false);
        Container chest = setup.chest(WorkerSetup.CHEST, new ItemStack(Items.f_42447_));
        setup.order(farmer, "Work");
        // With access off, the area counts as having no bucket, so the Farmer says so and the
        // chest keeps its one.
        assertTrue(setup.saysWithin(farmer, "Storage has no Water Bucket I can use.", 200));
        assertEquals(1, WorkerSetup.count(chest, Items.f_42447_), "a Storage Area not open to Farmers is left alone");

        // Access is granted while the Farmer is already working, and it fetches the bucket within
        // 300 ticks without a new order.
        allowFarmers();
        assertTrue(setup.tickUntil(() -> WorkerSetup.carried(farmer, Items.f_42447_) == 1, 300));

        // Every slot of the chest, whatever the chest's size, gets a full stack, so nothing more
        // fits.
        for (int slot = 0; slot < chest.m_6643_(); slot++) {
            chest.m_6836_(slot, new ItemStack(Items.f_42594_, 64));
        }
        int room = farmer.getStorage().getSlots() - 1;
        setup.hand(farmer, null, WorkerSetup.stacks(Items.f_42405_, room, 0));
        assertTrue(setup.saysWithin(farmer, "Storage is full. Cant carry this forever.", 200));
        // A full chest costs the Farmer nothing: it still carries all room times 64.
        assertEquals(room * 64, WorkerSetup.carried(farmer, Items.f_42405_));
    }
}
