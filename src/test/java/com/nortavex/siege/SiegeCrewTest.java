/*
 * Checks that a siege engineer recruit crewing a ballista aims at a creeper and fires using the
 * javelins in slot 0 of its own storage. It also checks that the engineer holds fire without
 * ammunition, under hold fire, with a friend in the line, or with the target too close. An
 * out-of-range target makes it drive the ballista forward. The crewedBallista helper sets up every
 * case by deploying a ballista at (0, 5), loading the engineer, assigning it through
 * SiegeEngineerService and waiting until it rides the weapon.
 */
package com.nortavex.siege;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortavex.entity.BallistaEntity;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.SiegeEngineerService;
import com.nortavex.registry.ModItems;

import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** S9: an engineer crewing a weapon aims at an enemy and fires on its own. */
class SiegeCrewTest extends SiegeTestBase {
    /**
     * Deploys at block (0, 5), optionally puts javelins in storage slot 0, assigns the engineer as
     * the player, and then allows 60 ticks for the engineer to reach the ballista.
     */
    private BallistaEntity crewedBallista(RecruitEntity engineer, int javelins) {
        BallistaEntity ballista = deploy(ModItems.BALLISTA.get(), BallistaEntity.class, 0, 5);
        // With zero javelins nothing is inserted, so slot 0 stays as the engineer had it.
        if (javelins > 0) {
            engineer.getStorage().insertItem(0, new ItemStack(ModItems.JAVELIN.get(), javelins), false);
        }
        SiegeEngineerService.assignEngineer(host.player(), ballista, engineer.m_20148_());
        host.tick(60);
        assertSame(ballista, engineer.m_20202_());
        return ballista;
    }

    /**
     * Reads the size of storage slot 0, the same slot crewedBallista fills.
     */
    private int javelins(RecruitEntity engineer) {
        return engineer.getStorage().getStackInSlot(0).m_41613_();
    }

    @Test
    void theCrewTurnsTowardsAnEnemyAndShootsIt() {
        RecruitEntity gunner = engineer("Gunner", 4.5, 0.5);
        BallistaEntity ballista = crewedBallista(gunner, 3);
        Creeper enemy = creeper(8.5, 30.5);
        host.tick(60);
        // Expected yaw is atan2(-dx, dz) with dx = 8.5 - 0.5 = 8 and dz = 30.5 - 5.5 - 1.55 =
        // 23.45, about -18.8 degrees, checked within 3 degrees.
        float towards = (float) Math.toDegrees(Math.atan2(-(8.5 - 0.5), 30.5 - 5.5 - 1.55));
        assertEquals(towards, ballista.m_146908_(), 3.0F, "turned to the enemy");
        // Accepts either lost health or a dead creeper, since a hit may kill it within the 60
        // ticks.
        assertTrue(enemy.m_21223_() < 20.0F || !enemy.m_6084_(), "hit it: " + enemy.m_21223_());
        assertTrue(javelins(gunner) < 3, "with the engineer's own javelins");
    }

    @Test
    void theCrewHoldsItsShot() {
        // Without ammunition.
        RecruitEntity dry = engineer("Dry", 4.5, 0.5);
        crewedBallista(dry, 0);
        Creeper enemy = creeper(0.5, 28.5);
        host.tick(80);
        // 20 is the creeper's starting health, so any shot would have lowered it.
        assertEquals(20.0F, enemy.m_21223_());
        assertTrue(projectiles().isEmpty());

        // Under hold fire.
        dry.getStorage().insertItem(0, new ItemStack(ModItems.JAVELIN.get(), 3), false);
        dry.setHoldFire(true);
        host.tick(80);
        assertEquals(20.0F, enemy.m_21223_());

        // With a friend in the line of fire.
        dry.setHoldFire(false);
        // The friend stands at x 0.5, z 16.5, between the ballista at z 5.5 and the creeper at z
        // 28.5 on the same x.
        RecruitEntity friend = engineer("Friend", 0.5, 16.5);
        host.tick(80);
        assertEquals(20.0F, enemy.m_21223_());
        // All three javelins are still in slot 0, so no shot was taken while the friend stood in
        // the way.
        assertEquals(3, javelins(dry));

        // The friend steps aside: now it shoots.
        friend.m_6021_(12.5, GROUND + 1, 2.5);
        host.tick(80);
        assertTrue(enemy.m_21223_() < 20.0F, "fires once the way is clear");

        // Too close to use the ballista: it keeps aiming but holds.
        Creeper close = creeper(0.5, 12.0);
        // The new creeper at z 12 is about 6.5 blocks ahead; the old one is removed so the close
        // one is the only target.
        enemy.m_146870_();
        int left = javelins(dry);
        host.tick(80);
        assertEquals(20.0F, close.m_21223_());
        assertEquals(left, javelins(dry));
    }

    @Test
    void anEnemyOutOfRangeIsApproached() {
        RecruitEntity gunner = engineer("Gunner", 4.5, 0.5);
        BallistaEntity ballista = crewedBallista(gunner, 3);
        // The hold-position order is set, yet the ballista must still move more than 2 blocks
        // towards the creeper at z 75.5.
        gunner.setRecruitOrder(RecruitOrder.HOLD_POSITION);
        creeper(0.5, 75.5);
        double startZ = ballista.m_20189_();
        host.tick(100);
        assertTrue(ballista.m_20189_() > startZ + 2.0, "drove towards it: " + ballista.m_20182_());
    }
}
