/*
 * Tests two things about working Recruits. First, a Cook ordered to Work keeps its order, its
 * resume boost and its job after host.reload(). Second, a fence gate opened by a worker is
 * recorded in WorkerGateLedger and closed by a sweep once that worker is dismissed. Both tests
 * build the same Kitchen with a furnace and a stocked chest; the gate test also fences the Kitchen
 * in and places an open gate of the player's that the sweep must leave alone.
 */
package com.nortavex.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.nortavex.HostTestBase;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.workarea.WorkAreaSavedData;
import com.nortavex.workarea.WorkerGateLedger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.Test;

/** W19: workers go on working after the world is reloaded; gates left open by workers get closed. */
class WorkerResumeTest extends HostTestBase {
    private WorkerSetup setup;
    private RecruitEntity cook;
    private WorkAreaSavedData.WorkArea kitchen;

    /** A Cook with its Kitchen: a furnace, and a chest with one beef and one coal. */
    private BlockPos hireCookWithStockedKitchen() {
        setup = new WorkerSetup(host);
        cook = setup.hire("Cook");
        setup.deploy("Place Kitchen", WorkerSetup.AREA_TARGET);
        kitchen = setup.areas().get(0);
        setup.openManager(new BlockPos(kitchen.centerX(), 64, kitchen.centerZ()));
        setup.click("Assign Worker", "Cook (Cook)");
        host.closeScreen();
        // The furnace goes one block north of the centre and the chest one block west and one
        // south of it, both inside the Kitchen at y 64.
        host.level().m_7731_(new BlockPos(kitchen.centerX(), 64, kitchen.centerZ() - 1), Blocks.f_50094_.m_49966_(), 3);
        BlockPos chest = new BlockPos(kitchen.centerX() - 1, 64, kitchen.centerZ() + 1);
        setup.chest(chest, new ItemStack(Items.f_42579_, 1), new ItemStack(Items.f_42413_, 1));
        return chest;
    }

    private boolean open(BlockPos gate) {
        // Reads the gate's BlockStateProperties.f_61446_ flag, the one the tests set true for an
        // open gate.
        return host.level().m_8055_(gate).m_61143_(BlockStateProperties.f_61446_);
    }

    @Test
    void cookGoesOnWorkingAfterTheWorldIsReloaded() {
        BlockPos chestPos = hireCookWithStockedKitchen();
        // The id is kept so that after the reload the Cook is looked up again in the reloaded
        // level, instead of the old reference being used.
        UUID id = cook.m_20148_();
        setup.order(cook, "Work");

        host.reload();
        RecruitEntity again = assertInstanceOf(RecruitEntity.class, host.level().m_8791_(id));
        assertEquals(RecruitOrder.WORK, again.getRecruitOrder());
        // The owner's login asked it to resume at once.
        assertTrue(again.isWorkResumeBoostActive());
        // The chest is read again from the reloaded level as well; one Items.f_42580_ in it within
        // 700 ticks shows the Cook finished a job with the stock placed before the reload.
        Container chest = (Container) host.level().m_7702_(chestPos);
        // A new WorkerSetup is enough here, since tickUntil uses only the host.
        assertTrue(new WorkerSetup(host).tickUntil(() -> WorkerSetup.count(chest, Items.f_42580_) == 1, 700));
    }

    @Test
    void sweepClosesTheGateOfAWorkerDismissedOnItsWayThrough() {
        hireCookWithStockedKitchen();
        // A fenced Kitchen with a gate on its east side; the Cook comes from outside.
        for (int x = kitchen.minX(); x <= kitchen.maxX(); x++) {
            for (int z = kitchen.minZ(); z <= kitchen.maxZ(); z++) {
                // Only the border cells get fence, so the Kitchen is closed all round; the gate
                // placed next replaces one fence on its east edge.
                if (x == kitchen.minX() || x == kitchen.maxX() || z == kitchen.minZ() || z == kitchen.maxZ()) {
                    host.level().m_7731_(new BlockPos(x, 64, z), Blocks.OAK_FENCE.m_49966_(), 3);
                }
            }
        }
        BlockPos gate = new BlockPos(kitchen.maxX(), 64, kitchen.centerZ());
        // This is the default state with only the facing changed, and the test treats it as
        // closed: open(gate) is polled until the Cook opens it.
        BlockState closed = Blocks.OAK_FENCE_GATE.m_49966_().m_61124_(FenceGateBlock.f_54117_, Direction.EAST);
        host.level().m_7731_(gate, closed, 3);
        // A gate the player left open elsewhere is none of the sweep's business.
        BlockPos playersGate = new BlockPos(12, 64, 12);
        // The same gate state but open, placed far from the Kitchen, so it is never recorded in
        // the ledger.
        host.level().m_7731_(playersGate, closed.m_61124_(BlockStateProperties.f_61446_, true), 3);
        WorkerGateLedger ledger = WorkerGateLedger.get(host.server());

        setup.order(cook, "Work");
        // Ticked one at a time, because the Cook may pass through and close the gate within one of
        // tickUntil's 10-tick steps.
        assertTrue(tickEachUntil(() -> open(gate), 200), "the Cook opens the gate");
        // Opening the gate recorded exactly one ledger entry, and it belongs to the Cook.
        assertEquals(1, ledger.snapshot().size());
        assertEquals(cook.m_20148_(), ledger.snapshot().get(0).entry().worker());

        // Dismissed before it is through: nobody is left to close the gate.
        host.interact(cook);
        host.tick();
        host.clickWidget("");
        host.clickWidget("Dismiss Worker");
        host.clickWidget("Dismiss");
        host.tick();
        // After the dismiss clicks and a tick the Cook is gone but the gate is still open, so only
        // the sweep can close it.
        assertFalse(cook.m_6084_());
        assertTrue(open(gate));
        // Within 60 ticks the sweep closes the gate and empties the ledger, while the player's
        // gate, never recorded, stays open.
        assertTrue(tickEachUntil(() -> !open(gate), 60), "the sweep closes it");
        assertTrue(ledger.isEmpty());
        assertTrue(open(playersGate));
    }

    private boolean tickEachUntil(java.util.function.BooleanSupplier done, int maxTicks) {
        // Checks before each single tick and once more after the last one, so a condition that
        // already holds costs no tick and no more than maxTicks are ever run.
        for (int i = 0; i < maxTicks && !done.getAsBoolean(); i++) {
            host.tick();
        }
        return done.getAsBoolean();
    }
}
