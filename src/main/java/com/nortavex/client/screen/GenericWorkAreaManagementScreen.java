/*
 * Shows a client-side panel for managing one work area, built from a
 * GenericWorkAreaManagementDataPacket snapshot; every control sends a
 * GenericWorkAreaManagementActionPacket to the server instead of changing local state. m_7856_
 * lays the panel out from the area type, with each section helper returning the y where the next
 * section starts. Which dropdown is open is fixed per instance, so toggling one opens a new
 * instance of this screen. The render and mouse handlers recompute the same
 * top/controlsTop/row2Y/assignY chain that m_7856_ uses, so those formulas must change together.
 * The Home resident list scrolls a window of HOME_VISIBLE_ROWS rows, using homeWorkerOffset and
 * two parallel label/value lists filled during layout.
 */
package com.nortavex.client.screen;

import com.nortavex.entity.RecruitProfession;
import com.nortavex.network.GenericWorkAreaManagementActionPacket;
import com.nortavex.network.GenericWorkAreaManagementDataPacket;
import com.nortavex.network.ModNetwork;
import com.nortavex.workarea.GenericWorkAreaManagementAction;
import com.nortavex.workarea.MiningFloorBlockType;
import com.nortavex.workarea.WorkAreaType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;

/** Client management UI for the shared custom work-area packet and action contract. */
public class GenericWorkAreaManagementScreen extends WorkAreaManagementBaseScreen {
    public static final int VFH_PROTECTED_PATCH_REVISION = 99;

    private static final int TEXT = 0xFFFFFFFF;

    /**
     * Snapshot the whole layout is built from. It is never changed here, so new server state only
     * shows up when another screen is built from a new packet.
     */
    private final GenericWorkAreaManagementDataPacket data;
    /**
     * Fixed for the screen's lifetime; toggleWorkerDropdown swaps in a new screen with the flag
     * flipped rather than changing this one.
     */
    private final boolean workerDropdownOpen;
    private final boolean miningBlockDropdownOpen;
    /**
     * Worker checkboxes and labels whose visibility updateDropdownVisibility switches. Both lists
     * are cleared at the start of every layout pass so rebuilt screens don't keep stale buttons.
     */
    private final List<Button> workerOptions = new ArrayList<>();
    private final List<Button> miningBlockOptions = new ArrayList<>();
    /**
     * Null when the area type has no worker selector (Storage, Upkeep, Home) or the area doesn't
     * exist; render checks for null before drawing its arrow.
     */
    private Button workerSelector;
    private Button miningBlockSelector;
    private Button rotateCcwButton;
    private Button rotateCwButton;
    /**
     * Counts ticks while the worker dropdown is open; reset whenever it is closed.
     */
    private int workerRefreshTicks;

    private static final int HOME_VISIBLE_ROWS = 7;
    /**
     * Index of the first resident row shown. It is clamped in addHomeWorkerChecklist, mouse scroll
     * and scrollbar drag, so it stays within 0..max(0, rows - HOME_VISIBLE_ROWS).
     */
    private int homeWorkerOffset;
    private boolean draggingHomeScrollbar;
    /**
     * Parallel lists in visible-row order: index i holds the label and the action value of
     * on-screen row i. Render draws the labels and m_6375_ maps label clicks back to the values.
     */
    private final List<String> homeVisibleLabels = new ArrayList<>();
    private final List<String> homeVisibleValues = new ArrayList<>();

    /**
     * A plain open starts with both dropdowns closed and the resident list scrolled to the top.
     */
    public GenericWorkAreaManagementScreen(GenericWorkAreaManagementDataPacket data) {
        this(data, false, false);
    }

    public GenericWorkAreaManagementScreen(GenericWorkAreaManagementDataPacket data, boolean workerDropdownOpen) {
        this(data, workerDropdownOpen, false);
    }

    public GenericWorkAreaManagementScreen(GenericWorkAreaManagementDataPacket data,
                                           boolean workerDropdownOpen,
                                           boolean miningBlockDropdownOpen) {
        this(data, workerDropdownOpen, miningBlockDropdownOpen, 0);
    }

    public GenericWorkAreaManagementScreen(GenericWorkAreaManagementDataPacket data,
                                           boolean workerDropdownOpen,
                                           boolean miningBlockDropdownOpen,
                                           int homeWorkerOffset) {
        super(Component.m_237113_("Manage Work Area"));
        this.data = data;
        this.workerDropdownOpen = workerDropdownOpen;
        this.miningBlockDropdownOpen = miningBlockDropdownOpen;
        // Negative offsets are raised to 0 here; the upper bound is only known once the worker
        // count is read during layout.
        this.homeWorkerOffset = Math.max(0, homeWorkerOffset);
    }

    public int getHomeWorkerOffset() {
        return homeWorkerOffset;
    }

    public int getAreaId() {
        return data.areaId();
    }

    public boolean isWorkerDropdownOpen() {
        return workerDropdownOpen;
    }

    public boolean isMiningBlockDropdownOpen() {
        return miningBlockDropdownOpen;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        workerOptions.clear();
        miningBlockOptions.clear();
        homeVisibleLabels.clear();
        homeVisibleValues.clear();
        // For a missing area nothing beyond the base screen's widgets is added, so the
        // type-specific buttons never exist and render still draws the header from the packet
        // fields.
        if (!data.exists()) return;

        WorkAreaType type = WorkAreaType.byOrdinal(data.typeOrdinal());
        int cx = f_96543_ / 2;
        int rowH = controlH();
        // Panel height per type sets the vertical centring. render and m_6375_ repeat these values
        // (Home uses 430 in both), so they must be kept equal.
        int panelHeight = type == WorkAreaType.MINING ? 470 : type == WorkAreaType.UPKEEP ? 450 : type == WorkAreaType.STORAGE ? 390 : type == WorkAreaType.HOME ? 430 : 350;
        // Centres the scaled panel but never lets its top go above y=8 on short windows.
        int top = Math.max(8, (f_96544_ - s(panelHeight)) / 2);
        addWorkAreaNameEditor(data.areaId(), data.areaName(), cx, top);
        int sideW = navSideW();
        int centerW = navCenterW();
        int gap = navGap();
        // Left edge of a centred three-column row, side|gap|center|gap|side. For example side 60,
        // center 80, gap 4 gives a 208-wide row starting at cx-104.
        int rowLeft = cx - (sideW + gap + centerW + gap + sideW) / 2;
        int controlsTop = top + rowH + s(6);

        m_142416_(compactButton(cx - centerW / 2, controlsTop, centerW, rowH, "Forward", b -> send(GenericWorkAreaManagementAction.MOVE_FORWARD, "")));
        // The frame toggle sits just right of where the third column ends, on the same line as
        // Forward.
        int frameX = rowLeft + sideW + gap + centerW + gap + s(4);
        m_142416_(checkIconButton(frameX, controlsTop, rowH, rowH, data.frameEnabled(), "Enable Frame", b -> send(GenericWorkAreaManagementAction.TOGGLE_FRAME, "")));
        // The checkbox and the wide label button send the same toggle, so clicking either flips
        // the setting; the other sections repeat this pairing.
        m_142416_(compactButton(frameX + rowH + s(2), controlsTop, s(96), rowH, "Enable Frame", b -> send(GenericWorkAreaManagementAction.TOGGLE_FRAME, "")));

        int row1Y = stackedY(controlsTop, 1);
        int row2Y = stackedY(controlsTop, 2);
        m_142416_(compactButton(rowLeft, row1Y, sideW, rowH, "Left", b -> send(GenericWorkAreaManagementAction.MOVE_LEFT, "")));
        m_142416_(compactButton(rowLeft + sideW + gap, row1Y, centerW, rowH, "Destroy", b -> destroyArea()));
        m_142416_(compactButton(rowLeft + sideW + gap + centerW + gap, row1Y, sideW, rowH, "Right", b -> send(GenericWorkAreaManagementAction.MOVE_RIGHT, "")));
        // Rotate buttons have empty captions; their icons are drawn over them after the widgets in
        // render.
        rotateCcwButton = m_142416_(compactButton(rowLeft, row2Y, sideW, rowH, "", b -> send(GenericWorkAreaManagementAction.ROTATE_COUNTER_CLOCKWISE, "")));
        m_142416_(compactButton(rowLeft + sideW + gap, row2Y, centerW, rowH, "Back", b -> send(GenericWorkAreaManagementAction.MOVE_BACKWARD, "")));
        rotateCwButton = m_142416_(compactButton(rowLeft + sideW + gap + centerW + gap, row2Y, sideW, rowH, "", b -> send(GenericWorkAreaManagementAction.ROTATE_CLOCKWISE, "")));

        // Start of the type-specific section. render, m_6375_ and m_7979_ derive the same assignY
        // independently.
        int assignY = row2Y + rowH + s(28);
        if (type == WorkAreaType.MINING) {
            // Mining stacks three sections: size controls, then the worker selector, then
            // floor/ore/stairs options, each starting at the y returned by the one above.
            int workerY = addMiningSizeControls(cx, assignY);
            int specialY = addWorkerSelector(cx, workerY);
            addMiningSpecialOptions(cx, specialY + s(14));
        } else {
            int extrasY;
            if (type == WorkAreaType.HOME) {
                extrasY = addHomeWorkerChecklist(cx, assignY);
            } else if (type != WorkAreaType.STORAGE && type != WorkAreaType.UPKEEP) {
                extrasY = addWorkerSelector(cx, assignY);
            } else {
                workerSelector = null;
                extrasY = assignY;
            }
            if (type == WorkAreaType.STORAGE) {
                addStorageAccessOptions(cx, extrasY);
            } else if (type == WorkAreaType.UPKEEP) {
                addUpkeepAccessOptions(cx, extrasY);
            } else if (type == WorkAreaType.KITCHEN) {
                addKitchenOptions(cx, extrasY);
            }
        }
        // Visibility must be set after every option button exists, since the helpers only add them
        // to the lists.
        updateDropdownVisibility();
    }

    private int addWorkerSelector(int cx, int assignY) {
        int rowH = controlH();
        // The selector caption summarises assignments (see workerSelectorName); clicking it
        // reopens the screen with the dropdown flipped.
        workerSelector = m_142416_(compactButton(cx - s(140), assignY, s(280), rowH, workerSelectorName(), b -> toggleWorkerDropdown()));
        int optionY = assignY + rowStep();
        // Option rows are created even when the dropdown is closed and hidden afterwards. With no
        // workers none are created, not even the "All" row.
        if (!data.workers().isEmpty()) {
            optionY = addWorkerOption(cx - s(140), optionY, s(280), data.allWorkers(), "All", "ALL");
            for (GenericWorkAreaManagementDataPacket.WorkerEntry worker : data.workers()) {
                String label = worker.displayName() + " (" + RecruitProfession.byOrdinal(worker.professionOrdinal()).displayName() + ")";
                optionY = addWorkerOption(cx - s(140), optionY, s(280), worker.assigned(), label, worker.uuid().toString());
            }
        }
        // The returned y leaves room for the open dropdown: the "All" row plus one per worker. For
        // example, 3 workers open pushes the next section down 4 row steps; closed or empty adds
        // nothing.
        int openRows = workerDropdownOpen && !data.workers().isEmpty() ? data.workers().size() + 1 : 0;
        return assignY + rowH + s(12) + openRows * rowStep();
    }

    /** Home resident checklist: always reserves HOME_VISIBLE_ROWS rows so the controls below stay in place while scrolling. */
    private int addHomeWorkerChecklist(int cx, int firstY) {
        int rowH = controlH();
        int panelW = s(280);
        int left = cx - panelW / 2;
        // Row 0 is the "All" entry and row n is worker n-1, so there is one more row than workers.
        int totalRows = data.workers().size() + 1;
        int maxOffset = Math.max(0, totalRows - HOME_VISIBLE_ROWS);
        // Re-clamps a carried-over offset. For example, 10 workers gives 11 rows and maxOffset 4,
        // so an offset of 6 becomes 4 and rows 4..10 (7 rows) are shown.
        homeWorkerOffset = Math.max(0, Math.min(homeWorkerOffset, maxOffset));
        int visible = Math.min(HOME_VISIBLE_ROWS, Math.max(0, totalRows - homeWorkerOffset));
        for (int row = 0; row < visible; row++) {
            int absolute = homeWorkerOffset + row;
            int y = firstY + row * rowStep();
            boolean checked;
            String label;
            String value;
            if (absolute == 0) {
                checked = data.allWorkers();
                label = "All";
                value = "ALL";
            } else {
                    GenericWorkAreaManagementDataPacket.WorkerEntry worker = data.workers().get(absolute - 1);
                checked = worker.assigned();
                label = worker.displayName() + " (" + RecruitProfession.byOrdinal(worker.professionOrdinal()).displayName() + ")";
                value = worker.uuid().toString();
            }
            String rowValue = value;
            // Only the checkbox is a widget; the row text is drawn in render, and clicks on it are
            // caught in m_6375_ using homeVisibleValues.
            Button box = m_142416_(checkIconButton(left, y, rowH, rowH, checked, label,
                    b -> send("ALL".equals(rowValue)
                            ? GenericWorkAreaManagementAction.TOGGLE_ALL_WORKERS
                            : GenericWorkAreaManagementAction.TOGGLE_WORKER, rowValue)));
            workerOptions.add(box);
            homeVisibleLabels.add(label);
            homeVisibleValues.add(value);
        }
        // The height is based on HOME_VISIBLE_ROWS, not on how many rows are visible, so a short
        // list still reserves the full block.
        return firstY + HOME_VISIBLE_ROWS * rowStep() + s(8);
    }

    private void addStorageAccessOptions(int cx, int firstY) {
        int rowH = controlH();
        int boxW = s(132);
        int gap = s(8);
        int left = cx - boxW - gap / 2;
        int right = cx + gap / 2;
        for (int i = 0; i < data.storageProfessions().size(); i++) {
            GenericWorkAreaManagementDataPacket.ProfessionEntry entry = data.storageProfessions().get(i);
            // Two columns filled left then right. Entry i goes to row i/2, so 5 entries occupy
            // rows 0,0,1,1,2.
            int colX = i % 2 == 0 ? left : right;
            int y = firstY + (i / 2) * rowStep();
            m_142416_(checkIconButton(colX, y, rowH, rowH, entry.allowed(), entry.displayName(),
                    b -> send(GenericWorkAreaManagementAction.TOGGLE_STORAGE_PROFESSION,
                            Integer.toString(entry.professionOrdinal()))));
            m_142416_(compactButton(colX + rowH + s(2), y, boxW - rowH - s(2), rowH, entry.displayName(),
                    b -> send(GenericWorkAreaManagementAction.TOGGLE_STORAGE_PROFESSION,
                            Integer.toString(entry.professionOrdinal()))));
        }
    }

    private void addUpkeepAccessOptions(int cx, int firstY) {
        // Uses a smaller fixed row height and step than the other sections so two columns of
        // single rows fit.
        int rowH = s(18);
        int step = rowH + s(3);
        int boxW = s(138);
        int gap = s(10);
        int left = cx - boxW - gap / 2;
        int right = cx + gap / 2;
        // The left column lists storageProfessions as ranks and sends TOGGLE_UPKEEP_RANK, not the
        // storage toggle.
        for (int i = 0; i < data.storageProfessions().size(); i++) {
            GenericWorkAreaManagementDataPacket.ProfessionEntry entry = data.storageProfessions().get(i);
            int y = firstY + i * step;
            m_142416_(checkIconButton(left, y, rowH, rowH, entry.allowed(), entry.displayName(),
                    b -> send(GenericWorkAreaManagementAction.TOGGLE_UPKEEP_RANK,
                            Integer.toString(entry.professionOrdinal()))));
            m_142416_(compactButton(left + rowH + s(2), y, boxW - rowH - s(2), rowH, entry.displayName(),
                    b -> send(GenericWorkAreaManagementAction.TOGGLE_UPKEEP_RANK,
                            Integer.toString(entry.professionOrdinal()))));
        }
        // The right column indexes its rows from firstY separately, so the two columns can have
        // different lengths without shifting each other.
        for (int i = 0; i < data.upkeepGroups().size(); i++) {
            GenericWorkAreaManagementDataPacket.UpkeepGroupEntry entry = data.upkeepGroups().get(i);
            int y = firstY + i * step;
            m_142416_(checkIconButton(right, y, rowH, rowH, entry.allowed(), entry.displayName(),
                    b -> send(GenericWorkAreaManagementAction.TOGGLE_UPKEEP_GROUP,
                            Integer.toString(entry.groupId()))));
            m_142416_(compactButton(right + rowH + s(2), y, boxW - rowH - s(2), rowH, entry.displayName(),
                    b -> send(GenericWorkAreaManagementAction.TOGGLE_UPKEEP_GROUP,
                            Integer.toString(entry.groupId()))));
        }
    }

    private void addKitchenOptions(int cx, int firstY) {
        int rowH = controlH();
        int rowW = s(190);
        int left = cx - rowW / 2;
        Button feedCheck = m_142416_(checkIconButton(left, firstY, rowH, rowH,
                data.feedVillager(), "Feed Villager",
                b -> send(GenericWorkAreaManagementAction.TOGGLE_FEED_VILLAGER, "")));
        Button feedLabel = m_142416_(compactButton(left + rowH + s(2), firstY,
                rowW - rowH - s(2), rowH, "Feed Villager",
                b -> send(GenericWorkAreaManagementAction.TOGGLE_FEED_VILLAGER, "")));
        // One tooltip instance is attached to both the checkbox and its label so hovering either
        // explains the option.
        Tooltip feedTip = Tooltip.m_257550_(
                Component.m_237113_("Villagers visit the Kitchen for breeding food. The Cook stocks harvested food from chests."));
        feedCheck.m_257544_(feedTip);
        feedLabel.m_257544_(feedTip);
        int secondY = firstY + rowStep();
        Button wanderCheck = m_142416_(checkIconButton(left, secondY, rowH, rowH,
                data.wanderFood(), "Wander Food",
                b -> send(GenericWorkAreaManagementAction.TOGGLE_WANDER_FOOD, "")));
        Button wanderLabel = m_142416_(compactButton(left + rowH + s(2), secondY,
                rowW - rowH - s(2), rowH, "Wander Food",
                b -> send(GenericWorkAreaManagementAction.TOGGLE_WANDER_FOOD, "")));
        Tooltip wanderTip = Tooltip.m_257550_(
                Component.m_237113_("The Cook delivers food to hungry nearby units."));
        wanderCheck.m_257544_(wanderTip);
        wanderLabel.m_257544_(wanderTip);
    }

    private int addMiningSizeControls(int cx, int firstY) {
        int rowH = controlH();
        int gap = s(5);
        int buttonW = s(72);
        int labelW = s(78);
        // Width of the "- label +" row, used to centre it: two buttons, a label and two gaps.
        int totalW = buttonW * 2 + labelW + gap * 2;
        int left = cx - totalW / 2;

        m_142416_(compactButton(left, firstY, buttonW, rowH, "-", b -> send(GenericWorkAreaManagementAction.MINING_LENGTH_MINUS, "")));
        // The Extend and Widen captions are buttons with empty handlers; they stay clickable but
        // send nothing.
        m_142416_(compactButton(left + buttonW + gap, firstY, labelW, rowH, "Extend", b -> {}));
        m_142416_(compactButton(left + buttonW + gap + labelW + gap, firstY, buttonW, rowH, "+", b -> send(GenericWorkAreaManagementAction.MINING_LENGTH_PLUS, "")));

        int widthY = firstY + rowStep();
        m_142416_(compactButton(left, widthY, buttonW, rowH, "-", b -> send(GenericWorkAreaManagementAction.MINING_WIDTH_MINUS, "")));
        m_142416_(compactButton(left + buttonW + gap, widthY, labelW, rowH, "Widen", b -> {}));
        m_142416_(compactButton(left + buttonW + gap + labelW + gap, widthY, buttonW, rowH, "+", b -> send(GenericWorkAreaManagementAction.MINING_WIDTH_PLUS, "")));

        int heightY = widthY + rowStep();
        Button heightMinus = m_142416_(compactButton(left, heightY, buttonW, rowH, "-", b -> send(GenericWorkAreaManagementAction.MINING_HEIGHT_MINUS, "")));
        // With stairs enabled the height row reads "Y Locked" and its +/- buttons are made
        // inactive, so height can't be changed.
        Button heightLabel = m_142416_(compactButton(left + buttonW + gap, heightY, labelW, rowH, data.miningStairs() ? "Y Locked" : "Raise", b -> {}));
        Button heightPlus = m_142416_(compactButton(left + buttonW + gap + labelW + gap, heightY, buttonW, rowH, "+", b -> send(GenericWorkAreaManagementAction.MINING_HEIGHT_PLUS, "")));
        heightMinus.f_93623_ = !data.miningStairs();
        heightPlus.f_93623_ = !data.miningStairs();
        // The height caption is always inactive, unlike the Extend and Widen captions.
        heightLabel.f_93623_ = false;
        // Extra s(20) below the last size row separates it from the worker selector that follows.
        return heightY + rowH + s(20);
    }

    private int addMiningSpecialOptions(int cx, int firstY) {
        int rowH = controlH();
        int rowW = s(280);
        int rowLeft = cx - rowW / 2;
        int fillW = s(108);
        int selectorGap = s(6);
        m_142416_(checkIconButton(rowLeft, firstY, rowH, rowH, data.miningFillFloor(), "Fill Floor", b -> send(GenericWorkAreaManagementAction.TOGGLE_MINING_FILL_FLOOR, "")));
        m_142416_(compactButton(rowLeft + rowH + s(2), firstY, fillW - rowH - s(2), rowH, "Fill Floor", b -> send(GenericWorkAreaManagementAction.TOGGLE_MINING_FILL_FLOOR, "")));
        int selectorX = rowLeft + fillW + selectorGap;
        // The block selector fills the rest of the row after the Fill Floor pair and the gap.
        int selectorW = rowW - fillW - selectorGap;
        miningBlockSelector = m_142416_(compactButton(selectorX, firstY, selectorW, rowH, "Block: " + MiningFloorBlockType.byId(data.miningFloorBlockId()).displayName(), b -> toggleMiningBlockDropdown()));
        int optionY = firstY + rowStep();
        // One hidden option per MiningFloorBlockType constant, stacked under the selector;
        // choosing one sends its id and closes the dropdown.
        for (MiningFloorBlockType floor : MiningFloorBlockType.values()) {
            Button option = m_142416_(compactButton(selectorX, optionY, selectorW, rowH, floor.displayName(), b -> selectMiningBlock(floor.id())));
            miningBlockOptions.add(option);
            optionY += rowStep();
        }
        // When the block dropdown is open the ore, preserve and stairs rows move down by one step
        // per floor type so the list doesn't cover them.
        int dropdownRows = miningBlockDropdownOpen ? MiningFloorBlockType.values().length : 0;
        int oresY = firstY + rowH + s(10) + dropdownRows * rowStep();
        int optionW = s(170);
        int optionLeft = cx - optionW / 2;
        m_142416_(checkIconButton(optionLeft, oresY, rowH, rowH, data.miningMineOres(), "Mine Ores", b -> send(GenericWorkAreaManagementAction.TOGGLE_MINING_MINE_ORES, "")));
        m_142416_(compactButton(optionLeft + rowH + s(2), oresY, optionW - rowH - s(2), rowH, "Mine Ores", b -> send(GenericWorkAreaManagementAction.TOGGLE_MINING_MINE_ORES, "")));
        int preserveY = oresY + rowStep() + s(4);
        m_142416_(checkIconButton(optionLeft, preserveY, rowH, rowH, data.miningPreserveArea(), "Preserve Area", b -> send(GenericWorkAreaManagementAction.TOGGLE_MINING_PRESERVE_AREA, "")));
        m_142416_(compactButton(optionLeft + rowH + s(2), preserveY, optionW - rowH - s(2), rowH, "Preserve Area", b -> send(GenericWorkAreaManagementAction.TOGGLE_MINING_PRESERVE_AREA, "")));

        int stairsY = preserveY + rowStep() + s(4);
        int stairsRowW = s(240);
        int stairsLeft = cx - stairsRowW / 2;
        int stairsToggleW = s(110);
        int directionGap = s(8);
        m_142416_(checkIconButton(stairsLeft, stairsY, rowH, rowH, data.miningStairs(), "Stairs", b -> send(GenericWorkAreaManagementAction.TOGGLE_MINING_STAIRS, "")));
        m_142416_(compactButton(stairsLeft + rowH + s(2), stairsY, stairsToggleW - rowH - s(2), rowH, "Stairs", b -> send(GenericWorkAreaManagementAction.TOGGLE_MINING_STAIRS, "")));
        Button stairDirection = m_142416_(compactButton(stairsLeft + stairsToggleW + directionGap, stairsY, stairsRowW - stairsToggleW - directionGap, rowH, data.miningStairsDown() ? "Down" : "Up", b -> send(GenericWorkAreaManagementAction.TOGGLE_MINING_STAIRS_DIRECTION, "")));
        // The Up/Down direction button is only active while stairs are enabled.
        stairDirection.f_93623_ = data.miningStairs();
        return stairsY + rowStep();
    }

    private int miningLength() {
        Direction facing = directionByOrdinal(data.facingOrdinal());
        return facing.m_122434_() == Direction.Axis.X ? data.sizeX() : data.sizeZ();
    }

    private int miningWidth() {
        Direction facing = directionByOrdinal(data.facingOrdinal());
        return facing.m_122434_() == Direction.Axis.X ? data.sizeZ() : data.sizeX();
    }

    private Direction directionByOrdinal(int ordinal) {
        Direction[] values = Direction.values();
        if (ordinal < 0 || ordinal >= values.length || !values[ordinal].m_122434_().m_122479_()) return Direction.NORTH;
        return values[ordinal];
    }

    private int addWorkerOption(int x, int y, int width, boolean checked, String label, String value) {
        int rowH = controlH();
        // The "ALL" sentinel value switches the packet to TOGGLE_ALL_WORKERS; any other value is
        // sent as a worker id with TOGGLE_WORKER.
        Runnable press = () -> send("ALL".equals(value)
                ? GenericWorkAreaManagementAction.TOGGLE_ALL_WORKERS
                : GenericWorkAreaManagementAction.TOGGLE_WORKER, value);
        Button box = m_142416_(checkIconButton(x, y, rowH, rowH, checked, label, b -> press.run()));
        Button labelButton = m_142416_(compactButton(x + rowH, y, width - rowH, rowH, label, b -> press.run()));
        // Both the box and the label go into workerOptions so they are hidden and shown together.
        workerOptions.add(box);
        workerOptions.add(labelButton);
        return y + rowStep();
    }

    /**
     * The all-workers flag takes precedence over individual flags. Otherwise assigned workers are
     * counted, e.g. 2 of 5 assigned gives "Assign Worker (2)", and 0 gives "Assign Worker".
     */
    private String workerSelectorName() {
        if (data.workers().isEmpty()) return "Assign Worker (None)";
        if (data.allWorkers()) return "Assign Worker: All";
        int count = 0;
        for (GenericWorkAreaManagementDataPacket.WorkerEntry worker : data.workers()) {
            if (worker.assigned()) count++;
        }
        if (count == 0) return "Assign Worker";
        return "Assign Worker (" + count + ")";
    }

    private void toggleWorkerDropdown() {
        if (f_96541_ != null) {
            // Opening the worker dropdown always closes the floor-block dropdown. The
            // three-argument constructor also resets the resident scroll offset to 0.
            f_96541_.m_91152_(new GenericWorkAreaManagementScreen(data, !workerDropdownOpen, false));
        }
    }

    private void toggleMiningBlockDropdown() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(new GenericWorkAreaManagementScreen(data, false, !miningBlockDropdownOpen));
        }
    }

    private void selectMiningBlock(String id) {
        if (f_96541_ != null) {
            // The replacement screen reuses the same snapshot, so the selector still shows the
            // packet's block id until newer data arrives.
            f_96541_.m_91152_(new GenericWorkAreaManagementScreen(data, false, false));
        }
        send(GenericWorkAreaManagementAction.SET_MINING_FLOOR_BLOCK, id);
    }

    private void updateDropdownVisibility() {
        // The Home checklist reuses workerOptions but is always visible; for other types the
        // options follow the dropdown flag.
        boolean home = WorkAreaType.byOrdinal(data.typeOrdinal()) == WorkAreaType.HOME;
        for (Button button : workerOptions) {
            button.f_93624_ = home || workerDropdownOpen;
        }
        for (Button button : miningBlockOptions) {
            button.f_93624_ = miningBlockDropdownOpen;
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scrolling is only consumed when the Home list has more rows than fit; otherwise the base
        // screen handles it.
        if (WorkAreaType.byOrdinal(data.typeOrdinal()) == WorkAreaType.HOME && data.workers().size() + 1 > HOME_VISIBLE_ROWS) {
            // Uses only the sign of delta, so each wheel notch moves exactly one row: positive
            // (wheel up) lowers the offset. The result is clamped to 0..rows-HOME_VISIBLE_ROWS.
            int next = Math.max(0, Math.min(data.workers().size() + 1 - HOME_VISIBLE_ROWS, homeWorkerOffset - (int) Math.signum(delta)));
            if (next != homeWorkerOffset) {
                homeWorkerOffset = next;
                // Rebuilds the widgets so the checklist is laid out again from the new offset.
                m_232761_();
            }
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && WorkAreaType.byOrdinal(data.typeOrdinal()) == WorkAreaType.HOME) {
            int cx = f_96543_ / 2;
            // Must match the Home height in m_7856_ and render, or the hit areas won't line up
            // with the rows.
            int panelHeight = 430;
            int top = Math.max(8, (f_96544_ - s(panelHeight)) / 2);
            int controlH = controlH();
            int controlsTop = top + controlH + s(6);
            int row2Y = stackedY(controlsTop, 2);
            int assignY = row2Y + controlH + s(28);
            int trackX = cx + s(132);
            int trackH = HOME_VISIBLE_ROWS * rowStep() - s(2);
            // Label hits cover the drawn text, from just after the checkbox to just before the
            // scrollbar track, so they don't overlap the checkbox widgets.
            int labelLeft = cx - s(140) + controlH;
            int labelRight = trackX - s(2);
            if (mouseX >= labelLeft && mouseX < labelRight
                    && mouseY >= assignY && mouseY < assignY + homeVisibleLabels.size() * rowStep()) {
                // Floor division by the row step maps the click to a visible row. For example, 2.5
                // steps below assignY hits row 2, whose value comes from homeVisibleValues.
                int row = (int) ((mouseY - assignY) / rowStep());
                if (row >= 0 && row < homeVisibleValues.size()) {
                    String value = homeVisibleValues.get(row);
                    send("ALL".equals(value)
                            ? GenericWorkAreaManagementAction.TOGGLE_ALL_WORKERS
                            : GenericWorkAreaManagementAction.TOGGLE_WORKER, value);
                    return true;
                }
            }
            // The track hit area is s(8) wide, slightly wider than the s(6) track drawn in render,
            // which makes it easier to grab.
            if (mouseX >= trackX && mouseX <= trackX + s(8) && mouseY >= assignY && mouseY <= assignY + trackH) {
                draggingHomeScrollbar = true;
                updateHomeScrollFromMouse(mouseY, assignY, trackH);
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Dragging continues only while the press that began on the track is held; the layout is
        // recomputed because nothing from the click is stored.
        if (draggingHomeScrollbar && button == 0) {
            int cx = f_96543_ / 2;
            int top = Math.max(8, (f_96544_ - s(430)) / 2);
            int controlsTop = top + controlH() + s(6);
            int row2Y = stackedY(controlsTop, 2);
            int assignY = row2Y + controlH() + s(28);
            int trackH = HOME_VISIBLE_ROWS * rowStep() - s(2);
            updateHomeScrollFromMouse(mouseY, assignY, trackH);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // Any left-button release ends a scrollbar drag, wherever the pointer is.
            draggingHomeScrollbar = false;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    private void updateHomeScrollFromMouse(double mouseY, int trackY, int trackH) {
        int totalRows = data.workers().size() + 1;
        int maxOffset = Math.max(0, totalRows - HOME_VISIBLE_ROWS);
        // Nothing to scroll when every row fits.
        if (maxOffset <= 0) return;
        double ratio = Math.max(0.0, Math.min(1.0, (mouseY - trackY) / (double) Math.max(1, trackH)));
        // Maps the pointer's position down the track linearly onto the offset range. For example,
        // halfway down with maxOffset 4 gives ratio 0.5 and offset 2; points above or below the
        // track clamp to 0 or maxOffset.
        int next = (int) Math.round(ratio * maxOffset);
        if (next != homeWorkerOffset) {
            homeWorkerOffset = next;
            m_232761_();
        }
    }

    private void send(GenericWorkAreaManagementAction action, String value) {
        // The action goes out as its enum ordinal, so reordering GenericWorkAreaManagementAction
        // changes the numbers sent.
        ModNetwork.CHANNEL.sendToServer(new GenericWorkAreaManagementActionPacket(data.areaId(), action.ordinal(), value));
    }

    private void destroyArea() {
        // The request is sent before the screen closes, because send only needs data, not the open
        // screen.
        send(GenericWorkAreaManagementAction.DESTROY, "");
        if (f_96541_ != null) f_96541_.m_91152_(null);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (workerDropdownOpen) {
            // While the worker dropdown stays open, a REFRESH request goes out every 20 ticks;
            // closing the dropdown resets the count.
            if (++workerRefreshTicks >= 20) {
                workerRefreshTicks = 0;
                send(GenericWorkAreaManagementAction.REFRESH, "");
            }
        } else {
            workerRefreshTicks = 0;
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        WorkAreaType type = WorkAreaType.byOrdinal(data.typeOrdinal());
        int cx = f_96543_ / 2;
        // Same per-type heights as m_7856_, so headings land on the controls built there.
        int panelHeight = type == WorkAreaType.MINING ? 470 : type == WorkAreaType.UPKEEP ? 450 : type == WorkAreaType.STORAGE ? 390 : type == WorkAreaType.HOME ? 430 : 350;
        int top = Math.max(8, (f_96544_ - s(panelHeight)) / 2);
        drawCompactCentered(graphics, "Manage " + type.displayName(), cx, top - s(12), TEXT);
        int controlH = controlH();
        int controlsTop = top + controlH + s(6);
        int row2Y = stackedY(controlsTop, 2);
        int assignY = row2Y + controlH + s(28);
        // Home never uses the dropdown offset; for other types this equals the extra rows
        // addWorkerSelector reserved.
        int openRows = type == WorkAreaType.HOME ? 0 : workerDropdownOpen && !data.workers().isEmpty() ? data.workers().size() + 1 : 0;
        if (type == WorkAreaType.MINING) {
            // The mining heading shows raw sizeX x sizeZ x height from the packet.
            drawCompactCentered(graphics, "Mining Size Controls  " + data.sizeX() + " x " + data.sizeZ() + " x " + data.height(), cx, assignY - s(10), TEXT);
        } else if (type == WorkAreaType.STORAGE || type == WorkAreaType.UPKEEP) {
            int extrasY = assignY;
            if (type == WorkAreaType.STORAGE) {
                drawCompactCentered(graphics, "Profession Access", cx, extrasY - s(10), TEXT);
            } else if (type == WorkAreaType.UPKEEP) {
                int boxW = s(138);
                int gap = s(10);
                // Centres each heading over its column, matching the left/right column x values in
                // addUpkeepAccessOptions.
                int leftCenter = cx - gap / 2 - boxW / 2;
                int rightCenter = cx + gap / 2 + boxW / 2;
                drawCompactCentered(graphics, "Ranks", leftCenter, extrasY - s(10), TEXT);
                drawCompactCentered(graphics, "Groups", rightCenter, extrasY - s(10), TEXT);
            }
        } else if (type == WorkAreaType.HOME) {
            graphics.m_280056_(f_96547_, "Residents", cx - s(140), assignY - s(12), TEXT, true);
            int labelX = cx - s(140) + controlH + s(4);
            for (int row = 0; row < homeVisibleLabels.size(); row++) {
                int rowY = assignY + row * rowStep();
                // Vertically centres each label in its row, clamped at 0 when the font's line
                // height exceeds the row height.
                graphics.m_280056_(f_96547_, homeVisibleLabels.get(row), labelX, rowY + Math.max(0, (controlH - f_96547_.f_92710_) / 2), TEXT, false);
            }
            int totalRows = data.workers().size() + 1;
            if (totalRows > HOME_VISIBLE_ROWS) {
                int trackX = cx + s(132);
                int trackY = assignY;
                int trackH = HOME_VISIBLE_ROWS * rowStep() - s(2);
                graphics.m_280509_(trackX, trackY, trackX + s(6), trackY + trackH, 0xFF555555);
                // The thumb shrinks in proportion to the visible fraction but never below s(12).
                // For example, 14 rows gives a thumb half the track height.
                int thumbH = Math.max(s(12), trackH * HOME_VISIBLE_ROWS / totalRows);
                // Kept at least 1 so the division below is always defined.
                int maxOffset = Math.max(1, totalRows - HOME_VISIBLE_ROWS);
                int travel = Math.max(1, trackH - thumbH);
                // Moves the thumb in proportion to the offset. With maxOffset 7 and offset 7 it
                // reaches travel, i.e. the bottom of the track.
                int thumbY = trackY + (travel * homeWorkerOffset / maxOffset);
                graphics.m_280509_(trackX + 1, thumbY, trackX + s(5), thumbY + thumbH, 0xFFC6C6C6);
            }
        } else if (type == WorkAreaType.KITCHEN) {
            // Follows the y that addWorkerSelector returns, so the Cook heading sits above the
            // kitchen toggles whether or not the dropdown is open.
            int extrasY = assignY + controlH + s(12) + openRows * rowStep();
            drawCompactCentered(graphics, "Cook Options", cx, extrasY - s(10), TEXT);
        }
        // Headings are drawn before the widgets and the arrows and rotate icons after them, so the
        // icons sit on top of their buttons.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (workerSelector != null) drawWorkAreaDropdownArrow(graphics, workerSelector);
        if (miningBlockSelector != null) drawWorkAreaDropdownArrow(graphics, miningBlockSelector);
        drawWorkAreaRotateIcon(graphics, rotateCcwButton, false);
        drawWorkAreaRotateIcon(graphics, rotateCwButton, true);
    }

    @Override
    public boolean m_7043_() {
        // Returns false so the game isn't paused while this screen is open.
        return false;
    }
}
