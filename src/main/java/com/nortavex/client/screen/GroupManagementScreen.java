/*
 * Builds a client-side command menu for recruit groups from one GroupManagementDataPacket
 * snapshot. The player picks groups on a card strip, then sends orders, formations, stances, mount
 * requests and work-area deployments to the server through ModNetwork.CHANNEL. Each click that
 * changes the selection, the scroll position or the command panel hands a fresh
 * GroupManagementScreen to f_96541_ instead of editing widgets in place, so labels such as Cancel,
 * Tight or Shields Down are computed again on each rebuild. Static fields carry the last panel
 * type, the selected ids and the scroll index across instances, and the static formation hotkey
 * path reads them directly. Layout uses a 640x480 design space that the draw method scales, and
 * the mouse overrides divide incoming coordinates by the same factor.
 */
package com.nortavex.client.screen;

import com.nortavex.client.key.ModKeyMappings;
import com.nortavex.client.widget.ScaledButton;
import com.nortavex.client.workarea.ClientWorkAreaTarget;
import com.nortavex.entity.RecruitCombatStance;
import com.nortavex.entity.RecruitFormation;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.entity.RecruitTacticalCommand;
import com.nortavex.network.DeployWorkAreaPacket;
import com.nortavex.network.GroupCombatStancePacket;
import com.nortavex.network.GroupManagementDataPacket;
import com.nortavex.network.GroupMountCommandPacket;
import com.nortavex.network.GroupOrderPacket;
import com.nortavex.network.GroupTacticalCommandPacket;
import com.nortavex.network.ModNetwork;
import com.nortavex.network.MultiGroupFormationPacket;
import com.nortavex.workarea.WorkAreaType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.EntityHitResult;

/**
 * Unified R GUI used by both combat groups and worker groups.
 *
 * The same group-card UI is used for both modes. The category buttons switch
 * between {@link CommandPanelType#ATTACK} and {@link CommandPanelType#WORKER}; only
 * the command buttons and packet target mode change.
 */
public class GroupManagementScreen extends Screen {
    public static final int VFH_PROTECTED_PATCH_REVISION = 74;

    /**
     * Sentinel id meaning every group. getSelectedGroupId returns it for an empty selection,
     * selectionFromLegacyId expands it to all group ids, and the hotkey path sends it as the only
     * id before any selection has been remembered.
     */
    public static final int ALL_GROUPS = -1;

    private static final int TEXT_MAIN = 0xFFFFFFFF;
    private static final int TEXT_MUTED = 0xFFB7B7B7;
    private static final int TEXT_SELECTED = 0xFFFFE38A;
    /**
     * Shared factor for the worker panel. workerScaled multiplies design sizes by it, so 132
     * becomes 106, and worker buttons and headings draw their text at this scale.
     */
    private static final float WORKER_UI_SCALE = 0.80F;

    /** Scale for group card labels. */
    private static final float GROUP_LABEL_SCALE = 0.60F;

    /**
     * The strip shows at most this many cards. With more visible groups the strip scrolls by mouse
     * wheel and a range hint is drawn.
     */
    private static final int GROUP_VISIBLE_CARDS = 4;
    private static final int GROUP_CARD_WIDTH = 58;
    private static final int GROUP_CARD_HEIGHT = 72;
    private static final int GROUP_CARD_GAP = 5;

    /** Design coordinate space for the R GUI. */
    private static final int R_GUI_DESIGN_WIDTH = 640;
    private static final int R_GUI_DESIGN_HEIGHT = 480;
    /**
     * Floor for rGuiScale, so the overlay factor never drops below 0.35 however small the window
     * is. rGuiScale also caps the factor at 1.0.
     */
    private static final float R_GUI_MIN_SCALE = 0.35F;

    /**
     * R remembers the last command category shown on this game session.
     */
    private static CommandPanelType lastOpenedPanelType = CommandPanelType.WORKER;

    /**
     * Static copy of the selection shared by all instances and by the hotkey path. Insertion order
     * is kept, so packets list groups in the order they were selected.
     */
    private static final LinkedHashSet<Integer> rememberedSelectedGroupIds = new LinkedHashSet<>();
    /**
     * Stays false until rememberedSelection, the constructor or a toggle has run. While it is
     * false, the hotkey path targets ALL_GROUPS instead of an empty selection.
     */
    private static boolean rememberedSelectionInitialized;
    /**
     * Scroll position carried over to the next instance. buildGroupCards clamps it against the
     * current group count before any card is placed.
     */
    private static int rememberedGroupScrollIndex;

    /**
     * Chooses which command set init builds. Through GroupEntry.visibleOnPanel and the worker or
     * combat counts, it also chooses which groups get cards and which count as selectable.
     */
    public enum CommandPanelType {
        ATTACK("Attack"),
        WORKER("Worker");

        private final String displayName;

        CommandPanelType(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return this.displayName;
        }
    }

    /**
     * Snapshot this instance is built from. Every replacement screen receives this same object, so
     * counts and labels stay as they are until a screen is constructed with a different packet.
     */
    private final GroupManagementDataPacket data;
    /**
     * Per-instance selection, filtered at construction to groups selectable on this panel.
     * toggleGroup and toggleAllGroups edit it and then mirror it into the static copy.
     */
    private final LinkedHashSet<Integer> selectedGroupIds = new LinkedHashSet<>();
    private final int page;
    private final CommandPanelType commandPanelType;

    /**
     * Geometry and text for custom drawing, recorded as each matching button is added. The draw
     * pass paints these over the buttons and hit-tests tooltips against the command entries.
     */
    private final List<GroupCardVisual> groupCardVisuals = new ArrayList<>();
    private final List<CommandVisual> commandVisuals = new ArrayList<>();
    /**
     * Index of the first card shown in the strip. It is seeded from rememberedGroupScrollIndex and
     * clamped in buildGroupCards.
     */
    private int groupScrollIndex;

    /**
     * Builds the selection from a single id: ALL_GROUPS expands to every group, an id found in the
     * snapshot becomes a one-element set, and any other id gives an empty set. The panel type
     * defaults to the last one opened.
     */
    public GroupManagementScreen(GroupManagementDataPacket data, int selectedGroupId) {
        this(data, selectionFromLegacyId(data, selectedGroupId), 0, lastOpenedPanelType);
    }

    public GroupManagementScreen(GroupManagementDataPacket data, int selectedGroupId, int page) {
        this(data, selectionFromLegacyId(data, selectedGroupId), page, lastOpenedPanelType);
    }

    public GroupManagementScreen(GroupManagementDataPacket data, int selectedGroupId, int page, CommandPanelType commandPanelType) {
        this(data, selectionFromLegacyId(data, selectedGroupId), page, commandPanelType);
    }

    /**
     * All other constructors delegate here. A null panel type falls back to lastOpenedPanelType,
     * and the type chosen becomes the new last-opened one. Null ids and ids that are not
     * selectable on this panel are dropped, so switching from Attack to Worker keeps only groups
     * that have worker members. A negative page becomes 0.
     */
    public GroupManagementScreen(GroupManagementDataPacket data, Collection<Integer> selectedGroupIds, int page, CommandPanelType commandPanelType) {
        super(Component.m_237113_("Group & Command Management"));
        this.data = data;
        this.commandPanelType = commandPanelType == null ? lastOpenedPanelType : commandPanelType;
        lastOpenedPanelType = this.commandPanelType;
        if (selectedGroupIds != null) {
            for (Integer groupId : selectedGroupIds) {
                if (groupId != null && groupSelectableForPanel(groupId, data, this.commandPanelType)) {
                    this.selectedGroupIds.add(groupId);
                }
            }
        }
        this.page = Math.max(0, page);
        this.groupScrollIndex = Math.max(0, rememberedGroupScrollIndex);
        // Overwrites the static selection with the filtered set, so groups dropped above are also
        // forgotten by the hotkey path.
        this.rememberSelection();
    }

    public static CommandPanelType getLastOpenedPanelType() {
        return lastOpenedPanelType;
    }

    public int getSelectedGroupId() {
        // Returns the first id in insertion order, or ALL_GROUPS when nothing is selected. Callers
        // that need every selected group use getSelectedGroupIds.
        return this.selectedGroupIds.isEmpty() ? ALL_GROUPS : this.selectedGroupIds.iterator().next();
    }

    public Set<Integer> getSelectedGroupIds() {
        // Returns an immutable copy, so callers cannot change this screen's selection.
        return Set.copyOf(this.selectedGroupIds);
    }

    public int getPage() {
        return this.page;
    }

    public CommandPanelType getCommandPanelType() {
        return this.commandPanelType;
    }

    public GroupManagementDataPacket getData() {
        return this.data;
    }

    private static boolean groupStillExists(int groupId, GroupManagementDataPacket data) {
        // Negative ids, ALL_GROUPS among them, never match a group.
        if (groupId < 0) {
            return false;
        }
        for (GroupManagementDataPacket.GroupEntry group : data.groups()) {
            if (group.id() == groupId) {
                return true;
            }
        }
        return false;
    }

    /**
     * An id that is absent from the snapshot counts as not visible on either panel.
     */
    static boolean groupVisibleForPanel(int groupId, GroupManagementDataPacket data, CommandPanelType type) {
        boolean workerPanel = type == CommandPanelType.WORKER;
        for (GroupManagementDataPacket.GroupEntry group : data.groups()) {
            if (group.id() != groupId) {
                continue;
            }
            return group.visibleOnPanel(workerPanel);
        }
        return false;
    }

    /**
     * A group is selectable when it is visible on the panel and has at least one member of the
     * panel's kind. For example, a group with 3 workers and no combat recruits can be selectable
     * on Worker but never on Attack.
     */
    private static boolean groupSelectableForPanel(int groupId, GroupManagementDataPacket data, CommandPanelType type) {
        for (GroupManagementDataPacket.GroupEntry group : data.groups()) {
            if (group.id() != groupId) {
                continue;
            }
            return group.visibleOnPanel(type == CommandPanelType.WORKER)
                    && groupTotalForPanel(group, type) > 0;
        }
        return false;
    }

    private static int groupActiveForPanel(GroupManagementDataPacket.GroupEntry group, CommandPanelType type) {
        return type == CommandPanelType.WORKER ? group.workerActiveCount() : group.combatActiveCount();
    }

    private static int groupTotalForPanel(GroupManagementDataPacket.GroupEntry group, CommandPanelType type) {
        return type == CommandPanelType.WORKER ? group.workerTotalCount() : group.combatTotalCount();
    }

    /**
     * Keeps snapshot order. The card strip, the scroll range, the range hint and the Selected
     * label all come from this list.
     */
    private List<GroupManagementDataPacket.GroupEntry> visibleGroups() {
        List<GroupManagementDataPacket.GroupEntry> visible = new ArrayList<>();
        boolean workerPanel = this.commandPanelType == CommandPanelType.WORKER;
        for (GroupManagementDataPacket.GroupEntry group : this.data.groups()) {
            if (group.visibleOnPanel(workerPanel)) {
                visible.add(group);
            }
        }
        return visible;
    }

    /**
     * Used by toggleAllGroups and the Selected label. Visible groups with a total of zero still
     * get a card but are left out here.
     */
    private List<GroupManagementDataPacket.GroupEntry> selectableGroups() {
        List<GroupManagementDataPacket.GroupEntry> selectable = new ArrayList<>();
        for (GroupManagementDataPacket.GroupEntry group : visibleGroups()) {
            if (groupTotalForPanel(group, this.commandPanelType) > 0) {
                selectable.add(group);
            }
        }
        return selectable;
    }

    /**
     * Only checks that the id exists. Selectability for the panel is applied afterwards, when the
     * main constructor filters this result.
     */
    private static Set<Integer> selectionFromLegacyId(GroupManagementDataPacket data, int selectedGroupId) {
        LinkedHashSet<Integer> result = new LinkedHashSet<>();
        if (selectedGroupId == ALL_GROUPS) {
            for (GroupManagementDataPacket.GroupEntry group : data.groups()) {
                result.add(group.id());
            }
        } else if (groupStillExists(selectedGroupId, data)) {
            result.add(selectedGroupId);
        }
        return result;
    }

    /**
     * Restores the previous player selection. The first call selects every selectable group;
     * later calls keep only remembered groups that are still selectable on the last panel.
     */
    public static Set<Integer> rememberedSelection(GroupManagementDataPacket data) {
        // Selectability is judged against lastOpenedPanelType, which matches the filter the
        // constructor applies when it falls back to that panel.
        LinkedHashSet<Integer> valid = new LinkedHashSet<>();

        // On the first call every group selectable on the last panel is chosen. For example, on
        // Attack with groups 1 and 2 holding combat recruits and group 3 holding none, the result
        // is {1, 2}.
        if (!rememberedSelectionInitialized) {
            for (GroupManagementDataPacket.GroupEntry group : data.groups()) {
                if (group.visibleOnPanel(lastOpenedPanelType == CommandPanelType.WORKER)
                        && groupTotalForPanel(group, lastOpenedPanelType) > 0) {
                    valid.add(group.id());
                }
            }
            rememberedSelectedGroupIds.clear();
            rememberedSelectedGroupIds.addAll(valid);
            rememberedSelectionInitialized = true;
            return Set.copyOf(valid);
        }

        // On later calls the remembered ids are intersected with the groups that are still
        // selectable, so emptied or missing groups drop out. The result follows snapshot order,
        // not the remembered order.
        for (GroupManagementDataPacket.GroupEntry group : data.groups()) {
            if (group.visibleOnPanel(lastOpenedPanelType == CommandPanelType.WORKER)
                    && groupTotalForPanel(group, lastOpenedPanelType) > 0
                    && rememberedSelectedGroupIds.contains(group.id())) {
                valid.add(group.id());
            }
        }

        // The pruned set is written back, so the hotkey path stops targeting the removed groups as
        // well.
        rememberedSelectedGroupIds.clear();
        rememberedSelectedGroupIds.addAll(valid);

        return Set.copyOf(valid);
    }

    /**
     * Exactly one of the two icon fields drives the drawn icon. Formation buttons store the empty
     * stack plus a formation; item buttons store a stack and a null formation.
     */
    private record CommandVisual(int x, int y, int width, int height, String label, String title, String detail, ItemStack itemIcon, RecruitFormation formationIcon) {}

    /**
     * Snapshot of one card, taken at build time, with counts already chosen for the current
     * panel's kind.
     */
    private record GroupCardVisual(int x, int y, int width, int height, int groupId, String name, int iconOrdinal, int activeCount, int totalCount) {}

    private void rememberSelection() {
        // Marks the selection as initialized even when it is empty. The hotkey path then shows a
        // prompt instead of falling back to ALL_GROUPS.
        rememberedSelectionInitialized = true;
        rememberedSelectedGroupIds.clear();
        rememberedSelectedGroupIds.addAll(this.selectedGroupIds);
    }

    @Override
    protected void m_7856_() {
        // The visual lists are cleared before rebuilding, so a repeated call on the same instance
        // does not add duplicate visuals. buildGroupCards runs first because it clamps
        // groupScrollIndex.
        super.m_7856_();
        this.groupCardVisuals.clear();
        this.commandVisuals.clear();

        buildGroupCards();
        // The stance strip sits between the cards and the Selected line and is offered only on the
        // Attack panel.
        if (this.commandPanelType == CommandPanelType.ATTACK) {
            buildCombatStanceStrip();
        }
        buildCategoryButtons();

        switch (this.commandPanelType) {
            case WORKER -> buildWorkerPanel();
            case ATTACK -> buildAttackPanel();
        }
    }

    /**
     * Three command columns, each with 40-unit buttons spaced 41 units apart from y 146:
     * formations at x 18, movement and strategy at x 66, and an extra column near the right edge.
     * Labels that depend on recruit state are worked out here, so they change only when the screen
     * is rebuilt.
     */
    private void buildAttackPanel() {
        final int leftCommandX = 18;
        final int rightCommandX = 66;
        final int commandTop = 146;
        final int rowSize = 40;
        final int rowGap = 41;

        addFormationCommandButton(formationButtonLabel("Line", RecruitFormation.LINE),
                leftCommandX, commandTop + rowGap * 0, rowSize, "Formation",
                "Line formation. Press again to cancel formation.", RecruitFormation.LINE, () -> sendFormation(RecruitFormation.LINE));
        // The icon shows the spacing the button would switch to: Tight when every selected combat
        // recruit is already Loose, otherwise Loose. On this panel the scoped entries are the
        // combat ones, so this test agrees with looseTightButtonLabel.
        RecruitFormation looseVisual = allSelectedCombatMatch(entry -> entry.formationOrdinal() == RecruitFormation.LOOSE.ordinal())
                ? RecruitFormation.TIGHT : RecruitFormation.LOOSE;
        addFormationCommandButton(looseTightButtonLabel(), leftCommandX, commandTop + rowGap * 1, rowSize, "Formation",
                "Toggle between Loose and Tight spacing.", looseVisual, () -> sendFormation(RecruitFormation.LOOSE));
        addFormationCommandButton(formationButtonLabel("Circle", RecruitFormation.CIRCLE),
                leftCommandX, commandTop + rowGap * 2, rowSize, "Formation",
                "Circle formation. Press again to cancel formation.", RecruitFormation.CIRCLE, () -> sendFormation(RecruitFormation.CIRCLE));
        addFormationCommandButton(formationButtonLabel("Square", RecruitFormation.SHIELD_WALL),
                leftCommandX, commandTop + rowGap * 3, rowSize, "Formation",
                "Near-square formation sized from the selected Recruit count.", RecruitFormation.SHIELD_WALL, () -> sendFormation(RecruitFormation.SHIELD_WALL));
        addFormationCommandButton(formationButtonLabel("Skein", RecruitFormation.WEDGE),
                leftCommandX, commandTop + rowGap * 4, rowSize, "Formation",
                "V-shaped Skein formation. Press again to cancel formation.", RecruitFormation.WEDGE, () -> sendFormation(RecruitFormation.WEDGE));
        addFormationCommandButton(formationButtonLabel("Column", RecruitFormation.COLUMN),
                leftCommandX, commandTop + rowGap * 5, rowSize, "Formation",
                "Single-file Column formation. Press again to cancel formation.", RecruitFormation.COLUMN, () -> sendFormation(RecruitFormation.COLUMN));
        addFormationCommandButton(formationButtonLabel("Scatter", RecruitFormation.SCATTER),
                leftCommandX, commandTop + rowGap * 6, rowSize, "Formation",
                "Spread selected Recruits into a stable scattered pattern.", RecruitFormation.SCATTER, () -> sendFormation(RecruitFormation.SCATTER));

        // FOLLOW_ME passes 1 in the int slot, where most other tactical commands pass -1.
        addItemCommandButton("Follow Me", rightCommandX, commandTop + rowGap * 0, rowSize, "Movement",
                "Command selected Recruits to follow the player while preserving the selected formation and Shield Wall stance.", new ItemStack(Items.f_42522_),
                () -> sendTacticalCommand(RecruitTacticalCommand.FOLLOW_ME, 1));
        addItemCommandButton("Charge", rightCommandX, commandTop + rowGap * 1, rowSize, "Movement",
                "Advance 15 blocks toward your facing direction; visible enemies encountered are attacked.", new ItemStack(Items.f_42383_),
                () -> sendTacticalCommand(RecruitTacticalCommand.CHARGE, -1));
        addItemCommandButton("Fallback", rightCommandX, commandTop + rowGap * 2, rowSize, "Movement",
                "Withdraw to a fixed rally point captured at your current location while continuing to fight.", new ItemStack(Items.f_42740_),
                () -> sendTacticalCommand(RecruitTacticalCommand.FALL_BACK, -1));
        addItemCommandButton("Retreat", rightCommandX, commandTop + rowGap * 3, rowSize, "Movement",
                "Stop attacking and withdraw to a fixed point 10 blocks behind your current facing direction.", new ItemStack(Items.f_42471_),
                () -> sendTacticalCommand(RecruitTacticalCommand.RETREAT, -1));
        addItemCommandButton("Face Dir.", rightCommandX, commandTop + rowGap * 4, rowSize, "Strategy",
                "Immediately face the same direction the player is looking.", new ItemStack(Items.f_151059_),
                () -> sendTacticalCommand(RecruitTacticalCommand.FACE_DIRECTION, -1));
        // The int slot carries the state from shieldWallDesiredState: 0 to lower shields when
        // every shield-capable recruit already holds the stance, 1 otherwise.
        addItemCommandButton(shieldWallButtonLabel(), rightCommandX, commandTop + rowGap * 5, rowSize, "Strategy",
                "Raise shields: +25% effective Shield durability, 80% knockback resistance, and slows hostile cavalry by 80% on contact.", new ItemStack(Items.f_42740_),
                () -> sendTacticalCommand(RecruitTacticalCommand.SHIELD_WALL, shieldWallDesiredState()));
        // Label, icon and the state sent all come from fireDesiredState, evaluated when the button
        // is built.
        addItemCommandButton(fireButtonLabel(), rightCommandX, commandTop + rowGap * 6, rowSize, "Strategy",
                "Toggle Fire at Will volleying at the pointed location / Hold Fire.",
                fireDesiredState() == 0 ? new ItemStack(Items.f_42127_) : new ItemStack(Items.f_42411_),
                () -> sendTacticalCommand(RecruitTacticalCommand.TOGGLE_FIRE, fireDesiredState()));

        // The extra column is anchored 18 units from the right edge of the design width; at a
        // width of 640 it starts at x 582.
        int rightNormalX = this.uiWidth() - rowSize - 18;
        // A click sends the command for the mode that follows the one currently shown.
        addItemCommandButton(weaponModeLabel(), rightNormalX, commandTop, rowSize, "Weapon Mode",
                "Cycle Auto -> Melee Only -> Range Only. Weapon mode does not change Follow, Hold, formations, or other movement orders.",
                weaponModeIcon(), this::cycleWeaponMode);
        addItemCommandButton("Wander", rightNormalX, commandTop + rowGap, rowSize, "Extra",
                "Set the selected groups to Wander. This stops an active Fire at Will volley.", new ItemStack(Items.f_42676_),
                () -> sendGroupOrder(RecruitOrder.WANDER));
        addItemCommandButton("Hold", rightNormalX, commandTop + rowGap * 2, rowSize, "Extra",
                "Hold this position, engage nearby visible enemies, then return to the held point.", new ItemStack(Items.f_42127_),
                () -> sendTacticalCommand(RecruitTacticalCommand.HOLD_GROUND, -1));
        addItemCommandButton("Auto", rightNormalX, commandTop + rowGap * 3, rowSize, "Commander Auto",
                "Return selected command-rank Recruits to autonomous command. They manage assigned units, formations, combat policy, security patrols, and normal routines.", new ItemStack(Items.f_42524_),
                () -> sendTacticalCommand(RecruitTacticalCommand.COMMAND_AUTO, -1));
        addItemCommandButton("Mount", rightNormalX, commandTop + rowGap * 4, rowSize, "Mount",
                "Mount selected Recruits onto a boat, horse, minecart, siege weapon, or other passenger-capable entity under your crosshair. Recruits must be close enough and the target must accept passengers.", new ItemStack(Items.f_42450_),
                () -> sendMountCommand(true));
        addItemCommandButton("Dismount", rightNormalX, commandTop + rowGap * 5, rowSize, "Dismount",
                "Dismount selected Recruits from boats, horses, siege weapons, minecarts, or other vehicles.", new ItemStack(Items.f_42655_),
                () -> sendMountCommand(false));

    }

    /**
     * The button itself has empty text. Its label and dot pattern come from the matching
     * CommandVisual, which the draw pass paints over it.
     */
    private void addFormationCommandButton(String label, int x, int y, int rowSize, String type, String detail, RecruitFormation formationIcon, Runnable action) {
        this.m_142416_(Button.m_253074_(Component.m_237119_(), button -> action.run())
                .m_252987_(x, y, rowSize, rowSize)
                .m_253136_());
        this.commandVisuals.add(new CommandVisual(x, y, rowSize, rowSize, label, type, detail, ItemStack.f_41583_, formationIcon));
    }

    private void addItemCommandButton(String label, int x, int y, int rowSize, String type, String detail, ItemStack icon, Runnable action) {
        this.m_142416_(Button.m_253074_(Component.m_237119_(), button -> action.run())
                .m_252987_(x, y, rowSize, rowSize)
                .m_253136_());
        this.commandVisuals.add(new CommandVisual(x, y, rowSize, rowSize, label, type, detail, icon == null ? ItemStack.f_41583_ : icon, null));
    }

    /**
     * Sends one packet per selected group, in selection order, with a flag that is true when the
     * Worker panel sent it. An empty selection sends nothing and shows a message instead.
     */
    private void sendTacticalCommand(RecruitTacticalCommand command, int targetEntityId) {
        if (!ensureGroupsSelected()) {
            return;
        }
        for (int groupId : this.selectedGroupIds) {
            ModNetwork.CHANNEL.sendToServer(new GroupTacticalCommandPacket(groupId, command.ordinal(), targetEntityId, this.commandPanelType == CommandPanelType.WORKER));
        }
    }

    private void sendFormation(RecruitFormation formation) {
        if (!ensureGroupsSelected()) {
            return;
        }
        // A formation goes out as one packet listing every selected id, not as one packet per
        // group.
        sendFormationToGroups(this.selectedGroupIds, formation, this.commandPanelType == CommandPanelType.WORKER);
    }

    /**
     * Formation hotkey path. Uses the remembered menu selection once one exists;
     * otherwise it falls back to the "all groups" shortcut without rebuilding the screen.
     */
    public static void sendRememberedFormationHotkey(RecruitFormation formation) {
        Minecraft minecraft = Minecraft.m_91087_();
        // A local player is needed to send anything; a null formation is ignored.
        if (minecraft.f_91074_ == null || formation == null) {
            return;
        }
        // workersOnly is true only when this screen is currently open on the Worker panel. A
        // hotkey pressed on any other screen sends false.
        boolean workersOnly = minecraft.f_91080_ instanceof GroupManagementScreen screen
                && screen.getCommandPanelType() == CommandPanelType.WORKER;
        // Before any selection has been remembered, the ALL_GROUPS sentinel is sent as the only
        // id.
        if (!rememberedSelectionInitialized) {
            ModNetwork.CHANNEL.sendToServer(new MultiGroupFormationPacket(new int[] {ALL_GROUPS}, formation.ordinal(), workersOnly));
            return;
        }
        // An initialized but empty selection counts as the player's choice: a message is shown and
        // nothing is sent.
        if (rememberedSelectedGroupIds.isEmpty()) {
            minecraft.f_91074_.m_5661_(Component.m_237113_("Select at least one group in the R menu first."), true);
            return;
        }
        sendFormationToGroups(rememberedSelectedGroupIds, formation, workersOnly);
    }

    private static void sendFormationToGroups(Collection<Integer> groupIds, RecruitFormation formation, boolean workersOnly) {
        if (groupIds == null || groupIds.isEmpty() || formation == null) {
            return;
        }
        // Ids are unboxed in the collection's iteration order; for the LinkedHashSet callers that
        // is insertion order.
        int[] ids = groupIds.stream().mapToInt(Integer::intValue).toArray();
        ModNetwork.CHANNEL.sendToServer(new MultiGroupFormationPacket(ids, formation.ordinal(), workersOnly));
    }

    private List<GroupManagementDataPacket.RecruitEntry> selectedEntries() {
        List<GroupManagementDataPacket.RecruitEntry> entries = new ArrayList<>();
        for (GroupManagementDataPacket.RecruitEntry entry : this.data.recruits()) {
            if (this.selectedGroupIds.contains(entry.groupId())) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * Keeps entries of selected groups whose kind matches the panel: non-combat recruits on
     * Worker, combat recruits on Attack. The test workersOnly != combat keeps a worker (combat
     * false) on the Worker panel (workersOnly true).
     */
    private List<GroupManagementDataPacket.RecruitEntry> selectedScopedEntries() {
        List<GroupManagementDataPacket.RecruitEntry> entries = new ArrayList<>();
        boolean workersOnly = this.commandPanelType == CommandPanelType.WORKER;
        for (GroupManagementDataPacket.RecruitEntry entry : this.data.recruits()) {
            if (!this.selectedGroupIds.contains(entry.groupId())) {
                continue;
            }
            boolean combat = RecruitProfession.byOrdinal(entry.professionOrdinal()).isCombat();
            if (workersOnly != combat) {
                entries.add(entry);
            }
        }
        return entries;
    }

    private boolean allSelectedScopedMatch(Predicate<GroupManagementDataPacket.RecruitEntry> predicate) {
        List<GroupManagementDataPacket.RecruitEntry> entries = selectedScopedEntries();
        // An empty scope yields false, so labels show their default text when no matching recruit
        // is selected.
        return !entries.isEmpty() && entries.stream().allMatch(predicate);
    }

    /**
     * Combat recruits of the selected groups, whichever panel is shown. The weapon mode, shield
     * and fire labels read this list.
     */
    private List<GroupManagementDataPacket.RecruitEntry> selectedCombatEntries() {
        List<GroupManagementDataPacket.RecruitEntry> entries = new ArrayList<>();
        for (GroupManagementDataPacket.RecruitEntry entry : this.data.recruits()) {
            if (!this.selectedGroupIds.contains(entry.groupId())) {
                continue;
            }
            if (!RecruitProfession.byOrdinal(entry.professionOrdinal()).isCombat()) {
                continue;
            }
            entries.add(entry);
        }
        return entries;
    }

    private boolean allSelectedCombatMatch(Predicate<GroupManagementDataPacket.RecruitEntry> predicate) {
        List<GroupManagementDataPacket.RecruitEntry> entries = selectedCombatEntries();
        return !entries.isEmpty() && entries.stream().allMatch(predicate);
    }

    private String formationButtonLabel(String normal, RecruitFormation formation) {
        // Shows Cancel only when every scoped recruit already holds this formation, is on STAY and
        // has no tactical command. Mixed groups, or any recruit moving under another order, keep
        // the normal name.
        boolean staticActive = allSelectedScopedMatch(entry -> entry.formationOrdinal() == formation.ordinal()
                && entry.orderOrdinal() == RecruitOrder.STAY.ordinal()
                && entry.tacticalCommandOrdinal() == RecruitTacticalCommand.NONE.ordinal());
        return staticActive ? "Cancel" : normal;
    }

    private String looseTightButtonLabel() {
        if (allSelectedScopedMatch(entry -> entry.formationOrdinal() == RecruitFormation.LOOSE.ordinal())) {
            return "Tight";
        }
        return "Loose";
    }

    private enum WeaponMode { AUTO, MELEE_ONLY, RANGE_ONLY }

    /**
     * Melee Only or Range Only is reported only when every selected combat recruit has that flag.
     * Mixed groups and an empty selection read as Auto, so the next click sends MELEE_ONLY.
     */
    private WeaponMode selectedWeaponMode() {
        List<GroupManagementDataPacket.RecruitEntry> entries = selectedCombatEntries();
        if (entries.isEmpty()) {
            return WeaponMode.AUTO;
        }
        if (entries.stream().allMatch(GroupManagementDataPacket.RecruitEntry::meleeOnlyStrategy)) {
            return WeaponMode.MELEE_ONLY;
        }
        if (entries.stream().allMatch(GroupManagementDataPacket.RecruitEntry::rangeOnlyStrategy)) {
            return WeaponMode.RANGE_ONLY;
        }
        return WeaponMode.AUTO;
    }

    private String weaponModeLabel() {
        return switch (selectedWeaponMode()) {
            case AUTO -> "Auto";
            case MELEE_ONLY -> "Melee Only";
            case RANGE_ONLY -> "Range Only";
        };
    }

    private ItemStack weaponModeIcon() {
        return switch (selectedWeaponMode()) {
            case AUTO -> new ItemStack(Items.f_42522_);
            case MELEE_ONLY -> new ItemStack(Items.f_42383_);
            case RANGE_ONLY -> new ItemStack(Items.f_42411_);
        };
    }

    private void cycleWeaponMode() {
        // The cycle runs Auto, Melee Only, Range Only and back to Auto; the Range Only mode maps
        // to the ARROWS_ONLY command.
        RecruitTacticalCommand next = switch (selectedWeaponMode()) {
            case AUTO -> RecruitTacticalCommand.MELEE_ONLY;
            case MELEE_ONLY -> RecruitTacticalCommand.ARROWS_ONLY;
            case RANGE_ONLY -> RecruitTacticalCommand.AUTO_WEAPON;
        };
        sendTacticalCommand(next, -1);
    }

    private String shieldWallButtonLabel() {
        // Recruits without shields are ignored. If none of the selected recruits can carry a
        // shield, the label stays Shield Wall.
        List<GroupManagementDataPacket.RecruitEntry> capable = selectedCombatEntries().stream()
                .filter(GroupManagementDataPacket.RecruitEntry::shieldCapable).toList();
        boolean allRaised = !capable.isEmpty() && capable.stream().allMatch(GroupManagementDataPacket.RecruitEntry::shieldWallStance);
        return allRaised ? "Shields Down" : "Shield Wall";
    }

    /**
     * Repeats the test in shieldWallButtonLabel, so the state sent always matches the label shown.
     */
    private int shieldWallDesiredState() {
        List<GroupManagementDataPacket.RecruitEntry> capable = selectedCombatEntries().stream()
                .filter(GroupManagementDataPacket.RecruitEntry::shieldCapable).toList();
        boolean allRaised = !capable.isEmpty() && capable.stream().allMatch(GroupManagementDataPacket.RecruitEntry::shieldWallStance);
        return allRaised ? 0 : 1;
    }

    private String fireButtonLabel() {
        return fireDesiredState() == 0 ? "Hold Fire" : "Fire at Will";
    }

    private int fireDesiredState() {
        // A single ranged-capable recruit that is volleying without hold fire counts as firing.
        // That gives 0, shown as Hold Fire; otherwise the result is 1, shown as Fire at Will.
        boolean firing = selectedCombatEntries().stream()
                .filter(GroupManagementDataPacket.RecruitEntry::rangedCapable)
                .anyMatch(entry -> entry.volleyFire() && !entry.holdFire());
        return firing ? 0 : 1;
    }

    /**
     * Sends the standing order with one packet for each selected id.
     */
    private void sendGroupOrder(RecruitOrder order) {
        if (!ensureGroupsSelected()) {
            return;
        }
        for (int groupId : this.selectedGroupIds) {
            ModNetwork.CHANNEL.sendToServer(new GroupOrderPacket(groupId, order.ordinal(), this.commandPanelType == CommandPanelType.WORKER));
        }
    }

    /**
     * Four 72x22 buttons with 4-unit gaps, 300 units wide in total and centered. At a design width
     * of 640 the first button starts at x 170, y 88.
     */
    private void buildCombatStanceStrip() {
        int width = 72;
        int height = 22;
        int gap = 4;
        int totalWidth = width * 4 + gap * 3;
        int left = (this.uiWidth() - totalWidth) / 2;
        int y = 88;
        this.m_142416_(Button.m_253074_(Component.m_237113_("Peaceful"), button -> sendCombatStance(RecruitCombatStance.PEACEFUL))
                .m_252987_(left, y, width, height)
                .m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Neutral"), button -> sendCombatStance(RecruitCombatStance.NEUTRAL))
                .m_252987_(left + width + gap, y, width, height)
                .m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Aggressive"), button -> sendCombatStance(RecruitCombatStance.AGGRESSIVE))
                .m_252987_(left + (width + gap) * 2, y, width, height)
                .m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("War"), button -> sendCombatStance(RecruitCombatStance.WAR))
                .m_252987_(left + (width + gap) * 3, y, width, height)
                .m_253136_());
    }

    /**
     * For Mount, the entity under the crosshair is captured at click time; without an entity hit
     * no packet goes out. Dismount sends -1 as the target.
     */
    private void sendMountCommand(boolean mount) {
        if (!ensureGroupsSelected()) {
            return;
        }
        int targetEntityId = -1;
        if (mount) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (!(minecraft.f_91077_ instanceof EntityHitResult entityHit)) {
                if (minecraft.f_91074_ != null) {
                    minecraft.f_91074_.m_5661_(Component.m_237113_("Point at a mountable entity before using Mount."), true);
                }
                return;
            }
            targetEntityId = entityHit.m_82443_().m_19879_();
        }
        for (int groupId : this.selectedGroupIds) {
            ModNetwork.CHANNEL.sendToServer(new GroupMountCommandPacket(groupId, mount, targetEntityId));
        }
    }

    private void sendCombatStance(RecruitCombatStance stance) {
        // The empty-selection check runs first, so its message can appear even when the stance is
        // null.
        if (!ensureGroupsSelected() || stance == null) {
            return;
        }
        for (int groupId : this.selectedGroupIds) {
            ModNetwork.CHANNEL.sendToServer(new GroupCombatStancePacket(groupId, stance.ordinal()));
        }
    }

    private void buildGroupCards() {
        int y = 10;
        List<GroupManagementDataPacket.GroupEntry> panelGroups = visibleGroups();
        int cardCount = panelGroups.size();
        int maxScroll = Math.max(0, cardCount - GROUP_VISIBLE_CARDS);
        // Example: 6 visible groups and a remembered index of 5 give maxScroll 2, so the index
        // becomes 2 and cards 3 to 6 are shown.
        this.groupScrollIndex = Mth.m_14045_(this.groupScrollIndex, 0, maxScroll);
        // The clamped value is stored back, so the next instance starts inside the range.
        rememberedGroupScrollIndex = this.groupScrollIndex;

        // Fewer than four cards are shown only when fewer than four groups are visible. Zero
        // groups leaves only the manage button.
        int visible = Math.min(GROUP_VISIBLE_CARDS, Math.max(0, cardCount - this.groupScrollIndex));
        int stripWidth = visible <= 0
                ? 0
                : visible * GROUP_CARD_WIDTH + Math.max(0, visible - 1) * GROUP_CARD_GAP;
        int manageWidth = 34;
        // Example with four cards: the strip is 4*58+3*5 = 247, plus a gap of 5 and the 34-wide
        // manage button gives 286, so at width 640 the row starts at x 177. The 8-unit minimum
        // keeps the row off the left edge on narrow layouts.
        int totalWidth = stripWidth + (visible > 0 ? GROUP_CARD_GAP : 0) + manageWidth;
        int x = Math.max(8, (this.uiWidth() - totalWidth) / 2);

        for (int i = 0; i < visible; i++) {
            GroupManagementDataPacket.GroupEntry group = panelGroups.get(this.groupScrollIndex + i);
            // Every visible group gets a card, but the card's button is enabled only when the
            // group has members of this panel's kind.
            addGroupCardButton(x, y, GROUP_CARD_WIDTH, GROUP_CARD_HEIGHT, group.id(), groupTotalForPanel(group, this.commandPanelType) > 0);
            this.groupCardVisuals.add(new GroupCardVisual(x, y, GROUP_CARD_WIDTH, GROUP_CARD_HEIGHT, group.id(), group.name(), group.iconOrdinal(),
                    groupActiveForPanel(group, this.commandPanelType), groupTotalForPanel(group, this.commandPanelType)));
            x += GROUP_CARD_WIDTH + GROUP_CARD_GAP;
        }

        // The manage button follows the last card and opens RecruitGroupListScreen with the same
        // snapshot and this screen.
        this.m_142416_(Button.m_253074_(Component.m_237113_("..."), button -> {
                    if (this.f_96541_ != null) {
                        this.f_96541_.m_91152_(new RecruitGroupListScreen(this.data, this));
                    }
                })
                .m_252987_(x, y, manageWidth, GROUP_CARD_HEIGHT)
                .m_253136_());
    }

    private void addGroupCardButton(int x, int y, int width, int height, int groupId, boolean hasUnits) {
        Button button = this.m_142416_(Button.m_253074_(Component.m_237119_(), button1 -> toggleGroup(groupId))
                .m_252987_(x, y, width, height)
                .m_253136_());
        // f_93623_ follows hasUnits. toggleGroup rechecks selectability on its own, so the
        // selection rule does not depend on this flag.
        button.f_93623_ = hasUnits;
    }

    /**
     * One button per enum constant. With two 88-wide buttons and a gap of 7 the row is 183 wide;
     * on a 640 layout it starts at x 228, placed 42 units above the bottom.
     */
    private void buildCategoryButtons() {
        CommandPanelType[] types = CommandPanelType.values();
        int gap = 7;
        int width = 88;
        int height = 25;
        int totalWidth = types.length * width + (types.length - 1) * gap;
        int startX = (this.uiWidth() - totalWidth) / 2;
        int y = this.uiHeight() - 42;

        for (int i = 0; i < types.length; i++) {
            CommandPanelType type = types[i];
            Button button = this.m_142416_(Button.m_253074_(Component.m_237113_(type.displayName()), button1 -> switchCommandPanel(type))
                    .m_252987_(startX + i * (width + gap), y, width, height)
                    .m_253136_());
            // The button for the panel already shown gets f_93623_ false, and switchCommandPanel
            // also ignores a request for the current type.
            button.f_93623_ = type != this.commandPanelType;
        }
    }

    /**
     * Worker command panel: formation and movement columns plus a centered two-column grid
     * of work-area buttons, with Place Upkeep centered below it.
     */
    private void buildWorkerPanel() {
        buildWorkerCommandControls();

        WorkerLayout layout = workerLayout();

        addWorkerAreaButton("Place Farm", WorkAreaType.FARM, layout.leftX(), layout.row0Y(), layout.buttonWidth(), layout.buttonHeight());
        addWorkerAreaButton("Place Animal Pen", WorkAreaType.ANIMAL_PEN, layout.rightX(), layout.row0Y(), layout.buttonWidth(), layout.buttonHeight());
        addWorkerAreaButton("Place Plantation", WorkAreaType.LUMBER, layout.leftX(), layout.row1Y(), layout.buttonWidth(), layout.buttonHeight());
        addWorkerAreaButton("Place Kitchen", WorkAreaType.KITCHEN, layout.rightX(), layout.row1Y(), layout.buttonWidth(), layout.buttonHeight());
        addWorkerAreaButton("Place Fishing", WorkAreaType.FISHING, layout.leftX(), layout.row2Y(), layout.buttonWidth(), layout.buttonHeight());
        addWorkerAreaButton("Place Mining", WorkAreaType.MINING, layout.rightX(), layout.row2Y(), layout.buttonWidth(), layout.buttonHeight());
        addWorkerAreaButton("Place Storage", WorkAreaType.STORAGE, layout.leftX(), layout.row3Y(), layout.buttonWidth(), layout.buttonHeight());
        addWorkerAreaButton("Place Home", WorkAreaType.HOME, layout.rightX(), layout.row3Y(), layout.buttonWidth(), layout.buttonHeight());

        // Upkeep is centered on the layout instead of sitting in a column. Manage Areas goes one
        // row step below it (row1Y minus row0Y, 26 units at the 0.8 scale).
        int upkeepX = (this.uiWidth() - layout.buttonWidth()) / 2;
        addWorkerAreaButton("Place Upkeep", WorkAreaType.UPKEEP, upkeepX, layout.row4Y(), layout.buttonWidth(), layout.buttonHeight());
        this.m_142416_(workerButton("Manage Areas", upkeepX, layout.row4Y() + layout.row1Y() - layout.row0Y(), layout.buttonWidth(), layout.buttonHeight(), button -> ClientWorkAreaTarget.openWorkAreaManager()));
    }

    private void buildWorkerCommandControls() {
        final int leftCommandX = 18;
        // The right column sits 58 units from the right edge: the 40-unit button plus an 18-unit
        // margin.
        final int rightCommandX = this.uiWidth() - 58;
        final int commandTop = 146;
        final int rowSize = 40;
        final int rowGap = 41;

        addFormationCommandButton(formationButtonLabel("Line", RecruitFormation.LINE),
                leftCommandX, commandTop + rowGap * 0, rowSize, "Worker Formation",
                "Place selected Workers in a Line at the pointed location.", RecruitFormation.LINE, () -> sendFormation(RecruitFormation.LINE));
        // Same spacing toggle as on Attack, but tested on the scoped entries, which on this panel
        // are the non-combat recruits.
        RecruitFormation looseVisual = allSelectedScopedMatch(entry -> entry.formationOrdinal() == RecruitFormation.LOOSE.ordinal())
                ? RecruitFormation.TIGHT : RecruitFormation.LOOSE;
        addFormationCommandButton(looseTightButtonLabel(), leftCommandX, commandTop + rowGap * 1, rowSize, "Worker Formation",
                "Toggle selected Workers between Loose and Tight spacing.", looseVisual, () -> sendFormation(RecruitFormation.LOOSE));
        addFormationCommandButton(formationButtonLabel("Circle", RecruitFormation.CIRCLE),
                leftCommandX, commandTop + rowGap * 2, rowSize, "Worker Formation",
                "Place selected Workers in a Circle.", RecruitFormation.CIRCLE, () -> sendFormation(RecruitFormation.CIRCLE));
        addFormationCommandButton(formationButtonLabel("Square", RecruitFormation.SHIELD_WALL),
                leftCommandX, commandTop + rowGap * 3, rowSize, "Worker Formation",
                "Place selected Workers in a compact Square formation.", RecruitFormation.SHIELD_WALL, () -> sendFormation(RecruitFormation.SHIELD_WALL));
        addFormationCommandButton(formationButtonLabel("Skein", RecruitFormation.WEDGE),
                leftCommandX, commandTop + rowGap * 4, rowSize, "Worker Formation",
                "Place selected Workers in a V-shaped Skein.", RecruitFormation.WEDGE, () -> sendFormation(RecruitFormation.WEDGE));
        addFormationCommandButton(formationButtonLabel("Column", RecruitFormation.COLUMN),
                leftCommandX, commandTop + rowGap * 5, rowSize, "Worker Formation",
                "Place selected Workers in a single-file Column.", RecruitFormation.COLUMN, () -> sendFormation(RecruitFormation.COLUMN));
        addFormationCommandButton(formationButtonLabel("Scatter", RecruitFormation.SCATTER),
                leftCommandX, commandTop + rowGap * 6, rowSize, "Worker Formation",
                "Spread selected Workers into a stable scattered formation.", RecruitFormation.SCATTER, () -> sendFormation(RecruitFormation.SCATTER));

        // Worker movement sends plain group orders, not tactical commands.
        addItemCommandButton("Follow", rightCommandX, commandTop + rowGap * 0, rowSize, "Worker Movement",
                "Selected Workers follow the player. Formation is preserved if one is selected.", new ItemStack(Items.f_42522_), () -> sendGroupOrder(RecruitOrder.FOLLOW));
        addItemCommandButton("Stay", rightCommandX, commandTop + rowGap * 1, rowSize, "Worker Movement",
                "Selected Workers stay at their current position.", new ItemStack(Items.f_42127_), () -> sendGroupOrder(RecruitOrder.STAY));
        addItemCommandButton("Wander", rightCommandX, commandTop + rowGap * 2, rowSize, "Worker Movement",
                "Selected Workers wander freely around their wander anchor.", new ItemStack(Items.f_42676_), () -> sendGroupOrder(RecruitOrder.WANDER));
        addItemCommandButton("Work", rightCommandX, commandTop + rowGap * 3, rowSize, "Worker Order",
                "Order selected Workers to perform their assigned profession work. Missing required items are retrieved from authorized Storage when available.", new ItemStack(Items.f_41960_), () -> sendGroupOrder(RecruitOrder.WORK));
    }

    /**
     * Positions and sizes worked out once by workerLayout, shared by the button builder and the
     * draw pass so the divider lines and titles line up with the buttons.
     */
    private record WorkerLayout(int leftX, int rightX, int row0Y, int row1Y, int row2Y, int row3Y, int row4Y,
                                int buttonWidth, int buttonHeight, int deployWidth, int sectionGap) {
    }

    /**
     * Two-column, five-row layout for the work-area buttons, centered around 42% of the
     * screen height and clamped between the header area and the category buttons.
     */
    private WorkerLayout workerLayout() {
        // Design sizes are scaled by 0.8 and rounded: 132 gives 106, 24 gives 19 and 12 gives 10,
        // so the two columns span 106*2+10 = 222 units.
        int wButton = workerScaled(132);
        int hButton = workerScaled(24);
        int columnGap = workerScaled(12);
        int deployWidth = wButton * 2 + columnGap;
        int leftX = (this.uiWidth() - deployWidth) / 2;
        int rightX = leftX + wButton + columnGap;

        // The row step is the larger of button height plus a small gap and a fixed 32 scaled:
        // max(19+5, 26) = 26.
        int preferredGap = Math.max(hButton + workerScaled(6), workerScaled(32));
        int preferredSectionGap = workerScaled(14);

        int preferredContentHeight = preferredGap * 4 + preferredSectionGap * 2 + hButton;
        // The region starts at 124 or at 30% of the height, whichever is larger. The bottom limit
        // leaves 58 units for the category row, but never less than one content height below the
        // region's start.
        int minRegion = Math.max(124, Math.round(this.uiHeight() * 0.30F));
        int maxRegionBottom = Math.max(minRegion + preferredContentHeight, this.uiHeight() - 58);
        int preferredStart = Math.round(this.uiHeight() * 0.42F) - preferredContentHeight / 2;
        // Example at 640x480: preferredContentHeight is 26*4+11*2+19 = 145 and preferredStart is
        // round(201.6)-72 = 130, raised to minRegion 144. The rows then fall at 144, 170, 207, 244
        // and 270.
        int row0Y = Mth.m_14045_(preferredStart, minRegion, Math.max(minRegion, maxRegionBottom - preferredContentHeight));
        int row1Y = row0Y + preferredGap;
        // Section gaps before rows 2 and 3 open the space where renderWorkerPanelInfo draws its
        // divider lines.
        int row2Y = row1Y + preferredGap + preferredSectionGap;
        int row3Y = row2Y + preferredGap + preferredSectionGap;
        int row4Y = row3Y + preferredGap;
        return new WorkerLayout(leftX, rightX, row0Y, row1Y, row2Y, row3Y, row4Y, wButton, hButton, deployWidth, preferredSectionGap);
    }

    private void addWorkerAreaButton(String label, WorkAreaType type, int x, int y, int wButton, int hButton) {
        this.m_142416_(workerButton(label, x, y, wButton, hButton, button -> deployWorkArea(type)));
    }

    private ScaledButton workerButton(String label, int x, int y, int width, int height, Button.OnPress onPress) {
        return new ScaledButton(x, y, width, height, Component.m_237113_(label), workerUiScale(), onPress);
    }

    private static float workerUiScale() {
        return WORKER_UI_SCALE;
    }

    private static int workerScaled(int value) {
        // Never returns less than 1, so small values cannot give zero-size elements. 24*0.8 = 19.2
        // rounds to 19.
        return Math.max(1, Math.round(value * WORKER_UI_SCALE));
    }

    private void deployWorkArea(WorkAreaType type) {
        // Fishing uses its own target from ClientWorkAreaTarget, and every other type uses the
        // general block target. When no target exists, a message is shown and no packet is sent.
        BlockPos target = type == WorkAreaType.FISHING ? ClientWorkAreaTarget.getFishingTarget() : ClientWorkAreaTarget.getTarget();
        if (target == null) {
            if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                this.f_96541_.f_91074_.m_5661_(Component.m_237113_("Point at a block before holding R to place a work area."), true);
            }
            return;
        }
        ModNetwork.CHANNEL.sendToServer(new DeployWorkAreaPacket(type.ordinal(), target));
    }

    /**
     * Groups that are not selectable are ignored. When remove returns false the id was absent and
     * is added at the end, so a group that is selected again moves to the back of the order.
     */
    private void toggleGroup(int groupId) {
        if (!groupSelectableForPanel(groupId, this.data, this.commandPanelType)) {
            return;
        }
        if (!this.selectedGroupIds.remove(groupId)) {
            this.selectedGroupIds.add(groupId);
        }
        rememberSelection();
        if (this.f_96541_ != null) {
            // The screen is rebuilt so card highlights and labels that depend on state follow the
            // new selection.
            this.f_96541_.m_91152_(new GroupManagementScreen(this.data, this.selectedGroupIds, this.page, this.commandPanelType));
        }
    }

    private void toggleAllGroups() {
        List<GroupManagementDataPacket.GroupEntry> panelGroups = selectableGroups();
        if (panelGroups.isEmpty()) {
            return;
        }

        // Matching sizes are not enough: every selectable id must also be present before the
        // selection counts as all.
        boolean allSelected = this.selectedGroupIds.size() == panelGroups.size();
        if (allSelected) {
            for (GroupManagementDataPacket.GroupEntry group : panelGroups) {
                if (!this.selectedGroupIds.contains(group.id())) {
                    allSelected = false;
                    break;
                }
            }
        }

        // Right-click result: a full selection becomes empty, and any other state becomes every
        // selectable group.
        this.selectedGroupIds.clear();
        if (!allSelected) {
            for (GroupManagementDataPacket.GroupEntry group : panelGroups) {
                this.selectedGroupIds.add(group.id());
            }
        }

        rememberSelection();
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(new GroupManagementScreen(this.data, this.selectedGroupIds, this.page, this.commandPanelType));
        }
    }

    private void switchCommandPanel(CommandPanelType type) {
        if (this.f_96541_ == null || type == this.commandPanelType) {
            return;
        }
        // Set before the new screen is built so later hotkeys and constructions see the new panel;
        // the constructor sets it again.
        lastOpenedPanelType = type;
        this.f_96541_.m_91152_(new GroupManagementScreen(this.data, this.selectedGroupIds, this.page, type));
    }

    /**
     * Guard used by every command sender. It returns true for any selection that is not empty;
     * otherwise it posts a message to the player and returns false.
     */
    private boolean ensureGroupsSelected() {
        if (!this.selectedGroupIds.isEmpty()) {
            return true;
        }
        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
            this.f_96541_.f_91074_.m_5661_(Component.m_237113_("Select at least one group first."), true);
        }
        return false;
    }

    private String selectedGroupsLabel() {
        List<GroupManagementDataPacket.GroupEntry> visiblePanelGroups = visibleGroups();
        List<GroupManagementDataPacket.GroupEntry> panelGroups = selectableGroups();
        // Having no visible groups takes priority over an empty selection, so a panel without
        // groups names its kind instead of saying None selected.
        if (visiblePanelGroups.isEmpty()) {
            return this.commandPanelType == CommandPanelType.WORKER
                    ? "No worker groups"
                    : "No combat groups";
        }
        if (this.selectedGroupIds.isEmpty()) {
            return "None selected";
        }
        // All groups selected is shown only when the selection equals the selectable set; a single
        // selected group shows its name from groupName, and anything else shows a count.
        if (this.selectedGroupIds.size() == panelGroups.size()) {
            boolean all = true;
            for (GroupManagementDataPacket.GroupEntry group : panelGroups) {
                if (!this.selectedGroupIds.contains(group.id())) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return "All groups selected";
            }
        }
        if (this.selectedGroupIds.size() == 1) {
            return groupName(this.selectedGroupIds.iterator().next());
        }
        return this.selectedGroupIds.size() + " groups selected";
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Widgets are laid out in design units: the pose is scaled and the mouse position
        // is converted back into design units for widgets and tooltips.
        float overlayScale = rGuiScale();
        int uiMouseX = Mth.m_14143_(mouseX / overlayScale);
        int uiMouseY = Mth.m_14143_(mouseY / overlayScale);

        int layoutWidth = this.uiWidth();
        int layoutHeight = this.uiHeight();
        // The pose change opened here is closed by the last call of this method, so everything
        // drawn between, including the widgets drawn by super, is scaled.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(overlayScale, overlayScale, 1.0F);

        // The dark fill covers the whole design area, which after scaling reaches the window
        // edges.
        graphics.m_280509_(0, 0, layoutWidth, layoutHeight, 0xB0000000);
        
        String selectedName = selectedGroupsLabel();
        graphics.m_280137_(this.f_96547_,
                "Selected: " + selectedName,
                layoutWidth / 2,
                113,
                TEXT_MUTED);
        // The range hint appears only when scrolling is possible; with 7 groups and index 2 it
        // reads 3-6 / 7.
        int visibleGroupCount = visibleGroups().size();
        if (visibleGroupCount > GROUP_VISIBLE_CARDS) {
            int first = Math.min(visibleGroupCount, this.groupScrollIndex + 1);
            int last = Math.min(visibleGroupCount, this.groupScrollIndex + GROUP_VISIBLE_CARDS);
            graphics.m_280137_(this.f_96547_,
                    "Mouse wheel over groups: " + first + "-" + last + " / " + visibleGroupCount,
                    layoutWidth / 2,
                    124,
                    TEXT_MUTED);
        }

        if (this.commandPanelType == CommandPanelType.WORKER) {
            WorkerLayout layout = workerLayout();
            // The title sits 24 units (30 scaled by 0.8) above the first row, but never higher
            // than y 124, where the range hint is drawn.
            int titleY = Math.max(124, layout.row0Y() - workerScaled(30));

            drawWorkerScaledCentered(graphics, "Worker Commands", layoutWidth / 2, titleY, TEXT_MAIN);
            graphics.m_280137_(this.f_96547_, "FORMATION", 38, 134, TEXT_SELECTED);
            graphics.m_280137_(this.f_96547_, "MOVEMENT / WORK", layoutWidth - 38, 134, TEXT_SELECTED);
            renderWorkerPanelInfo(graphics, layout, titleY);
            graphics.m_280137_(this.f_96547_, "Workers obey Follow / Stay / Wander / Work and Formation commands.", layoutWidth / 2, layoutHeight - 66, TEXT_MUTED);
        } else if (this.commandPanelType == CommandPanelType.ATTACK) {
            graphics.m_280137_(this.f_96547_, "FORMATION", 38, 134, TEXT_SELECTED);
            graphics.m_280137_(this.f_96547_, "MOVEMENT / STRATEGY", 86, 134, TEXT_SELECTED);
            graphics.m_280137_(this.f_96547_, "EXTRA", layoutWidth - 38, 134, TEXT_SELECTED);
            graphics.m_280137_(this.f_96547_, "Formation buttons toggle; Loose/Tight alternates spacing. Shield Wall is a Strategy stance.", layoutWidth / 2, layoutHeight - 66, TEXT_MUTED);
        }

        graphics.m_280056_(this.f_96547_,
                "RMB: select/unselect all groups   |   Release R to close",
                12,
                layoutHeight - 14,
                TEXT_MUTED,
                false);

        // Widgets get mouse coordinates in design units, so hover matches their layout positions.
        // Custom visuals are drawn after them so icons and labels appear on top of the buttons.
        super.m_88315_(graphics, uiMouseX, uiMouseY, partialTick);
        renderCommandVisuals(graphics);
        renderGroupCards(graphics);

        // The tooltip is drawn last so it covers the cards and buttons.
        renderCommandTooltip(graphics, uiMouseX, uiMouseY);
        graphics.m_280168_().m_85849_();
    }

    private void renderGroupCards(GuiGraphics graphics) {
        for (GroupCardVisual card : this.groupCardVisuals) {
            boolean selected = this.selectedGroupIds.contains(card.groupId());
            // Selected cards get a lighter fill and a border in TEXT_SELECTED; unselected ones are
            // darker with a grey border.
            graphics.m_280509_(card.x() + 1, card.y() + 1, card.x() + card.width() - 1, card.y() + card.height() - 1,
                    selected ? 0x22000000 : 0xAA080808);
            drawBorder(graphics, card.x(), card.y(), card.width(), card.height(), selected ? TEXT_SELECTED : 0xFF555555);

            ItemStack icon = RecruitGroupListScreen.iconStack(card.iconOrdinal());
            renderLargeGroupIcon(graphics, icon, card.x() + card.width() / 2, card.y() + 5);
            String label = compact(card.name(), 12);
            drawScaledCenteredString(graphics, label, card.x() + card.width() / 2, card.y() + 32,
                    selected ? TEXT_MAIN : 0xFF9A9A9A, GROUP_LABEL_SCALE);
            // The total shown is never below the active count: active 5 with total 3 prints 5 / 5.
            String count = card.activeCount() + " / " + Math.max(card.activeCount(), card.totalCount());
            int countX = card.x() + card.width() / 2 - this.f_96547_.m_92895_(count) / 2;
            graphics.m_280056_(this.f_96547_, count, countX, card.y() + 50, selected ? 0xFFDDDDDD : 0xFF888888, false);
        }

    }

    private void renderCommandVisuals(GuiGraphics graphics) {
        for (CommandVisual visual : this.commandVisuals) {
            // Formation buttons draw dots. Item buttons draw a 16-pixel item centered
            // horizontally, 5 units below the top, and an empty stack draws nothing.
            if (visual.formationIcon() != null) {
                renderFormationDots(graphics, visual.x(), visual.y(), visual.width(), visual.formationIcon());
            } else if (visual.itemIcon() != null && !visual.itemIcon().m_41619_()) {
                int iconX = visual.x() + (visual.width() - 16) / 2;
                int iconY = visual.y() + 5;
                graphics.m_280480_(visual.itemIcon(), iconX, iconY);
            }
            drawCommandButtonLabel(graphics, visual.label(), visual.x(), visual.y(), visual.width(), visual.height());
        }
    }

    /**
     * Dots are 3 units square around a point at the button's horizontal middle, 13 units below its
     * top. Each dot is kept inside a 2-unit margin and no lower than 25 units below the top, which
     * for 40-unit buttons stays above the label drawn at 31.
     */
    private void renderFormationDots(GuiGraphics graphics, int x, int y, int size, RecruitFormation formation) {
        int cx = x + size / 2;
        int cy = y + 13;
        int dot = 3;
        int[][] offsets = switch (formation) {
            case LINE -> new int[][] {{-12, 0}, {-6, 0}, {0, 0}, {6, 0}, {12, 0}};
            case LOOSE -> new int[][] {{-11, -7}, {0, -8}, {11, -6}, {-8, 1}, {7, 2}, {-11, 9}, {1, 8}, {11, 9}};
            case TIGHT -> new int[][] {{-6, -6}, {0, -6}, {6, -6}, {-6, 0}, {0, 0}, {6, 0}, {-6, 6}, {0, 6}, {6, 6}};
            case CIRCLE -> new int[][] {{0, -10}, {7, -7}, {10, 0}, {7, 7}, {0, 10}, {-7, 7}, {-10, 0}, {-7, -7}};
            case SHIELD_WALL -> new int[][] {{-7, -7}, {0, -7}, {7, -7}, {-7, 0}, {0, 0}, {7, 0}, {-7, 7}, {0, 7}, {7, 7}};
            case WEDGE -> new int[][] {{-12, -8}, {12, -8}, {-8, -4}, {8, -4}, {-4, 0}, {4, 0}, {0, 5}};
            case COLUMN -> new int[][] {{0, -10}, {0, -5}, {0, 0}, {0, 5}, {0, 10}};
            case SCATTER -> new int[][] {{-11, -8}, {2, -10}, {10, -5}, {-5, -2}, {7, 1}, {-10, 7}, {0, 9}, {11, 8}};
            default -> new int[][] {{0, 0}};
        };
        for (int[] point : offsets) {
            // Example: LINE's first offset on a button at x 18 gives cx 38 and px 26, inside the
            // allowed range 20 to 53.
            int px = Mth.m_14045_(cx + point[0], x + 2, x + size - dot - 2);
            int py = Mth.m_14045_(cy + point[1], y + 2, y + 25);
            graphics.m_280509_(px, py, px + dot, py + dot, 0xFFFFFFFF);
        }
    }

    private void drawCommandButtonLabel(GuiGraphics graphics, String label, int x, int y, int width, int height) {
        String safe = label == null ? "" : label;
        // Labels longer than 11 characters shrink to 0.504, so Shields Down (12 characters) uses
        // it while Hold Fire keeps 0.6. The available width is counted in unscaled font units:
        // (40-4)/0.6 = 60, or 71 at 0.504.
        float scale = safe.length() > 11 ? 0.504F : GROUP_LABEL_SCALE;
        int available = Math.max(1, (int) ((width - 4) / scale));
        // Text that is too wide is cut to leave room for the three dots appended after it.
        if (this.f_96547_.m_92895_(safe) > available) {
            safe = this.f_96547_.m_92834_(safe, Math.max(1, available - this.f_96547_.m_92895_("..."))) + "...";
        }
        drawScaledCenteredString(graphics, safe, x + width / 2, y + height - 9, TEXT_MAIN, scale);
    }

    private void renderCommandTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        for (CommandVisual visual : this.commandVisuals) {
            // The hit test uses design coordinates and excludes the right and bottom edges; only
            // the first matching button shows a tooltip.
            if (mouseX >= visual.x() && mouseX < visual.x() + visual.width()
                    && mouseY >= visual.y() && mouseY < visual.y() + visual.height()) {
                graphics.m_280557_(this.f_96547_, Component.m_237113_(visual.title() + ": " + visual.detail()), mouseX, mouseY);
                break;
            }
        }
    }

    private void drawScaledCenteredString(GuiGraphics graphics, String text, int centerX, int y, int color, float scale) {
        // Centers by scaling the unscaled text width, then translates before scaling so the
        // translation itself is not scaled.
        float width = this.f_96547_.m_92895_(text) * scale;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX - width / 2.0F, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280056_(this.f_96547_, text, 0, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    private static void renderLargeGroupIcon(GuiGraphics graphics, ItemStack icon, int centerX, int topY) {
        // The 16-pixel item is drawn at 1.35, about 21.6 units wide, centered on centerX.
        float scale = 1.35F;
        float scaledSize = 16.0F * scale;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX - scaledSize / 2.0F, topY, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280480_(icon, 0, 0);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Four strips, each one unit thick, drawn inside the rectangle's bounds.
     */
    private static void drawBorder(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        graphics.m_280509_(x, y, x + width, y + 1, color);
        graphics.m_280509_(x, y + height - 1, x + width, y + height, color);
        graphics.m_280509_(x, y, x + 1, y + height, color);
        graphics.m_280509_(x + width - 1, y, x + width, y + height, color);
    }

    private void renderWorkerPanelInfo(GuiGraphics graphics, WorkerLayout layout, int titleY) {
        // Shows the general block target only; the separate fishing target is not displayed.
        BlockPos target = ClientWorkAreaTarget.getTarget();
        String targetText = target == null
                ? "Target: point at a block before holding R"
                : "Target: " + target.m_123341_() + ", " + target.m_123342_() + ", " + target.m_123343_();
        drawWorkerScaledCentered(graphics, targetText, this.uiWidth() / 2, titleY + workerScaled(34), TEXT_MUTED);

        int lineColor = 0x66FFFFFF;
        // Divider lines sit half a section gap below rows 1 and 2, inside the gaps that
        // workerLayout added before rows 2 and 3.
        int bottomSectionY = layout.row1Y() + layout.buttonHeight() + layout.sectionGap() / 2;
        int upkeepSectionY = layout.row2Y() + layout.buttonHeight() + layout.sectionGap() / 2;
        graphics.m_280509_(layout.leftX(), bottomSectionY, layout.leftX() + layout.deployWidth(), bottomSectionY + 1, lineColor);
        graphics.m_280509_(layout.leftX(), upkeepSectionY, layout.leftX() + layout.deployWidth(), upkeepSectionY + 1, lineColor);
    }

    private void drawWorkerScaledCentered(GuiGraphics graphics, String text, int centerX, int y, int color) {
        float textWidth = this.f_96547_.m_92895_(text) * workerUiScale();
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX - textWidth / 2.0F, y, 0.0F);
        graphics.m_280168_().m_85841_(workerUiScale(), workerUiScale(), 1.0F);
        graphics.m_280056_(this.f_96547_, text, 0, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    private float rGuiScale() {
        float widthScale = this.f_96543_ / (float) R_GUI_DESIGN_WIDTH;
        float heightScale = this.f_96544_ / (float) R_GUI_DESIGN_HEIGHT;
        // Example: with f_96543_ 427 and f_96544_ 240, the ratios are 0.667 and 0.5, so the factor
        // is 0.5. Large windows stay capped at 1.0.
        return Mth.m_14036_(Math.min(widthScale, heightScale), R_GUI_MIN_SCALE, 1.0F);
    }

    private int uiWidth() {
        // Window size expressed in design units, so drawing scaled by rGuiScale fills the window;
        // at a factor of 0.5, 427 becomes 854.
        return Math.max(1, Mth.m_14167_(this.f_96543_ / rGuiScale()));
    }

    private int uiHeight() {
        return Math.max(1, Mth.m_14167_(this.f_96544_ / rGuiScale()));
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        float scale = rGuiScale();
        double uiMouseX = mouseX / scale;
        double uiMouseY = mouseY / scale;
        int visibleGroupCount = visibleGroups().size();
        // Scrolling works only in the band from y 8 to 84, which holds the cards at y 10 to 82,
        // and only when more than four groups are visible.
        if (uiMouseY >= 8.0D && uiMouseY <= 84.0D && visibleGroupCount > GROUP_VISIBLE_CARDS) {
            int maxScroll = Math.max(0, visibleGroupCount - GROUP_VISIBLE_CARDS);
            // Wheel up (a positive delta) moves toward the first card.
            int direction = delta > 0.0D ? -1 : (delta < 0.0D ? 1 : 0);
            if (direction != 0) {
                int next = Mth.m_14045_(this.groupScrollIndex + direction, 0, maxScroll);
                if (next != this.groupScrollIndex) {
                    this.groupScrollIndex = next;
                    rememberedGroupScrollIndex = next;
                    if (this.f_96541_ != null) {
                        this.f_96541_.m_91152_(new GroupManagementScreen(this.data, this.selectedGroupIds, this.page, this.commandPanelType));
                    }
                }
                // The event is consumed even at either end of the range, so the wheel does not
                // pass through to widgets over the strip.
                return true;
            }
        }
        // Other wheel events are passed on in design coordinates.
        return super.m_6050_(uiMouseX, uiMouseY, delta);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        float scale = rGuiScale();
        // The right button (1) toggles all groups wherever the pointer is, and is handled before
        // any widget sees it. Other buttons are passed on in design coordinates.
        if (button == 1) {
            toggleAllGroups();
            return true;
        }
        return super.m_6375_(mouseX / scale, mouseY / scale, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Formation hotkeys still work while this screen is open. They take the
        // remembered-selection path, which matches this screen because every selection change is
        // mirrored into the static copy.
        RecruitFormation formation = ModKeyMappings.formationForKey(keyCode, scanCode);
        if (formation != null) {
            sendRememberedFormationHotkey(formation);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        float scale = rGuiScale();
        return super.m_6348_(mouseX / scale, mouseY / scale, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        float scale = rGuiScale();
        // Drag distances are divided by the scale too, so they stay in the widgets' units.
        return super.m_7979_(mouseX / scale, mouseY / scale, button, dragX / scale, dragY / scale);
    }

    private String groupName(int groupId) {
        for (GroupManagementDataPacket.GroupEntry group : this.data.groups()) {
            if (group.id() == groupId) {
                return group.name();
            }
        }
        // Fallback name for an id that is missing from the snapshot.
        return "Unknown Group";
    }

    private static String compact(String value, int max) {
        if (value == null) {
            return "";
        }
        // Example: a 15-character name with max 12 keeps 9 characters plus three dots, 12 in all.
        // The Math.max guard keeps one character when max is 3 or less.
        return value.length() <= max ? value : value.substring(0, Math.max(1, max - 3)) + "...";
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
