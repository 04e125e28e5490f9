/*
 * Covers the Mount and Dismount buttons on the recruit inventory screen. The client takes the
 * mount target from whatever entity is under the crosshair, and the server checks that target
 * before seating or unseating the recruit. The outcome is read back from chat messages, head text
 * and the recruit's vehicle. The tests also show that a Dismount keeps a mounted class on foot
 * until a Wander order lets it remount by itself, and what the server replies when nothing is
 * targeted or the recruit is not riding.
 */
package com.nortavex.entity;

import static com.nortavex.entity.RecruitFixtures.GROUND;
import static com.nortavex.entity.RecruitFixtures.lastMessage;
import static com.nortavex.entity.RecruitFixtures.place;
import static com.nortavex.entity.RecruitFixtures.recruit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortavex.HostTestBase;
import com.nortavex.client.screen.RecruitInventoryScreen;

import com.nortavex.network.ModNetwork;
import com.nortavex.network.RecruitMountCommandPacket;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.phys.EntityHitResult;

import org.junit.jupiter.api.Test;

/** R7: Mount (the entity under the crosshair) and Dismount, from the recruit's inventory screen. */
class RecruitMountTest extends HostTestBase {

    @Test
    void mountTheHorseUnderTheCrosshairThenDismount() {
        // The player faces south, looking a little down, at the recruit 3 blocks ahead.
        host.player().m_146926_(20.0F);
        RecruitEntity recruit = recruit(host, RecruitProfession.GUARD, 0.5D, 3.5D);
        recruit.m_6593_(Component.m_237113_("Eli"));
        Horse horse = place(host, EntityType.f_20457_, 4.5D, 3.5D);
        host.tick();
        // Confirms that the crosshair rests on the recruit before the use key opens its screen,
        // because Mount later takes its target from that same crosshair.
        assertSame(recruit, ((EntityHitResult) host.minecraft().f_91077_).m_82443_());
        host.tapKey("key.use");
        host.tick();
        assertInstanceOf(RecruitInventoryScreen.class, host.minecraft().f_91080_);

        // Still pointing at the recruit itself: that is no mount.
        host.clickWidget("Mount");
        host.tick(2);
        assertEquals("That target cannot be used as a Recruit mount.", lastMessage(host));
        assertFalse(recruit.m_20159_());

        // The horse steps in front of the player: now it is under the crosshair.
        horse.m_6021_(0.5D, GROUND, 2.0D);
        host.tick();
        host.clickWidget("Mount");
        host.tick(2);
        assertSame(horse, recruit.m_20202_());
        assertTrue(host.minecraft().lastFrame().worldText().contains("Mount."));

        host.clickWidget("Dismount");
        host.tick(2);
        assertFalse(recruit.m_20159_());
        assertTrue(host.minecraft().lastFrame().worldText().contains("Dismount."));
        // The inventory screen stays open after Dismount.
        assertTrue(host.minecraft().f_91080_ instanceof RecruitInventoryScreen);
    }

    /** A Dismount holds a mounted class on foot beside a saddled horse, until a Wander order. */
    @Test
    void dismountHoldsAKnightOnFootUntilWander() {
        RecruitEntity knight = recruit(host, RecruitProfession.GUARD, 2.5D, 0.5D);
        // Saves the recruit, overwrites its CombatClass entry with the KNIGHT ordinal and loads it
        // back. This ties the test to both the saved key and the order of the enum constants.
        CompoundTag saved = knight.m_20240_(new CompoundTag());
        saved.m_128405_("CombatClass", RecruitCombatClass.KNIGHT.ordinal());
        knight.m_20258_(saved);
        Horse horse = place(host, EntityType.f_20457_, 4.5D, 2.5D);
        // The horse must be saddled for the knight to mount it by itself, as the assertion message
        // below states.
        horse.m_5853_(SoundSource.NEUTRAL);
        // 45 ticks give the recruit's AI time to reach the horse four blocks away and mount it.
        host.tick(45);
        assertSame(horse, knight.m_20202_(), "a knight mounts a saddled horse by itself");

        host.interact(knight);
        host.tick();
        host.clickWidget("Dismount");
        // 80 ticks show that the knight stays on foot even though the saddled horse is still
        // nearby.
        host.tick(80);
        assertFalse(knight.m_20159_());

        host.clickWidget("Wander");
        // The Wander order lifts the hold, and the knight remounts within 45 ticks.
        host.tick(45);
        assertSame(horse, knight.m_20202_());
    }

    @Test
    void mountWithNothingUnderTheCrosshairOrWhenNotRiding() {
        RecruitEntity recruit = recruit(host, RecruitProfession.GUARD, 2.5D, 0.5D);
        // Turns the player away so that nothing mountable is under the crosshair when Mount is
        // pressed.
        host.player().m_146922_(180.0F);
        host.tick();
        host.interact(recruit);
        host.tick();
        host.clickWidget("Mount");
        host.tick(2);
        assertEquals("Point at a mountable entity before using Mount.", lastMessage(host));
        // Sends the mount command directly, with false and -1, for a recruit that is not riding.
        // The server still answers with the message about remaining dismounted.
        ModNetwork.CHANNEL.sendToServer(new RecruitMountCommandPacket(recruit.m_19879_(), false, -1));
        host.tick(2);
        assertEquals("Recruit will remain dismounted until Mount or Wander.", lastMessage(host));
    }
}
