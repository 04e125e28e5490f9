/*
 * Builds the control panel for one fishing area from a server-supplied data snapshot: buttons for
 * moving, rotating, destroying, toggling the frame and assigning fishermen. Each button sends an
 * action packet carrying the area id, the action's ordinal and a string value. The snapshot and
 * the dropdown state are final, so opening or closing the worker list, or showing new data, means
 * constructing a new screen. While the list is open, a tick counter requests fresh data from the
 * server every 20 ticks.
 */
package com.nortavex.client.screen;

import com.nortavex.network.FishingAreaManagementActionPacket;
import com.nortavex.network.FishingAreaManagementDataPacket;
import com.nortavex.network.ModNetwork;
import com.nortavex.workarea.FishingAreaManagementAction;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class FishingAreaManagementScreen extends WorkAreaManagementBaseScreen {
    private static final int TEXT = 0xFFFFFFFF;

    private final FishingAreaManagementDataPacket data;
    /**
     * Fixed for this instance; toggleWorkerDropdown swaps in a new screen with the flag flipped
     * rather than changing it.
     */
    private final boolean workerDropdownOpen;
    /**
     * Holds two buttons per row (check icon and label), so the whole list's flag can be set in one
     * loop.
     */
    private final List<Button> workerOptions = new ArrayList<>();
    private Button workerSelector;
    private Button rotateCcwButton;
    private Button rotateCwButton;
    /**
     * Counts ticks while the list is open and starts at zero on each new screen instance.
     */
    private int workerRefreshTicks;

    public FishingAreaManagementScreen(FishingAreaManagementDataPacket data) {
        this(data, false);
    }

    public FishingAreaManagementScreen(FishingAreaManagementDataPacket data, boolean workerDropdownOpen) {
        super(Component.m_237113_("Manage Fishing Area"));
        this.data = data;
        this.workerDropdownOpen = workerDropdownOpen;
    }

    public int getAreaId() {
        return data.areaId();
    }

    public boolean isWorkerDropdownOpen() {
        return workerDropdownOpen;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Cleared first so that rebuilding the widgets does not keep buttons from an earlier pass.
        workerOptions.clear();
        int cx = this.f_96543_ / 2;
        int rowH = controlH();
        // Centres a block s(340) tall vertically but never closer than 12 to the top; the render
        // method repeats this formula so the title lines up.
        int top = Math.max(12, (this.f_96544_ - s(340)) / 2);
        int sideW = navSideW();
        int centerW = navCenterW();
        int gap = navGap();
        // Left edge of the three-column row, centred on cx; e.g. with sideW 60, gap 4 and centerW
        // 80 the row is 208 wide and starts at cx - 104.
        int rowLeft = cx - (sideW + gap + centerW + gap + sideW) / 2;
        int nameY = top;
        addWorkAreaNameEditor(data.areaId(), data.areaName(), cx, nameY);
        int controlsTop = nameY + rowH + s(6);
        this.m_142416_(button(cx - centerW / 2, controlsTop, centerW, rowH, "Forward",
                b -> send(FishingAreaManagementAction.MOVE_FORWARD, "")));
        // The frame toggle sits s(4) past the right edge of the Right column, level with the
        // Forward button.
        int hideX = rowLeft + sideW + gap + centerW + gap + s(4);
        // Checked means the frame is shown, hence the negation of hideFrame; the check icon and
        // the label beside it send the same toggle.
        Button hideBox = this.m_142416_(checkIconButton(hideX, controlsTop, rowH, rowH, !data.hideFrame(), "Enable Frame",
                b -> send(FishingAreaManagementAction.TOGGLE_HIDE_FRAME, "")));
        this.m_142416_(button(hideX + rowH + s(2), controlsTop, s(92), rowH, "Enable Frame",
                b -> send(FishingAreaManagementAction.TOGGLE_HIDE_FRAME, "")));

        int row1Y = stackedY(controlsTop, 1);
        int row2Y = stackedY(controlsTop, 2);
        this.m_142416_(button(rowLeft, row1Y, sideW, rowH, "Left", b -> send(FishingAreaManagementAction.MOVE_LEFT, "")));
        this.m_142416_(button(rowLeft + sideW + gap, row1Y, centerW, rowH, "Destroy",
                b -> send(FishingAreaManagementAction.DESTROY, "")));
        this.m_142416_(button(rowLeft + sideW + gap + centerW + gap, row1Y, sideW, rowH, "Right",
                b -> send(FishingAreaManagementAction.MOVE_RIGHT, "")));

        // Rotation buttons have empty labels; their icons are drawn over them in the render
        // method, which is why the references are kept.
        rotateCcwButton = this.m_142416_(button(rowLeft, row2Y, sideW, rowH, "",
                b -> send(FishingAreaManagementAction.ROTATE_COUNTER_CLOCKWISE, "")));
        this.m_142416_(button(rowLeft + sideW + gap, row2Y, centerW, rowH, "Back",
                b -> send(FishingAreaManagementAction.MOVE_BACKWARD, "")));
        rotateCwButton = this.m_142416_(button(rowLeft + sideW + gap + centerW + gap, row2Y, sideW, rowH, "",
                b -> send(FishingAreaManagementAction.ROTATE_CLOCKWISE, "")));

        WorkAreaManagementBaseScreen.SelectorPair selectors = selectorPair(cx);
        int selectorY = row2Y + rowH + s(6);
        int workerX = cx - selectors.width() / 2;
        workerSelector = this.m_142416_(button(workerX, selectorY, selectors.width(), rowH, workerSelectorName(), b -> toggleWorkerDropdown()));
        // Options start one rowStep below the selector and are created even when the list is
        // closed; updateDropdownVisibility then sets their flag from workerDropdownOpen.
        buildWorkerOptions(workerX, selectorY + rowStep(), selectors.width(), rowH);
        updateDropdownVisibility();
    }

    private Button button(int x, int y, int width, int height, String text, Button.OnPress press) {
        return compactButton(x, y, width, height, text, press);
    }

    private void buildWorkerOptions(int x, int startY, int width, int rowH) {
        // With no fishermen no rows are created, not even the All Fishermen row, and the selector
        // reads "Assign Worker (None)".
        if (data.fishermen().isEmpty()) return;

        int y = startY;
        y = addWorkerCheckbox(x, y, width, rowH, "All Fishermen", data.allFishermen(),
                () -> send(FishingAreaManagementAction.TOGGLE_ALL_FISHERMEN, ""));
        for (FishingAreaManagementDataPacket.FishermanEntry worker : data.fishermen()) {
            // When All Fishermen is on, every worker row shows as checked regardless of its own
            // assignment.
            boolean checked = data.allFishermen() || worker.assigned();
            y = addWorkerCheckbox(x, y, width, rowH, worker.displayName(), checked,
                    () -> send(FishingAreaManagementAction.TOGGLE_FISHERMAN, worker.uuid().toString()));
        }
    }

    private int addWorkerCheckbox(int x, int y, int width, int rowH, String label, boolean checked, Runnable onClick) {
        Button box = this.m_142416_(checkIconButton(x, y, rowH, rowH, checked, label, b -> onClick.run()));
        Button labelButton = this.m_142416_(button(x + rowH, y, width - rowH, rowH, label, b -> onClick.run()));
        workerOptions.add(box);
        workerOptions.add(labelButton);
        // Returns the y for the next row, so rows stack rowStep apart.
        return y + rowStep();
    }

    private void updateDropdownVisibility() {
        for (Button option : workerOptions) {
            option.f_93624_ = workerDropdownOpen;
        }
    }

    private String workerSelectorName() {
        if (data.fishermen().isEmpty()) return "Assign Worker (None)";
        if (data.allFishermen()) return "Assign Worker: All";
        int assigned = 0;
        for (FishingAreaManagementDataPacket.FishermanEntry worker : data.fishermen()) if (worker.assigned()) assigned++;
        // E.g. three fishermen with two assigned and allFishermen off gives "Assign Worker (2)";
        // none assigned gives plain "Assign Worker".
        return assigned == 0 ? "Assign Worker" : "Assign Worker (" + assigned + ")";
    }

    private void toggleWorkerDropdown() {
        if (this.f_96541_ != null) {
            // Replacing the screen rebuilds every widget from the same data with the opposite
            // dropdown state.
            this.f_96541_.m_91152_(new FishingAreaManagementScreen(data, !workerDropdownOpen));
        }
    }

    private void send(FishingAreaManagementAction action, String value) {
        // The action travels as its ordinal, so its meaning depends on the constant order in
        // FishingAreaManagementAction.
        ModNetwork.CHANNEL.sendToServer(new FishingAreaManagementActionPacket(data.areaId(), action.ordinal(), value));
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // While the worker list is open, ask the server for fresh data once per second.
        if (workerDropdownOpen) {
            if (++workerRefreshTicks >= 20) {
                workerRefreshTicks = 0;
                send(FishingAreaManagementAction.REFRESH, "");
            }
        } else {
            workerRefreshTicks = 0;
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int cx = this.f_96543_ / 2;
        int top = Math.max(12, (this.f_96544_ - s(340)) / 2);
        // The title sits s(12) above the same top used for layout and is drawn before the widgets.
        drawCompactCentered(g, "Manage Fishing Area", cx, top - s(12), TEXT);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        // Drawn after the widgets so the arrow and rotation icons appear on top of their buttons,
        // with false for the counter-clockwise button and true for the clockwise one.
        drawWorkAreaDropdownArrow(g, workerSelector);
        drawWorkAreaRotateIcon(g, rotateCcwButton, false);
        drawWorkAreaRotateIcon(g, rotateCwButton, true);
    }

    @Override public boolean m_7043_() { return false; }
}
