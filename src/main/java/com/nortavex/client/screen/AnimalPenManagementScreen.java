/*
 * Builds the management panel for one animal pen work area from a single data packet. Every
 * control sends an AnimalPenManagementAction ordinal, a string value and the area id to the server
 * through ModNetwork.CHANNEL. Widgets stack from top to bottom: the name editor, the move and
 * rotate grid, the length and width adjusters, the animal and worker selectors with their option
 * rows, the max animals row, then the checkboxes. The dropdown flags are final, so opening or
 * closing a list builds a new instance with flipped flags and passes it to f_96541_.m_91152_; the
 * layout is then computed again with room for the open rows. While the worker list is open, each
 * tick counts toward a REFRESH request.
 */
package com.nortavex.client.screen;

import com.nortavex.network.AnimalPenManagementActionPacket;
import com.nortavex.network.AnimalPenManagementDataPacket;
import com.nortavex.network.ModNetwork;
import com.nortavex.workarea.AnimalPenManagementAction;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class AnimalPenManagementScreen extends WorkAreaManagementBaseScreen {
    private static final int TEXT = 0xFFFFFFFF;

    /**
     * Snapshot that this class never changes; every label, checkbox state and limit reflects its
     * values when the widgets are built.
     */
    private final AnimalPenManagementDataPacket data;
    /**
     * Fixed for this instance; openDropdownRows reads these flags to push every row below the
     * selectors down.
     */
    private final boolean animalDropdownOpen;
    private final boolean workerDropdownOpen;
    /**
     * Filled while the widgets are built and kept so updateDropdownVisibility can set f_93624_ on
     * each option in one pass.
     */
    private final List<Button> animalOptions = new ArrayList<>();
    private final List<Button> workerOptions = new ArrayList<>();
    private Button animalSelector;
    private Button workerSelector;
    private Button rotateCcwButton;
    private Button rotateCwButton;
    /**
     * Counts ticks only while the worker list is open and goes back to 0 whenever it is closed.
     */
    private int workerRefreshTicks;

    /**
     * The shorter constructors delegate with the missing flags false, so a plain open shows both
     * lists closed.
     */
    public AnimalPenManagementScreen(AnimalPenManagementDataPacket data) { this(data, false, false); }
    public AnimalPenManagementScreen(AnimalPenManagementDataPacket data, boolean animalDropdownOpen) { this(data, animalDropdownOpen, false); }
    public AnimalPenManagementScreen(AnimalPenManagementDataPacket data, boolean animalDropdownOpen, boolean workerDropdownOpen) {
        super(Component.m_237113_("Manage Animal Pen"));
        this.data = data;
        this.animalDropdownOpen = animalDropdownOpen;
        this.workerDropdownOpen = workerDropdownOpen;
    }

    public int getAreaId() { return data.areaId(); }
    public boolean isAnimalDropdownOpen() { return animalDropdownOpen; }
    public boolean isWorkerDropdownOpen() { return workerDropdownOpen; }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Emptied first so that a repeated call on the same instance does not keep buttons from
        // the earlier build in the lists.
        this.animalOptions.clear();
        this.workerOptions.clear();

        int cx = this.f_96543_ / 2;
        int rowH = controlH();
        // Centres a block of height s(375) vertically with a floor of 8: if f_96544_ minus s(375)
        // is 104, top is 52, and a negative difference gives 8.
        int top = Math.max(8, (this.f_96544_ - s(375)) / 2);

        int sideW = navSideW();
        int centerW = navCenterW();
        int gap = navGap();
        // Centres the three-column row on cx; with sideW 40, gap 4 and centerW 60 the row is 148
        // wide and starts at cx - 74.
        int rowLeft = cx - (sideW + gap + centerW + gap + sideW) / 2;

        int nameY = top;
        addWorkAreaNameEditor(data.areaId(), data.areaName(), cx, nameY);
        int controlsTop = nameY + rowH + s(6);

        this.m_142416_(button(cx - centerW / 2, controlsTop, centerW, rowH, "Forward", b -> send(AnimalPenManagementAction.MOVE_FORWARD, "")));
        // Places the frame checkbox s(4) past the right edge of the three-column grid, on the same
        // line as Forward.
        int hideX = rowLeft + sideW + gap + centerW + gap + s(4);
        // The box is ticked when hideFrame is false; the box and its label both send the same
        // toggle.
        Button hideBox = this.m_142416_(checkIconButton(hideX, controlsTop, rowH, rowH, !data.hideFrame(), "Enable Frame", b -> send(AnimalPenManagementAction.TOGGLE_HIDE_FRAME, "")));
        this.m_142416_(button(hideX + rowH + s(2), controlsTop, s(92), rowH, "Enable Frame", b -> send(AnimalPenManagementAction.TOGGLE_HIDE_FRAME, "")));

        int row1Y = stackedY(controlsTop, 1), row2Y = stackedY(controlsTop, 2);
        this.m_142416_(button(rowLeft, row1Y, sideW, rowH, "Left", b -> send(AnimalPenManagementAction.MOVE_LEFT, "")));
        this.m_142416_(button(rowLeft + sideW + gap, row1Y, centerW, rowH, "Destroy", b -> send(AnimalPenManagementAction.DESTROY, "")));
        this.m_142416_(button(rowLeft + sideW + gap + centerW + gap, row1Y, sideW, rowH, "Right", b -> send(AnimalPenManagementAction.MOVE_RIGHT, "")));
        // The rotate buttons have empty text; the fields keep them so the render method can draw
        // icons on them.
        this.rotateCcwButton = this.m_142416_(button(rowLeft, row2Y, sideW, rowH, "", b -> send(AnimalPenManagementAction.ROTATE_COUNTER_CLOCKWISE, "")));
        this.m_142416_(button(rowLeft + sideW + gap, row2Y, centerW, rowH, "Back", b -> send(AnimalPenManagementAction.MOVE_BACKWARD, "")));
        this.rotateCwButton = this.m_142416_(button(rowLeft + sideW + gap + centerW + gap, row2Y, sideW, rowH, "", b -> send(AnimalPenManagementAction.ROTATE_CLOCKWISE, "")));

        int adjustW = s(24);
        int lengthY = row2Y + rowH + s(6);
        int widthY = lengthY + rowStep();
        Button shorten = this.m_142416_(button(cx - s(82), lengthY, adjustW, rowH, "-", b -> send(AnimalPenManagementAction.SHRINK_LENGTH, "")));
        Button extend = this.m_142416_(button(cx + s(58), lengthY, adjustW, rowH, "+", b -> send(AnimalPenManagementAction.EXTEND_LENGTH, "")));
        Button narrow = this.m_142416_(button(cx - s(82), widthY, adjustW, rowH, "-", b -> send(AnimalPenManagementAction.SHRINK_WIDTH, "")));
        Button widen = this.m_142416_(button(cx + s(58), widthY, adjustW, rowH, "+", b -> send(AnimalPenManagementAction.WIDEN_WIDTH, "")));
        // Limits length and width to 9..18 on this side: at length 9 only the plus button has
        // f_93623_ set, and at 18 only the minus button.
        shorten.f_93623_ = data.length() > 9;
        extend.f_93623_ = data.length() < 18;
        narrow.f_93623_ = data.width() > 9;
        widen.f_93623_ = data.width() < 18;

        SelectorPair selectors = selectorPair(cx);
        int dropdownY = widthY + rowH + s(22);
        this.animalSelector = this.m_142416_(button(selectors.leftX(), dropdownY, selectors.width(), rowH, selectedAnimalName(), b -> toggleAnimalDropdown()));
        // Options are created even when the list is closed and are hidden afterwards by
        // updateDropdownVisibility.
        buildAnimalOptions(selectors.leftX(), dropdownY + rowStep(), selectors.width(), rowH);
        this.workerSelector = this.m_142416_(button(selectors.rightX(), dropdownY, selectors.width(), rowH, workerSelectorName(), b -> toggleWorkerDropdown()));
        buildWorkerOptions(selectors.rightX(), dropdownY + rowStep(), selectors.width(), rowH);
        // Moves everything below down by one rowStep per open option row, so open options never
        // cover the max animals row.
        int contentY = dropdownY + rowH + s(10) + openDropdownRows() * rowStep();
        this.m_142416_(button(cx - s(82), contentY, adjustW, rowH, "-", b -> send(AnimalPenManagementAction.DECREASE_MAX_ANIMALS, "")));
        // A read-only label built as a button with a no-op press and f_93623_ cleared.
        Button maxAnimalLabel = this.m_142416_(button(cx - s(54), contentY, s(108), rowH, "Max Animal: " + data.maxAnimals(), b -> {}));
        maxAnimalLabel.f_93623_ = false;
        this.m_142416_(button(cx + s(58), contentY, adjustW, rowH, "+", b -> send(AnimalPenManagementAction.INCREASE_MAX_ANIMALS, "")));

        int checkY = contentY + rowH + s(10), checkboxW = s(196);
        addCheckbox(cx - checkboxW / 2, checkY, checkboxW, "Breed", data.breed(), AnimalPenManagementAction.TOGGLE_BREED);
        addCheckbox(cx - checkboxW / 2, checkY + rowStep(), checkboxW, "Slaughter", data.slaughter(), AnimalPenManagementAction.TOGGLE_SLAUGHTER);
        String productLabel = productLabel();
        // When the selected animal reports "No Product", two inert buttons show the text and no
        // TOGGLE_PRODUCT control exists.
        if ("No Product".equals(productLabel)) {
            Button productBox = this.m_142416_(button(cx - checkboxW / 2, checkY + rowStep() * 2, rowH, rowH, "", b -> {}));
            Button productText = this.m_142416_(button(cx - checkboxW / 2 + rowH + s(2), checkY + rowStep() * 2, checkboxW - rowH - s(2), rowH, productLabel, b -> {}));
            productBox.f_93623_ = false;
            productText.f_93623_ = false;
        } else {
            addCheckbox(cx - checkboxW / 2, checkY + rowStep() * 2, checkboxW, productLabel, data.product(), AnimalPenManagementAction.TOGGLE_PRODUCT);
        }

        // Has to run after both option lists are filled, or the new options would keep their
        // default visibility.
        updateDropdownVisibility();
    }

    private Button button(int x, int y, int width, int height, String text, Button.OnPress press) {
        return compactButton(x, y, width, height, text, press);
    }

    /**
     * The animal list takes precedence; the worker list counts one extra row for "All Animal
     * Farmers" and counts none when there are no farmers, matching buildWorkerOptions. For
     * example, three farmers give 4 rows.
     */
    private int openDropdownRows() {
        if (animalDropdownOpen) return data.animals().size();
        if (workerDropdownOpen && !data.animalFarmers().isEmpty()) return data.animalFarmers().size() + 1;
        return 0;
    }

    private void buildAnimalOptions(int x, int startY, int width, int rowH) {
        int y = startY;
        for (AnimalPenManagementDataPacket.AnimalEntry animal : data.animals()) {
            Button option = button(x, y, width, rowH, animal.displayName(), b -> selectAnimal(animal.id()));
            animalOptions.add(this.m_142416_(option));
            y += rowStep();
        }
    }

    /**
     * The label width never drops below 1 even if the given width is smaller than the box; the box
     * and the label send the same action.
     */
    private void addCheckbox(int x, int y, int width, String label, boolean checked, AnimalPenManagementAction action) {
        int h = controlH();
        Button box = this.m_142416_(checkIconButton(x, y, h, h, checked, label, b -> send(action, "")));
        this.m_142416_(button(x + h + s(2), y, Math.max(1, width - h - s(2)), h, label, b -> send(action, "")));
    }

    private void buildWorkerOptions(int x, int startY, int width, int rowH) {
        // With no farmers no option rows are created, not even the "All" row.
        if (data.animalFarmers().isEmpty()) return;
        int y = startY;
        y = addWorkerCheckbox(x, y, width, rowH, "All Animal Farmers", data.allAnimalFarmers(), () -> send(AnimalPenManagementAction.TOGGLE_ALL_ANIMAL_FARMERS, ""));
        for (AnimalPenManagementDataPacket.AnimalFarmerEntry worker : data.animalFarmers()) {
            // While the all flag is set, every worker shows as ticked whatever its own assigned
            // value is.
            boolean checked = data.allAnimalFarmers() || worker.assigned();
            // The worker's UUID string is the value, identifying which farmer to toggle.
            y = addWorkerCheckbox(x, y, width, rowH, worker.displayName(), checked, () -> send(AnimalPenManagementAction.TOGGLE_ANIMAL_FARMER, worker.uuid().toString()));
        }
    }

    /**
     * Both buttons go into workerOptions so they are shown and hidden together; the return value
     * is the y for the next row.
     */
    private int addWorkerCheckbox(int x, int y, int width, int rowH, String label, boolean checked, Runnable onClick) {
        Button box = this.m_142416_(checkIconButton(x, y, rowH, rowH, checked, label, b -> onClick.run()));
        Button labelButton = this.m_142416_(button(x + rowH, y, width - rowH, rowH, label, b -> onClick.run()));
        workerOptions.add(box);
        workerOptions.add(labelButton);
        return y + rowStep();
    }

    private void updateDropdownVisibility() {
        for (Button option : animalOptions) option.f_93624_ = animalDropdownOpen;
        for (Button option : workerOptions) option.f_93624_ = workerDropdownOpen;
    }

    /**
     * Matches the selected id against each entry with equals; no match, including a missing
     * selection, gives the placeholder.
     */
    private String selectedAnimalName() {
        for (AnimalPenManagementDataPacket.AnimalEntry animal : data.animals()) if (animal.id().equals(data.selectedAnimalId())) return "Animal: " + animal.displayName();
        return "Select Animal";
    }
    /**
     * Falls back to "Animal Product" when no entry matches, so the product checkbox still appears
     * in that case.
     */
    private String productLabel() {
        for (AnimalPenManagementDataPacket.AnimalEntry animal : data.animals()) if (animal.id().equals(data.selectedAnimalId())) return animal.productLabel();
        return "Animal Product";
    }
    /**
     * For example, three farmers with two assigned and the all flag off give "Assign Worker (2)".
     */
    private String workerSelectorName() {
        if (data.animalFarmers().isEmpty()) return "Assign Worker (None)";
        if (data.allAnimalFarmers()) return "Assign Worker: All";
        int assigned = 0;
        for (AnimalPenManagementDataPacket.AnimalFarmerEntry worker : data.animalFarmers()) if (worker.assigned()) assigned++;
        return assigned == 0 ? "Assign Worker" : "Assign Worker (" + assigned + ")";
    }

    private void toggleAnimalDropdown() {
        // Opening the animal list always passes false for the worker flag, so toggling here never
        // leaves both lists open.
        if (this.f_96541_ != null) this.f_96541_.m_91152_(new AnimalPenManagementScreen(data, !animalDropdownOpen, false));
    }
    private void selectAnimal(String animalId) {
        // Closes both lists before the selection is sent; the new instance still holds the same
        // data packet.
        if (this.f_96541_ != null) this.f_96541_.m_91152_(new AnimalPenManagementScreen(data, false, false));
        send(AnimalPenManagementAction.SET_ANIMAL, animalId);
    }
    private void toggleWorkerDropdown() {
        if (this.f_96541_ != null) this.f_96541_.m_91152_(new AnimalPenManagementScreen(data, false, !workerDropdownOpen));
    }
    private void send(AnimalPenManagementAction action, String value) {
        // The action travels as its ordinal, so changing the order of AnimalPenManagementAction
        // changes which action each number means.
        ModNetwork.CHANNEL.sendToServer(new AnimalPenManagementActionPacket(data.areaId(), action.ordinal(), value));
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // While the worker list is open, ask the server for fresh data once per second
        if (workerDropdownOpen) {
            // Because the counter resets while the list is closed, the first REFRESH comes 20
            // ticks after the list opens, not at once.
            if (++workerRefreshTicks >= 20) { workerRefreshTicks = 0; send(AnimalPenManagementAction.REFRESH, ""); }
        } else workerRefreshTicks = 0;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Repeats the positions computed in the build method so the text lines up with the adjust
        // buttons; both must change together.
        int cx = this.f_96543_ / 2;
        int top = Math.max(8, (this.f_96544_ - s(375)) / 2);
        int controlsTop = top + controlH() + s(6);
        int row2Y = stackedY(controlsTop, 2);
        int lengthY = row2Y + controlH() + s(6);
        int widthY = lengthY + rowStep();
        // Text is drawn before the widgets, and the arrows and rotate icons after them, so they
        // appear on top of their buttons.
        drawCompactCentered(graphics, "Manage Animal Pen", cx, top - s(12), TEXT);
        drawCompactCentered(graphics, "Extend", cx, lengthY + s(6), TEXT);
        drawCompactCentered(graphics, "Widen", cx, widthY + s(6), TEXT);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        drawWorkAreaDropdownArrow(graphics, animalSelector);
        drawWorkAreaDropdownArrow(graphics, workerSelector);
        drawWorkAreaRotateIcon(graphics, rotateCcwButton, false);
        drawWorkAreaRotateIcon(graphics, rotateCwButton, true);
    }

    @Override
    public boolean m_7043_() { return false; }
}
