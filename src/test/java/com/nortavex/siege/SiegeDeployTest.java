/*
 * Checks deploying siege weapons from their items onto the top face of a block. A Ballista,
 * Trebuchet and Cannon each appear at the block centre one above ground, owned by the player, at
 * full health, and using up the item. A side face, too little room, or another faction's territory
 * refuses placement and keeps the item. The yaw snaps to the nearest 45 degrees, and with instant
 * build the item stays in hand.
 */
package com.nortavex.siege;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortavex.entity.BallistaEntity;
import com.nortavex.entity.CannonEntity;
import com.nortavex.entity.SiegeWeaponEntity;
import com.nortavex.entity.TrebuchetEntity;
import com.nortavex.faction.FactionSavedData;
import com.nortavex.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** S1: deploying a Ballista, a Trebuchet and a Cannon from their items, and the refusals. */
class SiegeDeployTest extends SiegeTestBase {
    @Test
    void eachWeaponDeploysFromItsItemAndASideFaceIsRefused() {
        // The x and z arguments are block coordinates; the weapon stands at the block centre, so x
        // 0 gives 0.5 and x -8 gives -7.5.
        BallistaEntity ballista = deploy(ModItems.BALLISTA.get(), BallistaEntity.class, 0, 5);
        TrebuchetEntity trebuchet = deploy(ModItems.TREBUCHET.get(), TrebuchetEntity.class, 8, 5);
        CannonEntity cannon = deploy(ModItems.CANNON.get(), CannonEntity.class, -8, 5);
        host.tick(5);

        assertEquals(new Vec3(0.5, GROUND + 1, 5.5), ballista.m_20182_());
        assertEquals(new Vec3(8.5, GROUND + 1, 5.5), trebuchet.m_20182_());
        assertEquals(new Vec3(-7.5, GROUND + 1, 5.5), cannon.m_20182_());
        for (SiegeWeaponEntity weapon : List.of(ballista, trebuchet, cannon)) {
            assertEquals(host.player().m_20148_(), weapon.getOwnerUuid());
            assertTrue(weapon.m_6084_());
        }
        // Starting health differs per type: 40 for the ballista, 60 for the trebuchet, 55 for the
        // cannon.
        assertEquals(40.0F, ballista.getSiegeHealth());
        assertEquals(60.0F, trebuchet.getSiegeHealth());
        assertEquals(55.0F, cannon.getSiegeHealth());
        assertTrue(host.player().m_21205_().m_41619_(), "the item is used up");
        // All three weapons must be in the entities drawn in the last frame.
        assertTrue(host.minecraft().lastFrame().renderedEntities().containsAll(List.of(ballista, trebuchet, cannon)));

        host.player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CANNON.get()));
        // Clicking the north face of a block, not its top, is refused with a message and leaves
        // the cannon item in hand.
        host.useItemOn(new BlockPos(0, GROUND, -6), Direction.NORTH);
        assertEquals("Siege weapons must be placed on top of a block.", lastMessage());
        assertEquals(ModItems.CANNON.get(), host.player().m_21205_().m_41720_());
        // The refused attempt adds nothing, so the three weapons from before are still the only
        // ones.
        assertEquals(3, all(SiegeWeaponEntity.class).size());
    }

    @Test
    void placementNeedsRoomAndUnprotectedGroundAndFacesTheNearest45Degrees() {
        look(30.0F, 0.0F);
        // The player looks at yaw 30, which is 15 from 45 and 30 from 0, so the weapon faces 45.
        BallistaEntity ballista = deploy(ModItems.BALLISTA.get(), BallistaEntity.class, 0, 5);
        assertEquals(45.0F, ballista.m_146908_());

        // Beside another weapon, and under a roof: no room.
        host.player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CANNON.get()));
        // Block (2, GROUND, 5) is only two blocks from the ballista at (0, 5), too close for the
        // cannon.
        host.useItemOn(new BlockPos(2, GROUND, 5), Direction.UP);
        assertEquals("Not enough room to deploy this siege weapon.", lastMessage());
        // A block two above ground at (10, 10) leaves too little headroom for the top-face click
        // below.
        host.level().m_7731_(new BlockPos(10, GROUND + 2, 10), Blocks.f_50069_.m_49966_(), 3);
        host.useItemOn(new BlockPos(10, GROUND, 10), Direction.UP);
        assertEquals("Not enough room to deploy this siege weapon.", lastMessage());
        assertEquals(1, all(SiegeWeaponEntity.class).size());
        // Both refusals keep the single cannon item in hand.
        assertEquals(1, host.player().m_21205_().m_41613_(), "a refused placement keeps the item");

        // Another faction's protected territory.
        FactionSavedData data = FactionSavedData.get(host.server());
        java.util.UUID rival = java.util.UUID.randomUUID();
        // A faction with a random leader UUID stands for another player's faction.
        FactionSavedData.Faction rivals = data.createFaction(rival, "Rivals", 0xFF0000, new ItemStack(Items.f_42727_), 10);
        assertTrue(data.createTerritory(rivals.id(), rival, "minecraft:overworld", 20, 20));
        // 20 * 16 + 4 = 324 puts the click 4 blocks into the 16-block span that starts at 320,
        // matching the territory created at 20, 20.
        host.useItemOn(new BlockPos(20 * 16 + 4, GROUND, 20 * 16 + 4), Direction.UP);
        assertEquals("You cannot deploy a siege weapon in this protected territory.", lastMessage());
        assertEquals(1, all(SiegeWeaponEntity.class).size());

        // With instant build the item is not used up.
        host.player().m_150110_().f_35937_ = true;
        // The clear spot at (-10, 10) is accepted, giving a second weapon while the hand still
        // holds one item.
        host.useItemOn(new BlockPos(-10, GROUND, 10), Direction.UP);
        assertEquals(2, all(SiegeWeaponEntity.class).size());
        assertEquals(1, host.player().m_21205_().m_41613_());
    }
}
