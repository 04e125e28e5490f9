/*
 * Drives the recruit management screen through the test host and checks the server-side results.
 * The client opens the screen by right-clicking a recruit and pressing its unlabelled button, then
 * edits the name and group and saves or dismisses. The assertions read the recruit, the saved
 * group and work-area data, and the last rendered frame. Ticks follow the clicks so that packets
 * reach the server and its replies reach the screen before anything is checked. Refusals are
 * tested by sending UpdateRecruitManagementPacket directly, which skips the limits the screen
 * itself applies.
 */
package com.nortavex.entity;

import static com.nortavex.entity.RecruitFixtures.recruit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortavex.HostTestBase;
import com.nortavex.client.screen.DismissRecruitConfirmScreen;
import com.nortavex.client.screen.RecruitInventoryScreen;
import com.nortavex.client.screen.RecruitManagementScreen;
import com.nortavex.group.RecruitGroupIcon;
import com.nortavex.group.RecruitGroupSavedData;
import com.nortavex.group.RecruitGroupSavedData.GroupPanel;
import com.nortavex.network.ModNetwork;
import com.nortavex.network.UpdateRecruitManagementPacket;
import com.nortavex.workarea.WorkAreaSavedData;
import com.nortavex.workarea.WorkAreaType;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import standin.ClientHost;

/** R8 rename/regroup (RecruitManagementScreen, Save) and R9 dismiss (DismissRecruitConfirmScreen). */
class RecruitManageTest extends HostTestBase {

    /**
     * Creates a group owned by the host player in the server's saved group data and returns its
     * id. In these tests the panel decides whether a farmer may join: the WORKER group is accepted
     * and the ATTACK group is refused.
     */
    private int group(String name, GroupPanel panel) {
        return RecruitGroupSavedData.get(host.server()).createGroup(host.player().m_20148_(), name, RecruitGroupIcon.GENERIC, panel).id();
    }

    /** Right-click the recruit, then the manage button (the three-bar glyph, no label of its own). */
    private void openManagement(RecruitEntity recruit) {
        host.interact(recruit);
        // The tick lets the interaction take effect and the inventory screen open before the
        // unlabelled button is looked up by its empty label.
        host.tick();
        host.clickWidget("");
        host.tick();
        assertInstanceOf(RecruitManagementScreen.class, host.minecraft().f_91080_);
    }

    /**
     * Sends the field an empty string first, then one key code, then a second key code 32 times,
     * and only then the new text. The rename test relies on the field holding exactly the new text
     * afterwards, because it expects the name "Bob".
     */
    private void retype(String text) {
        host.typeInto("Recruit Name", "");
        ClientHost.typeKeyCode(269);
        for (int i = 0; i < 32; i++) {
            ClientHost.typeKeyCode(259);
        }
        host.typeInto("Recruit Name", text);
    }

    @Test
    void renameAndRegroupThenSave() {
        int fields = group("Fields", GroupPanel.WORKER);
        RecruitEntity recruit = recruit(host, RecruitProfession.FARMER, 2.5D, 0.5D);
        host.tick();
        openManagement(recruit);
        retype("Bob");
        // Clicks the group selector, which reads Unassigned for a new recruit, and then the Fields
        // entry that points at the WORKER group created above.
        host.clickWidget("Unassigned");
        host.clickWidget("Fields");
        // Dismiss, then Cancel, comes back to the screen with the edits still there.
        host.clickWidget("Dismiss Worker");
        host.clickWidget("Cancel");
        host.clickWidget("Save");
        // Two ticks cover the update's trip to the server and the reply back to the client.
        host.tick(2);

        assertEquals("Bob", recruit.m_7770_().getString());
        assertEquals(fields, recruit.getRecruitGroupId());
        // A successful save leaves the management screen and returns to the recruit's inventory
        // screen.
        assertInstanceOf(RecruitInventoryScreen.class, host.minecraft().f_91080_);
        // Both the confirmation text and the new name are read from the last frame's world text,
        // so the reply must already have been rendered.
        assertTrue(host.minecraft().lastFrame().worldText().contains("Updated."));
        assertTrue(host.minecraft().lastFrame().worldText().contains("Bob"));

        // A blank name falls back to the profession's name.
        openManagement(recruit);
        // A name of only spaces counts as blank, so the recruit falls back to the "Farmer" name
        // checked below.
        retype("   ");
        host.clickWidget("Save");
        host.tick(2);
        assertEquals("Farmer", recruit.m_7770_().getString());
    }

    /** The server takes no group the recruit may not join, no unknown group, no one else's recruit. */
    @Test
    void updatesTheServerRefuses() {
        // This ATTACK-panel group is one the farmer may not join.
        int army = group("Army", GroupPanel.ATTACK);
        RecruitEntity farmer = recruit(host, RecruitProfession.FARMER, 2.5D, 0.5D);
        RecruitEntity stranger = recruit(host, RecruitProfession.FARMER, -1.5D, 0.5D);
        // A random owner makes this recruit belong to someone other than the host player.
        stranger.setOwnerUUID(UUID.randomUUID());
        host.tick();
        ModNetwork.CHANNEL.sendToServer(new UpdateRecruitManagementPacket(farmer.m_19879_(), "Ann", army));
        // No group with id 77 was created, so this packet names an unknown group.
        ModNetwork.CHANNEL.sendToServer(new UpdateRecruitManagementPacket(farmer.m_19879_(), "Ann", 77));
        ModNetwork.CHANNEL.sendToServer(new UpdateRecruitManagementPacket(stranger.m_19879_(), "Ann", 0));
        host.tick(2);
        // The farmer's group id stays 0, the value it has while unassigned.
        assertEquals(0, farmer.getRecruitGroupId());
        // The recruit also stays unnamed, so refusing the group throws out the whole update and
        // the name "Ann" is dropped as well.
        assertFalse(farmer.m_8077_());
        assertFalse(stranger.m_8077_());
    }

    @Test
    void dismissTurnsTheRecruitBackIntoAVillager() {
        RecruitEntity recruit = recruit(host, RecruitProfession.FARMER, 2.5D, 0.5D);
        WorkAreaSavedData areas = WorkAreaSavedData.get(host.server());
        UUID owner = host.player().m_20148_();
        WorkAreaSavedData.WorkArea farm = areas.createArea(owner, WorkAreaType.FARM, "minecraft:overworld", 10, 63, 10, Direction.NORTH, -64);
        // Assigns the recruit to a farm area so the test can later check that dismissing it
        // removes the assignment.
        areas.replaceArea(owner, farm.withAssignments(false, Set.of(recruit.m_20148_())));
        // The equipment is placed on the recruit so that the villager it turns into can be checked
        // for the same items.
        recruit.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        recruit.m_8061_(EquipmentSlot.LEGS, new ItemStack(Items.f_42470_));
        host.tick();
        openManagement(recruit);

        // Cancel goes back and changes nothing.
        host.clickWidget("Dismiss Worker");
        assertInstanceOf(DismissRecruitConfirmScreen.class, host.minecraft().f_91080_);
        host.clickWidget("Cancel");
        assertInstanceOf(RecruitManagementScreen.class, host.minecraft().f_91080_);
        host.clickWidget("Dismiss Worker");
        host.clickWidget("Dismiss");
        host.tick(2);

        // After dismissal the recruit entity is gone and no screen is open.
        assertFalse(recruit.m_6084_());
        assertNull(host.minecraft().f_91080_);
        Villager villager = null;
        // The loop skips RecruitEntity so that a recruit matching the Villager check is never
        // picked. It keeps the last match, so a single villager is expected.
        for (Entity entity : host.level().m_8583_()) {
            if (entity instanceof Villager v && !(entity instanceof RecruitEntity)) villager = v;
        }
        // The villager appears where the recruit stood, at x 2.5.
        assertEquals(2.5D, villager.m_20185_(), 1.0E-6);
        assertEquals(VillagerProfession.f_35585_, villager.m_7141_().m_35571_());
        assertFalse(villager.m_8077_());
        assertTrue(villager.m_6844_(EquipmentSlot.MAINHAND).m_150930_(Items.f_42383_), "it keeps its carried equipment");
        assertTrue(villager.m_6844_(EquipmentSlot.LEGS).m_150930_(Items.f_42470_));
        // Dismissing the recruit also removes it from the farm area's allowed workers.
        assertFalse(areas.findArea(owner, farm.id()).allowsWorker(recruit.m_20148_()));
    }
}
