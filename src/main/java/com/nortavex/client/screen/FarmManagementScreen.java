/*
 * Client screen for a single farm work area, built entirely from one server data snapshot. It
 * offers movement, rotation and destroy buttons, a frame toggle, a seed dropdown and a worker
 * dropdown. Each action goes out as a packet holding the area id, the action's ordinal and a
 * string value, and the screen never edits its own data. Dropdown state is fixed per instance, so
 * opening, closing or picking replaces the screen with a new instance built from the same data.
 * While the worker list is open, the tick method requests a refresh every 20 ticks.
 */
package com.nortavex.client.screen;

import com.nortavex.network.FarmManagementActionPacket;
import com.nortavex.network.FarmManagementDataPacket;
import com.nortavex.network.ModNetwork;
import com.nortavex.workarea.FarmManagementAction;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class FarmManagementScreen extends WorkAreaManagementBaseScreen {
    private static final int TEXT_WARN = 0xFFFFC060;
    private final FarmManagementDataPacket data;
    /**
     * Final per instance: toggling a dropdown constructs a replacement screen rather than flipping
     * these flags.
     */
    private final boolean seedDropdownOpen;
    private final boolean workerDropdownOpen;
    /**
     * Counts ticks while the worker list is open; it resets whenever the list is closed.
     */
    private int workerRefreshTicks;
    private final List<Button> seedOptions = new ArrayList<>();
    private final List<Button> workerOptions = new ArrayList<>();
    private Button seedSelector;
    private Button workerSelector;
    private Button rotateCcwButton;
    private Button rotateCwButton;
    /**
     * Computed during setup and read when drawing, so it follows the number of open dropdown rows.
     */
    private int warningY;

    public FarmManagementScreen(FarmManagementDataPacket data) {
        // Both dropdowns start closed.
        this(data, false, false);
    }

    public FarmManagementScreen(FarmManagementDataPacket data, boolean seedDropdownOpen) {
        this(data, seedDropdownOpen, false);
    }

    public FarmManagementScreen(FarmManagementDataPacket data, boolean seedDropdownOpen, boolean workerDropdownOpen) {
        super(Component.m_237113_("Manage Farm"));
        this.data = data;
        this.seedDropdownOpen = seedDropdownOpen;
        this.workerDropdownOpen = workerDropdownOpen;
    }

    public int getAreaId() {
        return this.data.areaId();
    }

    public boolean isSeedDropdownOpen() {
        return this.seedDropdownOpen;
    }

    public boolean isWorkerDropdownOpen() {
        return this.workerDropdownOpen;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Cleared because setup can run more than once on the same screen, and stale buttons would
        // otherwise stay in the visibility lists.
        this.seedOptions.clear();
        this.workerOptions.clear();

        int cx = this.f_96543_ / 2;
        int rowH = controlH();
        // Centres a block of s(310) scaled pixels vertically, but never starts less than 10 px
        // from the top.
        int top = Math.max(10, (this.f_96544_ - s(310)) / 2);
        int sideW = navSideW();
        int centerW = navCenterW();
        int gap = navGap();
        // Left edge of the three-column row [side][gap][centre][gap][side], centred on cx.
        int rowLeft = cx - (sideW + gap + centerW + gap + sideW) / 2;

        int nameY = top;
        addWorkAreaNameEditor(this.data.areaId(), this.data.areaName(), cx, nameY);

        int controlsTop = nameY + rowH + s(6);
        this.m_142416_(this.button(cx - centerW / 2, controlsTop, centerW, rowH, "Forward",
                b -> this.send(FarmManagementAction.MOVE_FORWARD, "")));
        // The frame toggle sits 4 scaled pixels right of that row. Its checkbox shows checked when
        // hideFrame is false, and both the box and the label send the same toggle.
        int hideX = rowLeft + sideW + gap + centerW + gap + s(4);
        Button hideBox = this.m_142416_(checkIconButton(hideX, controlsTop, rowH, rowH, !this.data.hideFrame(), "Enable Frame",
                b -> this.send(FarmManagementAction.TOGGLE_HIDE_FRAME, "")));
        this.m_142416_(this.button(hideX + rowH + s(2), controlsTop, s(92), rowH, "Enable Frame",
                b -> this.send(FarmManagementAction.TOGGLE_HIDE_FRAME, "")));

        int row1Y = stackedY(controlsTop, 1);
        int row2Y = stackedY(controlsTop, 2);
        this.m_142416_(this.button(rowLeft, row1Y, sideW, rowH, "Left",
                b -> this.send(FarmManagementAction.MOVE_LEFT, "")));
        this.m_142416_(this.button(rowLeft + sideW + gap, row1Y, centerW, rowH, "Destroy",
                b -> this.send(FarmManagementAction.DESTROY, "")));
        this.m_142416_(this.button(rowLeft + sideW + gap + centerW + gap, row1Y, sideW, rowH, "Right",
                b -> this.send(FarmManagementAction.MOVE_RIGHT, "")));

        // Rotate buttons have empty labels because their icons are drawn over them after the
        // widgets render.
        this.rotateCcwButton = this.m_142416_(this.button(rowLeft, row2Y, sideW, rowH, "",
                b -> this.send(FarmManagementAction.ROTATE_COUNTER_CLOCKWISE, "")));
        this.m_142416_(this.button(rowLeft + sideW + gap, row2Y, centerW, rowH, "Back",
                b -> this.send(FarmManagementAction.MOVE_BACKWARD, "")));
        this.rotateCwButton = this.m_142416_(this.button(rowLeft + sideW + gap + centerW + gap, row2Y, sideW, rowH, "",
                b -> this.send(FarmManagementAction.ROTATE_CLOCKWISE, "")));

        WorkAreaManagementBaseScreen.SelectorPair selectors = this.selectorPair(cx);
        int dropdownY = row2Y + rowH + s(6);
        this.seedSelector = this.m_142416_(this.button(selectors.leftX(), dropdownY, selectors.width(), rowH,
                this.selectedSeedName(), b -> this.toggleSeedDropdown()));
        this.buildSeedOptions(selectors.leftX(), dropdownY + rowStep(), selectors.width(), rowH);

        this.workerSelector = this.m_142416_(this.button(selectors.rightX(), dropdownY, selectors.width(), rowH,
                this.workerSelectorName(), b -> this.toggleWorkerDropdown()));
        this.buildWorkerOptions(selectors.rightX(), dropdownY + rowStep(), selectors.width(), rowH);
        // Rows below the selectors: an open seed list counts its options, at least 1 for the
        // placeholder. An open worker list counts farmers + 1 for "All Workers". For example, 3
        // farmers give 4 rows, and the warning is capped at height - s(14).
        int openRows = this.seedDropdownOpen ? Math.max(1, this.seedOptions.size())
                : this.workerDropdownOpen && !this.data.farmers().isEmpty() ? this.data.farmers().size() + 1 : 0;
        this.warningY = Math.min(this.f_96544_ - s(14), dropdownY + rowH + s(10) + openRows * rowStep());
        // Option buttons for both dropdowns are always created; this only hides the ones whose
        // dropdown is closed.
        this.updateVisibility();
    }

    private Button button(int x, int y, int width, int height, String label, Button.OnPress onPress) {
        return this.compactButton(x, y, width, height, label, onPress);
    }

    private void buildSeedOptions(int x, int startY, int width, int rowH) {
        int y = startY;
        if (this.data.seeds().isEmpty()) {
            // A disabled placeholder keeps the open dropdown from being empty when the data has no
            // seeds.
            Button none = this.button(x, y, width, rowH, "No supported seed in inventory", b -> {});
            none.f_93623_ = false;
            this.seedOptions.add(this.m_142416_(none));
            return;
        }
        for (FarmManagementDataPacket.SeedEntry seed : this.data.seeds()) {
            Button option = this.button(x, y, width, rowH, seed.displayName(), b -> this.selectSeed(seed.itemId()));
            this.seedOptions.add(this.m_142416_(option));
            y += rowStep();
        }
    }

    private void buildWorkerOptions(int x, int startY, int width, int rowH) {
        // With no farmers no rows are added, and the selector label reports this instead.
        if (this.data.farmers().isEmpty()) {
            return;
        }
        int y = startY;
        y = this.addWorkerCheckbox(x, y, width, rowH, "All Workers", this.data.allFarmers(),
                () -> this.send(FarmManagementAction.TOGGLE_ALL_FARMERS, ""));
        for (FarmManagementDataPacket.FarmerEntry farmer : this.data.farmers()) {
            // "All Workers" overrides each farmer's own flag, so every row shows checked while it
            // is set.
            boolean checked = this.data.allFarmers() || farmer.assigned();
            y = this.addWorkerCheckbox(x, y, width, rowH, farmer.displayName(), checked,
                    () -> this.send(FarmManagementAction.TOGGLE_FARMER, farmer.uuid().toString()));
        }
    }

    private int addWorkerCheckbox(int x, int y, int width, int rowH, String label, boolean checked, Runnable onClick) {
        // Each row adds two buttons, a rowH-square checkbox and a label filling the remaining
        // width, and both run the same action.
        Button box = this.m_142416_(checkIconButton(x, y, rowH, rowH, checked, label, b -> onClick.run()));
        Button labelButton = this.m_142416_(this.button(x + rowH, y, width - rowH, rowH, label, b -> onClick.run()));
        this.workerOptions.add(box);
        this.workerOptions.add(labelButton);
        return y + rowStep();
    }

    private void updateVisibility() {
        for (Button button : this.seedOptions) {
            button.f_93624_ = this.seedDropdownOpen;
        }
        for (Button button : this.workerOptions) {
            button.f_93624_ = this.workerDropdownOpen;
        }
    }

    private String selectedSeedName() {
        // Null, blank or an id missing from the current seed list all fall back to the prompt
        // text.
        if (this.data.selectedSeedId() == null || this.data.selectedSeedId().isBlank()) {
            return "Select Seed";
        }
        for (FarmManagementDataPacket.SeedEntry seed : this.data.seeds()) {
            if (seed.itemId().equals(this.data.selectedSeedId())) {
                return "Seed: " + seed.displayName();
            }
        }
        return "Select Seed";
    }

    private void toggleSeedDropdown() {
        if (this.f_96541_ != null) {
            // Opening the seed list always closes the worker list, so at most one dropdown is open
            // at a time.
            this.f_96541_.m_91152_(new FarmManagementScreen(this.data, !this.seedDropdownOpen, false));
        }
    }

    private void selectSeed(String itemId) {
        if (this.f_96541_ != null) {
            // The replacement screen reuses the old data, so the selector keeps its previous label
            // until a screen is built from newer data.
            this.f_96541_.m_91152_(new FarmManagementScreen(this.data, false, false));
        }
        this.send(FarmManagementAction.SET_SEED, itemId);
    }

    private void toggleWorkerDropdown() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(new FarmManagementScreen(this.data, false, !this.workerDropdownOpen));
        }
    }

    private String workerSelectorName() {
        if (this.data.farmers().isEmpty()) {
            return "Assign Worker (No Farmers)";
        }
        if (this.data.allFarmers()) {
            return "Assign Worker: All";
        }
        int assigned = 0;
        for (FarmManagementDataPacket.FarmerEntry farmer : this.data.farmers()) {
            if (farmer.assigned()) {
                assigned++;
            }
        }
        // Zero assigned farmers gives the bare label; for example, 2 assigned gives "Assign Worker
        // (2)".
        return assigned == 0 ? "Assign Worker" : "Assign Worker (" + assigned + ")";
    }

    private void send(FarmManagementAction action, String value) {
        // The action travels as its enum ordinal, so both sides must use the same
        // FarmManagementAction order.
        ModNetwork.CHANNEL.sendToServer(new FarmManagementActionPacket(this.data.areaId(), action.ordinal(), value));
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // While the worker list is open, ask the server for fresh data once per second
        if (this.workerDropdownOpen) {
            // Pre-increment makes the 20th tick send and reset the counter; closing the list
            // resets it, so reopening waits a full 20 ticks again.
            if (++this.workerRefreshTicks >= 20) {
                this.workerRefreshTicks = 0;
                this.send(FarmManagementAction.REFRESH, "");
            }
        } else {
            this.workerRefreshTicks = 0;
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int cx = this.f_96543_ / 2;
        int top = Math.max(10, (this.f_96544_ - s(310)) / 2);
        // Title and warning are drawn before the superclass, so widgets paint over them where they
        // overlap.
        this.drawCompactCentered(graphics, "Manage Farm", cx, top - s(12), -1);

        if (this.data.selectedSeedId() == null || this.data.selectedSeedId().isBlank()) {
            this.drawCompactCentered(graphics, "Select a seed before assigned farmers can plant this area", cx, this.warningY, TEXT_WARN);
        }

        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // Arrows and rotate icons are drawn after the widgets so they appear on top of their
        // buttons.
        this.drawWorkAreaDropdownArrow(graphics, this.seedSelector);
        this.drawWorkAreaDropdownArrow(graphics, this.workerSelector);
        this.drawWorkAreaRotateIcon(graphics, this.rotateCcwButton, false);
        this.drawWorkAreaRotateIcon(graphics, this.rotateCwButton, true);
    }

    /**
     * Returns false unconditionally instead of the superclass value.
     */
    public boolean m_7043_() {
        return false;
    }
}
