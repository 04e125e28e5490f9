package com.nortavex.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.nortavex.HostTestBase;
import com.nortavex.client.screen.GroupManagementScreen;
import com.nortavex.client.screen.RecruitGroupEditScreen;
import com.nortavex.client.screen.RecruitGroupListScreen;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitProfession;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import standin.ClientHost;

/** G1 (hold R: the group menu) and G2 (create, edit and delete groups from its Manage screen). */
class GroupMenuTest extends HostTestBase {
    private static final String GROUP_KEY = "key.nortavex.group_management";

    private List<String> shown() {
        return host.minecraft().renderFrame().screen().shownText();
    }

    private List<RecruitEntity> recruits() {
        return host.level().m_6443_(RecruitEntity.class, host.player().m_20191_().m_82400_(64.0D), r -> true);
    }

    private RecruitGroupSavedData groups() {
        return RecruitGroupSavedData.get(host.server());
    }

    private UUID me() {
        return host.player().m_20148_();
    }

    @Test
    void holdingROpensTheGroupMenuAndReleasingClosesIt() {
        host.command("/spawnrec");
        host.pressKey(GROUP_KEY);
        host.tick(3);
        assertInstanceOf(GroupManagementScreen.class, host.minecraft().f_91080_);
        host.clickWidget("Attack");
        host.tick();
        List<String> text = shown();
        assertTrue(text.contains("Unassigned"), text.toString());
        assertTrue(text.contains("10 / 10"), "the card counts the ten combat recruits: " + text);
        assertTrue(text.contains("Charge") && text.contains("War"), text.toString());

        // Right-click anywhere selects every group, again clears the selection (the menu keeps the
        // selection of the last time it was open).
        ClientHost.clickAt(5, 5, 1);
        boolean all = shown().contains("Selected: All groups selected");
        assertTrue(all || shown().contains("Selected: None selected"));
        ClientHost.clickAt(5, 5, 1);
        assertTrue(shown().contains(all ? "Selected: None selected" : "Selected: All groups selected"));

        // The worker panel counts workers only: no workers, so the card reads 0 / 0.
        host.clickWidget("Worker");
        host.tick();
        assertTrue(shown().contains("0 / 0"));
        assertTrue(shown().contains("Place Farm"));

        host.releaseKey(GROUP_KEY);
        host.tick();
        assertNull(host.minecraft().f_91080_);

        // A tap shorter than the server's reply: the reply comes after the release and opens nothing.
        host.tapKey(GROUP_KEY);
        host.tick(3);
        assertNull(host.minecraft().f_91080_);
    }

    @Test
    void createEditAndDeleteAGroupFromTheManageScreen() {
        host.command("/spawnrec");
        host.pressKey(GROUP_KEY);
        host.tick(3);
        host.clickWidget("Attack");
        host.clickWidget("...");
        host.releaseKey(GROUP_KEY);
        host.tick();
        assertInstanceOf(RecruitGroupListScreen.class, host.minecraft().f_91080_, "the list stays open without R");
        assertFalse(host.clickWidget("Edit"), "nothing to edit while only Unassigned is there");

        host.clickWidget("Add");
        assertInstanceOf(RecruitGroupEditScreen.class, host.minecraft().f_91080_);
        assertTrue(shown().contains("Create Attack Group"));
        host.typeInto("Group Name", "Archers");
        // The icon buttons carry no label: the player clicks the bow drawn on one (the dialog draws last).
        GuiGraphics.DrawnItem bow = host.minecraft().renderFrame().screen().items().stream()
                .filter(item -> item.stack().m_150930_(Items.f_42411_)).reduce((a, b) -> b).orElseThrow();
        ClientHost.clickAt(bow.x() + 8, bow.y() + 8, 0);
        host.clickWidget("Create");
        host.tick(2);
        assertInstanceOf(RecruitGroupListScreen.class, host.minecraft().f_91080_);
        RecruitGroupSavedData.RecruitGroup archers = groups().getGroups(me()).get(0);
        assertEquals("Archers", archers.name());
        assertEquals(RecruitGroupIcon.BOW, archers.icon());
        assertEquals(RecruitGroupSavedData.GroupPanel.ATTACK, archers.panel());
        assertTrue(shown().contains("      Archers"));

        // Three recruits join it (as regrouping would do); the card and the row count them.
        recruits().subList(0, 3).forEach(r -> r.setRecruitGroupId(archers.id()));

        host.clickWidget("      Archers");
        host.clickWidget("Edit");
        assertTrue(shown().contains("Edit Attack Group"));
        host.typeInto("Group Name", "");
        for (int i = 0; i < "Archers".length(); i++) {
            ClientHost.typeKeyCode(259);
        }
        host.typeInto("Group Name", "Bowmen");
        host.clickWidget("Save");
        host.tick(2);
        assertEquals("Bowmen", groups().getGroups(me()).get(0).name());
        assertEquals(RecruitGroupIcon.BOW, groups().getGroups(me()).get(0).icon());
        assertTrue(shown().contains("      Bowmen"));
        assertTrue(shown().contains("3 / 3"), shown().toString());

        // Delete: the group goes and its members are Unassigned again.
        host.clickWidget("Delete");
        host.tick(2);
        assertTrue(groups().getGroups(me()).isEmpty());
        assertTrue(recruits().stream().allMatch(r -> r.getRecruitGroupId() == 0));
        assertFalse(shown().contains("      Bowmen"));

        host.clickWidget("Close");
        assertInstanceOf(GroupManagementScreen.class, host.minecraft().f_91080_);
        assertTrue(shown().contains("10 / 10"));
    }

    @Test
    void groupsKeepToTheirPanelAndToTheLimitOfEight() {
        host.command("/spawnrec");
        recruits().get(0).setRecruitProfession(RecruitProfession.FARMER);
        host.pressKey(GROUP_KEY);
        host.tick(3);
        host.clickWidget("Worker");
        host.clickWidget("...");
        host.releaseKey(GROUP_KEY);
        host.tick();
        // A blank name: the server names the group after its id.
        host.clickWidget("Add");
        assertTrue(shown().contains("Create Worker Group"));
        host.clickWidget("Create");
        host.tick(2);
        RecruitGroupSavedData.RecruitGroup first = groups().getGroups(me()).get(0);
        assertEquals("Group 1", first.name());
        assertEquals(RecruitGroupSavedData.GroupPanel.WORKER, first.panel());
        host.clickWidget("      Group 1");
        host.clickWidget("Delete");
        host.tick(2);

        // Ids are not handed out again; after eight groups Add is off and the saved data refuses a ninth.
        for (int i = 0; i < 8; i++) {
            assertTrue(host.clickWidget("Add"));
            host.clickWidget("Create");
            host.tick(2);
        }
        List<RecruitGroupSavedData.RecruitGroup> eight = groups().getGroups(me());
        assertEquals(8, eight.size());
        assertEquals("Group 2", eight.get(0).name());
        assertEquals(9, eight.get(7).id());
        assertFalse(host.clickWidget("Add"));
        assertInstanceOf(RecruitGroupListScreen.class, host.minecraft().f_91080_);
        assertNull(groups().createGroup(me(), "Ninth", RecruitGroupIcon.SWORD, RecruitGroupSavedData.GroupPanel.WORKER));

        // Back in the menu, nine cards: four at a time, the mouse wheel over them moves along.
        host.clickWidget("Close");
        assertTrue(shown().contains("Mouse wheel over groups: 1-4 / 9"), shown().toString());
        ClientHost.moveMouse(200, 20);
        host.scroll(-1.0D);
        assertTrue(shown().contains("Mouse wheel over groups: 2-5 / 9"));
        ClientHost.moveMouse(200, 150);
        host.scroll(-1.0D);
        assertTrue(shown().contains("Mouse wheel over groups: 2-5 / 9"), "only over the cards");

        // Worker groups are not listed on the attack panel (only Unassigned is).
        host.clickWidget("Attack");
        host.clickWidget("...");
        assertTrue(shown().contains("      Unassigned"));
        assertFalse(shown().contains("      Group 2"));

        // Names lose control characters and are cut to 32; a blank rename keeps the name.
        RecruitGroupSavedData data = groups();
        data.deleteGroup(me(), 2);
        RecruitGroupSavedData.RecruitGroup named = data.createGroup(me(), " \u0007Vanguard" + "x".repeat(40), null, null);
        assertEquals(("Vanguard" + "x".repeat(40)).substring(0, 32), named.name());
        assertEquals(RecruitGroupSavedData.GroupPanel.ATTACK, named.panel());
        assertTrue(data.updateGroup(me(), named.id(), "  ", RecruitGroupIcon.AXE));
        assertEquals(named.name(), data.getGroupName(me(), named.id()));
        assertEquals(RecruitGroupIcon.AXE, data.getGroupIcon(me(), named.id()));
        assertFalse(data.updateGroup(me(), 0, "Unassigned", null));
    }
}
