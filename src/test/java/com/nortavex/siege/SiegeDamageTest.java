/*
 * Checks siege weapon health. Ballista javelins wear down another owner's cannon until it is
 * removed from the world, while the owner's own blows leave the owner's weapon unharmed. Damage to
 * a rival's catapult survives a server reload. A hit with instant build on destroys even the
 * player's own weapon and releases its assigned engineer alive.
 */
package com.nortavex.siege;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.nortavex.entity.BallistaEntity;
import com.nortavex.entity.CannonEntity;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.SiegeEngineerService;
import com.nortavex.entity.SiegeWeaponEntity;
import com.nortavex.entity.TrebuchetEntity;
import com.nortavex.registry.ModItems;

import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** S10: siege weapons take damage and are destroyed. */
class SiegeDamageTest extends SiegeTestBase {
    @Test
    void anEnemyCannonIsShotToPieces() {
        // A random owner UUID makes the cannon count as another owner's weapon, so the player's
        // shots may damage it.
        CannonEntity enemy = deploy(ModItems.CANNON.get(), CannonEntity.class, 0, 18);
        enemy.setOwnerUuid(UUID.randomUUID());
        BallistaEntity ballista = deploy(ModItems.BALLISTA.get(), BallistaEntity.class, 0, 4);
        give(new ItemStack(ModItems.JAVELIN.get(), 5));
        host.interact(ballista);
        host.tick(3);

        // Each javelin takes 18 from the cannon's 55: 55 → 37 → 19 → 1, and the fourth shot brings
        // it to zero.
        float[] expected = {37.0F, 19.0F, 1.0F};
        for (float health : expected) {
            host.tapKey("key.attack");
            // Thirty ticks per shot cover both the flight and the reload before the next tap.
            host.tick(30);
            assertEquals(health, enemy.getSiegeHealth(), 1.0E-3F);
        }
        host.tapKey("key.attack");
        host.tick(30);
        assertTrue(enemy.m_213877_(), "destroyed at zero");
        assertTrue(all(CannonEntity.class).isEmpty(), "and gone from the world");
        // Four of the five javelins were fired, leaving 1.
        assertEquals(1, count(ModItems.JAVELIN.get()));

        // The owner's own hits do not harm it.
        dismount();
        host.attack(ballista);
        // The player hits the ballista on foot, and its health stays at the full 40.
        assertEquals(40.0F, ballista.getSiegeHealth());
        assertTrue(ballista.m_6084_());
    }

    @Test
    void destructionFreesItsCrewAndDamageIsKept() {
        TrebuchetEntity catapult = deploy(ModItems.TREBUCHET.get(), TrebuchetEntity.class, 0, 6);
        catapult.setOwnerUuid(UUID.randomUUID());
        // Two blows from the player on a weapon owned by another UUID.
        host.attack(catapult);
        host.attack(catapult);
        float damaged = catapult.getSiegeHealth();
        assertTrue(damaged < 60.0F, "a rival's weapon takes the player's blows: " + damaged);
        UUID id = catapult.m_20148_();
        host.reload();
        // After the reload the entity is looked up again by UUID through m_8791_, since the
        // earlier reference belongs to the old world state.
        SiegeWeaponEntity reloaded = (SiegeWeaponEntity) host.level().m_8791_(id);
        assertEquals(damaged, reloaded.getSiegeHealth(), "its damage survives a reload");

        // Instant build breaks even one's own weapon at once; its engineer is set free.
        BallistaEntity ballista = deploy(ModItems.BALLISTA.get(), BallistaEntity.class, 10, 6);
        RecruitEntity gunner = engineer("Gunner", 13.5, 2.5);
        SiegeEngineerService.assignEngineer(host.player(), ballista, gunner.m_20148_());
        host.tick(60);
        assertSame(ballista, gunner.m_20202_());
        // Setting f_35937_ on the player's abilities turns on the instant-build case for the next
        // blow.
        host.player().m_150110_().f_35937_ = true;
        host.attack(ballista);
        host.tick();
        assertTrue(ballista.m_213877_());
        // Destruction removes the engineer from the weapon, clears its stored assignment, and
        // leaves it alive.
        assertNull(gunner.m_20202_());
        assertNull(gunner.getAssignedSiegeWeaponUuid());
        assertTrue(gunner.m_6084_());
    }
}
