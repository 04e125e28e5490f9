/*
 * Checks a hired Farmer on its Farm Area. setUpFarm deploys the farm with a Storage Area, selects
 * wheat seeds and assigns the Farmer, and returns the area read again after those clicks. One test
 * lays a field of farmland around a water centre with a row of three ripe crops and one bare spot,
 * then waits for harvest, replanting and an unload into storage. The other builds up the field
 * step by step and checks the order of complaints: water bucket, then hoe, then seeds.
 */
package com.nortavex.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortavex.HostTestBase;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.workarea.WorkAreaSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** W10: a hired Farmer works its Farm Area and unloads into the Storage Area. */
class FarmerTest extends HostTestBase {
    /**
     * Cast to CropBlock so a crop state can be built by age and checked for ripeness.
     */
    private static final CropBlock WHEAT = (CropBlock) Blocks.f_50092_;

    private WorkAreaSavedData.WorkArea setUpFarm(WorkerSetup setup, RecruitEntity farmer, ItemStack... chestItems) {
        WorkAreaSavedData.WorkArea farm = setup.deployWithStorage("Place Farm", "Farmer", chestItems);
        // The player must hold seeds so Wheat Seeds appears under Select Seed.
        host.player().m_150109_().m_36054_(new ItemStack(Items.f_42404_));
        setup.openManager(new BlockPos(farm.centerX(), 64, farm.centerZ()));
        setup.click("Select Seed", "Wheat Seeds", "Assign Worker", "Farmer");
        host.closeScreen();
        // Read again so the returned area carries the seed choice and assigned Farmer.
        return setup.areas().get(0);
    }

    @Test
    void farmerHarvestsReplantsPlantsAndUnloadsIntoStorage() {
        WorkerSetup setup = new WorkerSetup(host);
        RecruitEntity farmer = setup.hire("Farmer");
        WorkAreaSavedData.WorkArea farm = setUpFarm(setup, farmer);
        assertEquals("minecraft:wheat_seeds", farm.selectedSeedId());
        assertTrue(farm.allowsFarmer(farmer.m_20148_()));

        // A tilled, watered field of young wheat: three ripe crops in one row and one bare spot.
        BlockPos center = new BlockPos(farm.centerX(), 63, farm.centerZ());
        for (int x = farm.minX(); x <= farm.maxX(); x++) {
            for (int z = farm.minZ(); z <= farm.maxZ(); z++) {
                BlockPos ground = new BlockPos(x, 63, z);
                host.level().m_7731_(ground, ground.equals(center) ? Blocks.f_49990_.m_49966_() : Blocks.f_50093_.m_49966_(), 3);
                // Age 7 on the minZ row for the first three x values, age 0 elsewhere; the centre
                // above water gets no crop.
                if (!ground.equals(center)) host.level().m_7731_(ground.m_7494_(), WHEAT.m_52289_(z == farm.minZ() && x < farm.minX() + 3 ? 7 : 0), 3);
            }
        }
        BlockPos bare = new BlockPos(farm.centerX() + 1, 64, farm.centerZ() + 2);
        // Clearing one crop above farmland leaves a spot the Farmer must plant.
        host.level().m_7731_(bare, Blocks.f_50016_.m_49966_(), 3);
        // Its bag holds seeds and earlier harvests, full but for one slot: 448 wheat.
        ItemStack[] bag = WorkerSetup.stacks(Items.f_42405_, 8, 0);
        // Seven stacks of 64 remain, the 448 wheat, with 16 seeds in the last slot.
        bag[7] = new ItemStack(Items.f_42404_, 16);
        setup.hand(farmer, null, bag);

        setup.order(farmer, "Work");
        // Up to 900 ticks until the bare spot holds a block and the chest holds wheat; the lambda
        // builds the failure message only on failure.
        assertTrue(setup.tickUntil(() -> !(host.level().m_8055_(bare).m_60795_())
                && WorkerSetup.count(setup.chest(), Items.f_42405_) > 0, 900),
                () -> "bare " + host.level().m_8055_(bare) + " stored " + WorkerSetup.count(setup.chest(), Items.f_42405_)
                        + " carried " + WorkerSetup.carried(farmer, Items.f_42405_) + " seeds " + WorkerSetup.carried(farmer, Items.f_42404_) + " says " + farmer.getHeadChatText());

        for (int x = farm.minX(); x < farm.minX() + 3; x++) {
            BlockState crop = host.level().m_8055_(new BlockPos(x, 64, farm.minZ()));
            // Each of the three ripe positions is wheat again but not ripe, so it was cut and
            // replanted.
            assertTrue(crop.m_60713_(Blocks.f_50092_) && !WHEAT.m_52307_(crop), "harvested and replanted: " + crop);
        }
        assertTrue(host.level().m_8055_(bare).m_60713_(Blocks.f_50092_));
        // The harvest filled the last slot and the bag went to the chest: more wheat than it was handed.
        int stored = WorkerSetup.count(setup.chest(), Items.f_42405_);
        // More than the 448 handed over, so at least part of the harvest reached the chest as
        // well.
        assertTrue(stored > 448, "stored " + stored);
    }

    @Test
    void farmerSaysWhatIsMissingBucketFirstThenHoeThenSeeds() {
        WorkerSetup setup = new WorkerSetup(host);
        RecruitEntity farmer = setup.hire("Farmer");
        WorkAreaSavedData.WorkArea farm = setUpFarm(setup, farmer);
        setup.order(farmer, "Work");
        // Plain grass, no water, nothing in storage: the bucket comes first.
        assertTrue(setup.saysWithin(farmer, "I need a water bucket", 200));
        // With water at the centre, the next missing thing is the hoe.
        host.level().m_7731_(new BlockPos(farm.centerX(), 63, farm.centerZ()), Blocks.f_49990_.m_49966_(), 3);
        assertTrue(setup.saysWithin(farmer, "I need a hoe", 200));
        // Tilled ground, no seed carried nor in storage.
        for (int x = farm.minX(); x <= farm.maxX(); x++) {
            for (int z = farm.minZ(); z <= farm.maxZ(); z++) {
                // Every ground block but the water centre becomes farmland, so the only thing left
                // missing is seeds.
                if (x != farm.centerX() || z != farm.centerZ()) host.level().m_7731_(new BlockPos(x, 63, z), Blocks.f_50093_.m_49966_(), 3);
            }
        }
        assertTrue(setup.saysWithin(farmer, "Storage has no Wheat Seeds I can use.", 200));
    }
}
