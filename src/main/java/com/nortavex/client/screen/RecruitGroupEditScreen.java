/*
 * Dialog for creating a recruit group or editing an existing one, with a name box and a row of
 * icon buttons. A null `editing` entry means create mode; this picks the titles, button label and
 * packet sent on save. Saving sends a create or update packet to the server and returns to the
 * parent list screen. The parent list is drawn underneath, dimmed, with this panel drawn over it.
 */
package com.nortavex.client.screen;

import com.nortavex.group.RecruitGroupIcon;
import com.nortavex.network.CreateRecruitGroupPacket;
import com.nortavex.network.GroupManagementDataPacket;
import com.nortavex.network.ModNetwork;
import com.nortavex.network.UpdateRecruitGroupPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class RecruitGroupEditScreen extends Screen {
    public static final int VFH_PROTECTED_PATCH_REVISION = 74;

    private final GroupManagementDataPacket data;
    private final GroupManagementDataPacket.GroupEntry editing;
    private final RecruitGroupListScreen parent;
    private final GroupManagementScreen.CommandPanelType commandPanelType;

    private EditBox nameBox;
    private RecruitGroupIcon selectedIcon;
    private final List<IconVisual> iconVisuals = new ArrayList<>();

    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelHeight;

    private record IconVisual(int x, int y, RecruitGroupIcon icon) {}

    public RecruitGroupEditScreen(GroupManagementDataPacket data, GroupManagementDataPacket.GroupEntry editing, RecruitGroupListScreen parent, GroupManagementScreen.CommandPanelType commandPanelType) {
        super(Component.m_237113_(editing == null ? "Create Group" : "Edit Group"));
        this.data = data;
        this.editing = editing;
        this.parent = parent;
        // A null panel type falls back to `GroupManagementScreen.getLastOpenedPanelType()`, so the
        // title and the worker flag sent on create always have a value.
        this.commandPanelType = commandPanelType == null ? GroupManagementScreen.getLastOpenedPanelType() : commandPanelType;
        // New groups start with the SWORD icon; edits start from the entry's stored ordinal.
        this.selectedIcon = editing == null ? RecruitGroupIcon.SWORD : RecruitGroupIcon.byOrdinal(editing.iconOrdinal());
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        iconVisuals.clear();

        // The panel is 390 px wide, or 36 px narrower than the screen if that is smaller; a 320 px
        // screen gives 284.
        panelWidth = Math.min(390, this.f_96543_ - 36);
        panelHeight = 220;
        panelLeft = (this.f_96543_ - panelWidth) / 2;
        panelTop = (this.f_96544_ - panelHeight) / 2;

        nameBox = this.m_142416_(new EditBox(
                this.f_96547_,
                panelLeft + 40,
                panelTop + 48,
                panelWidth - 80,
                20,
                Component.m_237113_("Group Name")));
        nameBox.m_94199_(32);
        nameBox.m_94144_(editing == null ? "" : editing.name());

        RecruitGroupIcon[] icons = RecruitGroupIcon.values();
        int iconSize = 28;
        int gap = 8;
        // The icon row is centred on the screen. For example, five icons give 5*28 + 4*8 = 172 px,
        // starting 86 px left of centre.
        int total = icons.length * iconSize + (icons.length - 1) * gap;
        int startX = this.f_96543_ / 2 - total / 2;
        int iconY = panelTop + 104;
        for (int i = 0; i < icons.length; i++) {
            RecruitGroupIcon icon = icons[i];
            int x = startX + i * (iconSize + gap);
            this.m_142416_(Button.m_253074_(Component.m_237119_(), button -> selectIcon(icon))
                    .m_252987_(x, iconY, iconSize, iconSize)
                    .m_253136_());
            // Each icon is drawn 6 px inside its blank button; the item is drawn after the widgets
            // in rendering, so the button does not cover it.
            iconVisuals.add(new IconVisual(x + 6, iconY + 6, icon));
        }

        int actionY = panelTop + panelHeight - 42;
        this.m_142416_(Button.m_253074_(Component.m_237113_(editing == null ? "Create" : "Save"), button -> save())
                .m_252987_(this.f_96543_ / 2 - 105, actionY, 100, 22)
                .m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), button -> {
            if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
        }).m_252987_(this.f_96543_ / 2 + 5, actionY, 100, 22)
                .m_253136_());
    }

    private void selectIcon(RecruitGroupIcon icon) {
        this.selectedIcon = icon;
    }

    private void save() {
        // The name is trimmed but not checked for emptiness here.
        String name = nameBox == null ? "" : nameBox.m_94155_().trim();
        if (editing == null) {
            // The worker flag is true only when the panel type is WORKER; updates do not send the
            // panel type at all.
            ModNetwork.CHANNEL.sendToServer(new CreateRecruitGroupPacket(name, selectedIcon.ordinal(), commandPanelType == GroupManagementScreen.CommandPanelType.WORKER));
        } else {
            ModNetwork.CHANNEL.sendToServer(new UpdateRecruitGroupPacket(editing.id(), name, selectedIcon.ordinal()));
        }
        if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draw the parent list behind this dialog, with the mouse placed off-screen so nothing shows as hovered.
        if (parent != null) {
            parent.m_88315_(graphics, -10000, -10000, partialTick);
        }

        // Everything after this is drawn at a depth offset of 650 so the dialog sits over the
        // parent's drawing. The matching call at the end of the method restores the earlier state.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0F, 0.0F, 650.0F);
        // A translucent black fill over the whole screen dims the parent list.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x60000000);

        graphics.m_280509_(panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight, 0xFF151515);
        graphics.m_280509_(panelLeft + 2, panelTop + 2, panelLeft + panelWidth - 2, panelTop + panelHeight - 2, 0xFF8C8C8C);
        graphics.m_280137_(this.f_96547_, (editing == null ? "Create " : "Edit ") + commandPanelType.displayName() + " Group", this.f_96543_ / 2, panelTop + 14, 0xFFFFFFFF);
        graphics.m_280056_(this.f_96547_, "Group Name", panelLeft + 40, panelTop + 35, 0xFFE0E0E0, false);
        graphics.m_280137_(this.f_96547_, "Group Icon: " + selectedIcon.displayName(), this.f_96543_ / 2, panelTop + 84, 0xFFE0E0E0);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        for (IconVisual visual : iconVisuals) {
            graphics.m_280480_(RecruitGroupListScreen.iconStack(visual.icon().ordinal()), visual.x(), visual.y());
            if (visual.icon() == selectedIcon) {
                // The highlight is a 26 px square of 1 px lines that starts 5 px before the icon,
                // i.e. 1 px inside the 28 px button.
                int x = visual.x() - 5;
                int y = visual.y() - 5;
                graphics.m_280509_(x, y, x + 26, y + 1, 0xFFFFE38A);
                graphics.m_280509_(x, y + 25, x + 26, y + 26, 0xFFFFE38A);
                graphics.m_280509_(x, y, x + 1, y + 26, 0xFFFFE38A);
                graphics.m_280509_(x + 25, y, x + 26, y + 26, 0xFFFFE38A);
            }
        }
        graphics.m_280168_().m_85849_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
