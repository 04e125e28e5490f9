/*
 * Checks the screen opened by a shift interaction with a deployed weapon. It offers only the
 * player's siege engineers not already serving a weapon, assigns the picked one so it walks to the
 * weapon and mounts, and dismounts an assigned one. Reassigning drops the previous engineer, and
 * an engineer's death clears the weapon's assignment. Only the weapon's owner gets the screen. The
 * helpers open the screen and assert its type, and drive the picker widgets by their labels.
 */
package com.nortavex.siege;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.nortavex.client.screen.SiegeEngineerSelectionScreen;
import com.nortavex.entity.BallistaEntity;
import com.nortavex.entity.CannonEntity;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.registry.ModEntities;
import com.nortavex.registry.ModItems;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

import standin.ClientHost;

/** S8: the engineer assign and dismount screen (Shift + right-click on a deployed weapon). */
class SiegeEngineerScreenTest extends SiegeTestBase {
    /**
     * Ticks first so the last frame shows the screen's current state.
     */
    private List<String> screenText() {
        host.tick();
        return host.minecraft().lastFrame().screen().shownText();
    }

    /**
     * The true flag makes the interaction the shift variant; the helper then asserts that f_91080_
     * holds the selection screen.
     */
    private void openScreen(Object weapon) {
        host.interact((net.minecraft.world.entity.Entity) weapon, true);
        host.tick();
        assertInstanceOf(SiegeEngineerSelectionScreen.class, host.minecraft().f_91080_);
    }

    /**
     * Opens the picker list, picks the name, requires that Assign was accepted, and ticks once so
     * the assignment is applied.
     */
    private void assignThroughScreen(Object weapon, String name) {
        openScreen(weapon);
        host.clickWidget("Select Engineer");
        host.clickWidget(name);
        assertTrue(host.clickWidget("Assign"));
        host.tick();
    }

    @Test
    void assignAnEngineerWhoTakesTheWeaponThenDismountIt() {
        BallistaEntity ballista = deploy(ModItems.BALLISTA.get(), BallistaEntity.class, 0, 5);
        RecruitEntity gunner = engineer("Gunner", 5.5, 0.5);
        // The footman is the player's own recruit but a GUARD, so it must not appear among the
        // engineers offered.
        RecruitEntity footman = ModEntities.RECRUIT.get().m_20615_(host.level());
        footman.m_7678_(-4.5, GROUND + 1, 0.5, 0.0F, 0.0F);
        footman.setOwnerUUID(host.player().m_20148_());
        footman.setRecruitProfession(RecruitProfession.GUARD);
        footman.m_6593_(Component.m_237113_("Footman"));
        host.level().m_7967_(footman);

        openScreen(ballista);
        assertTrue(screenText().containsAll(List.of("Assign Siege Engineer", "Ballista", "Current: None")), screenText().toString());
        // clickWidget returns false here, so neither Assign nor Dismount can be used before an
        // engineer is picked or assigned.
        assertFalse(host.clickWidget("Assign"), "nothing picked yet");
        assertFalse(host.clickWidget("Dismount"), "nobody to dismount");
        host.clickWidget("Select Engineer");
        assertTrue(screenText().contains("Gunner"));
        assertFalse(screenText().contains("Footman"), "only siege engineers are offered");
        host.clickWidget("Gunner");
        assertTrue(host.clickWidget("Assign"));
        host.tick();
        // Assigning closes the screen, leaving f_91080_ null.
        assertNull(host.minecraft().f_91080_);
        assertEquals("Gunner assigned to Ballista.", lastMessage());
        assertEquals(gunner.m_20148_(), ballista.getAssignedEngineerUuid());
        assertEquals(ballista.m_20148_(), gunner.getAssignedSiegeWeaponUuid());

        // 80 ticks give the engineer at x 5.5 time to walk to the ballista at x 0.5 and mount it.
        host.tick(80);
        assertSame(ballista, gunner.m_20202_(), "the engineer walks over and takes the weapon");

        openScreen(ballista);
        assertTrue(screenText().contains("Current: Gunner"));
        assertTrue(host.clickWidget("Dismount"));
        host.tick();
        assertEquals("Gunner dismounted from Ballista.", lastMessage());
        assertNull(gunner.m_20202_());
        // Dismounting clears both sides of the link: the weapon's engineer UUID and the engineer's
        // weapon UUID.
        assertNull(ballista.getAssignedEngineerUuid());
        assertNull(gunner.getAssignedSiegeWeaponUuid());
        // Another 60 ticks confirm the engineer does not walk back and remount.
        host.tick(60);
        assertNull(gunner.m_20202_(), "and stays off");
    }

    @Test
    void whoMayAssignAndWhoIsOffered() {
        BallistaEntity ballista = deploy(ModItems.BALLISTA.get(), BallistaEntity.class, 0, 5);
        CannonEntity cannon = deploy(ModItems.CANNON.get(), CannonEntity.class, 10, 5);

        // No engineers at all.
        openScreen(ballista);
        assertTrue(screenText().contains("Select Engineer (None Available)"));
        // With no engineers the label changes and the list holds only a placeholder that cannot be
        // clicked.
        host.clickWidget("Select Engineer (None Available)");
        assertFalse(host.clickWidget("No available Siege Engineer"));
        host.closeScreen();

        RecruitEntity first = engineer("Anna", 3.5, 0.5);
        RecruitEntity second = engineer("Bert", -3.5, 0.5);
        assignThroughScreen(ballista, "Anna");
        host.tick(80);
        assertSame(ballista, first.m_20202_());

        // An engineer who serves a weapon is not offered for another; reassigning this one
        // sends the old engineer off.
        openScreen(cannon);
        host.clickWidget("Select Engineer");
        assertTrue(screenText().contains("Bert"));
        // Anna already serves the ballista, so only Bert is offered for the cannon.
        assertFalse(screenText().contains("Anna"));
        host.closeScreen();
        assignThroughScreen(ballista, "Bert");
        // Reassigning the ballista to Bert immediately dismounts Anna and clears her weapon link.
        assertNull(first.m_20202_());
        assertNull(first.getAssignedSiegeWeaponUuid());
        host.tick(80);
        assertSame(ballista, second.m_20202_());

        // A fallen engineer frees the weapon.
        second.m_6469_(host.level().m_269111_().m_269341_(), 1000.0F);
        host.tick();
        assertNull(ballista.getAssignedEngineerUuid());

        // A weapon someone else deployed cannot be managed.
        cannon.setOwnerUuid(UUID.randomUUID());
        host.interact(cannon, true);
        host.tick();
        assertEquals("Only the siege weapon owner can assign an Engineer.", lastMessage());
        assertNull(host.minecraft().f_91080_);
        // With no screen open, ClientHost.clickWidget throws IllegalStateException and does not
        // return false.
        assertThrows(IllegalStateException.class, () -> ClientHost.clickWidget("Assign"));
    }
}
