/*
 * Checks a hired Lumberjack on its Plantation. setUpPlantation deploys the area with a Storage
 * Area, selects oak saplings and assigns the Lumberjack, then returns the area read again. One
 * test grows a tree at the centre and waits for it to be felled and replanted with the bag
 * unloaded; the other stocks only an axe and expects a complaint about missing saplings with the
 * centre left empty.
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

import org.junit.jupiter.api.Test;

/** W11: a hired Lumberjack fells the trees of its Plantation, replants, and unloads into storage. */
class LumberjackTest extends HostTestBase {
    /**
     * Any chestItems go into the Storage chest; the player is given a sapling so Oak Sapling is
     * offered under Select Sapling.
     */
    private WorkAreaSavedData.WorkArea setUpPlantation(WorkerSetup setup, ItemStack... chestItems) {
        WorkAreaSavedData.WorkArea area = setup.deployWithStorage("Place Plantation", "Lumberjack", chestItems);
        host.player().m_150109_().m_36054_(new ItemStack(Items.f_42799_));
        setup.openManager(new BlockPos(area.centerX(), 64, area.centerZ()));
        setup.click("Select Sapling", "Oak Sapling", "Assign Worker", "Lumberjack");
        host.closeScreen();
        return setup.areas().get(0);
    }

    /** An oak: five logs with a crown of leaves. */
    private void tree(BlockPos base) {
        // Logs at heights 0 to 4 above the base.
        for (int y = 0; y < 5; y++) host.level().m_7731_(base.m_6630_(y), Blocks.f_49999_.m_49966_(), 3);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int y = 3; y <= 5; y++) {
                    // Leaves fill 3 x 3 layers at heights 3 to 5, skipping the trunk column except
                    // at height 5 where the log stops.
                    if (dx != 0 || dz != 0 || y == 5) host.level().m_7731_(base.m_7918_(dx, y, dz), Blocks.OAK_LEAVES.m_49966_(), 3);
                }
            }
        }
    }

    @Test
    void lumberjackFellsTheTreeReplantsAndUnloadsIntoStorage() {
        WorkerSetup setup = new WorkerSetup(host);
        RecruitEntity lumberjack = setup.hire("Lumberjack");
        WorkAreaSavedData.WorkArea area = setUpPlantation(setup);
        assertEquals("minecraft:oak_sapling", area.selectedSeedId());
        BlockPos base = new BlockPos(area.centerX(), 64, area.centerZ());
        tree(base);
        // An axe in hand, saplings, and a bag full of earlier logs but for one slot.
        ItemStack[] bag = WorkerSetup.stacks(Items.f_41837_, 8, 0);
        // Seven stacks of logs, 448 in all, and four saplings in the last slot.
        bag[7] = new ItemStack(Items.f_42799_, 4);
        setup.hand(lumberjack, new ItemStack(Items.f_42386_), bag);

        setup.order(lumberjack, "Work");
        // Up to 1200 ticks until a sapling stands at the base and the top log is gone.
        assertTrue(setup.tickUntil(() -> host.level().m_8055_(base).m_60713_(Blocks.OAK_SAPLING)
                && !host.level().m_8055_(base.m_6630_(4)).m_60713_(Blocks.f_49999_), 1200),
                () -> "trunk " + host.level().m_8055_(base) + " top " + host.level().m_8055_(base.m_6630_(4)) + " says " + lumberjack.getHeadChatText());
        // The first cut log filled the bag: it went to the chest with the rest, the axe stayed in hand.
        int stored = WorkerSetup.count(setup.chest(), Items.f_41837_);
        // More than the 448 handed over, so cut logs reached the chest too.
        assertTrue(stored > 448, "stored " + stored);
        assertEquals(1, WorkerSetup.carried(lumberjack, Items.f_42386_));
    }

    @Test
    void lumberjackWithoutSaplingsSaysSo() {
        WorkerSetup setup = new WorkerSetup(host);
        RecruitEntity lumberjack = setup.hire("Lumberjack");
        // Storage holds only an axe, so there is a tool but no sapling to plant.
        WorkAreaSavedData.WorkArea area = setUpPlantation(setup, new ItemStack(Items.f_42386_));
        setup.order(lumberjack, "Work");
        assertTrue(setup.saysWithin(lumberjack, "Trees don't grow magically from grass!", 400));
        // The centre stays empty: nothing was planted.
        assertTrue(host.level().m_8055_(new BlockPos(area.centerX(), 64, area.centerZ())).m_60795_());
    }
}
