/*
 * Exercises a mounted catapult, a TrebuchetEntity, through the client host. The next-projectile
 * key cycles through the payload types found in the inventory, wrapping after the last one, and
 * the attack key throws the selected type and takes one item of it. The mouse wheel sets the throw
 * range in 5% steps, clamped to 0–100%, and the range starts at 50% after each mount. Each test
 * deploys the weapon, gives items, mounts it with interact and ticks twice before reading the HUD
 * from the last rendered frame.
 */
package com.nortavex.siege;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortavex.entity.BallistaEntity;
import com.nortavex.entity.TrebuchetEntity;
import com.nortavex.entity.projectile.SiegeProjectileEntity;
import com.nortavex.registry.ModItems;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** S4: the catapult payload cycle (X) and S5: the catapult range from the mouse wheel. */
class CatapultPayloadRangeTest extends SiegeTestBase {
    /**
     * Translation key of the binding that selects the next payload.
     */
    private static final String NEXT = "key.nortavex.catapult_next_projectile";

    /**
     * Reads the HUD text of the last rendered frame, so callers tick before calling it.
     */
    private List<String> hud() {
        return host.minecraft().lastFrame().hud().shownText();
    }

    @Test
    void xCyclesThePayloadTypesInTheInventoryAndTheSelectedOneIsThrown() {
        TrebuchetEntity catapult = deploy(ModItems.TREBUCHET.get(), TrebuchetEntity.class, 0, 5);
        give(new ItemStack(ModItems.CATAPULT_TNT_BALL.get(), 2));
        // The f_42383_ item is given but never shows up while cycling, so it is not counted as a
        // payload.
        give(new ItemStack(Items.f_42383_));
        // Two stacks of f_42594_ interleaved with the others still make one payload type, and the
        // cycle order follows first appearance: TNT ball, then f_42594_ ball, then incendiary
        // ball.
        give(new ItemStack(Items.f_42594_, 5));
        give(new ItemStack(ModItems.CATAPULT_INCENDIARY_BALL.get(), 2));
        give(new ItemStack(Items.f_42594_, 5));
        host.interact(catapult);
        host.tick(2);
        // Before any key press the first payload type found is selected.
        assertTrue(hud().contains("Projectile: Catapult TNT Ball"), hud().toString());

        host.tapKey(NEXT);
        host.tick();
        assertEquals("Catapult projectile: Cobblestone Ball", lastMessage());
        assertTrue(hud().contains("Projectile: Cobblestone Ball"), hud().toString());
        host.tapKey(NEXT);
        host.tick();
        assertEquals("Catapult projectile: Catapult Incendiary Ball", lastMessage());
        host.tapKey(NEXT);
        host.tick();
        assertEquals("Catapult projectile: Catapult TNT Ball", lastMessage(), "after the last type it starts again");
        // The fourth press moves from the TNT ball back to the f_42594_ ball, which the attack
        // below throws.
        host.tapKey(NEXT);
        host.tick();

        host.tapKey("key.attack");
        host.tick();
        assertEquals(1, projectiles().size());
        SiegeProjectileEntity shot = projectiles().get(0);
        assertEquals(SiegeProjectileEntity.Kind.BLOCK_BALL, shot.getKind());
        assertEquals(Items.f_42594_, shot.m_7846_().m_41720_());
        assertEquals("Catapult payload: Cobblestone Ball - Solid", lastMessage());
        // One item is taken from the two stacks of 5, leaving 9, while the TNT balls stay at 2.
        assertEquals(9, count(Items.f_42594_));
        assertEquals(2, count(ModItems.CATAPULT_TNT_BALL.get()));
    }

    @Test
    void payloadSelectionFollowsWhatIsLeft() {
        TrebuchetEntity catapult = deploy(ModItems.TREBUCHET.get(), TrebuchetEntity.class, 0, 5);
        give(new ItemStack(Items.f_42383_));
        host.interact(catapult);
        host.tick(2);
        // With only the f_42383_ item in the inventory the HUD shows no ammo.
        assertTrue(hud().contains("Projectile: No Ammo"), hud().toString());
        host.tapKey(NEXT);
        host.tick();
        assertEquals("Catapult has no usable projectile in your inventory.", lastMessage());
        host.tapKey("key.attack");
        host.tick();
        assertEquals("Catapult requires a usable projectile in your inventory.", lastMessage());
        assertTrue(projectiles().isEmpty());

        // The incendiary ball is last in the list; throwing the only one leaves two types, and the
        // selection wraps to the first.
        give(new ItemStack(ModItems.CATAPULT_TNT_BALL.get(), 2));
        give(new ItemStack(Items.f_42594_, 2));
        give(new ItemStack(ModItems.CATAPULT_INCENDIARY_BALL.get(), 1));
        host.tapKey(NEXT);
        host.tick();
        host.tapKey(NEXT);
        host.tick();
        assertEquals("Catapult projectile: Catapult Incendiary Ball", lastMessage());
        host.tapKey("key.attack");
        // Two ticks give the HUD time to show the payload chosen once the incendiary ball is used
        // up.
        host.tick(2);
        assertEquals(SiegeProjectileEntity.Kind.INCENDIARY, projectiles().get(0).getKind());
        assertEquals(0, count(ModItems.CATAPULT_INCENDIARY_BALL.get()));
        assertTrue(hud().contains("Projectile: Catapult TNT Ball"), hud().toString());

        // X belongs to the catapult only.
        dismount();
        BallistaEntity ballista = deploy(ModItems.BALLISTA.get(), BallistaEntity.class, 10, 5);
        host.interact(ballista);
        // The action bar size is recorded so the check below can show that pressing the key on a
        // ballista adds no message.
        int before = actionBar().size();
        host.tapKey(NEXT);
        host.tick();
        assertEquals(before, actionBar().size());
    }

    @Test
    void theWheelSetsHowFarTheCatapultThrows() {
        TrebuchetEntity catapult = deploy(ModItems.TREBUCHET.get(), TrebuchetEntity.class, 0, 5);
        give(new ItemStack(Items.f_42594_, 4));
        host.interact(catapult);
        host.tick(2);

        // Ten downward steps from the starting 50% reach 0%, which also shows each step is 5%;
        // scroll returns true while the catapult takes the wheel.
        for (int i = 0; i < 10; i++) {
            assertTrue(host.scroll(-1.0), "the wheel is taken by the catapult");
        }
        assertEquals("Catapult range: 0%", lastMessage());
        host.tick(2);
        host.tapKey("key.attack");
        host.tick();
        Vec3 near = flyOut(projectiles().get(0));

        // Twenty-one upward steps would pass 100%, but the range stays clamped there.
        for (int i = 0; i < 21; i++) {
            host.scroll(1.0);
        }
        assertEquals("Catapult range: 100%", lastMessage(), "held at 100%");
        // A screen opened and closed on the weapon (chat, say) keeps the range.
        host.minecraft().m_91152_(new Screen(Component.m_237113_("Chat")) {});
        host.tick(2);
        host.minecraft().m_91152_(null);
        // The 60 ticks separate the two throws before the second attack.
        host.tick(60);
        host.tapKey("key.attack");
        host.tick();
        Vec3 far = flyOut(projectiles().get(0));
        Vec3 origin = catapult.m_20182_();
        // The 0% throw must land between 15 and 35 blocks away horizontally, and the 100% throw
        // more than 2.5 times as far.
        assertTrue(horizontal(origin, near) > 15.0 && horizontal(origin, near) < 35.0, "near: " + near);
        assertTrue(horizontal(origin, far) > 2.5 * horizontal(origin, near), "far: " + far + " near: " + near);

        // Getting off and on again starts at 50%.
        dismount();
        // Off the weapon scroll returns false, leaving the wheel to the hotbar.
        assertFalse(host.scroll(1.0), "off the weapon the wheel is the hotbar's");
        host.interact(catapult);
        host.tick();
        host.scroll(1.0);
        // One step up after remounting gives 55%, so the range restarted at 50% and not at the
        // 100% set earlier.
        assertEquals("Catapult range: 55%", lastMessage());
    }
}
