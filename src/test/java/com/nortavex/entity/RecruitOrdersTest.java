/*
 * Checks each order button on the recruit inventory screen by its effect on the server-side
 * recruit over many ticks. Stay keeps the recruit on its spot and brings it back, Follow closes in
 * on the player, Wander stays near an anchor, Work stops following, and Hold My Position walks to
 * the player's block. The order helper opens the screen, clicks, ticks and closes, so every order
 * goes through the real client-to-server path. Head text is read from the last rendered frame.
 * Stance buttons and directly sent packets cover what the screen hides and what the server
 * refuses.
 */
package com.nortavex.entity;

import static com.nortavex.entity.RecruitFixtures.GROUND;
import static com.nortavex.entity.RecruitFixtures.recruit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortavex.HostTestBase;
import com.nortavex.network.ModNetwork;
import com.nortavex.network.RecruitCommandPacket;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** R4-R6: the orders, Hold My Position and the combat stance, from the recruit's inventory screen. */
class RecruitOrdersTest extends HostTestBase {

    /** Right-clicks the recruit, clicks the buttons in order, closes the screen, ticks twice. */
    private void order(RecruitEntity recruit, String... buttons) {
        host.interact(recruit);
        host.tick();
        for (String button : buttons) {
            host.clickWidget(button);
        }
        // The two ticks let the order reach the server and the head text be rendered before the
        // screen closes and the checks run.
        host.tick(2);
        host.closeScreen();
    }

    private void walkTo(double x, double z) {
        // Teleports the player at ground height, so the player's position changes at once without
        // walking.
        host.player().m_6021_(x, GROUND, z);
    }

    private boolean headTextShown(String text) {
        // This only sees text from a frame that has already been drawn, so callers tick after the
        // order first.
        return host.minecraft().lastFrame().worldText().contains(text);
    }

    @Test
    void followAndStayOrdersAndTheirGoals() {
        RecruitEntity recruit = recruit(host, RecruitProfession.FARMER, 2.5D, 0.5D);
        // A named recruit shows its name tag, and the head text over it.
        recruit.m_6593_(Component.m_237113_("Ada"));
        host.tick();

        order(recruit, "Stay");
        assertEquals(RecruitOrder.STAY, recruit.getRecruitOrder());
        assertTrue(headTextShown("Stay."));
        // The player walks off: the recruit keeps its place; pushed off it, it walks back.
        walkTo(20.5D, 0.5D);
        host.tick(40);
        // After 40 ticks with the player 18 blocks away, the recruit is still within 0.01 of x
        // 2.5.
        assertEquals(2.5D, recruit.m_20185_(), 0.01D);
        // Pushes the recruit 4 blocks east; within 60 ticks it must be back within 1.2 of its
        // spot.
        recruit.m_6021_(6.5D, GROUND, 0.5D);
        host.tick(60);
        assertTrue(recruit.m_20182_().m_82554_(new Vec3(2.5D, GROUND, 0.5D)) < 1.2D);

        walkTo(0.5D, 0.5D);
        order(recruit, "Follow");
        assertEquals(RecruitOrder.FOLLOW, recruit.getRecruitOrder());
        assertTrue(headTextShown("Follow."));
        walkTo(20.5D, 0.5D);
        host.tick(100);
        // After 100 ticks the recruit, which started near x 2.5, is within 6 blocks of the player
        // at x 20.5.
        assertTrue(recruit.m_20270_(host.player()) < 6.0D, "follows: " + recruit.m_20182_());

        // Places the player one block west of the recruit before opening its screen.
        walkTo(recruit.m_20185_() - 1.0D, 0.5D);
        order(recruit, "Wander");
        assertEquals(RecruitOrder.WANDER, recruit.getRecruitOrder());
        // The anchor is read right after the Wander order and serves as the reference for the
        // range check.
        BlockPos anchor = recruit.getWanderAnchor();
        walkTo(40.5D, 0.5D);
        host.tick(200);
        // With the player 40 blocks out, the recruit stays within 11 blocks of the anchor on each
        // axis and does not follow, staying more than 6 blocks from the player.
        assertTrue(Math.abs(recruit.m_20185_() - anchor.m_123341_()) <= 11.0D
                && Math.abs(recruit.m_20189_() - anchor.m_123343_()) <= 11.0D, "wanders near " + anchor);
        assertTrue(recruit.m_20270_(host.player()) > 6.0D);
    }

    @Test
    void workOrderKeepsAWorkerAtWork() {
        RecruitEntity lumberjack = recruit(host, RecruitProfession.LUMBERJACK, 2.5D, 0.5D);
        lumberjack.m_6593_(Component.m_237113_("Bo"));
        host.tick();
        order(lumberjack, "Work");
        assertEquals(RecruitOrder.WORK, lumberjack.getRecruitOrder());
        assertTrue(headTextShown("Work."));
        // A working recruit no longer follows.
        walkTo(20.5D, 0.5D);
        host.tick(60);
        // The lumberjack started at x 2.5, so being more than 15 blocks from the player at x 20.5
        // shows it barely moved toward the player.
        assertTrue(lumberjack.m_20270_(host.player()) > 15.0D);
    }

    @Test
    void holdMyPositionWalksToWhereThePlayerStood() {
        RecruitEntity guard = recruit(host, RecruitProfession.GUARD, 2.5D, 0.5D);
        guard.m_6593_(Component.m_237113_("Cy"));
        walkTo(6.5D, 4.5D);
        host.tick();
        order(guard, "Hold My Position");
        assertEquals(RecruitOrder.HOLD_POSITION, guard.getRecruitOrder());
        // The player stood at 6.5, 4.5, so the stored hold position is block 6, 4.
        assertEquals(new BlockPos(6, (int) GROUND, 4), guard.getPersonalHoldPosition());
        assertTrue(headTextShown("Holding your position."));

        walkTo(30.5D, 0.5D);
        host.tick(80);
        // The guard ends close to the player's old spot at 6.5, 4.5, even though the player has
        // moved to x 30.5.
        assertTrue(guard.m_20275_(6.5D, GROUND, 4.5D) < 1.4D, "holds at " + guard.m_20182_());
    }

    @Test
    void stanceButtonsSetTheStanceOfCombatRecruitsOnly() {
        RecruitEntity guard = recruit(host, RecruitProfession.GUARD, 2.5D, 0.5D);
        guard.m_6593_(Component.m_237113_("Di"));
        RecruitEntity farmer = recruit(host, RecruitProfession.FARMER, -1.5D, 0.5D);
        host.tick();
        order(guard, "Aggressive");
        assertEquals(RecruitCombatStance.AGGRESSIVE, guard.getCombatStance());
        assertTrue(headTextShown("Aggressive stance."));
        order(guard, "Peaceful");
        assertEquals(RecruitCombatStance.PEACEFUL, guard.getCombatStance());

        host.interact(farmer);
        host.tick();
        // A farmer's screen has no stance buttons, and clicking a label that is not shown throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> host.clickWidget("War"));
        host.closeScreen();
    }

    /** Orders the screen would not send: another player's recruit, and Work for a soldier. */
    @Test
    void ordersTheServerRefuses() {
        RecruitEntity stranger = recruit(host, RecruitProfession.FARMER, -1.5D, 0.5D);
        stranger.setOwnerUUID(UUID.randomUUID());
        // Setting STAY first makes an unchanged order visible if the FOLLOW packet below is
        // refused.
        stranger.setRecruitOrder(RecruitOrder.STAY);
        RecruitEntity guard = recruit(host, RecruitProfession.GUARD, 2.5D, 0.5D);
        host.tick();

        ModNetwork.CHANNEL.sendToServer(new RecruitCommandPacket(stranger.m_19879_(), RecruitOrder.FOLLOW.ordinal()));
        ModNetwork.CHANNEL.sendToServer(new RecruitCommandPacket(guard.m_19879_(), RecruitOrder.WORK.ordinal()));
        host.tick(2);
        assertEquals(RecruitOrder.STAY, stranger.getRecruitOrder());
        // The guard keeps FOLLOW, the order it had before the refused Work packet, and explains
        // the refusal in its head text.
        assertEquals(RecruitOrder.FOLLOW, guard.getRecruitOrder());
        assertEquals("I cannot do worker jobs with this profession.", guard.getHeadChatText());
        // The refused order for the foreign recruit shows no head chat at all.
        assertFalse(stranger.hasVisibleHeadChat());
    }
}
