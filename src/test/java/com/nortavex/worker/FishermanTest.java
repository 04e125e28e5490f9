package com.nortavex.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortavex.HostTestBase;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitFishingBobberEntity;
import com.nortavex.workarea.WorkAreaSavedData;
import com.nortavex.workarea.WorkAreaType;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** W12: a hired Fisherman fishes from the bank of its Fishing Area and unloads the catch into storage. */
class FishermanTest extends HostTestBase {
    /** A pond three deep, 9 x 9, beside where the recruit is hired; the player points into it. */
    private WorkAreaSavedData.WorkArea setUpPond(WorkerSetup setup, RecruitEntity fisherman) {
        for (int x = -10; x <= -2; x++) {
            for (int z = 3; z <= 11; z++) {
                for (int y = 61; y <= 63; y++) host.level().m_7731_(new BlockPos(x, y, z), Blocks.f_49990_.m_49966_(), 3);
            }
        }
        WorkAreaSavedData.WorkArea area = setup.deployWithStorage("Place Fishing", new BlockPos(-6, 63, 7), "Fisherman");
        assertEquals(WorkAreaType.FISHING, area.type());
        setup.openManager(new BlockPos(area.centerX(), 63, area.centerZ()));
        setup.click("Assign Worker", "Fisherman");
        host.closeScreen();
        return setup.areas().get(0);
    }

    @Test
    void fishermanCastsReelsInAndUnloadsTheCatch() {
        WorkerSetup setup = new WorkerSetup(host);
        RecruitEntity fisherman = setup.hire("Fisherman");
        setUpPond(setup, fisherman);
        // A rod in hand and a bag of earlier catch, full but for one slot.
        setup.hand(fisherman, new ItemStack(Items.f_42523_), WorkerSetup.stacks(Items.f_42526_, 8, 0));

        setup.order(fisherman, "Work");
        assertTrue(setup.tickUntil(() -> !host.level().m_45976_(RecruitFishingBobberEntity.class,
                fisherman.m_20191_().m_82400_(12)).isEmpty(), 400), "the line is cast");
        // The catch filled the bag and it went to the chest, but for the few fish it keeps to eat.
        assertTrue(setup.tickUntil(() -> WorkerSetup.total(setup.chest()) > 0, 800),
                () -> "chest " + WorkerSetup.total(setup.chest()) + " says " + fisherman.getHeadChatText());
        int stored = WorkerSetup.total(setup.chest());
        assertTrue(stored >= 500, "stored " + stored);
        int kept = 0;
        for (int slot = 0; slot < fisherman.getStorage().getSlots(); slot++) kept += fisherman.getStorage().getStackInSlot(slot).m_41613_();
        assertTrue(stored + kept > 512, "stored " + stored + " kept " + kept);
        // It kept its rod.
        assertEquals(1, WorkerSetup.carried(fisherman, Items.f_42523_));
    }

    @Test
    void fishermanWithoutRodSaysSo() {
        WorkerSetup setup = new WorkerSetup(host);
        RecruitEntity fisherman = setup.hire("Fisherman");
        setUpPond(setup, fisherman);
        setup.order(fisherman, "Work");
        assertTrue(setup.saysWithin(fisherman, "It's hard to catch fish by hand!", 200));
    }
}
