/*
 * Checks the ballista's ride cycle and the aim limits of each weapon. SiegeTestBase helpers deploy
 * the weapon, set the look and press keys, and the test then ticks the host and reads back the
 * weapon's angles and position. The first test covers gradual aiming, driving while forward is
 * held, stopping on release, and aim being ignored after dismount. The second covers the pitch
 * limits of the cannon and trebuchet, stopping at a creeper, and refusal while an assigned
 * engineer mans the weapon.
 */
package com.nortavex.siege;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortavex.entity.BallistaEntity;
import com.nortavex.entity.CannonEntity;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.SiegeEngineerService;
import com.nortavex.entity.TrebuchetEntity;
import com.nortavex.registry.ModItems;

import net.minecraft.world.entity.monster.Creeper;

import org.junit.jupiter.api.Test;

/** S2: riding a siege weapon, aiming it with the mouse, driving it, and getting off. */
class SiegeRideAimTest extends SiegeTestBase {
    @Test
    void rideAimDriveAndDismount() {
        BallistaEntity ballista = deploy(ModItems.BALLISTA.get(), BallistaEntity.class, 0, 4);
        host.interact(ballista);
        assertSame(ballista, host.player().m_20202_());
        // The exact hint text is compared, so any change to the mount message's wording breaks
        // this assertion.
        assertEquals("Mounted Ballista - Mouse to aim weapon, hold RMB weapon trajectory, LMB fire, WASD move, Shift dismount",
                lastMessage());

        look(40.0F, -20.0F);
        // Three ticks is too few to reach yaw 40, so a value strictly between 0 and 40 proves the
        // turn is rate-limited; ten more ticks let both angles settle within 0.001.
        host.tick(3);
        assertTrue(ballista.m_146908_() > 0.0F && ballista.m_146908_() < 40.0F, "the weapon turns at its own pace");
        host.tick(10);
        assertEquals(40.0F, ballista.m_146908_(), 1.0E-3F);
        assertEquals(-20.0F, ballista.m_146909_(), 1.0E-3F);

        double startX = ballista.m_20185_();
        double startZ = ballista.m_20189_();
        host.pressKey("key.forward");
        host.tick(30);
        host.releaseKey("key.forward");
        // The 15 ticks after release let any coasting finish before the position checks, and the
        // later 5-tick check then allows no drift at all.
        host.tick(15);
        // Yaw 40 drives towards -X and +Z; the rider goes along.
        assertTrue(ballista.m_20185_() < startX - 0.5, "moved along its facing: " + ballista.m_20182_());
        assertTrue(ballista.m_20189_() > startZ + 0.5, "moved along its facing: " + ballista.m_20182_());
        assertTrue(host.player().m_20182_().m_82554_(ballista.m_20182_()) < 2.0);
        double stoppedX = ballista.m_20185_();
        host.tick(5);
        assertEquals(stoppedX, ballista.m_20185_(), 1.0E-6, "it stops when the key is let go");

        dismount();
        assertNull(host.player().m_20202_());
        assertTrue(ballista.m_20197_().isEmpty());
        // Off the weapon the mouse no longer aims it.
        look(-90.0F, 0.0F);
        host.tick(10);
        assertEquals(40.0F, ballista.m_146908_(), 1.0E-3F);
    }

    @Test
    void aimLimitsPerWeaponAndWhoMayRide() {
        CannonEntity cannon = deploy(ModItems.CANNON.get(), CannonEntity.class, 0, 4);
        look(0.0F, -80.0F);
        host.interact(cannon);
        host.tick(3);
        // Looking up to -80 and then down to 80 reveals the clamp range of -45 to 35, and the
        // values are compared with no tolerance.
        assertEquals(-45.0F, cannon.m_146909_(), "the cannon barrel rises no higher than 45 degrees");
        look(0.0F, 80.0F);
        host.tick(3);
        assertEquals(35.0F, cannon.m_146909_(), "and dips no lower than 35 degrees");
        dismount();

        TrebuchetEntity trebuchet = deploy(ModItems.TREBUCHET.get(), TrebuchetEntity.class, 10, 4);
        look(0.0F, 10.0F);
        host.interact(trebuchet);
        host.tick(3);
        // Even a downward look of 10 gives -45, so the trebuchet's pitch is fixed rather than
        // clamped.
        assertEquals(-45.0F, trebuchet.m_146909_(), "the catapult always throws at 45 degrees");
        dismount();

        // A driven weapon stops at a living thing in its way.
        BallistaEntity ballista = deploy(ModItems.BALLISTA.get(), BallistaEntity.class, -10, 4);
        Creeper creeper = creeper(-9.5, 8.0);
        look(0.0F, 0.0F);
        host.interact(ballista);
        host.pressKey("key.forward");
        host.tick(60);
        host.releaseKey("key.forward");
        assertTrue(ballista.m_20189_() > 5.0, "drove towards the creeper: " + ballista.m_20182_());
        // The creeper sits at z 8 beside the ballista's line at x -10, so a gap above 1.5 after 60
        // ticks of forward shows the weapon halted short of it rather than pushing through.
        assertTrue(creeper.m_20189_() - ballista.m_20189_() > 1.5, "but stopped at it: " + ballista.m_20182_());
        dismount();

        // While the engineer operates it, the player is refused.
        RecruitEntity engineer = engineer("Gunner", -12.5, 2.5);
        SiegeEngineerService.assignEngineer(host.player(), ballista, engineer.m_20148_());
        // Forty ticks give the engineer, placed a few blocks away, time to reach the ballista and
        // mount it before the player tries.
        host.tick(40);
        assertSame(ballista, engineer.m_20202_());
        host.interact(ballista);
        assertEquals("Ballista is already in use.", lastMessage());
        assertNull(host.player().m_20202_());
    }
}
