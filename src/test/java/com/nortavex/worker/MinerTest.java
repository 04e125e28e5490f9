/*
 * Tests a hired Miner through WorkerSetup: a Mining Area with a Storage Area is deployed and the
 * Miner assigned, then a small block of stone holding three ore blocks is built in one corner of
 * the area. Given a tool and an almost full bag, the Miner is ordered to Work and ticked until
 * every block of it is gone, after which the chest, what it carries and what lies dropped nearby
 * are checked. Without the tool, it must say so and leave every block in place.
 */
package com.nortavex.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.nortavex.HostTestBase;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.workarea.WorkAreaSavedData;
import com.nortavex.workarea.WorkAreaType;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** W14: a hired Miner digs out its Mining Area, ore included, and unloads into storage. */
class MinerTest extends HostTestBase {
    /**
     * Deploys the Mining Area together with a Storage Area open to Miners, then assigns the Miner
     * on the area's manager screen and closes it; the area is read again at the end because the
     * one deployWithStorage returned was read before the assignment.
     */
    private WorkAreaSavedData.WorkArea setUpMine(WorkerSetup setup, ItemStack... chestItems) {
        WorkAreaSavedData.WorkArea area = setup.deployWithStorage("Place Mining", "Miner", chestItems);
        assertEquals(WorkAreaType.MINING, area.type());
        setup.openManager(new BlockPos(area.centerX(), 64, area.centerZ()));
        setup.click("Assign Worker", "Miner (Miner)");
        host.closeScreen();
        return setup.areas().get(0);
    }

    /** A knoll of stone two high in one corner of the area, three blocks of it diamond ore. */
    private List<BlockPos> knoll(WorkAreaSavedData.WorkArea area) {
        List<BlockPos> blocks = new ArrayList<>();
        for (int x = area.minX(); x < area.minX() + 3; x++) {
            for (int z = area.minZ(); z < area.minZ() + 3; z++) {
                for (int y = 64; y <= 65; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // Ore lies only on the lower layer, where the x offset from the corner equals
                    // the z offset: (0,0), (1,1) and (2,2). That makes 3 ore blocks out of the 18
                    // (3 by 3 by 2); the rest are Blocks.f_50069_.
                    boolean ore = y == 64 && x == z - area.minZ() + area.minX();
                    host.level().m_7731_(pos, ore ? Blocks.DIAMOND_ORE.m_49966_() : Blocks.f_50069_.m_49966_(), 3);
                    blocks.add(pos);
                }
            }
        }
        return blocks;
    }

    @Test
    void minerDigsOutTheAreaWithItsOreAndUnloadsIntoStorage() {
        WorkerSetup setup = new WorkerSetup(host);
        RecruitEntity miner = setup.hire("Miner");
        WorkAreaSavedData.WorkArea area = setUpMine(setup);
        // The knoll is built at y 64 and 65, so this checks that it starts on the area's floor.
        assertEquals(64, area.minY());
        List<BlockPos> knoll = knoll(area);
        // A pickaxe in hand and a bag full of earlier cobblestone but for one slot.
        setup.hand(miner, new ItemStack(Items.f_42385_), WorkerSetup.stacks(Items.f_42594_, 8, 0));

        setup.order(miner, "Work");
        // Polled every 10 ticks for up to 1200; on failure the message gives how many knoll blocks
        // remain and what the Miner's head chat says.
        assertTrue(setup.tickUntil(() -> knoll.stream().allMatch(pos -> host.level().m_8055_(pos).m_60795_()), 1200),
                () -> "left " + knoll.stream().filter(pos -> !host.level().m_8055_(pos).m_60795_()).count() + " says " + miner.getHeadChatText());
        // What it first dug filled the bag: the bag went to the chest with it.
        int stored = WorkerSetup.total(setup.chest());
        // The 8 full stacks handed over make 512 items, so a total above that shows that dug
        // blocks reached the chest as well.
        assertTrue(stored > 512, () -> "stored " + stored + " diamonds " + WorkerSetup.count(setup.chest(), Items.f_42415_));
        // Diamonds may still lie on the ground as item entities, so drops within 4 blocks of the
        // area's render bounds are counted too; together with the chest and the bag they must add
        // up to at least the 3 ore blocks.
        int diamondsLying = host.level().m_45976_(net.minecraft.world.entity.item.ItemEntity.class, area.renderBounds().m_82400_(4)).stream()
                .filter(item -> item.m_32055_().m_150930_(Items.f_42415_)).mapToInt(item -> item.m_32055_().m_41613_()).sum();
        assertTrue(WorkerSetup.count(setup.chest(), Items.f_42415_) + WorkerSetup.carried(miner, Items.f_42415_) + diamondsLying >= 3);
        // The pickaxe stays with the Miner, one across its hands and storage, and is not unloaded
        // into the chest.
        assertEquals(1, WorkerSetup.carried(miner, Items.f_42385_));
    }

    @Test
    void minerWithoutPickaxeSaysSo() {
        WorkerSetup setup = new WorkerSetup(host);
        RecruitEntity miner = setup.hire("Miner");
        List<BlockPos> knoll = knoll(setUpMine(setup));
        setup.order(miner, "Work");
        assertTrue(setup.saysWithin(miner, "I need a Pickaxe from Storage before I can mine.", 200));
        // Without the tool, none of the 18 knoll blocks may have been removed during those 200
        // ticks.
        assertTrue(knoll.stream().noneMatch(pos -> host.level().m_8055_(pos).m_60795_()));
    }
}
