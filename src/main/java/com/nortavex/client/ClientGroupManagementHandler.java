/*
 * Decides how a group management data packet updates the client screens. An open group list screen
 * is replaced by its refresh of the packet, and an open edit screen is left alone. Otherwise a
 * GroupManagementScreen is opened only if one is already showing or the group key is still held,
 * so a reply that arrives after release is dropped.
 */
package com.nortavex.client;

import com.nortavex.client.screen.GroupManagementScreen;
import com.nortavex.client.screen.RecruitGroupEditScreen;
import com.nortavex.client.screen.RecruitGroupListScreen;
import com.nortavex.network.GroupManagementDataPacket;

import java.util.Set;

import net.minecraft.client.Minecraft;

public final class ClientGroupManagementHandler {
    private ClientGroupManagementHandler() {
    }

    public static void handle(GroupManagementDataPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof RecruitGroupListScreen currentList) {
            minecraft.m_91152_(currentList.refresh(packet));
            return;
        }
        if (minecraft.f_91080_ instanceof RecruitGroupEditScreen) {
            return;
        }
        if (!(minecraft.f_91080_ instanceof GroupManagementScreen) && !ClientForgeEvents.isGroupKeyHeld()) {
            return;
        }
        // The remembered selection and last panel type apply when no GroupManagementScreen is
        // open. An open screen's own selection, page and panel type take priority.
        Set<Integer> selectedGroups = GroupManagementScreen.rememberedSelection(packet);
        int page = 0;
        GroupManagementScreen.CommandPanelType panelType = GroupManagementScreen.getLastOpenedPanelType();
        if (minecraft.f_91080_ instanceof GroupManagementScreen current) {
            selectedGroups = current.getSelectedGroupIds();
            page = current.getPage();
            panelType = current.getCommandPanelType();
        }
        minecraft.m_91152_(new GroupManagementScreen(packet, selectedGroups, page, panelType));
    }
}
