/*
 * A two-panel screen: the left panel lists each area in a WorkAreaDataPacket as a button, the
 * right panel holds controls for the selected one. Choosing an area updates ClientWorkAreaOverlay
 * and replaces this screen with a new instance built for that id, so the inactive list button and
 * the control set follow from the constructor argument. Each control sends a ModifyWorkAreaPacket
 * carrying selectedAreaId, the WorkAreaAction ordinal and data.target(). The resize rows appear
 * only when the area's type is expandable.
 */
package com.nortavex.client.screen;

import com.nortavex.client.workarea.ClientWorkAreaOverlay;
import com.nortavex.network.ModNetwork;
import com.nortavex.network.ModifyWorkAreaPacket;
import com.nortavex.network.WorkAreaDataPacket;
import com.nortavex.workarea.WorkAreaAction;
import com.nortavex.workarea.WorkAreaType;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class WorkAreaManagementScreen extends WorkAreaManagementBaseScreen {
    private static final int PANEL_BG = 0xFFC6C6C6;
    private static final int PANEL_LIGHT = 0xFFFFFFFF;
    private static final int PANEL_MID = 0xFFA0A0A0;
    private static final int PANEL_DARK = 0xFF373737;
    private static final int TEXT_DARK = 0xFF303030;
    private static final int TEXT_MUTED = 0xFF5E5E5E;

    private final WorkAreaDataPacket data;
    /**
     * If no entry has this id, selectedArea returns null and no controls are built.
     */
    private int selectedAreaId;
    private Button rotateCcwButton;
    private Button rotateCwButton;

    public WorkAreaManagementScreen(WorkAreaDataPacket data, int selectedAreaId) {
        super(Component.m_237113_("Manage Work Areas"));
        this.data = data;
        this.selectedAreaId = selectedAreaId;
    }

    public int getSelectedAreaId() { return selectedAreaId; }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        buildAreaButtons();
        buildAdjustmentButtons();
    }

    private int leftPanelWidth() { return s(260); }

    private int rightPanelWidth() { return s(300); }

    private int panelGap() { return s(20); }

    /**
     * s(260) = 169, s(20) = 13 and s(300) = 195 make 377 in total; width 500 gives (500 - 377) / 2
     * = 61, and narrow screens clamp to s(10) = 7.
     */
    private int panelsLeft() {
        int total = leftPanelWidth() + panelGap() + rightPanelWidth();
        return Math.max(s(10), (this.f_96543_ - total) / 2);
    }

    private int panelTop() { return s(52); }

    /**
     * Clamped between s(180) = 117 and s(330) = 215; height 300 gives 300 - 34 - 16 = 250, which
     * is capped at 215.
     */
    private int panelHeight() { return Math.max(s(180), Math.min(s(330), this.f_96544_ - panelTop() - s(24))); }

    private void buildAreaButtons() {
        int panelX = panelsLeft();
        int panelY = panelTop();
        int rowWidth = leftPanelWidth();
        int buttonHeight = controlH();
        // Buttons are 169 - 10 = 159 wide with a 5-pixel inset, and the first starts s(26) = 17
        // below the panel top.
        int buttonWidth = rowWidth - s(16);
        int buttonX = panelX + s(8);
        int y = panelY + s(26);
        for (WorkAreaDataPacket.AreaEntry area : data.areas()) {
            // A null or blank name falls back to "#" + id plus the type's display name.
            String name = area.name() != null && !area.name().isBlank()
                    ? area.name()
                    : "#" + area.id() + " " + WorkAreaType.byOrdinal(area.typeOrdinal()).displayName();
            Button button = this.m_142416_(compactButton(buttonX, y, buttonWidth, buttonHeight, name, b -> selectArea(area.id())));
            // The current area's button is made inactive, marking it as selected.
            button.f_93623_ = area.id() != selectedAreaId;
            y += rowStep();
            // Checked after advancing: once the next row would cross s(8) above the panel bottom,
            // the loop stops and the remaining areas get no button.
            if (y + buttonHeight > panelY + panelHeight() - s(8)) break;
        }
    }

    private void buildAdjustmentButtons() {
        WorkAreaDataPacket.AreaEntry area = selectedArea();
        // With no matching area, only the list is built.
        if (area == null) return;

        int panelX = panelsLeft() + leftPanelWidth() + panelGap();
        int panelWidth = rightPanelWidth();
        int centerX = panelX + panelWidth / 2;
        int rowH = controlH();

        addWorkAreaNameEditor(area.id(), area.name(), centerX, panelTop() + s(25));

        int sideW = navSideW();
        int centerW = navCenterW();
        int gap = navGap();
        // With sideW 56, centerW 60 and gap 3, the three-column row is 178 wide and starts 89 left
        // of centerX.
        int rowLeft = centerX - (sideW + gap + centerW + gap + sideW) / 2;

        int controlsTop = panelTop() + s(60);
        addActionButton("Forward", WorkAreaAction.MOVE_FORWARD, rowLeft + sideW + gap, controlsTop, centerW);
        // The frame toggle sits just past where the right column starts. The check icon shows
        // !hideFrame, and both it and the label button send TOGGLE_HIDE_FRAME.
        int hideX = rowLeft + sideW + gap + centerW + gap + s(4);
        this.m_142416_(checkIconButton(hideX, controlsTop, rowH, rowH, !area.hideFrame(),
                "Enable Frame", b -> sendAction(WorkAreaAction.TOGGLE_HIDE_FRAME)));
        this.m_142416_(compactButton(hideX + rowH + s(2), controlsTop, s(92), rowH,
                "Enable Frame", b -> sendAction(WorkAreaAction.TOGGLE_HIDE_FRAME)));

        // Rows 1 and 2 lie 18 and 36 below controlsTop.
        int row1Y = stackedY(controlsTop, 1);
        int row2Y = stackedY(controlsTop, 2);
        addActionButton("Left", WorkAreaAction.MOVE_LEFT, rowLeft, row1Y, sideW);
        addActionButton("Delete", WorkAreaAction.DELETE, rowLeft + sideW + gap, row1Y, centerW);
        addActionButton("Right", WorkAreaAction.MOVE_RIGHT, rowLeft + sideW + gap + centerW + gap, row1Y, sideW);

        // The label is empty; the rotate icon is painted over this button in m_88315_.
        rotateCcwButton = this.m_142416_(compactButton(rowLeft, row2Y, sideW, rowH, "",
                b -> sendAction(WorkAreaAction.ROTATE_COUNTER_CLOCKWISE)));
        addActionButton("Back", WorkAreaAction.MOVE_BACKWARD, rowLeft + sideW + gap, row2Y, centerW);
        rotateCwButton = this.m_142416_(compactButton(rowLeft + sideW + gap + centerW + gap, row2Y, sideW, rowH, "",
                b -> sendAction(WorkAreaAction.ROTATE_CLOCKWISE)));

        WorkAreaType type = WorkAreaType.byOrdinal(area.typeOrdinal());
        if (type.expandable()) {
            // Resize rows start s(7) = 5 below row 2. Halves are 49 wide with a 3 gap, so left is
            // centerX - 50.
            int resizeY = row2Y + rowH + s(7);
            int halfW = s(76);
            int resizeGap = s(5);
            int left = centerX - (halfW * 2 + resizeGap) / 2;
            addActionButton("X -", WorkAreaAction.SHRINK_X, left, resizeY, halfW);
            addActionButton("X +", WorkAreaAction.EXPAND_X, left + halfW + resizeGap, resizeY, halfW);
            addActionButton("Z -", WorkAreaAction.SHRINK_Z, left, stackedY(resizeY, 1), halfW);
            addActionButton("Z +", WorkAreaAction.EXPAND_Z, left + halfW + resizeGap, stackedY(resizeY, 1), halfW);
        }
    }

    private void addActionButton(String label, WorkAreaAction action, int x, int y, int width) {
        this.m_142416_(compactButton(x, y, width, controlH(), label, b -> sendAction(action)));
    }

    private void sendAction(WorkAreaAction action) {
        // Uses the field, not a captured id, together with the data's target.
        ModNetwork.CHANNEL.sendToServer(new ModifyWorkAreaPacket(selectedAreaId, action.ordinal(), data.target()));
    }

    private void selectArea(int id) {
        // The field and the overlay are updated before the screen is replaced, and the replacement
        // is skipped when f_96541_ is null.
        this.selectedAreaId = id;
        ClientWorkAreaOverlay.setSelectedAreaId(id);
        if (f_96541_ != null) f_96541_.m_91152_(new WorkAreaManagementScreen(data, id));
    }

    private WorkAreaDataPacket.AreaEntry selectedArea() {
        // Linear scan that returns the first entry with a matching id.
        for (WorkAreaDataPacket.AreaEntry area : data.areas()) if (area.id() == selectedAreaId) return area;
        return null;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x99000000);

        drawCompactCentered(graphics, "Manage Existing Work Areas", this.f_96543_ / 2, s(18), 0xFFFFFFFF);
        drawCompactCentered(graphics, "Deploy new areas from R > Worker", this.f_96543_ / 2, s(31), 0xFFDDDDDD);

        int leftX = panelsLeft();
        int leftWidth = leftPanelWidth();
        int rightX = leftX + leftWidth + panelGap();
        int rightWidth = rightPanelWidth();
        int panelY = panelTop();
        int panelH = panelHeight();
        drawPanel(graphics, leftX, panelY, leftWidth, panelH);
        drawPanel(graphics, rightX, panelY, rightWidth, panelH);

        drawCompactString(graphics, "Deployed Areas", leftX + s(10), panelY + s(8), TEXT_DARK);
        if (data.areas().isEmpty()) {
            drawCompactString(graphics, "No work areas deployed in this dimension.", leftX + s(10), panelY + s(30), TEXT_MUTED);
        }

        WorkAreaDataPacket.AreaEntry area = selectedArea();
        int infoX = rightX + s(10);
        if (area != null) {
            drawCompactString(graphics, "Selected Work Area", infoX, panelY + s(8), TEXT_DARK);
        } else {
            drawCompactString(graphics, "Select an area to move, resize, or delete it.", infoX, panelY + s(10), TEXT_MUTED);
        }

        drawCompactString(graphics, "Areas cannot overlap.", leftX, panelY + panelH + s(7), 0xFFBBBBBB);

        // Widgets are drawn over the panels, and the rotate icons after them so they overlay their
        // buttons.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        drawWorkAreaRotateIcon(graphics, rotateCcwButton, false);
        drawWorkAreaRotateIcon(graphics, rotateCwButton, true);
    }

    private static void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        // Four fills, each inset one more pixel, give a dark outline, light and mid edges, then
        // the background.
        graphics.m_280509_(x, y, x + width, y + height, PANEL_DARK);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, PANEL_LIGHT);
        graphics.m_280509_(x + 2, y + 2, x + width - 2, y + height - 2, PANEL_MID);
        graphics.m_280509_(x + 3, y + 3, x + width - 3, y + height - 3, PANEL_BG);
    }

    @Override
    public boolean m_7043_() { return false; }
}
