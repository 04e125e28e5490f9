/*
 * Checks firing mounted siege weapons with the attack key. A ballista shot flies forward, hits a
 * creeper for 18, uses one javelin, and cannot fire again during its reload. Firing needs
 * ammunition in the inventory: javelins or ballista bolts for the ballista and cannon balls for
 * the cannon. With instant build nothing is taken. A cannon ball hits for 16 and its blast also
 * hurts a creeper two blocks away but not one six blocks away.
 */
package com.nortavex.siege;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortavex.entity.BallistaEntity;
import com.nortavex.entity.CannonEntity;
import com.nortavex.entity.projectile.SiegeProjectileEntity;
import com.nortavex.registry.ModItems;

import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** S3: firing a mounted weapon: the shot flies, hits and hurts; ammunition and cooldown are spent. */
class SiegeFireTest extends SiegeTestBase {
    @Test
    void ballistaShotFliesHitsAndSpendsAmmoAndCooldown() {
        BallistaEntity ballista = deploy(ModItems.BALLISTA.get(), BallistaEntity.class, 0, 4);
        give(new ItemStack(ModItems.JAVELIN.get(), 2));
        // The ballista stands at z 4.5 and the creeper at z 16.5, twelve blocks straight ahead.
        Creeper target = creeper(0.5, 16.5);
        host.interact(ballista);
        host.tick(3);

        host.tapKey("key.attack");
        host.tick();
        assertEquals(1, projectiles().size());
        SiegeProjectileEntity shot = projectiles().get(0);
        assertEquals(SiegeProjectileEntity.Kind.BALLISTA, shot.getKind());
        // One of the two javelins is spent by the shot.
        assertEquals(1, count(ModItems.JAVELIN.get()));
        double firstZ = shot.m_20189_();
        host.tick();
        // The shot covers more than two blocks in a single tick.
        assertTrue(shot.m_20189_() > firstZ + 2.0, "it flies forward");

        // Pressed again at once: still reloading, nothing fires and nothing is taken.
        host.tapKey("key.attack");
        // Four ticks let the first shot reach the creeper while the second tap has no effect.
        host.tick(4);
        assertTrue(shot.m_213877_(), "the shot ended on the creeper");
        // The creeper's 20 health minus 18 leaves 2.
        assertEquals(2.0F, target.m_21223_(), 1.0E-3F, "a ballista bolt hits for 18");
        assertTrue(projectiles().isEmpty());
        // Still one javelin, so the tap during the reload took nothing.
        assertEquals(1, count(ModItems.JAVELIN.get()));

        // After 25 more ticks the ballista can fire the last javelin, which kills the 2-health
        // creeper.
        host.tick(25);
        host.tapKey("key.attack");
        host.tick(12);
        assertEquals(0, count(ModItems.JAVELIN.get()));
        assertTrue(!target.m_6084_(), "the second bolt kills it");
    }

    @Test
    void ammunitionRulesAndTheCannonBlast() {
        BallistaEntity ballista = deploy(ModItems.BALLISTA.get(), BallistaEntity.class, 0, 4);
        host.interact(ballista);
        host.tick(2);
        host.tapKey("key.attack");
        host.tick();
        // With no ammunition the ballista only shows a message and fires nothing.
        assertEquals("Ballista requires a Javelin.", lastMessage());
        assertTrue(projectiles().isEmpty());

        give(new ItemStack(ModItems.BALLISTA_BOLT.get(), 3));
        host.tapKey("key.attack");
        host.tick();
        assertEquals(1, projectiles().size(), "a ballista bolt is ammunition too");
        // A bolt is taken just like a javelin, 3 down to 2.
        assertEquals(2, count(ModItems.BALLISTA_BOLT.get()));
        host.tick(30);

        // Instant build fires without taking anything.
        host.player().m_150110_().f_35937_ = true;
        host.tapKey("key.attack");
        host.tick();
        // The count stays at 2 while the f_35937_ flag is set, and the flag is cleared again
        // before the cannon part.
        assertEquals(2, count(ModItems.BALLISTA_BOLT.get()));
        host.player().m_150110_().f_35937_ = false;
        dismount();

        CannonEntity cannon = deploy(ModItems.CANNON.get(), CannonEntity.class, 10, 4);
        // The 20 ticks pass before the player mounts the cannon.
        host.tick(20);
        host.interact(cannon);
        host.tick(2);
        host.tapKey("key.attack");
        host.tick();
        assertEquals("Cannon requires a Cannon Ball in your inventory.", lastMessage());

        give(new ItemStack(ModItems.CANNON_BALL.get(), 2));
        // The hit creeper is straight ahead at x 10.5, beside is two blocks over at x 12.5, and
        // far is six blocks over at x 16.5.
        Creeper hit = creeper(10.5, 16.5);
        Creeper beside = creeper(12.5, 16.5);
        Creeper far = creeper(16.5, 16.5);
        host.tapKey("key.attack");
        host.tick(8);
        assertEquals(1, count(ModItems.CANNON_BALL.get()));
        // 20 - 16 = 4 for the direct hit.
        assertEquals(4.0F, hit.m_21223_(), 1.0E-3F, "a cannon ball hits for 16");
        // The creeper two blocks away loses some health but less than 10, so it takes less than a
        // direct hit.
        assertTrue(beside.m_21223_() < 20.0F && beside.m_21223_() > 10.0F, "its blast hurts what stands near: " + beside.m_21223_());
        assertEquals(20.0F, far.m_21223_(), "but not farther than its radius");
    }
}
