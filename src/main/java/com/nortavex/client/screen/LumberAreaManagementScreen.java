/*
 * Builds the client screen for managing one plantation work area from a data packet, and turns
 * each button press into an action packet sent to the server with the area id, the action's
 * ordinal and an optional string value. The packet is read but never changed here. Each instance
 * fixes which dropdown, if any, is open: toggling one builds a fresh screen with new flags and
 * hands it to f_96541_.m_91152_. The drawing code repeats the layout maths of m_7856_ to place its
 * text labels, so the two must change together. While the worker list is open, a REFRESH action
 * goes out every 20 ticks.
 */
package com.nortavex.client.screen;

import com.nortavex.network.LumberAreaManagementActionPacket;
import com.nortavex.network.LumberAreaManagementDataPacket;
import com.nortavex.network.ModNetwork;
import com.nortavex.workarea.LumberAreaManagementAction;
import com.nortavex.workarea.LumberSaplingType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class LumberAreaManagementScreen extends WorkAreaManagementBaseScreen {
    private static final int TEXT = 0xFFFFFFFF;

    /**
     * Snapshot of the area's settings, saplings and lumberjacks that every label, checked state
     * and enabled bound on this screen is read from.
     */
    private final LumberAreaManagementDataPacket data;
    /**
     * Fixed for the life of this instance; the toggle methods open a new screen rather than
     * changing these flags, and they never set both to true.
     */
    private final boolean saplingDropdownOpen;
    private final boolean workerDropdownOpen;
    /**
     * Counts m_86600_ calls while the worker dropdown is open; it goes back to zero whenever the
     * dropdown is closed.
     */
    private int workerRefreshTicks;
    private final List<Button> saplingOptions = new ArrayList<>();
    private final List<Button> workerOptions = new ArrayList<>();
    private Button saplingSelector;
    private Button workerSelector;
    private Button rotateCcwButton;
    private Button rotateCwButton;

    /**
     * Opens with both dropdowns closed.
     */
    public LumberAreaManagementScreen(LumberAreaManagementDataPacket data) {
        this(data, false, false);
    }

    public LumberAreaManagementScreen(LumberAreaManagementDataPacket data, boolean saplingDropdownOpen, boolean workerDropdownOpen) {
        super(Component.m_237113_("Manage Plantation"));
        this.data = data;
        this.saplingDropdownOpen = saplingDropdownOpen;
        this.workerDropdownOpen = workerDropdownOpen;
    }

    public int getAreaId() {
        return data.areaId();
    }

    public boolean isSaplingDropdownOpen() {
        return saplingDropdownOpen;
    }

    public boolean isWorkerDropdownOpen() {
        return workerDropdownOpen;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        saplingOptions.clear();
        workerOptions.clear();

        int cx = this.f_96543_ / 2;
        int rowH = controlH();
        // Centres a block about s(385) tall on the screen, but never places it above y = 12; on a
        // short screen the formula goes negative and the clamp wins.
        int top = Math.max(12, (this.f_96544_ - s(385)) / 2);
        int sideW = navSideW();
        int centerW = navCenterW();
        int gap = navGap();
        // Left edge of the three-column rows: total width sideW + gap + centerW + gap + sideW,
        // halved and taken off the centre.
        int rowLeft = cx - ((sideW + gap + centerW + gap + sideW) / 2);

        int nameY = top;
        addWorkAreaNameEditor(data.areaId(), data.areaName(), cx, nameY);
        int controlsTop = nameY + rowH + s(6);
        this.m_142416_(button(cx - centerW / 2, controlsTop, centerW, rowH, "Forward", b -> send(LumberAreaManagementAction.MOVE_FORWARD, "")));

        int hideX = rowLeft + sideW + gap + centerW + gap + s(4);
        // The box is drawn checked when the frame is not hidden, so its state is the inverse of
        // data.hideFrame(); the label button next to it sends the same toggle.
        Button hideBox = this.m_142416_(checkIconButton(hideX, controlsTop, rowH, rowH, !data.hideFrame(), "Enable Frame", b -> send(LumberAreaManagementAction.TOGGLE_HIDE_FRAME, "")));
        this.m_142416_(button(hideX + rowH + s(2), controlsTop, s(92), rowH, "Enable Frame", b -> send(LumberAreaManagementAction.TOGGLE_HIDE_FRAME, "")));

        int row1Y = stackedY(controlsTop, 1);
        int row2Y = stackedY(controlsTop, 2);
        this.m_142416_(button(rowLeft, row1Y, sideW, rowH, "Left", b -> send(LumberAreaManagementAction.MOVE_LEFT, "")));
        this.m_142416_(button(rowLeft + sideW + gap, row1Y, centerW, rowH, "Destroy", b -> send(LumberAreaManagementAction.DESTROY, "")));
        this.m_142416_(button(rowLeft + sideW + gap + centerW + gap, row1Y, sideW, rowH, "Right", b -> send(LumberAreaManagementAction.MOVE_RIGHT, "")));
        // The rotate buttons have no text; m_88315_ draws their icons over them after the widgets
        // are rendered.
        this.rotateCcwButton = this.m_142416_(button(rowLeft, row2Y, sideW, rowH, "", b -> send(LumberAreaManagementAction.ROTATE_COUNTER_CLOCKWISE, "")));
        this.m_142416_(button(rowLeft + sideW + gap, row2Y, centerW, rowH, "Back", b -> send(LumberAreaManagementAction.MOVE_BACKWARD, "")));
        this.rotateCwButton = this.m_142416_(button(rowLeft + sideW + gap + centerW + gap, row2Y, sideW, rowH, "", b -> send(LumberAreaManagementAction.ROTATE_CLOCKWISE, "")));

        int adjustW = s(24);
        int lengthY = row2Y + rowH + s(6);
        int widthY = lengthY + rowStep();
        Button shorten = this.m_142416_(button(cx - s(82), lengthY, adjustW, rowH, "-", b -> send(LumberAreaManagementAction.SHRINK_LENGTH, "")));
        Button extend = this.m_142416_(button(cx + s(58), lengthY, adjustW, rowH, "+", b -> send(LumberAreaManagementAction.EXTEND_LENGTH, "")));
        Button narrow = this.m_142416_(button(cx - s(82), widthY, adjustW, rowH, "-", b -> send(LumberAreaManagementAction.SHRINK_WIDTH, "")));
        Button widen = this.m_142416_(button(cx + s(58), widthY, adjustW, rowH, "+", b -> send(LumberAreaManagementAction.WIDEN_WIDTH, "")));
        // Size bounds run from 9 to 18: at length 9 the minus button's f_93623_ is false, at 18
        // the plus button's is, and 12 leaves both true. Width follows the same rule.
        shorten.f_93623_ = data.length() > 9;
        extend.f_93623_ = data.length() < 18;
        narrow.f_93623_ = data.width() > 9;
        widen.f_93623_ = data.width() < 18;

        SelectorPair selectors = selectorPair(cx);
        int dropdownY = widthY + rowH + s(22);
        saplingSelector = this.m_142416_(button(selectors.leftX(), dropdownY, selectors.width(), rowH, selectedSaplingName(), b -> toggleSaplingDropdown()));
        // Both option lists are always built, whether or not their dropdown is open;
        // updateDropdownVisibility then sets f_93624_ on each from the open flags.
        buildSaplingOptions(selectors.leftX(), dropdownY + rowStep(), selectors.width(), rowH);
        workerSelector = this.m_142416_(button(selectors.rightX(), dropdownY, selectors.width(), rowH, workerSelectorName(), b -> toggleWorkerDropdown()));
        buildWorkerOptions(selectors.rightX(), dropdownY + rowStep(), selectors.width(), rowH);

        // Moves the behaviour checkboxes down by one rowStep for each row of the open dropdown so
        // the list does not cover them. For example, three lumberjacks with the worker list open
        // gives four extra rows.
        int behaviorY = dropdownY + rowH + s(12) + openDropdownRows() * rowStep();
        int behaviorW = Math.min(s(196), selectors.width());
        int behaviorLeft = cx - behaviorW / 2;
        addCheckbox(behaviorLeft, behaviorY, behaviorW, "Replant", data.replant(), LumberAreaManagementAction.TOGGLE_REPLANT);
        addCheckbox(behaviorLeft, behaviorY + rowStep(), behaviorW, "Shear Leaves", data.shearLeaves(), LumberAreaManagementAction.TOGGLE_SHEAR_LEAVES);
        addCheckbox(behaviorLeft, behaviorY + rowStep() * 2, behaviorW, "Stripped Log", data.strippedLog(), LumberAreaManagementAction.TOGGLE_STRIPPED_LOG);

        updateDropdownVisibility();
    }

    private Button button(int x, int y, int width, int height, String text, Button.OnPress press) {
        return compactButton(x, y, width, height, text, press);
    }

    /**
     * Adds a square check icon and a label button to its right, both sending the same action. The
     * label width is clamped to at least 1.
     */
    private void addCheckbox(int x, int y, int width, String label, boolean checked, LumberAreaManagementAction action) {
        int h = controlH();
        Button box = this.m_142416_(checkIconButton(x, y, h, h, checked, label, b -> send(action, "")));
        this.m_142416_(button(x + h + s(2), y, Math.max(1, width - h - s(2)), h, label, b -> send(action, "")));
    }

    private void buildSaplingOptions(int x, int startY, int width, int rowH) {
        // With no saplings, a single placeholder row with an empty handler and f_93623_ set to
        // false is added, which is why openDropdownRows counts at least one row.
        if (data.saplings().isEmpty()) {
            Button none = button(x, startY, width, rowH, "No supported sapling in inventory", b -> {
            });
            none.f_93623_ = false;
            saplingOptions.add(this.m_142416_(none));
            return;
        }

        int y = startY;
        for (LumberAreaManagementDataPacket.SaplingEntry sapling : data.saplings()) {
            Button option = button(x, y, width, rowH, sapling.displayName(), b -> selectSapling(sapling.itemId()));
            saplingOptions.add(this.m_142416_(option));
            y += rowStep();
        }
    }

    private void buildWorkerOptions(int x, int startY, int width, int rowH) {
        // With no lumberjacks, no rows are added at all, so an open worker dropdown adds no
        // height.
        if (data.lumberjacks().isEmpty()) {
            return;
        }

        int y = startY;
        y = addWorkerCheckbox(x, y, width, rowH, "All Lumberjacks", data.allLumberjacks(), () -> {
            send(LumberAreaManagementAction.TOGGLE_ALL_LUMBERJACKS, "");
        });
        for (LumberAreaManagementDataPacket.LumberjackEntry worker : data.lumberjacks()) {
            // When "All Lumberjacks" is on, every worker row shows as checked, whatever that
            // worker's own assigned flag says.
            boolean checked = data.allLumberjacks() || worker.assigned();
            y = addWorkerCheckbox(x, y, width, rowH, worker.displayName(), checked, () -> {
                send(LumberAreaManagementAction.TOGGLE_LUMBERJACK, worker.uuid().toString());
            });
        }
    }

    /**
     * Adds a check icon and a label button that run the same callback, puts both in workerOptions
     * for the visibility pass, and returns the y for the next row.
     */
    private int addWorkerCheckbox(int x, int y, int width, int rowH, String label, boolean checked, Runnable onClick) {
        Button box = this.m_142416_(checkIconButton(x, y, rowH, rowH, checked, label, b -> onClick.run()));
        Button labelButton = this.m_142416_(button(x + rowH, y, width - rowH, rowH, label, b -> onClick.run()));
        workerOptions.add(box);
        workerOptions.add(labelButton);
        return y + rowStep();
    }

    /**
     * Must match the rows the build methods add: saplings, or the one placeholder when there are
     * none, and lumberjacks plus the "All" row. At most one branch applies because the toggles
     * never open both.
     */
    private int openDropdownRows() {
        if (saplingDropdownOpen) {
            return Math.max(1, data.saplings().size());
        }
        if (workerDropdownOpen && !data.lumberjacks().isEmpty()) {
            return data.lumberjacks().size() + 1;
        }
        return 0;
    }

    private void updateDropdownVisibility() {
        for (Button option : saplingOptions) {
            option.f_93624_ = saplingDropdownOpen;
        }
        for (Button option : workerOptions) {
            option.f_93624_ = workerDropdownOpen;
        }
    }

    private String selectedSaplingName() {
        LumberSaplingType selected = LumberSaplingType.fromSaplingId(data.selectedSaplingId());
        // Falls back to "Select Sapling" when the stored id does not map to a known sapling type.
        return selected == null ? "Select Sapling" : "Sapling: " + selected.displayName();
    }

    private String workerSelectorName() {
        if (data.lumberjacks().isEmpty()) {
            return "Assign Worker (None)";
        }
        if (data.allLumberjacks()) {
            return "Assign Worker: All";
        }
        // Only reached when the "all" flag is off; it counts individually assigned workers, so two
        // assigned gives "Assign Worker (2)" and none gives plain "Assign Worker".
        int assigned = 0;
        for (LumberAreaManagementDataPacket.LumberjackEntry worker : data.lumberjacks()) {
            if (worker.assigned()) {
                assigned++;
            }
        }
        return assigned == 0 ? "Assign Worker" : "Assign Worker (" + assigned + ")";
    }

    private void toggleSaplingDropdown() {
        if (this.f_96541_ != null) {
            // Opening the sapling list always closes the worker list in the new screen.
            this.f_96541_.m_91152_(new LumberAreaManagementScreen(data, !saplingDropdownOpen, false));
        }
    }

    private void selectSapling(String saplingId) {
        if (this.f_96541_ != null) {
            // Replaces the screen with one that has both dropdowns closed before sending
            // SET_SAPLING with the chosen item id.
            this.f_96541_.m_91152_(new LumberAreaManagementScreen(data, false, false));
        }
        send(LumberAreaManagementAction.SET_SAPLING, saplingId);
    }

    private void toggleWorkerDropdown() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(new LumberAreaManagementScreen(data, false, !workerDropdownOpen));
        }
    }

    private void send(LumberAreaManagementAction action, String value) {
        // The action goes over the wire as its enum ordinal, so reordering the constants of
        // LumberAreaManagementAction changes the number sent for each action.
        ModNetwork.CHANNEL.sendToServer(new LumberAreaManagementActionPacket(data.areaId(), action.ordinal(), value));
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (workerDropdownOpen) {
            workerRefreshTicks++;
            // Sends REFRESH on every 20th call while the worker list stays open, then starts
            // counting again from zero.
            if (workerRefreshTicks >= 20) {
                workerRefreshTicks = 0;
                send(LumberAreaManagementAction.REFRESH, "");
            }
        } else {
            workerRefreshTicks = 0;
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Rebuilds the layout positions from m_7856_ so the "Extend" and "Widen" text lines up
        // with the rows of minus and plus buttons.
        int cx = this.f_96543_ / 2;
        int top = Math.max(12, (this.f_96544_ - s(385)) / 2);
        int controlsTop = top + controlH() + s(6);
        int row2Y = stackedY(controlsTop, 2);
        int lengthY = row2Y + controlH() + s(6);
        int widthY = lengthY + rowStep();
        // The text is drawn before the super call and the arrows and rotate icons after it, so the
        // icons end up on top of their buttons.
        drawCompactCentered(graphics, "Manage Plantation", cx, top - s(12), TEXT);
        drawCompactCentered(graphics, "Extend", cx, lengthY + s(6), TEXT);
        drawCompactCentered(graphics, "Widen", cx, widthY + s(6), TEXT);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        drawWorkAreaDropdownArrow(graphics, saplingSelector);
        drawWorkAreaDropdownArrow(graphics, workerSelector);
        drawWorkAreaRotateIcon(graphics, rotateCcwButton, false);
        drawWorkAreaRotateIcon(graphics, rotateCwButton, true);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
