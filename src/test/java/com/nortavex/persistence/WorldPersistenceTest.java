/*
 * Tests that host.reload() brings back a saved world unchanged. The first test builds up state
 * partly through network packets and partly by direct saved-data calls. It creates a group, puts
 * the guard in it with an order, hands over bread through the container screen, sets up a lumber
 * area with an assignment, and creates a faction, then compares each piece before and after the
 * reload. The second test stores one config of each area kind under separate area ids and checks
 * them after two reloads in a row. The helpers look recruits up in the loaded entity list and
 * inspect storage and menu slots.
 */
package com.nortavex.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.nortavex.HostTestBase;
import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.faction.FactionSavedData;
import com.nortavex.group.RecruitGroupSavedData;
import com.nortavex.network.AssignRecruitGroupPacket;
import com.nortavex.network.CreateRecruitGroupPacket;
import com.nortavex.network.DeployWorkAreaPacket;
import com.nortavex.network.LumberAreaManagementActionPacket;
import com.nortavex.network.ModNetwork;
import com.nortavex.network.RecruitCommandPacket;
import com.nortavex.workarea.AnimalPenConfigSavedData;
import com.nortavex.workarea.KitchenAreaConfigSavedData;
import com.nortavex.workarea.LumberAreaConfigSavedData;
import com.nortavex.workarea.LumberAreaManagementAction;
import com.nortavex.workarea.MiningAreaConfigSavedData;
import com.nortavex.workarea.StorageAreaConfigSavedData;
import com.nortavex.workarea.UpkeepAreaConfigSavedData;
import com.nortavex.workarea.WorkAreaSavedData;
import com.nortavex.workarea.WorkAreaType;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import standin.ClientHost;

/** M3: factions, groups, work areas with their configs and recruits survive saving and reopening the world. */
class WorldPersistenceTest extends HostTestBase {
    /**
     * Dimension key that work areas are listed under per owner, used both before and after the
     * reload.
     */
    private static final String OVERWORLD = "minecraft:overworld";

    @Test
    void theWorldComesBackAsItWasSaved() {
        UUID me = host.player().m_20148_();
        host.command("/spawnrec");
        host.tick();
        // Only two distinct recruits are needed, so whichever come first in entity order serve as
        // guard and lumberjack.
        List<RecruitEntity> spawned = recruits();
        RecruitEntity guard = spawned.get(0);
        RecruitEntity lumberjack = spawned.get(1);
        lumberjack.setRecruitProfession(RecruitProfession.LUMBERJACK);

        // A group, the guard put in it and told to stay.
        ModNetwork.CHANNEL.sendToServer(new CreateRecruitGroupPacket("Archers", 0, false));
        // The packet is handled on the server, so the group exists only after the ticks; get(0)
        // reads it as the player's only group.
        host.tick(2);
        int groupId = RecruitGroupSavedData.get(host.server()).getGroups(me).get(0).id();
        // The packets address the guard by m_19879_, while the checks after the reload go by its
        // UUID, because those are the values the code keeps for each step.
        ModNetwork.CHANNEL.sendToServer(new AssignRecruitGroupPacket(guard.m_19879_(), groupId));
        ModNetwork.CHANNEL.sendToServer(new RecruitCommandPacket(guard.m_19879_(), RecruitOrder.STAY.ordinal()));
        // The player hands the guard bread through its inventory screen.
        host.player().m_150109_().m_36054_(new ItemStack(Items.f_42406_, 5));
        // Interacting is expected to open a container screen; the tick lets it appear before the
        // cast on the next lines, which would otherwise fail.
        host.interact(guard);
        host.tick();
        AbstractContainerMenu menu = ((AbstractContainerScreen<?>) host.minecraft().f_91080_).menu();
        ClientHost.clickSlot(slotHolding(menu, Items.f_42406_), true);
        host.closeScreen();
        // A plantation with replanting switched off and the lumberjack assigned.
        ModNetwork.CHANNEL.sendToServer(new DeployWorkAreaPacket(WorkAreaType.LUMBER.ordinal(), new BlockPos(6, 63, 6)));
        host.tick(2);
        WorkAreaSavedData.WorkArea area = WorkAreaSavedData.get(host.server()).getAreas(me, OVERWORLD).get(0);
        // The replant toggle carries an empty argument, while the lumberjack toggle carries the
        // recruit's UUID as text.
        ModNetwork.CHANNEL.sendToServer(new LumberAreaManagementActionPacket(area.id(), LumberAreaManagementAction.TOGGLE_REPLANT.ordinal(), ""));
        ModNetwork.CHANNEL.sendToServer(new LumberAreaManagementActionPacket(area.id(),
                LumberAreaManagementAction.TOGGLE_LUMBERJACK.ordinal(), lumberjack.m_20148_().toString()));
        host.tick(2);
        // The faction is made directly on the saved data instead of through a packet, and then
        // saved together with everything else.
        FactionSavedData.get(host.server()).createFaction(me, "Alpha", 0x336699, 0x112233, new ItemStack(Items.f_42660_), 50);
        host.tick(2);

        UUID guardId = guard.m_20148_();
        UUID lumberjackId = lumberjack.m_20148_();
        // Snapshot taken before the reload, so the later comparison checks the saved weapon
        // against the one held before.
        ItemStack guardWeapon = guard.m_6844_(EquipmentSlot.MAINHAND).m_41777_();
        // Checked before the reload so that a failure here points at the hand-over and not at
        // saving.
        assertEquals(5, countInStorage(guard, Items.f_42406_), "the bread went into the guard's inventory");
        host.reload();

        FactionSavedData.Faction faction = FactionSavedData.get(host.server()).getFactionForPlayer(me);
        assertNotNull(faction);
        assertEquals("Alpha", faction.name());
        assertEquals(0x336699, faction.color());
        assertEquals(0x112233, faction.unitColor());
        // The faction counts all ten recruits from /spawnrec as its units.
        assertEquals(10, faction.units().size());
        assertEquals("Archers", RecruitGroupSavedData.get(host.server()).getGroups(me).get(0).name());
        WorkAreaSavedData.WorkArea reloaded = WorkAreaSavedData.get(host.server()).getAreas(me, OVERWORLD).get(0);
        // The reloaded area must equal the original with replanting off and exactly the lumberjack
        // assigned.
        assertEquals(area.withAssignments(false, Set.of(lumberjackId)), reloaded);
        // Replanting was toggled off, and the other two settings are expected to stay false as
        // well.
        assertEquals(new LumberAreaConfigSavedData.Config(false, false, false),
                LumberAreaConfigSavedData.get(host.server()).getOrCreate(me, area.id()));

        assertEquals(10, recruits().size());
        RecruitEntity guardAgain = recruit(guardId);
        assertEquals(me, guardAgain.getOwnerUUID());
        assertEquals(RecruitOrder.STAY, guardAgain.getRecruitOrder());
        assertEquals(groupId, guardAgain.getRecruitGroupId());
        assertEquals(RecruitProfession.GUARD, guardAgain.getRecruitProfession());
        assertEquals(5, countInStorage(guardAgain, Items.f_42406_));
        assertTrue(ItemStack.m_41728_(guardWeapon, guardAgain.m_6844_(EquipmentSlot.MAINHAND)));
        RecruitEntity lumberjackAgain = recruit(lumberjackId);
        assertEquals(RecruitProfession.LUMBERJACK, lumberjackAgain.getRecruitProfession());
        // The lumberjack was given no order and no group, so it must come back with FOLLOW and
        // group 0.
        assertEquals(RecruitOrder.FOLLOW, lumberjackAgain.getRecruitOrder());
        assertEquals(0, lumberjackAgain.getRecruitGroupId());
    }

    @Test
    void everyKindOfAreaConfigKeepsItsSettings() {
        UUID me = host.player().m_20148_();
        // A storage config that lists every supported profession, the case the second reload is
        // meant to cover.
        StorageAreaConfigSavedData.Config everyWorker = new StorageAreaConfigSavedData.Config(StorageAreaConfigSavedData.SUPPORTED_PROFESSIONS);
        UpkeepAreaConfigSavedData.Config upkeep = new UpkeepAreaConfigSavedData.Config(
                Set.of(RecruitCombatClass.FOOTMAN, RecruitCombatClass.KNIGHT), Set.of(2, 5));
        KitchenAreaConfigSavedData.Config kitchen = new KitchenAreaConfigSavedData.Config(true, true);
        MiningAreaConfigSavedData.Config mining = new MiningAreaConfigSavedData.Config(true, "minecraft:stone_bricks", false, false, true, false);
        AnimalPenConfigSavedData.Config pen = new AnimalPenConfigSavedData.Config("minecraft:sheep", 12, false, true, true);
        // Ids 3 to 7 keep the five configs apart, so a mix-up between kinds would show as a wrong
        // value.
        StorageAreaConfigSavedData.get(host.server()).put(me, 3, everyWorker);
        UpkeepAreaConfigSavedData.get(host.server()).put(me, 4, upkeep);
        KitchenAreaConfigSavedData.get(host.server()).put(me, 5, kitchen);
        MiningAreaConfigSavedData.get(host.server()).put(me, 6, mining);
        AnimalPenConfigSavedData.get(host.server()).put(me, 7, pen);
        // Twice: a storage area open to every worker stays open after a second load too.
        for (int reload = 0; reload < 2; reload++) {
            // Each pass reloads the state that the previous pass loaded, so settings must survive
            // being saved again and not only the first save.
            host.reload();
            assertEquals(everyWorker, StorageAreaConfigSavedData.get(host.server()).getOrCreate(me, 3));
            assertEquals(upkeep, UpkeepAreaConfigSavedData.get(host.server()).getOrCreate(me, 4));
            assertEquals(kitchen, KitchenAreaConfigSavedData.get(host.server()).getOrCreate(me, 5));
            assertEquals(mining, MiningAreaConfigSavedData.get(host.server()).getOrCreate(me, 6));
            assertEquals(pen, AnimalPenConfigSavedData.get(host.server()).getOrCreate(me, 7));
        }
    }

    private List<RecruitEntity> recruits() {
        List<RecruitEntity> recruits = new ArrayList<>();
        for (Entity entity : host.level().m_8583_()) {
            if (entity instanceof RecruitEntity recruit) {
                recruits.add(recruit);
            }
        }
        return recruits;
    }

    private RecruitEntity recruit(UUID id) {
        for (RecruitEntity recruit : recruits()) {
            if (recruit.m_20148_().equals(id)) {
                return recruit;
            }
        }
        // Fails the test and names the UUID that did not come back.
        throw new AssertionError("recruit " + id + " was not reloaded");
    }

    private static int countInStorage(RecruitEntity recruit, Item item) {
        int count = 0;
        // Sums over all slots, so split stacks add up: 3 in one slot and 2 in another count as 5.
        for (int slot = 0; slot < recruit.getStorage().getSlots(); slot++) {
            ItemStack stack = recruit.getStorage().getStackInSlot(slot);
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    private static int slotHolding(AbstractContainerMenu menu, Item item) {
        // Returns the index of the first matching slot in the menu's slot list, which is the index
        // clickSlot is given.
        for (int i = 0; i < menu.f_38839_.size(); i++) {
            if (menu.f_38839_.get(i).m_7993_().m_150930_(item)) {
                return i;
            }
        }
        // Fails the test when no slot holds the item, before any click is attempted.
        throw new AssertionError("no slot holds " + item);
    }
}
