/*
 * Shows a popup listing the recruit groups from a GroupManagementDataPacket over a dimmed copy of
 * the screen it returns to, where the player can pick, add, edit or delete groups. The selection
 * never changes in place: picking a row or calling refresh builds a new screen with the chosen id
 * or the new packet. m_7856_ works out the panel bounds, makes one button per listed group and
 * fills rowVisuals, which m_88315_ reads to draw each row's icon and counts over the buttons. Only
 * groups whose visibleOnPanel check passes for the current panel type (worker or not) are listed
 * or can stay selected.
 */
package com.nortavex.client.screen;

import com.nortavex.group.RecruitGroupIcon;
import com.nortavex.network.DeleteRecruitGroupPacket;
import com.nortavex.network.GroupManagementDataPacket;
import com.nortavex.network.ModNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class RecruitGroupListScreen extends Screen {
    public static final int VFH_PROTECTED_PATCH_REVISION = 74;

    /**
     * Position, icon and counts saved for each listed row during layout, so drawing can overlay
     * them without filtering the groups again.
     */
    private record RowVisual(int x, int y, int iconOrdinal, int activeCount, int totalCount) {}

    private static final int PANEL_BG = 0xFF8C8C8C;
    private static final int PANEL_BORDER = 0xFF151515;
    private static final int PANEL_INSET = 0xFF6F6F6F;

    private final GroupManagementDataPacket data;
    private final Screen returnScreen;
    private final int selectedGroupId;
    private final GroupManagementScreen.CommandPanelType commandPanelType;
    private final List<RowVisual> rowVisuals = new ArrayList<>();
    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelHeight;

    public RecruitGroupListScreen(GroupManagementDataPacket data, Screen returnScreen) {
        // Preselects the first group's id, or 0 when the list is empty; the private constructor
        // then drops it to 0 if that group is hidden on this panel.
        this(data, returnScreen, data.groups().isEmpty() ? 0 : data.groups().get(0).id());
    }

    private RecruitGroupListScreen(GroupManagementDataPacket data, Screen returnScreen, int selectedGroupId) {
        super(Component.m_237113_("Manage Groups"));
        this.data = data;
        this.returnScreen = returnScreen;
        // Must be set before the selection check below, because groupVisibleForCurrentPanel reads
        // commandPanelType.
        this.commandPanelType = returnScreen instanceof GroupManagementScreen commandScreen
            ? commandScreen.getCommandPanelType()
            : GroupManagementScreen.getLastOpenedPanelType();
        // An id that is missing from the packet or hidden on this panel becomes 0, which disables
        // Edit and Delete since both need an id above 0.
        this.selectedGroupId = groupVisibleForCurrentPanel(selectedGroupId) ? selectedGroupId : 0;
    }

    /**
     * Returns a new screen because data is final. Only a GroupManagementScreen return target is
     * rebuilt against the new packet, keeping its selected ids, page and panel type; any other
     * return screen is reused. The old selected id goes through the private constructor again, so
     * the id of a group that is gone falls back to 0.
     */
    public RecruitGroupListScreen refresh(GroupManagementDataPacket packet) {
        Screen refreshedReturn = this.returnScreen;
        if (this.returnScreen instanceof GroupManagementScreen commandScreen) {
            refreshedReturn = new GroupManagementScreen(
                packet,
                commandScreen.getSelectedGroupIds(),
                commandScreen.getPage(),
                commandScreen.getCommandPanelType()
            );
            // The rebuilt return screen gets f_96541_ and this screen's width and height, so it
            // can lay itself out before m_88315_ draws it underneath without ever switching to it.
            if (this.f_96541_ != null) {
                refreshedReturn.m_6575_(this.f_96541_, this.f_96543_, this.f_96544_);
            }
        }
        return new RecruitGroupListScreen(packet, refreshedReturn, this.selectedGroupId);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        this.rowVisuals.clear();
        // Width is clamped to 160..200 and height to 230..300. For example, a screen 170 wide
        // gives 150, raised to 160, and one 480 wide gives 460, cut to 200.
        this.panelWidth = Math.min(200, Math.max(160, this.f_96543_ - 20));
        this.panelHeight = Math.min(300, Math.max(230, this.f_96544_ - 20));
        this.panelLeft = (this.f_96543_ - this.panelWidth) / 2;
        this.panelTop = (this.f_96544_ - this.panelHeight) / 2;
        int rowY = this.panelTop + 43;
        int rowH = 18;
        int gap = 1;
        // Rows stop 76 px above the panel bottom, with a 19 px pitch from top+43. At height 300 a
        // row fits while rowY is at most top+206, giving 9 rows; at height 230 the limit is
        // top+136, giving 5 rows. Further visible groups are not listed.
        int listBottom = this.panelTop + this.panelHeight - 76;
        for (GroupManagementDataPacket.GroupEntry group : this.data.groups()) {
            if (!group.visibleOnPanel(this.commandPanelType == GroupManagementScreen.CommandPanelType.WORKER)) {
                continue;
            }
            if (rowY + rowH > listBottom) {
                break;
            }
            // The leading spaces leave room for the item icon drawn at the button's left edge plus
            // 4.
            String label = "      " + group.name();
            Button row = this.m_142416_(Button.m_253074_(Component.m_237113_(label), ignored -> this.select(group.id()))
                .m_252987_(this.panelLeft + 12, rowY, this.panelWidth - 24, rowH)
                .m_253136_());
            // The flag is false only on the selected group's row, so the current selection can't
            // be clicked again.
            row.f_93623_ = group.id() != this.selectedGroupId;
            this.rowVisuals.add(new RowVisual(this.panelLeft + 16, rowY + 2, group.iconOrdinal(), group.activeCount(), group.totalCount()));
            rowY += rowH + gap;
        }
        int bottomY = this.panelTop + this.panelHeight - 60;
        int buttonW = 54;
        // Three 54 px buttons with two 4 px gaps make 170 px, centred on the screen, which is also
        // the panel's centre.
        int totalW = buttonW * 3 + 8;
        int bx = this.f_96543_ / 2 - totalW / 2;
        Button add = this.m_142416_(Button.m_253074_(Component.m_237113_("Add"), ignored -> {
            if (this.f_96541_ != null) {
                // Passing null as the group starts a new group; this screen is the one to return
                // to.
                this.f_96541_.m_91152_(new RecruitGroupEditScreen(this.data, null, this, this.commandPanelType));
            }
        }).m_252987_(bx, bottomY, buttonW, 22).m_253136_());
        // Add is allowed only while fewer than 8 groups have a positive id; groups with id 0 or
        // below are not counted.
        add.f_93623_ = this.customGroupCount() < 8;

        Button edit = this.m_142416_(Button.m_253074_(Component.m_237113_("Edit"), ignored -> {
            GroupManagementDataPacket.GroupEntry group = this.findGroup(this.selectedGroupId);
            if (group != null && this.f_96541_ != null) {
                this.f_96541_.m_91152_(new RecruitGroupEditScreen(this.data, group, this, this.commandPanelType));
            }
        }).m_252987_(bx + buttonW + 4, bottomY, buttonW, 22).m_253136_());
        // Groups with id 0 or below can't be edited or deleted.
        edit.f_93623_ = this.selectedGroupId > 0;

        Button delete = this.m_142416_(Button.m_253074_(Component.m_237113_("Delete"), ignored -> {
            if (this.selectedGroupId > 0) {
                // Only the packet is sent. The local list and selection stay as they are until
                // refresh is called with a new packet.
                ModNetwork.CHANNEL.sendToServer(new DeleteRecruitGroupPacket(this.selectedGroupId));
            }
        }).m_252987_(bx + (buttonW + 4) * 2, bottomY, buttonW, 22).m_253136_());
        delete.f_93623_ = this.selectedGroupId > 0;

        this.m_142416_(Button.m_253074_(Component.m_237113_("Close"), ignored -> {
            if (this.f_96541_ != null) this.f_96541_.m_91152_(this.returnScreen);
        }).m_252987_(this.f_96543_ / 2 - 45, bottomY + 29, 90, 20).m_253136_());
    }

    private void select(int id) {
        // Selection works by swapping in a new screen with the same data and return screen.
        if (this.f_96541_ != null) this.f_96541_.m_91152_(new RecruitGroupListScreen(this.data, this.returnScreen, id));
    }

    private boolean groupVisibleForCurrentPanel(int id) {
        // Negative ids are rejected at once. Id 0 passes only if a group with id 0 exists and is
        // visible on this panel.
        if (id < 0) {
            return false;
        }
        boolean workerPanel = this.commandPanelType == GroupManagementScreen.CommandPanelType.WORKER;
        for (GroupManagementDataPacket.GroupEntry group : this.data.groups()) {
            if (group.id() == id) {
                return group.visibleOnPanel(workerPanel);
            }
        }
        return false;
    }

    private GroupManagementDataPacket.GroupEntry findGroup(int id) {
        for (GroupManagementDataPacket.GroupEntry group : this.data.groups()) {
            if (group.id() == id) {
                return group;
            }
        }
        return null;
    }

    private static boolean groupExists(GroupManagementDataPacket data, int id) {
        if (id < 0) {
            return false;
        }
        for (GroupManagementDataPacket.GroupEntry group : data.groups()) {
            if (group.id() == id) {
                return true;
            }
        }
        return false;
    }

    private int customGroupCount() {
        int count = 0;
        for (GroupManagementDataPacket.GroupEntry group : this.data.groups()) {
            if (group.id() > 0) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draw the previous screen underneath with the mouse far off-screen so none of its widgets hover.
        if (this.returnScreen != null) {
            this.returnScreen.m_88315_(graphics, -10000, -10000, partialTick);
        } else {
            graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xFF202020);
        }
        // The z shift of 500 puts the dim overlay, panel, widgets and row overlays above the
        // return screen drawn just before; the pose is popped at the end.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0f, 0.0f, 500.0f);
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x70000000);
        drawPopupPanel(graphics, this.panelLeft, this.panelTop, this.panelWidth, this.panelHeight);
        graphics.m_280137_(this.f_96547_, "Manage Groups", this.f_96543_ / 2, this.panelTop + 12, 0xFFFFFFFF);
        graphics.m_280137_(this.f_96547_, "Active in range / loaded total", this.f_96543_ / 2, this.panelTop + 27, 0xFFD0D0D0);

        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        for (RowVisual row : this.rowVisuals) {
            graphics.m_280480_(iconStack(row.iconOrdinal()), row.x(), row.y());
            // The total shown is never below the active count; active 5 with total 3 prints "5 /
            // 5".
            String count = row.activeCount() + " / " + Math.max(row.activeCount(), row.totalCount());
            // The count is right-aligned so it ends 24 px inside the panel's right edge.
            graphics.m_280056_(this.f_96547_, count, this.panelLeft + this.panelWidth - 24 - this.f_96547_.m_92895_(count), row.y() + 4, 0xFFFFFFFF, false);
        }
        graphics.m_280168_().m_85849_();
    }

    /**
     * Draws a 2 px border and a darker inset that runs from 38 px below the top to 70 px above the
     * bottom, which frames the row list area used by m_7856_.
     */
    static void drawPopupPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.m_280509_(x, y, x + width, y + height, PANEL_BORDER);
        graphics.m_280509_(x + 2, y + 2, x + width - 2, y + height - 2, PANEL_BG);
        graphics.m_280509_(x + 8, y + 38, x + width - 8, y + height - 70, PANEL_INSET);
    }

    static ItemStack iconStack(int iconOrdinal) {
        return switch (RecruitGroupIcon.byOrdinal(iconOrdinal)) {
            case SWORD -> new ItemStack(Items.f_42383_);
            case SHIELD -> new ItemStack(Items.f_42740_);
            case BOW -> new ItemStack(Items.f_42411_);
            case CROSSBOW -> new ItemStack(Items.f_42717_);
            case BANNER -> new ItemStack(Items.f_42660_);
            case PICKAXE -> new ItemStack(Items.f_42385_);
            case AXE -> new ItemStack(Items.f_42386_);
            case GENERIC -> new ItemStack(Items.f_42656_);
        };
    }

    @Override public boolean m_7043_() { return false; }
}
