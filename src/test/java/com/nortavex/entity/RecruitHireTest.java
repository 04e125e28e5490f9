/*
 * Tests the hiring flow through HireVillagerScreen and its packet. It covers which villagers open
 * the screen, how the profession and group choices limit each other, the emerald cost, what a
 * hired recruit receives, and how the server refuses requests the screen would never send. Each
 * test places villagers through RecruitFixtures, gives the player emeralds, then interacts, clicks
 * widgets and ticks. recruits() scans every entity in the level, so an empty result proves no hire
 * happened.
 */
package com.nortavex.entity;

import static com.nortavex.entity.RecruitFixtures.emeralds;
import static com.nortavex.entity.RecruitFixtures.lastMessage;
import static com.nortavex.entity.RecruitFixtures.villager;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortavex.HostTestBase;
import com.nortavex.client.screen.HireVillagerScreen;
import com.nortavex.group.RecruitGroupIcon;
import com.nortavex.group.RecruitGroupSavedData;
import com.nortavex.group.RecruitGroupSavedData.GroupPanel;
import com.nortavex.network.HireRecruitPacket;
import com.nortavex.network.ModNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;

import org.junit.jupiter.api.Test;

/** R1: right-click an unemployed villager, pick profession and group on HireVillagerScreen, Hire. */
class RecruitHireTest extends HostTestBase {

    /**
     * Collects every RecruitEntity in the level by scanning all entities.
     */
    private List<RecruitEntity> recruits() {
        List<RecruitEntity> out = new ArrayList<>();
        for (Entity e : host.level().m_8583_()) {
            if (e instanceof RecruitEntity r) out.add(r);
        }
        return out;
    }

    private RecruitGroupSavedData groups() {
        return RecruitGroupSavedData.get(host.server());
    }

    @Test
    void hireALumberjackIntoAWorkerGroupTakesTheCost() {
        // One WORKER-panel group and one ATTACK-panel group, so the group list can be checked
        // against the chosen profession.
        int fields = groups().createGroup(host.player().m_20148_(), "Fields", RecruitGroupIcon.GENERIC, GroupPanel.WORKER).id();
        groups().createGroup(host.player().m_20148_(), "Army", RecruitGroupIcon.GENERIC, GroupPanel.ATTACK);
        Villager villager = villager(host, 2.5D, 0.5D);
        villager.m_6593_(Component.m_237113_("Hans"));
        // The villager holds a claim on a bed: hiring gives it back to the village.
        BlockPos bed = new BlockPos(6, (int) RecruitFixtures.GROUND, 6);
        // A bed is placed at the position whose claim the villager will hold.
        host.level().m_7731_(bed, Blocks.RED_BED.m_49966_().m_61124_(BedBlock.f_49440_, BedPart.HEAD), 3);
        PoiManager pois = host.level().m_8904_();
        // The count read at this position is 0 while the villager's claim holds and 1 once the
        // hire gives it back.
        pois.m_217946_(type -> true, (type, pos) -> true, bed, 1);
        // The villager's brain is given a memory holding the bed's position in this level's
        // dimension.
        villager.m_6274_().m_21879_(MemoryModuleType.f_26359_, GlobalPos.m_122643_(host.level().m_46472_(), bed));
        assertEquals(0, pois.m_148653_(bed));
        // 12 emeralds against a cost of 10 leaves 2, which is checked after the hire.
        host.player().m_150109_().m_36054_(new ItemStack(Items.f_42616_, 12));
        host.tick();

        assertTrue(host.interact(villager).consumesAction());
        host.tick();
        assertInstanceOf(HireVillagerScreen.class, host.minecraft().f_91080_);
        // Dropdown labels show the current choice, so Farmer is the default profession and the
        // group starts as Unassigned.
        host.clickWidget("Farmer  ▼");
        host.clickWidget("Lumberjack");
        host.clickWidget("Group: Unassigned  ▼");
        // A worker cannot go into the attack group: that row stays hidden.
        assertThrows(IllegalArgumentException.class, () -> host.clickWidget("Army"));
        // clickWidget throws for a widget that is not shown, which is how the hidden attack row is
        // proved.
        host.clickWidget("Fields");
        // A soldier cannot stay in the worker group: switching drops the group choice.
        host.clickWidget("Lumberjack  ▼");
        // Switching to Recruit drops the worker group, so after switching back the group has to be
        // chosen again.
        host.clickWidget("Recruit");
        host.clickWidget("Recruit  ▼");
        host.clickWidget("Lumberjack");
        host.clickWidget("Group: Unassigned  ▼");
        host.clickWidget("Fields");
        host.tick();
        // The cost line is read from the last rendered frame.
        assertTrue(host.minecraft().lastFrame().screen().shownText().contains("Cost: 10 Emeralds"));
        host.clickWidget("Hire");
        // Two ticks let the hire request reach the server and the result come back.
        host.tick(2);

        // The villager is removed and replaced by exactly one recruit. It keeps the villager's
        // name and x position, takes the chosen group, and follows.
        assertFalse(villager.m_6084_());
        List<RecruitEntity> hired = recruits();
        assertEquals(1, hired.size());
        RecruitEntity recruit = hired.get(0);
        assertTrue(recruit.isOwnedBy(host.player()));
        assertEquals(RecruitProfession.LUMBERJACK, recruit.getRecruitProfession());
        assertEquals(fields, recruit.getRecruitGroupId());
        assertEquals(RecruitOrder.FOLLOW, recruit.getRecruitOrder());
        assertEquals("Hans", recruit.m_7770_().getString());
        assertEquals(2.5D, recruit.m_20185_(), 1.0E-6);
        // 12 - 10 = 2 emeralds left.
        assertEquals(2, emeralds(host));
        // The count at the bed is back to 1, so the claim was released.
        assertEquals(1, pois.m_148653_(bed));
        assertEquals("Hired a Lumberjack for 10 Emeralds.", lastMessage(host));
        // A successful hire closes the screen.
        assertNull(host.minecraft().f_91080_);
    }

    @Test
    void shortOfTheCostNothingChanges() {
        Villager villager = villager(host, 2.5D, 0.5D);
        // 9 emeralds is one short of the Farmer's cost of 10.
        host.player().m_150109_().m_36054_(new ItemStack(Items.f_42616_, 9));
        host.tick();
        host.interact(villager);
        host.tick();
        host.clickWidget("Hire");
        host.tick(2);

        // Nothing is taken, and the screen stays open so the player can try again.
        assertTrue(villager.m_6084_());
        assertTrue(recruits().isEmpty());
        assertEquals(9, emeralds(host));
        assertEquals("You need 10 Emeralds to hire a Farmer.", lastMessage(host));
        assertInstanceOf(HireVillagerScreen.class, host.minecraft().f_91080_);
    }

    @Test
    void onlyAdultVillagersWithoutProfessionOpenTheHireScreenWhileNear() {
        Villager employed = villager(host, 2.5D, 0.5D);
        // With a profession set, this villager no longer counts as unemployed.
        employed.m_34375_(employed.m_7141_().m_35565_(VillagerProfession.f_35590_));
        Villager baby = villager(host, -1.5D, 0.5D);
        // This age value makes the second villager the baby in the checks below.
        baby.m_146762_(-24000);
        Villager free = villager(host, 0.5D, 2.5D);
        host.tick();

        host.interact(employed);
        host.tick();
        assertFalse(host.minecraft().f_91080_ instanceof HireVillagerScreen, "employed villager");
        host.interact(baby);
        host.tick();
        assertFalse(host.minecraft().f_91080_ instanceof HireVillagerScreen, "baby villager");

        host.interact(free);
        host.tick();
        assertInstanceOf(HireVillagerScreen.class, host.minecraft().f_91080_);
        // The menu holds only while the villager is within 8 blocks.
        free.m_6021_(0.5D, RecruitFixtures.GROUND, 12.5D);
        // The villager was moved 12 blocks along z, beyond the 8-block range, so within two ticks
        // the screen has closed.
        host.tick(2);
        assertNull(host.minecraft().f_91080_);
    }

    @Test
    void aGuardHireGetsTheRecruitKit() {
        Villager villager = villager(host, 2.5D, 0.5D);
        // 4 emeralds is exactly the Recruit cost, shown by the balance reaching 0.
        host.player().m_150109_().m_36054_(new ItemStack(Items.f_42616_, 4));
        host.tick();
        host.interact(villager);
        host.tick();
        host.clickWidget("Farmer  ▼");
        // The Recruit option hires a GUARD with the RECRUIT combat class and an item in its main
        // hand.
        host.clickWidget("Recruit");
        host.clickWidget("Hire");
        host.tick(2);
        RecruitEntity recruit = recruits().get(0);
        assertEquals(RecruitProfession.GUARD, recruit.getRecruitProfession());
        assertEquals(RecruitCombatClass.RECRUIT, recruit.getRecruitCombatClass());
        assertSame(Items.f_42411_, recruit.m_6844_(EquipmentSlot.MAINHAND).m_41720_());
        assertEquals(0, emeralds(host));
    }

    /** What the screen never sends is still refused by the server, before anything is taken. */
    @Test
    void theServerRefusesHiresTheScreenWouldNotSend() {
        int army = groups().createGroup(host.player().m_20148_(), "Army", RecruitGroupIcon.GENERIC, GroupPanel.ATTACK).id();
        Villager villager = villager(host, 2.5D, 0.5D);
        Villager other = villager(host, -1.5D, 0.5D);
        host.player().m_150109_().m_36054_(new ItemStack(Items.f_42616_, 64));
        host.tick();
        host.interact(villager);
        host.tick();
        // The hire packet carries the profession as its ordinal.
        int farmer = RecruitProfession.FARMER.ordinal();

        // A Farmer into the attack group is refused, with a message naming the mismatch.
        ModNetwork.CHANNEL.sendToServer(new HireRecruitPacket(villager.m_19879_(), farmer, army));
        host.tick(2);
        assertEquals("That group cannot take a Farmer.", lastMessage(host));
        // Three more direct requests: ARCHER with no group, an out-of-range ordinal of 99, and a
        // villager other than the one whose screen is open.
        ModNetwork.CHANNEL.sendToServer(new HireRecruitPacket(villager.m_19879_(), RecruitProfession.ARCHER.ordinal(), 0));
        ModNetwork.CHANNEL.sendToServer(new HireRecruitPacket(villager.m_19879_(), 99, 0));
        ModNetwork.CHANNEL.sendToServer(new HireRecruitPacket(other.m_19879_(), farmer, 0));
        host.tick(2);
        // All four are refused before anything is taken: both villagers live, there is no recruit,
        // the player still has 64 emeralds and the screen is open.
        assertTrue(villager.m_6084_() && other.m_6084_());
        assertTrue(recruits().isEmpty());
        assertEquals(64, emeralds(host));
        assertInstanceOf(HireVillagerScreen.class, host.minecraft().f_91080_);
    }
}
