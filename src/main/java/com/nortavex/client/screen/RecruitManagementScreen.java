/*
 * Builds a two-pane overlay drawn on top of the recruit inventory screen. The left pane edits the
 * recruit's name and group and shows its stats. The right pane shows a horizontally scrollable
 * advancement view: combat tier cards for combat recruits, or a worker skill tree with end-game
 * specialization cards. Each layout pass rebuilds the widgets and recomputes the panel and tree
 * rectangles from scaled design units, and each render pass refreshes the hover fields that pick
 * the tooltip. Clicks are resolved again by separate hit tests that repeat the render geometry,
 * then sent to the server as packets, and a left press in the tree becomes a click or a drag only
 * on release.
 */
package com.nortavex.client.screen;

import com.nortavex.entity.RecruitAdvancementSkill;
import com.nortavex.entity.RecruitCombatAdvancement;
import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitSkill;
import com.nortavex.entity.RecruitSkillTree;
import com.nortavex.entity.RecruitSpecialization;
import com.nortavex.menu.RecruitInventoryMenu;
import com.nortavex.network.ModNetwork;
import com.nortavex.network.SelectRecruitSpecializationPacket;
import com.nortavex.network.UpdateRecruitManagementPacket;
import com.nortavex.network.UpgradeRecruitAdvancementPacket;
import com.nortavex.network.UpgradeRecruitSkillPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Holds the layout rectangles, the drag state and the per-frame hover state. The parent screen is
 * kept so that Save and Close can return to it and so it can be drawn underneath every frame.
 */
public class RecruitManagementScreen extends Screen {
    /**
     * Panel sizes in design units, which become pixels only through scaleX (times 0.50) and scaleY
     * (times 0.65). For example, the width 760 becomes 380 pixels and the worker height 350
     * becomes about 228.
     */
    private static final int DESIGN_PANEL_WIDTH = 760;
    private static final int DESIGN_PANEL_HEIGHT = 350;
    private static final int COMBAT_DESIGN_PANEL_HEIGHT = 430;
    private static final float GUI_WIDTH_SCALE = 0.50F;
    private static final float GUI_HEIGHT_SCALE = 0.65F;
    private static final int MIN_PANEL_WIDTH = 560;
    private static final int MIN_PANEL_HEIGHT = 290;
    private static final int LEFT_PANE_PREFERRED = 280;

    /**
     * Node, specialization-card and canvas positions, also in design units. RecruitSkillTree node
     * x and y values pass through the same scaleX and scaleY, so both must use one unit system.
     */
    private static final int NODE_W = 76;
    private static final int NODE_H = 54;
    private static final int NODE_BOX = 30;
    private static final int SPEC_W = 126;
    private static final int SPEC_H = 44;
    private static final int SPEC_CANVAS_X = 760;
    /**
     * Combat tier column geometry shared by renderCombatTier and combatAdvancementAt; changing it
     * in one place but not the other makes clicks land on a different card from the one drawn.
     * Column n starts at 18 + (n - 1) * 238 design units, so tier 5 starts at 970 units, or 485
     * pixels before scrolling.
     */
    private static final int ADV_COLUMN_X0 = 18;
    private static final int ADV_COLUMN_W = 220;
    private static final int ADV_COLUMN_GAP = 18;
    private static final int ADV_CARD_W = 204;
    private static final int ADV_CARD_H = 34;
    private static final int ADV_CARD_GAP = 4;
    private static final int ADV_CARD_START_Y = 40;

    /**
     * ARGB colours. The state fills LOCKED, AVAILABLE, LEARNED and MAXED show whether a node or
     * card is blocked, buyable, partly learned or full.
     */
    private static final int BORDER = 0xFF151515;
    private static final int PANEL = 0xFF929292;
    private static final int TREE_BG = 0xFF858585;
    private static final int TREE_BORDER = 0xFF303030;
    private static final int TEXT = 0xFF111111;
    private static final int SUBTEXT = 0xFFE8E8E8;
    private static final int LOCKED = 0xFF555555;
    private static final int AVAILABLE = 0xFFD6D6D6;
    private static final int LEARNED = 0xFFF0E2B5;
    private static final int MAXED = 0xFFFFD56A;
    private static final int CONNECTOR_LOCKED = 0xFF5A5A5A;
    private static final int CONNECTOR_OPEN = 0xFFE6E6E6;

    /**
     * Screen returned to by Save and Close and drawn underneath this one on every frame; rendering
     * skips it when it is null.
     */
    private final RecruitInventoryScreen parent;
    private final RecruitEntity recruit;
    private final List<RecruitInventoryMenu.GroupOption> groups;
    private final List<Button> groupOptions = new ArrayList<>();
    /**
     * Draft values from the constructor. The name and the scroll are used by layout passes, and
     * the group id has already been checked against the group list.
     */
    private final String initialDraftName;
    private final int initialDraftGroupId;
    private final double initialTreeScroll;

    /**
     * Stays null until the first layout pass, which is how m_7856_ tells its first run apart from
     * later re-layouts.
     */
    private EditBox nameBox;
    private Button groupSelector;
    /**
     * While this is true, the option buttons are visible and the tree ignores presses and shows no
     * tooltips.
     */
    private boolean dropdownOpen;
    private int selectedGroupId;

    /**
     * Pixel rectangles recomputed on every layout pass from the screen size. Rendering and all hit
     * tests read them, so none of them is valid before the first pass.
     */
    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelHeight;
    private int leftPaneWidth;
    private int dividerX;
    private int treeLeft;
    private int treeTop;
    private int treeWidth;
    private int treeHeight;

    /**
     * Horizontal pixels the pointer must travel from the press point before a left press in the
     * tree counts as a drag instead of a click.
     */
    private static final double TREE_DRAG_THRESHOLD = 4.0D;
    /**
     * Horizontal offset in pixels subtracted from every canvas x. clampTreeScroll keeps it between
     * 0 and maxTreeScroll.
     */
    private double treeScroll;
    /**
     * A left press inside the viewport sets the pending flag and release clears it. The distance
     * keeps the largest horizontal offset seen from treeDragStartX, so moving out and back still
     * counts as a drag.
     */
    private boolean treeDragPending;
    private boolean draggingTreeCanvas;
    private double treeDragStartX;
    private double treeDragDistance;

    /**
     * Set while the current frame is rendered and read after the widgets are drawn to pick a
     * single tooltip. Clicks never read them; they use the hit-test methods instead.
     */
    private RecruitSkillTree.Node hoveredNode;
    private int hoveredSpecialization = -1;
    private RecruitCombatClass hoveredAdvancementClass;
    private RecruitCombatAdvancement.Entry hoveredAdvancementEntry;

    public RecruitManagementScreen(RecruitInventoryScreen parent, RecruitEntity recruit,
                                   List<RecruitInventoryMenu.GroupOption> groups) {
        // Integer.MIN_VALUE means "no draft group", so the private constructor falls back to the
        // recruit's stored group. A zero scroll leaves the scroll at its default.
        this(parent, recruit, groups, null, Integer.MIN_VALUE, 0.0D);
    }

    private RecruitManagementScreen(RecruitInventoryScreen parent, RecruitEntity recruit,
                                    List<RecruitInventoryMenu.GroupOption> groups,
                                    String draftName, int draftGroupId, double draftTreeScroll) {
        super(Component.m_237113_(recruit.getRecruitProfession().isCombat() ? "Manage Recruit" : "Manage Worker"));
        this.parent = parent;
        this.recruit = recruit;
        // The list is copied so that later changes to the caller's list cannot alter the dropdown
        // or the group check below.
        this.groups = List.copyOf(groups);
        this.initialDraftName = draftName;
        this.initialTreeScroll = draftTreeScroll;
        // A draft group replaces the recruit's stored group only when one was actually passed; the
        // result must then match an option id.
        int requestedGroup = draftGroupId == Integer.MIN_VALUE ? recruit.getRecruitGroupId() : draftGroupId;
        boolean valid = false;
        for (RecruitInventoryMenu.GroupOption option : this.groups) {
            if (option.id() == requestedGroup) {
                valid = true;
                break;
            }
        }
        // Fall back to group 0 when the requested group no longer exists
        this.initialDraftGroupId = valid ? requestedGroup : 0;
        this.selectedGroupId = this.initialDraftGroupId;
    }

    /**
     * Rounds to the nearest pixel and never returns less than 1, so tiny design values stay
     * visible. For example, 155 becomes 78 and 1 stays 1 rather than becoming 0.
     */
    private int scaleX(int value) {
        return Math.max(1, Math.round(value * GUI_WIDTH_SCALE));
    }

    private int scaleY(int value) {
        return Math.max(1, Math.round(value * GUI_HEIGHT_SCALE));
    }

    /**
     * Derived in steps from design height 22: scaleY gives 14, times 0.80 rounds to 11, and times
     * 1.60 rounds to 18. That is above both minimums of 10 and 16.
     */
    private int buttonHeight() {
        int previousHeight = Math.max(10, Math.round(scaleY(22) * 0.80F));
        return Math.max(16, Math.round(previousHeight * 1.60F));
    }

    /**
     * Same stepwise sizing from design height 20: it gives 13, then 10, then 16 pixels per option.
     */
    private int dropdownOptionHeight() {
        int previousHeight = Math.max(9, Math.round(scaleY(20) * 0.80F));
        return Math.max(14, Math.round(previousHeight * 1.60F));
    }

    /**
     * Combat and worker modes split on this single test: canvas width, panel height, tree view,
     * click handling and labels all follow it.
     */
    private boolean isCombatant() {
        return recruit.getRecruitProfession().isCombat();
    }

    private int nodeWidth() {
        return scaleX(NODE_W);
    }

    private int nodeHeight() {
        return scaleY(NODE_H);
    }

    /**
     * Side of the icon box: the scaled height 30, clamped to at least 18 and at most nodeWidth
     * minus 10, which is 28 with the 38-pixel node width.
     */
    private int nodeBox() {
        return Math.max(18, Math.min(nodeWidth() - 10, scaleY(NODE_BOX)));
    }

    private int specWidth() {
        return scaleX(SPEC_W);
    }

    private int specHeight() {
        return scaleY(SPEC_H);
    }

    private int specCanvasX() {
        return scaleX(SPEC_CANVAS_X);
    }

    /**
     * Total scrollable canvas width. Combat tiers need 1220 design units (610 pixels); the worker
     * tree needs 930 (465 pixels).
     */
    private int scaledCanvasWidth() {
        return scaleX(isCombatant() ? 1220 : 930);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Option buttons are created afresh below, so the old references are dropped and the
        // dropdown starts closed.
        groupOptions.clear();
        dropdownOpen = false;
        // The first layout pass starts from the draft group id. Later passes keep the current
        // dropdown choice and name text.
        String previousName = nameBox == null ? null : nameBox.m_94155_();
        if (nameBox == null) {
            selectedGroupId = initialDraftGroupId;
        }
        // A re-layout in the middle of a drag would leave stale press coordinates, so the drag
        // state is reset.
        treeDragPending = false;
        draggingTreeCanvas = false;
        treeDragDistance = 0.0D;

        // Panel width is the design width, bounded below by the minimum width and the screen width
        // minus 20. On a 400-pixel-wide screen this gives min(380, max(280, 380)) = 380, with a
        // left edge at 10.
        panelWidth = Math.min(scaleX(DESIGN_PANEL_WIDTH), Math.max(scaleX(MIN_PANEL_WIDTH), f_96543_ - 20));
        int designPanelHeight = isCombatant() ? COMBAT_DESIGN_PANEL_HEIGHT : DESIGN_PANEL_HEIGHT;
        panelHeight = Math.min(scaleY(designPanelHeight), Math.max(scaleY(MIN_PANEL_HEIGHT), f_96544_ - 20));
        // This second clamp lets the panel shrink below its minimum on small screens. At screen
        // width 250 the first step gives 280, and this one reduces it to max(140, 242) = 242,
        // leaving 4 pixels of margin on each side.
        panelWidth = Math.min(panelWidth, Math.max(scaleX(280), f_96543_ - 8));
        panelHeight = Math.min(panelHeight, Math.max(scaleY(240), f_96544_ - 8));
        panelLeft = (f_96543_ - panelWidth) / 2;
        panelTop = (f_96544_ - panelHeight) / 2;

        // The left pane takes 37% of the panel, bounded between 95 and 140 pixels. A 380-pixel
        // panel gives 140.6, truncated to 140, which is exactly the upper bound.
        leftPaneWidth = Math.min(scaleX(LEFT_PANE_PREFERRED), Math.max(scaleX(190), (int) (panelWidth * 0.37F)));
        dividerX = panelLeft + leftPaneWidth;

        int fieldX = panelLeft + scaleX(22);
        int fieldW = Math.max(scaleX(145), leftPaneWidth - scaleX(44));

        // Name field placed 78 design units below the panel top. Its width fills the left pane
        // minus 22 units of padding on each side, but is never less than 145 units.
        nameBox = m_142416_(new EditBox(f_96547_, fieldX, panelTop + scaleY(78), fieldW,
                scaleY(20), Component.m_237113_("Recruit Name")));
        nameBox.m_94199_(32);
        // Text comes from the first available source: the name typed before a re-layout, then the
        // draft name, then m_7770_ text when m_8077_ holds and m_7770_ is non-null, and otherwise
        // the role display name.
        if (previousName != null) {
            nameBox.m_94144_(previousName);
        } else if (initialDraftName != null) {
            nameBox.m_94144_(initialDraftName);
        } else {
            nameBox.m_94144_(recruit.m_8077_() && recruit.m_7770_() != null
                    ? recruit.m_7770_().getString() : recruit.getRecruitRoleDisplayName());
        }

        int groupY = panelTop + scaleY(128);
        int groupButtonH = buttonHeight();
        groupSelector = m_142416_(Button.m_253074_(Component.m_237113_(groupLabel()),
                        button -> toggleDropdown())
                .m_252987_(fieldX, groupY, fieldW, groupButtonH)
                .m_253136_());

        // Options stack directly under the selector, each 16 pixels tall plus a small gap, and
        // share the selector's x and width.
        int optionY = groupY + groupButtonH + Math.max(2, scaleY(3));
        int maxOptionsBottom = panelTop + panelHeight - scaleY(94);
        for (RecruitInventoryMenu.GroupOption option : groups) {
            // Stops before an option would reach the area kept for the action buttons, 94 design
            // units above the panel bottom. Groups past that point get no button and cannot be
            // picked here.
            if (optionY + dropdownOptionHeight() > maxOptionsBottom) {
                break;
            }
            Button button = m_142416_(Button.m_253074_(Component.m_237113_(option.name()),
                            ignored -> selectGroup(option.id()))
                    .m_252987_(fieldX, optionY, fieldW, dropdownOptionHeight())
                    .m_253136_());
            // Options start hidden; toggleDropdown and selectGroup switch f_93624_ on all of them
            // together.
            button.f_93624_ = false;
            groupOptions.add(button);
            optionY += dropdownOptionHeight() + Math.max(1, scaleY(2));
        }

        int bottomGap = Math.max(5, scaleY(8));
        // Two rows of action buttons are stacked up from the bottom edge: Save and Close on the
        // upper row, and Dismiss centred on the lower row.
        int actionY = panelTop + panelHeight - buttonHeight() * 2 - bottomGap - Math.max(3, scaleY(6));
        // Save and Close each take half the field width less a small gap, but at least 68 design
        // units (34 pixels).
        int halfButton = Math.max(scaleX(68), (fieldW - scaleX(8)) / 2);
        m_142416_(Button.m_253074_(Component.m_237113_("Save"), button -> save())
                .m_252987_(fieldX, actionY, halfButton, buttonHeight())
                .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Close"), button -> {
                    if (f_96541_ != null) {
                        f_96541_.m_91152_(parent);
                    }
                })
                .m_252987_(fieldX + fieldW - halfButton, actionY, halfButton, buttonHeight())
                .m_253136_());
        // Dismiss opens DismissRecruitConfirmScreen and hands it this screen and the recruit;
        // nothing is sent to the server from here.
        m_142416_(Button.m_253074_(Component.m_237113_(isCombatant() ? "Dismiss Recruit" : "Dismiss Worker"), button -> {
                    if (f_96541_ != null) {
                        f_96541_.m_91152_(new DismissRecruitConfirmScreen(this, recruit));
                    }
                })
                .m_252987_(fieldX + Math.max(0, (fieldW - scaleX(168)) / 2), actionY + buttonHeight() + Math.max(3, scaleY(6)),
                        Math.min(scaleX(168), fieldW), buttonHeight())
                .m_253136_());

        int paneGap = Math.max(12, scaleX(18));
        int rightMargin = Math.max(12, scaleX(18));
        // The tree viewport fills the right pane after a gap past the divider. With a 380-pixel
        // panel and a 140-pixel left pane, it starts 152 pixels into the panel and is 216 pixels
        // wide.
        treeLeft = dividerX + paneGap;
        treeTop = panelTop + scaleY(48);
        treeWidth = Math.max(scaleX(210), panelLeft + panelWidth - rightMargin - treeLeft);
        treeHeight = Math.max(scaleY(120), panelTop + panelHeight - treeTop - scaleY(38));
        // A positive draft scroll is reapplied on every pass; otherwise the current scroll is
        // kept. Either value is clamped again, because a new viewport width changes maxTreeScroll.
        this.treeScroll = clampTreeScroll(initialTreeScroll > 0.0D ? initialTreeScroll : treeScroll);
    }

    /**
     * Opens or closes the list, and every option button's visibility follows the new state.
     */
    private void toggleDropdown() {
        dropdownOpen = !dropdownOpen;
        for (Button option : groupOptions) {
            option.f_93624_ = dropdownOpen;
        }
    }

    /**
     * Records the choice locally and relabels the selector; nothing is sent to the server until
     * Save.
     */
    private void selectGroup(int id) {
        selectedGroupId = id;
        dropdownOpen = false;
        for (Button option : groupOptions) {
            option.f_93624_ = false;
        }
        if (groupSelector != null) {
            groupSelector.m_93666_(Component.m_237113_(groupLabel()));
        }
    }

    /**
     * Looks up the name for the selected id. The constructor can fall back to 0 even when no
     * option has id 0, and in that case this returns "Unassigned".
     */
    private String groupLabel() {
        for (RecruitInventoryMenu.GroupOption option : groups) {
            if (option.id() == selectedGroupId) {
                return option.name();
            }
        }
        return "Unassigned";
    }

    /**
     * Sends the entity id (m_19879_), the edited name and the group to the server. It then sets
     * the group on the client copy at once, without waiting for the server, and returns to the
     * parent. If the name field is null, an empty name is sent.
     */
    private void save() {
        String name = nameBox == null ? "" : nameBox.m_94155_();
        ModNetwork.CHANNEL.sendToServer(new UpdateRecruitManagementPacket(recruit.m_19879_(), name, selectedGroupId));
        recruit.setRecruitGroupId(selectedGroupId);
        if (f_96541_ != null) {
            f_96541_.m_91152_(parent);
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (parent != null) {
            // Draw the parent screen underneath with the cursor far off-screen so nothing there shows hover state
            parent.m_88315_(graphics, -10000, -10000, partialTick);
        }
        // Pushes the pose and lifts everything 500 units in z, so the overlay draws over the
        // parent rendered just before; the pose is popped at the end of this method.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0F, 0.0F, 500.0F);
        // A semi-transparent black fill over the whole screen dims the parent.
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0x65000000);

        graphics.m_280509_(panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight, BORDER);
        graphics.m_280509_(panelLeft + 3, panelTop + 3, panelLeft + panelWidth - 3, panelTop + panelHeight - 3, PANEL);
        graphics.m_280315_(dividerX, panelTop + 12, panelTop + panelHeight - 12, 0xFFD7D7D7);

        renderManagementPane(graphics);
        renderSkillTree(graphics, mouseX, mouseY);

        // Widgets are drawn after the panel fill, so the buttons and the name field stay visible
        // above it.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // Tooltips are skipped while the dropdown is open. Otherwise combat cards are checked
        // first, then worker nodes, then specializations.
        if (!dropdownOpen) {
            if (isCombatant() && hoveredAdvancementEntry != null && hoveredAdvancementClass != null) {
                renderCombatAdvancementTooltip(graphics, hoveredAdvancementClass, hoveredAdvancementEntry, mouseX, mouseY);
            } else if (hoveredNode != null) {
                renderSkillTooltip(graphics, hoveredNode, mouseX, mouseY);
            } else if (hoveredSpecialization != -1) {
                renderSpecializationTooltip(graphics, hoveredSpecialization, mouseX, mouseY);
            }
        }
        graphics.m_280168_().m_85849_();
    }

    private void renderManagementPane(GuiGraphics graphics) {
        int centerX = panelLeft + leftPaneWidth / 2;
        drawScaledCentered(graphics, isCombatant() ? "Manage Recruit" : "Manage Worker",
                centerX, panelTop + scaleY(14), 0.92F, 0xFFFFFFFF);
        drawScaledCentered(graphics, recruit.getRecruitRoleDisplayName(),
                centerX, panelTop + scaleY(31), 0.86F, CONNECTOR_OPEN);

        graphics.m_280056_(f_96547_, "Name", panelLeft + scaleX(22),
                panelTop + scaleY(63), 0xFFF2F2F2, false);
        graphics.m_280056_(f_96547_, "Group", panelLeft + scaleX(22),
                panelTop + scaleY(113), 0xFFF2F2F2, false);

        renderManagementStats(graphics);
    }

    /**
     * Lays out two columns of four rows each. Rows at the same index share a y position, so
     * leftRows and rightRows must stay the same length.
     */
    private void renderManagementStats(GuiGraphics graphics) {
        int labelX = panelLeft + scaleX(22);
        int rightBound = panelLeft + leftPaneWidth - scaleX(22);
        int sectionTop = panelTop + scaleY(166);
        int dividerY = sectionTop - Math.max(4, scaleY(5));

        int availableWidth = Math.max(scaleX(100), rightBound - labelX);
        // With a 140-pixel left pane, the available width is 118, the gap is max(4, 118 / 14 = 8)
        // = 8, and each column is max(34, 55) = 55 pixels, so the right column starts 63 pixels
        // in.
        int columnGap = Math.max(scaleX(8), availableWidth / 14);
        int columnWidth = Math.max(scaleX(68), (availableWidth - columnGap) / 2);
        int leftColumnX = labelX;
        int rightColumnX = leftColumnX + columnWidth + columnGap;
        int rowGap = Math.max(8, scaleY(15));

        graphics.m_280509_(labelX, dividerY, rightBound, dividerY + 1, 0xFFD8D8D8);
        drawAutoFitLeft(graphics, "Stats", labelX, sectionTop, 0.72F, scaleX(52), 0xFFFFFFFF);

        String expText = managementExpText();
        // Range applies only to combat recruits; workers show a dash.
        String rangeText = recruit.getRecruitProfession().isCombat() ? whole(recruit.getCombatMaxAttackRange()) : "-";
        String[] leftRows = {
                "HP: " + formatManagementHealth(),
                "Attack: " + whole(recruit.m_21133_(Attributes.f_22281_)),
                "EXP: " + expText,
                "Armor: " + whole(recruit.m_21230_())
        };
        // The KB Resist and Speed rows multiply the attribute value by 100 before rounding, so
        // 0.25 shows as 25%.
        String[] rightRows = {
                "Range: " + rangeText,
                "Kills: " + recruit.getRecruitKillCount(),
                "KB Resist: " + whole(recruit.m_21133_(Attributes.f_22278_) * 100.0D) + "%",
                "Speed: " + whole(recruit.m_21133_(Attributes.f_22279_) * 100.0D)
        };

        int startY = sectionTop + Math.max(10, scaleY(13));
        for (int i = 0; i < leftRows.length; i++) {
            int rowY = startY + i * rowGap;
            drawAutoFitLeft(graphics, leftRows[i], leftColumnX, rowY, 0.57F, columnWidth, 0xFFF2F2F2);
            drawAutoFitLeft(graphics, rightRows[i], rightColumnX, rowY, 0.57F, columnWidth, 0xFFF2F2F2);
        }
    }

    /**
     * Workers are capped at level 30 here, while combat recruits use their progression cap. At or
     * above the cap the text reads MAX instead of an experience fraction.
     */
    private String managementExpText() {
        int levelCap = recruit.getRecruitProfession().isCombat()
                ? recruit.getCombatProgressionCapLevel()
                : 30;
        if (recruit.getRecruitLevel() >= levelCap) {
            return "MAX";
        }
        return recruit.getRecruitExperience() + "/" + recruit.experienceToNextLevel();
    }

    private String formatManagementHealth() {
        return Math.round(recruit.m_21223_()) + "/" + Math.round(recruit.m_21233_());
    }

    /**
     * Rounds half up to a whole number: 4.5 becomes 5 and -0.5 becomes 0.
     */
    private String whole(double value) {
        return Long.toString(Math.round(value));
    }

    private void renderSkillTree(GuiGraphics graphics, int mouseX, int mouseY) {
        if (isCombatant()) {
            renderCombatAdvancement(graphics, mouseX, mouseY);
            return;
        }
        renderWorkerSkillTree(graphics, mouseX, mouseY);
    }

    /**
     * Worker view: a header with skill points, a progress line, then the clipped canvas of tier
     * labels, connectors, nodes and specialization cards.
     */
    private void renderWorkerSkillTree(GuiGraphics graphics, int mouseX, int mouseY) {
        int treeCenter = treeLeft + treeWidth / 2;
        drawScaledCentered(graphics, "Advancement", treeCenter, panelTop + scaleY(13), 1.0F, TEXT);
        Component spText = Component.m_237113_(recruit.getRecruitSkillPoints() + " SP").m_130940_(ChatFormatting.BOLD);
        // Skill points are right-aligned against the viewport edge, using the measured width of
        // the bold text.
        int spX = treeLeft + treeWidth - f_96547_.m_92852_(spText);
        graphics.m_280614_(f_96547_, spText, spX, panelTop + scaleY(13), TEXT, false);

        int level = recruit.getRecruitLevel();
        String xp = level >= 30
                ? "MAX"
                : recruit.getRecruitExperience() + "/" + recruit.experienceToNextLevel();
        // A chosen specialization counts one point on top of the skill-tree spend; a path of -1
        // (none chosen) adds nothing.
        int totalSpent = RecruitSkillTree.pointsSpent(recruit) + (recruit.getRecruitSpecializationPath() == -1 ? 0 : 1);
        String progress = "Lv " + level + "/30   EXP " + xp + "   Spent " + totalSpent;
        drawScaledCentered(graphics, progress, treeCenter, panelTop + scaleY(29), 0.72F, TEXT);

        graphics.m_280509_(treeLeft - 2, treeTop - 2, treeLeft + treeWidth + 2, treeTop + treeHeight + 2, TREE_BORDER);
        graphics.m_280509_(treeLeft, treeTop, treeLeft + treeWidth, treeTop + treeHeight, TREE_BG);

        // Cleared before drawing so that a node which scrolled away stops showing a tooltip;
        // renderSkillNode and renderSpecializations set these again.
        hoveredNode = null;
        hoveredSpecialization = -1;
        List<RecruitSkillTree.Node> nodes = RecruitSkillTree.nodesFor(recruit.getRecruitSkillProfession());

        // Drawing until m_280618_ is clipped to the viewport. Each hover check also tests the
        // viewport, so parts scrolled out of view are neither shown nor hovered.
        graphics.m_280588_(treeLeft, treeTop, treeLeft + treeWidth, treeTop + treeHeight);
        renderTierLabels(graphics);
        // Connectors are drawn before nodes and cards, so the boxes paint over the line ends.
        renderConnectors(graphics, nodes);
        renderSpecializationConnectors(graphics);
        for (RecruitSkillTree.Node node : nodes) {
            renderSkillNode(graphics, node, mouseX, mouseY);
        }
        renderSpecializations(graphics, mouseX, mouseY);
        graphics.m_280618_();
    }

    /**
     * Pairs the tier class with the entry found by combatAdvancementAt; the upgrade and downgrade
     * packets need both.
     */
    private record CombatAdvancementHit(RecruitCombatClass combatClass, RecruitCombatAdvancement.Entry entry) {
    }

    /**
     * Combat view: five fixed tier columns drawn inside the clipped viewport. The worker hover
     * fields are cleared too, so no stale worker tooltip can appear.
     */
    private void renderCombatAdvancement(GuiGraphics graphics, int mouseX, int mouseY) {
        int treeCenter = treeLeft + treeWidth / 2;
        drawScaledCentered(graphics, "Advancement", treeCenter, panelTop + scaleY(13), 1.0F, TEXT);
        Component spText = Component.m_237113_(recruit.getRecruitSkillPoints() + " SP").m_130940_(ChatFormatting.BOLD);
        graphics.m_280614_(f_96547_, spText, treeLeft + treeWidth - f_96547_.m_92852_(spText),
                panelTop + scaleY(13), TEXT, false);
        int level = recruit.getRecruitLevel();
        int cap = recruit.getCombatProgressionCapLevel();
        String xp = level >= cap ? "MAX" : recruit.getRecruitExperience() + "/" + recruit.experienceToNextLevel();
        // Budget and Spent come from the recruit and are shown next to the free SP.
        String progress = recruit.getRecruitCombatClass().displayName() + "   Lv " + level + "/" + cap
                + "   EXP " + xp + "   SP " + recruit.getRecruitSkillPoints()
                + "   Budget " + recruit.getCombatAdvancementBudget()
                + "   Spent " + recruit.getCombatAdvancementSpent();
        drawScaledCentered(graphics, progress, treeCenter, panelTop + scaleY(29), 0.70F, TEXT);

        graphics.m_280509_(treeLeft - 2, treeTop - 2, treeLeft + treeWidth + 2, treeTop + treeHeight + 2, TREE_BORDER);
        graphics.m_280509_(treeLeft, treeTop, treeLeft + treeWidth, treeTop + treeHeight, TREE_BG);
        hoveredAdvancementClass = null;
        hoveredAdvancementEntry = null;
        hoveredNode = null;
        hoveredSpecialization = -1;
        graphics.m_280588_(treeLeft, treeTop, treeLeft + treeWidth, treeTop + treeHeight);
        for (int tier = 1; tier <= 5; tier++) {
            renderCombatTier(graphics, tier, mouseX, mouseY);
        }
        graphics.m_280618_();
    }

    private void renderCombatTier(GuiGraphics graphics, int tier, int mouseX, int mouseY) {
        // Column x in pixels after scrolling. Tier 1 starts 9 pixels and tier 5 starts 485 pixels
        // past the viewport edge, each minus treeScroll.
        int columnX = treeLeft + scaleX(ADV_COLUMN_X0 + (tier - 1) * (ADV_COLUMN_W + ADV_COLUMN_GAP)) - (int) Math.round(treeScroll);
        int columnW = scaleX(ADV_COLUMN_W);
        int cardW = scaleX(ADV_CARD_W);
        // Card height is at least 22 pixels, and the scaled 34 gives exactly 22. The gap rounds to
        // 3, so each card advances y by 25.
        int cardH = Math.max(22, scaleY(ADV_CARD_H));
        int cardGap = Math.max(2, scaleY(ADV_CARD_GAP));
        // Centres the card in its column: (110 - 102) / 2 gives 4 pixels of inset.
        int cardX = columnX + Math.max(1, (columnW - cardW) / 2);
        // A null class means the tier is not unlocked. The column still shows its header, reading
        // "Locked", but draws no cards.
        RecruitCombatClass combatClass = recruit.getUnlockedCombatClassForTier(tier);

        drawScaledCentered(graphics, "Tier " + tier, columnX + columnW / 2.0F, treeTop + 3, 0.72F, SUBTEXT);
        String rankName = combatClass == null ? "Locked" : combatClass.displayName();
        drawAutoFitCentered(graphics, rankName, columnX + columnW / 2.0F, treeTop + 14, 0.68F,
                Math.max(40, columnW - 6), combatClass == null ? LOCKED : 0xFFFFE39A);
        if (combatClass == null) {
            return;
        }
        List<RecruitCombatAdvancement.Entry> entries = RecruitCombatAdvancement.entriesFor(combatClass);
        // An unlocked class with no entries shows a placeholder line instead of cards.
        if (entries.isEmpty()) {
            drawScaledCentered(graphics, "No skills defined", columnX + columnW / 2.0F, treeTop + scaleY(ADV_CARD_START_Y) + 8,
                    0.60F, 0xFFD0D0D0);
            return;
        }
        int y = treeTop + scaleY(ADV_CARD_START_Y);
        for (RecruitCombatAdvancement.Entry entry : entries) {
            renderCombatAdvancementCard(graphics, combatClass, entry, cardX, y, cardW, cardH, mouseX, mouseY);
            y += cardH + cardGap;
        }
    }

    /**
     * Draws one card: state fill, icon, auto-fitted name, one pip per level and a "+" when an
     * upgrade is allowed, then records the hover.
     */
    private void renderCombatAdvancementCard(GuiGraphics graphics, RecruitCombatClass combatClass,
                                             RecruitCombatAdvancement.Entry entry, int x, int y,
                                             int width, int height, int mouseX, int mouseY) {
        int current = recruit.getCombatAdvancementRank(combatClass, entry.skill());
        int visualCurrent = current;
        boolean canUpgrade = recruit.canUpgradeCombatAdvancement(combatClass, entry.skill());
        // The fill depends on rank only: full at maxLevel, learned above 0, otherwise available.
        // Unlike worker nodes there is no locked fill, so a card that cannot be bought shows this
        // only by lacking the "+".
        int fill = visualCurrent >= entry.maxLevel() ? MAXED : visualCurrent > 0 ? LEARNED : AVAILABLE;
        graphics.m_280509_(x, y, x + width, y + height, TREE_BORDER);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, fill);
        int iconX = x + 4;
        // The 16-pixel item icon is centred vertically; a 22-pixel card gives an offset of 3.
        int iconY = y + Math.max(2, (height - 16) / 2);
        graphics.m_280480_(new ItemStack(entry.skill().icon()), iconX, iconY);
        int textLeft = x + 24;
        int textRight = x + width - 3;
        drawAutoFitLeft(graphics, entry.skill().displayName(), textLeft, y + 2, 0.68F, Math.max(24, textRight - textLeft), TEXT);

        // One pip per level: filled for learned levels, outlined on top
        int circleY = y + height - 6;
        int circleX = textLeft + 3;
        // Pips are 10 pixels apart, so a five-level entry spans 47 pixels from three pixels left
        // of circleX.
        for (int i = 0; i < entry.maxLevel(); i++) {
            int color = i < visualCurrent ? 0xFF32C95B : 0xFFFFD52A;
            drawFilledCircle(graphics, circleX + i * 10, circleY, 3, color);
            drawCircleOutline(graphics, circleX + i * 10, circleY, 3, 0xFF3A3A3A);
        }
        if (canUpgrade) {
            graphics.m_280056_(f_96547_, "+", x + width - 8, y + 2, 0xFF174A22, false);
        }

        // Hover requires the pointer to be inside both the card rectangle and the viewport,
        // matching the clip, so a card scrolled past the edge cannot be hovered.
        if (mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height
                && mouseX >= treeLeft && mouseX < treeLeft + treeWidth
                && mouseY >= treeTop && mouseY < treeTop + treeHeight) {
            hoveredAdvancementClass = combatClass;
            hoveredAdvancementEntry = entry;
        }
    }

    /**
     * Builds the card tooltip: name and level, tier, value per level and this class's allocation,
     * then one status line chosen in a fixed order, and finally a refund hint.
     */
    private void renderCombatAdvancementTooltip(GuiGraphics graphics, RecruitCombatClass combatClass,
                                                RecruitCombatAdvancement.Entry entry, int mouseX, int mouseY) {
        int current = recruit.getCombatAdvancementRank(combatClass, entry.skill());
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_(entry.skill().displayName() + "  Level " + current + "/" + entry.maxLevel()));
        lines.add(Component.m_237113_("Tier " + combatClass.advancementTier() + " - " + combatClass.displayName()));
        lines.add(Component.m_237113_("Per level: " + recruit.getCombatAdvancementValueText(combatClass, entry.skill())));
        // Spent and budget here are counted per class, separately from the overall budget shown in
        // the header.
        int rankSpent = recruit.getCombatAdvancementSpentForClass(combatClass);
        int rankBudget = RecruitCombatAdvancement.budgetFor(combatClass);
        lines.add(Component.m_237113_("Rank allocation cap: " + rankSpent + "/" + rankBudget));
        RecruitAdvancementSkill selectedCommandRole = recruit.getSelectedCommandRoleAdvancement();
        // The first matching status wins: maxed, blocked by the other selected command role, class
        // allocation full, no skill points, otherwise the upgrade hint. So a card can read "cap
        // reached" even while points remain.
        if (current >= entry.maxLevel()) {
            lines.add(Component.m_237113_("Max Level").m_130940_(ChatFormatting.GREEN));
        } else if (recruit.isCommandRoleAdvancement(entry.skill()) && selectedCommandRole != null
                && selectedCommandRole != entry.skill()) {
            lines.add(Component.m_237113_("Locked by " + selectedCommandRole.displayName()).m_130940_(ChatFormatting.RED));
            lines.add(Component.m_237113_("Leadership and Warlord cannot both be selected")
                    .m_130940_(ChatFormatting.RED));
        } else if (rankSpent >= rankBudget) {
            lines.add(Component.m_237113_("Rank Advancement allocation cap reached").m_130940_(ChatFormatting.RED));
        } else if (recruit.getRecruitSkillPoints() <= 0) {
            lines.add(Component.m_237113_("No Skill Points available").m_130940_(ChatFormatting.RED));
        } else {
            if (recruit.isCommandRoleAdvancement(entry.skill())) {
                // The purchased bonus is a fraction, shown as a percentage out of a fixed 25%; for
                // example, 0.1 shows as 10% / 25%.
                double purchased = recruit.getCommandRoleAdvancementPurchasedBonus(entry.skill());
                lines.add(Component.m_237113_("Mutually-exclusive command specialization | purchased: "
                        + Math.round(purchased * 100.0D)
                        + "% / 25%").m_130940_(ChatFormatting.AQUA));
            }
            lines.add(Component.m_237113_("LMB to upgrade - Cost: 1 SP").m_130940_(ChatFormatting.YELLOW));
        }
        // The refund hint appears for any learned level, including at maximum, since a right click
        // on the card requests a downgrade.
        if (current > 0) {
            lines.add(Component.m_237113_("RMB to decrease/unlearn - Refund: 1 SP").m_130940_(ChatFormatting.GOLD));
        }
        graphics.m_280666_(f_96547_, lines, mouseX, mouseY);
    }

    /**
     * Hit test for clicks that repeats renderCombatTier's geometry at the current scroll. It
     * returns null outside the viewport, over a locked tier, or in the gaps between cards.
     */
    private CombatAdvancementHit combatAdvancementAt(double mouseX, double mouseY) {
        if (mouseX < treeLeft || mouseX >= treeLeft + treeWidth
                || mouseY < treeTop || mouseY >= treeTop + treeHeight) {
            return null;
        }
        // Locked tiers are skipped, so their empty columns match nothing.
        for (int tier = 1; tier <= 5; tier++) {
            RecruitCombatClass combatClass = recruit.getUnlockedCombatClassForTier(tier);
            if (combatClass == null) {
                continue;
            }
            int columnX = treeLeft + scaleX(ADV_COLUMN_X0 + (tier - 1) * (ADV_COLUMN_W + ADV_COLUMN_GAP)) - (int) Math.round(treeScroll);
            int columnW = scaleX(ADV_COLUMN_W);
            int cardW = scaleX(ADV_CARD_W);
            int cardH = Math.max(22, scaleY(ADV_CARD_H));
            int cardGap = Math.max(2, scaleY(ADV_CARD_GAP));
            int cardX = columnX + Math.max(1, (columnW - cardW) / 2);
            int y = treeTop + scaleY(ADV_CARD_START_Y);
            for (RecruitCombatAdvancement.Entry entry : RecruitCombatAdvancement.entriesFor(combatClass)) {
                if (mouseX >= cardX && mouseX < cardX + cardW
                        && mouseY >= y && mouseY < y + cardH) {
                    return new CombatAdvancementHit(combatClass, entry);
                }
                y += cardH + cardGap;
            }
        }
        return null;
    }

    /**
     * Draws a disc of the given radius one row at a time; each row spans cx - dx to cx + dx, where
     * dx = floor(sqrt(r² - dy²)). At radius 3 the rows are 1, 5, 5, 7, 5, 5 and 1 pixels wide.
     */
    private void drawFilledCircle(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        for (int dy = -radius; dy <= radius; dy++) {
            int dx = (int) Math.floor(Math.sqrt(radius * radius - dy * dy));
            graphics.m_280509_(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
        }
    }

    /**
     * Marks only the two end pixels of each disc row, then adds full rows along the top and bottom
     * edges. At radius 3 those edge rows are 7 pixels wide, so the outline is squared off above
     * and below the filled disc.
     */
    private void drawCircleOutline(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        for (int dy = -radius; dy <= radius; dy++) {
            int dx = (int) Math.floor(Math.sqrt(radius * radius - dy * dy));
            graphics.m_280509_(cx - dx, cy + dy, cx - dx + 1, cy + dy + 1, color);
            graphics.m_280509_(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
        }
        graphics.m_280509_(cx - radius, cy - radius, cx + radius + 1, cy - radius + 1, color);
        graphics.m_280509_(cx - radius, cy + radius, cx + radius + 1, cy + radius + 1, color);
    }

    /**
     * Column headings over the tree: each tier with its required level, plus one heading over the
     * specialization column.
     */
    private void renderTierLabels(GuiGraphics graphics) {
        // Heading anchors in design-unit x, scaled to 10, 78, 150, 223 and 300 pixels. Each
        // heading is centred over a node cell starting at that x.
        int[] xs = {scaleX(20), scaleX(155), scaleX(300), scaleX(445), scaleX(600)};
        boolean combat = recruit.getRecruitProfession().isCombat();
        String[] labels = combat
                ? new String[]{"T1 Recruit", "T2 Rank", "T3 Elite", "T4 Command", "T5 Legend"}
                : new String[]{"T1  Lv" + RecruitSkillTree.tierRequiredLevel(1),
                "T2  Lv" + RecruitSkillTree.tierRequiredLevel(2),
                "T3  Lv" + RecruitSkillTree.tierRequiredLevel(3),
                "T4  Lv" + RecruitSkillTree.tierRequiredLevel(4),
                "T5  Lv" + RecruitSkillTree.tierRequiredLevel(5)};

        for (int i = 0; i < xs.length; i++) {
            int drawX = treeLeft + xs[i] - (int) Math.round(treeScroll) + nodeWidth() / 2;
            drawScaledCentered(graphics, labels[i], drawX, treeTop + 4,
                    0.60F, 0xFFE1E1E1);
        }
        // The specialization heading sits over the card column at 380 pixels, centred on the
        // 63-pixel card width.
        int endX = treeLeft + specCanvasX() - (int) Math.round(treeScroll) + specWidth() / 2;
        String endLabel = combat ? "CAPSTONE  Lv20+" : "ENDGAME  Lv20";
        drawScaledCentered(graphics, endLabel, endX,
                treeTop + 4, 0.62F, 0xFFFFE09A);
    }

    /**
     * Draws an elbow line from each prerequisite node to the node that depends on it: right from
     * the parent box, vertical at the midpoint, then right into the child box. A prerequisite with
     * no node in this profession's tree is skipped.
     */
    private void renderConnectors(GuiGraphics graphics, List<RecruitSkillTree.Node> nodes) {
        for (RecruitSkillTree.Node node : nodes) {
            int nodeX = treeLeft + scaleX(node.x()) - (int) Math.round(treeScroll);
            int nodeCenterY = treeTop + scaleY(node.y()) + nodeBox() / 2;
            for (RecruitSkillTree.Prerequisite prerequisite : node.prerequisites()) {
                RecruitSkillTree.Node parentNode = RecruitSkillTree.nodeFor(recruit.getRecruitSkillProfession(), prerequisite.skill());
                if (parentNode == null) {
                    continue;
                }
                int parentX = treeLeft + scaleX(parentNode.x()) - (int) Math.round(treeScroll);
                int parentCenterY = treeTop + scaleY(parentNode.y()) + nodeBox() / 2;
                // The line starts at the right edge of the parent's centred icon box and ends at
                // the left edge of the child's. With a 38-pixel node and, say, a 20-pixel box,
                // these are parentX + 29 and nodeX + 9.
                int startX = parentX + nodeWidth() / 2 + nodeBox() / 2;
                int endX = nodeX + nodeWidth() / 2 - nodeBox() / 2;
                int middleX = (startX + endX) / 2;
                // The line turns light once the recruit's rank in the prerequisite reaches the
                // required rank; until then it stays dark.
                boolean met = recruit.getSkillRank(prerequisite.skill()) >= prerequisite.requiredRank();
                int color = met ? CONNECTOR_OPEN : CONNECTOR_LOCKED;
                graphics.m_280656_(startX, middleX, parentCenterY, color);
                graphics.m_280315_(middleX, Math.min(parentCenterY, nodeCenterY), Math.max(parentCenterY, nodeCenterY), color);
                graphics.m_280656_(middleX, endX, nodeCenterY, color);
            }
        }
    }

    /**
     * Same elbow shape for end-game specializations. It starts at the right edge of the whole node
     * cell rather than its box, and ends at the card column's left edge at the card's mid-height.
     */
    private void renderSpecializationConnectors(GuiGraphics graphics) {
        int specX = treeLeft + specCanvasX() - (int) Math.round(treeScroll);
        // Card rows for paths 0 to 3 sit at about 13, 49, 86 and 122 pixels; definition.path()
        // must be 0 to 3 because it indexes this array.
        int[] specYs = {scaleY(20), scaleY(76), scaleY(132), scaleY(188)};
        for (RecruitSpecialization.Definition definition : RecruitSpecialization.definitionsFor(recruit.getRecruitSkillProfession())) {
            int endY = treeTop + specYs[definition.path()] + specHeight() / 2;
            for (RecruitSkillTree.Prerequisite prerequisite : definition.prerequisites()) {
                RecruitSkillTree.Node parent = RecruitSkillTree.nodeFor(recruit.getRecruitSkillProfession(), prerequisite.skill());
                if (parent == null) {
                    continue;
                }
                int parentX = treeLeft + scaleX(parent.x()) - (int) Math.round(treeScroll);
                int startX = parentX + nodeWidth();
                int startY = treeTop + scaleY(parent.y()) + nodeBox() / 2;
                int middleX = (startX + specX) / 2;
                boolean met = recruit.getSkillRank(prerequisite.skill()) >= prerequisite.requiredRank();
                int color = met ? CONNECTOR_OPEN : CONNECTOR_LOCKED;
                graphics.m_280656_(startX, middleX, startY, color);
                graphics.m_280315_(middleX, Math.min(startY, endY), Math.max(startY, endY), color);
                graphics.m_280656_(middleX, specX, endY, color);
            }
        }
    }

    /**
     * Draws each specialization card at its path's row with a state fill and text, then records
     * the hover.
     */
    private void renderSpecializations(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = treeLeft + specCanvasX() - (int) Math.round(treeScroll);
        int[] ys = {scaleY(20), scaleY(76), scaleY(132), scaleY(188)};
        int selected = recruit.getRecruitSpecializationPath();
        for (RecruitSpecialization.Definition definition : RecruitSpecialization.definitionsFor(recruit.getRecruitSkillProfession())) {
            int y = treeTop + ys[definition.path()];
            boolean chosen = selected == definition.path();
            boolean lockedByOther = selected != -1 && !chosen;
            boolean canSelect = RecruitSpecialization.canSelect(recruit, definition.path());
            boolean requirementsMet = RecruitSpecialization.prerequisitesMet(recruit, definition.path());
            // Fill precedence: a chosen card is gold; a card blocked by another choice or with
            // unmet requirements is dark; a selectable card is light; a card whose requirements
            // are met but cannot be selected uses the learned tint.
            int fill = chosen ? MAXED : (lockedByOther || !requirementsMet ? LOCKED : (canSelect ? AVAILABLE : LEARNED));
            graphics.m_280509_(x, y, x + specWidth(), y + specHeight(), TREE_BORDER);
            graphics.m_280509_(x + 1, y + 1, x + specWidth() - 1, y + specHeight() - 1, fill);
            graphics.m_280480_(new ItemStack(specializationIcon(definition.path())), x + scaleX(5), y + scaleY(5));
            // The float scaleX gives 36.5 pixels, the text centre to the right of the icon.
            drawAutoFitCentered(graphics, definition.displayName(), x + scaleX(73.0F), y + scaleY(6), 0.68F, specWidth() - scaleX(43), TEXT);
            // The status text follows most of that precedence but skips the requirement test, so a
            // card with unmet requirements that is not blocked by another reads "1 SP - LOCKED".
            String state = chosen ? "SELECTED 1/1" : (lockedByOther ? "LOCKED" : (canSelect ? "SPECIALIZE" : "1 SP - LOCKED"));
            drawScaledCentered(graphics, state, x + scaleX(73.0F), y + scaleY(20), 0.54F, chosen ? 0xFF6B4A00 : TEXT);
            drawAutoFitCentered(graphics, "+10% " + definition.amplifiedSkill().displayName(), x + scaleX(73.0F), y + scaleY(31), 0.49F, specWidth() - scaleX(43), TEXT);

            if (mouseX >= x && mouseX < x + specWidth() && mouseY >= y && mouseY < y + specHeight()
                    && mouseX >= treeLeft && mouseX < treeLeft + treeWidth
                    && mouseY >= treeTop && mouseY < treeTop + treeHeight) {
                hoveredSpecialization = definition.path();
            }
        }
    }

    /**
     * Draws one worker node: the icon box with a state fill, markers, name and level text, then
     * records the hover over the whole cell.
     */
    private void renderSkillNode(GuiGraphics graphics, RecruitSkillTree.Node node, int mouseX, int mouseY) {
        int x = treeLeft + scaleX(node.x()) - (int) Math.round(treeScroll);
        int y = treeTop + scaleY(node.y());
        int rank = recruit.getSkillRank(node.skill());
        boolean prerequisitesMet = RecruitSkillTree.prerequisitesMet(recruit, node.skill());
        boolean canUpgrade = RecruitSkillTree.canUpgrade(recruit, node.skill());
        int nW = nodeWidth();
        int nH = nodeHeight();
        int nBox = nodeBox();
        int boxX = x + (nW - nBox) / 2;
        int boxY = y;
        // Rank 4 is treated as the maximum here, in the level text and in the tooltip.
        int fill = !prerequisitesMet ? LOCKED : (rank >= 4 ? MAXED : (rank > 0 ? LEARNED : AVAILABLE));

        graphics.m_280509_(boxX, boxY, boxX + nBox, boxY + nBox, TREE_BORDER);
        graphics.m_280509_(boxX + 1, boxY + 1, boxX + nBox - 1, boxY + nBox - 1, fill);
        graphics.m_280480_(new ItemStack(skillIcon(node.skill())),
                boxX + Math.max(2, (nBox - 16) / 2), boxY + Math.max(2, (nBox - 16) / 2));
        if (!prerequisitesMet) {
            // Darken the icon of nodes whose prerequisites are not met
            graphics.m_280509_(boxX + 1, boxY + 1, boxX + nBox - 1, boxY + nBox - 1, 0x72000000);
        }
        if (rank > 0) {
            drawScaledCentered(graphics, "V", boxX + scaleX(6), boxY + nBox - scaleY(9), 0.50F, 0xFF35D45A);
        }
        if (canUpgrade) {
            graphics.m_280056_(f_96547_, "+", boxX + 2, boxY + 1, 0xFF1A1A1A, false);
        } else if (rank >= 4) {
            drawScaledCentered(graphics, "MAX", boxX + nBox / 2, boxY + nBox - scaleY(7), 0.42F, 0xFF5A4300);
        }

        drawAutoFitCentered(graphics, node.skill().displayName(), x + nW / 2.0F, y + scaleY(33), 0.61F, nW - scaleX(3), 0xFFFFFFFF);
        drawScaledCentered(graphics, "Level " + rank + "/4", x + nW / 2, y + scaleY(44), 0.55F, rank >= 4 ? 0xFFFFE39A : 0xFFF2F2F2);

        // Hover covers the whole nW by nH cell, including the name and level text, but nodeAt only
        // accepts clicks on the icon box. So the label shows a tooltip but does not upgrade the
        // skill.
        if (mouseX >= x && mouseX < x + nW && mouseY >= y && mouseY < y + nH
                && mouseX >= treeLeft && mouseX < treeLeft + treeWidth
                && mouseY >= treeTop && mouseY < treeTop + treeHeight) {
            hoveredNode = node;
        }
    }

    /**
     * Worker node tooltip: name and level, description, tier requirement, each prerequisite
     * coloured by whether it is met, then a status line.
     */
    private void renderSkillTooltip(GuiGraphics graphics, RecruitSkillTree.Node node, int mouseX, int mouseY) {
        RecruitSkill skill = node.skill();
        int rank = recruit.getSkillRank(skill);
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_(skill.displayName() + "  Level " + rank + "/4"));
        lines.add(Component.m_237113_(skill.description()));
        if (recruit.getRecruitProfession().isCombat()) {
            lines.add(Component.m_237113_("Tier " + node.tier() + " - Requires Advancement Tier " + node.tier()));
        } else {
            lines.add(Component.m_237113_("Tier " + node.tier() + " - Recruit Lv " + node.requiredLevel()));
        }
        if (!node.prerequisites().isEmpty()) {
            lines.add(Component.m_237113_("Requires:"));
            for (RecruitSkillTree.Prerequisite requirement : node.prerequisites()) {
                int current = recruit.getSkillRank(requirement.skill());
                boolean met = current >= requirement.requiredRank();
                lines.add(Component.m_237113_(requirement.skill().displayName() + " Level " + requirement.requiredRank() + "/4")
                        .m_130940_(met ? ChatFormatting.GREEN : ChatFormatting.RED));
            }
        }
        // No status line is added when the node is below maximum, cannot be upgraded and points
        // remain, for example when a prerequisite is unmet; the red prerequisite lines then give
        // the reason.
        if (rank >= 4) {
            lines.add(Component.m_237113_("Max Level"));
        } else if (RecruitSkillTree.canUpgrade(recruit, skill)) {
            lines.add(Component.m_237113_("Click to upgrade - Cost: 1 SP"));
        } else if (recruit.getRecruitSkillPoints() <= 0) {
            lines.add(Component.m_237113_("No Skill Points available"));
        }
        graphics.m_280666_(f_96547_, lines, mouseX, mouseY);
    }

    /**
     * Lists fixed requirement text, each prerequisite coloured by whether it is met, then the
     * selection state. Nothing is drawn if the profession has no definition for this path.
     */
    private void renderSpecializationTooltip(GuiGraphics graphics, int path, int mouseX, int mouseY) {
        RecruitSpecialization.Definition definition = RecruitSpecialization.definitionFor(recruit.getRecruitSkillProfession(), path);
        if (definition == null) {
            return;
        }
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_(definition.displayName() + " - End-game Specialization"));
        lines.add(Component.m_237113_(definition.description()));
        lines.add(Component.m_237113_("Effect: +10% " + definition.amplifiedSkill().displayName()));
        lines.add(Component.m_237113_("Requires Recruit Level 20"));
        lines.add(Component.m_237113_("Requires 19 Skill Points already spent"));
        for (RecruitSkillTree.Prerequisite requirement : definition.prerequisites()) {
            int current = recruit.getSkillRank(requirement.skill());
            boolean met = current >= requirement.requiredRank();
            lines.add(Component.m_237113_(requirement.skill().displayName() + " Level " + requirement.requiredRank() + "/4")
                    .m_130940_(met ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
        if (recruit.getRecruitSpecializationPath() == path) {
            lines.add(Component.m_237113_("Selected - other specializations are permanently locked"));
        } else if (recruit.getRecruitSpecializationPath() != -1) {
            lines.add(Component.m_237113_("Locked - another specialization is already selected"));
        } else if (RecruitSpecialization.canSelect(recruit, path)) {
            lines.add(Component.m_237113_("Click to specialize - Cost: 1 SP"));
        }
        graphics.m_280666_(f_96547_, lines, mouseX, mouseY);
    }

    /**
     * The scroll range is the canvas width minus the viewport width, floored at 0. A 216-pixel
     * viewport over the 465-pixel worker canvas allows 249 pixels of scroll.
     */
    private double maxTreeScroll() {
        return Math.max(0.0D, scaledCanvasWidth() - treeWidth);
    }

    private double clampTreeScroll(double value) {
        return Math.max(0.0D, Math.min(maxTreeScroll(), value));
    }

    /**
     * Half-open rectangle test shared by press, release and wheel handling; the right and bottom
     * edges count as outside.
     */
    private boolean isInsideTreeViewport(double mouseX, double mouseY) {
        return mouseX >= treeLeft && mouseX < treeLeft + treeWidth && mouseY >= treeTop && mouseY < treeTop + treeHeight;
    }

    /**
     * Finds which class to send with a downgrade. It uses the clicked card's class if that class
     * holds a rank in the skill. Otherwise, for the selected command role, it uses the first tier
     * from 1 to 5 whose class holds a rank in it. Null means there is nothing to refund.
     */
    private RecruitCombatClass resolveAdvancementDowngradeClass(CombatAdvancementHit hit) {
        if (hit == null) {
            return null;
        }
        RecruitCombatClass clickedClass = hit.combatClass();
        RecruitAdvancementSkill skill = hit.entry().skill();
        if (recruit.getCombatAdvancementRank(clickedClass, skill) > 0) {
            return clickedClass;
        }
        // A selected command role may have been learned under another tier's class
        if (recruit.isCommandRoleAdvancement(skill)
                && recruit.getSelectedCommandRoleAdvancement() == skill) {
            for (int tier = 1; tier <= 5; tier++) {
                RecruitCombatClass unlocked = recruit.getUnlockedCombatClassForTier(tier);
                if (unlocked != null && recruit.getCombatAdvancementRank(unlocked, skill) > 0) {
                    return unlocked;
                }
            }
        }
        return null;
    }

    /**
     * Acts on a completed click. Combat recruits only check cards, while workers check
     * specialization cards before nodes. It returns true for any hit, even when no packet is sent
     * because the upgrade is not allowed.
     */
    private boolean handleTreeClick(double mouseX, double mouseY) {
        if (isCombatant()) {
            CombatAdvancementHit hit = combatAdvancementAt(mouseX, mouseY);
            if (hit != null) {
                if (recruit.canUpgradeCombatAdvancement(hit.combatClass(), hit.entry().skill())) {
                    // The packet carries enum ordinals, so RecruitCombatClass and
                    // RecruitAdvancementSkill must decode with the same constant order they were
                    // encoded with.
                    ModNetwork.CHANNEL.sendToServer(new UpgradeRecruitAdvancementPacket(
                            recruit.m_19879_(), hit.combatClass().ordinal(), hit.entry().skill().ordinal()));
                }
                return true;
            }
            return false;
        }

        int specialization = specializationAt(mouseX, mouseY);
        if (specialization != -1) {
            if (RecruitSpecialization.canSelect(recruit, specialization)) {
                ModNetwork.CHANNEL.sendToServer(new SelectRecruitSpecializationPacket(recruit.m_19879_(), specialization));
            }
            return true;
        }

        RecruitSkillTree.Node clicked = nodeAt(mouseX, mouseY);
        if (clicked != null) {
            if (RecruitSkillTree.canUpgrade(recruit, clicked.skill())) {
                ModNetwork.CHANNEL.sendToServer(new UpgradeRecruitSkillPacket(recruit.m_19879_(), clicked.skill().ordinal()));
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        // While the dropdown is open, the tree ignores presses and the press is reported as
        // unhandled.
        if (dropdownOpen) {
            return false;
        }

        // Right button 1 on a combat card requests a downgrade at once, bypassing the drag logic.
        // A right press on empty tree space returns false.
        if (button == 1 && isCombatant() && isInsideTreeViewport(mouseX, mouseY)) {
            CombatAdvancementHit hit = combatAdvancementAt(mouseX, mouseY);
            RecruitCombatClass learnedClass = resolveAdvancementDowngradeClass(hit);
            if (hit != null && learnedClass != null) {
                ModNetwork.CHANNEL.sendToServer(UpgradeRecruitAdvancementPacket.downgrade(recruit.m_19879_(),
                        learnedClass.ordinal(), hit.entry().skill().ordinal()));
            }
            return hit != null;
        }

        if (button != 0) {
            return false;
        }
        // Left clicks in the tree start a pending drag; the click itself is handled on release
        if (isInsideTreeViewport(mouseX, mouseY)) {
            treeDragPending = true;
            draggingTreeCanvas = false;
            treeDragStartX = mouseX;
            treeDragDistance = 0.0D;
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && treeDragPending) {
            treeDragDistance = Math.max(treeDragDistance, Math.abs(mouseX - treeDragStartX));
            if (treeDragDistance >= TREE_DRAG_THRESHOLD) {
                draggingTreeCanvas = true;
            }
            if (draggingTreeCanvas) {
                // Subtracting dragX makes the content move with the pointer: dragging 10 pixels
                // right lowers the scroll by 10, clamped at 0.
                treeScroll = clampTreeScroll(treeScroll - dragX);
            }
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && treeDragPending) {
            boolean wasDrag = draggingTreeCanvas || treeDragDistance >= TREE_DRAG_THRESHOLD;
            treeDragPending = false;
            draggingTreeCanvas = false;
            treeDragDistance = 0.0D;
            if (!wasDrag && isInsideTreeViewport(mouseX, mouseY)) {
                handleTreeClick(mouseX, mouseY);
            }
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (isInsideTreeViewport(mouseX, mouseY)) {
            treeScroll = clampTreeScroll(treeScroll - delta * 42.0D);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Worker click hit test. Only a node's icon box counts, not its label area, and the first
     * matching node is returned, or null.
     */
    private RecruitSkillTree.Node nodeAt(double mouseX, double mouseY) {
        if (mouseX < treeLeft || mouseX >= treeLeft + treeWidth || mouseY < treeTop || mouseY >= treeTop + treeHeight) {
            return null;
        }
        for (RecruitSkillTree.Node node : RecruitSkillTree.nodesFor(recruit.getRecruitSkillProfession())) {
            int x = treeLeft + scaleX(node.x()) - (int) Math.round(treeScroll);
            int y = treeTop + scaleY(node.y());
            int nW = nodeWidth();
            int nBox = nodeBox();
            int boxX = x + (nW - nBox) / 2;
            if (mouseX >= boxX && mouseX < boxX + nBox && mouseY >= y && mouseY < y + nBox) {
                return node;
            }
        }
        return null;
    }

    /**
     * Checks the four fixed path rows no matter how many definitions the profession has. Any path
     * returned here is still checked with canSelect before a packet is sent.
     */
    private int specializationAt(double mouseX, double mouseY) {
        if (mouseX < treeLeft || mouseX >= treeLeft + treeWidth || mouseY < treeTop || mouseY >= treeTop + treeHeight) {
            return -1;
        }
        int x = treeLeft + specCanvasX() - (int) Math.round(treeScroll);
        int[] ys = {scaleY(20), scaleY(76), scaleY(132), scaleY(188)};
        for (int path = 0; path < 4; path++) {
            int y = treeTop + ys[path];
            if (mouseX >= x && mouseX < x + specWidth() && mouseY >= y && mouseY < y + specHeight()) {
                return path;
            }
        }
        return -1;
    }

    /**
     * Icon for each worker skill. The switch expression has no default, so every RecruitSkill
     * constant needs a case here for the class to compile; several skills share an item.
     */
    private Item skillIcon(RecruitSkill skill) {
        return switch (skill) {
            case ARMOR_TRAINING -> Items.f_42469_;
            case VITALITY -> Items.f_42436_;
            case PATHFINDER -> Items.f_42402_;
            case LESSER_FOOD -> Items.f_42406_;
            case REGENERATION -> Items.f_42546_;
            case FARMER_BOUNTIFUL_HARVEST -> Items.f_42405_;
            case FARMER_GREEN_THUMB -> Items.f_42404_;
            case FARMER_SWIFT_HARVEST -> Items.f_42387_;
            case FARMER_SEED_COLLECTOR -> Items.f_42733_;
            case FARMER_FIELD_ENDURANCE -> Items.f_42129_;
            case ANIMAL_BUTCHERS_YIELD -> Items.f_42579_;
            case ANIMAL_FEED_SAVER -> Items.f_42619_;
            case ANIMAL_SHEPHERDS_HAND -> Items.f_41870_;
            case ANIMAL_BREEDERS_RHYTHM -> Items.f_42405_;
            case ANIMAL_RANCH_ENDURANCE -> Items.f_42454_;
            case LUMBER_TIMBER_YIELD -> Items.f_41837_;
            case LUMBER_SWIFT_CHOP -> Items.f_42386_;
            case LUMBER_SAPLING_SAVER -> Items.f_42799_;
            case LUMBER_LEAF_FORAGER -> Items.f_41896_;
            case LUMBER_TOOL_CARE -> Items.f_42146_;
            case MINER_ORE_FORTUNE -> Items.f_42010_;
            case MINER_DEEP_DELVER -> Items.f_151034_;
            case MINER_TOOL_CARE -> Items.f_42385_;
            case MINER_VEIN_SENSE -> Items.f_151059_;
            case MINER_STONE_EFFICIENCY -> Items.f_42594_;
            case FISH_DOUBLE_CATCH -> Items.f_42526_;
            case FISH_TREASURE_SENSE -> Items.f_42716_;
            case FISH_QUICK_REEL -> Items.f_42523_;
            case FISH_STEADY_CAST -> Items.f_42401_;
            case FISH_ANGLERS_ENDURANCE -> Items.f_42530_;
            case COOK_MEAL_YIELD -> Items.f_42580_;
            case COOK_FUEL_SAVER -> Items.f_42413_;
            case COOK_FAST_KITCHEN -> Items.f_41962_;
            case COOK_BATCH_COOKING -> Items.f_42769_;
            case COOK_KITCHEN_ENDURANCE -> Items.f_42674_;
            case GUARD_SWORD_MASTERY -> Items.f_42383_;
            case GUARD_SENTINEL -> Items.f_151059_;
            case GUARD_PROTECTOR -> Items.f_42740_;
            case GUARD_FORMATION_DISCIPLINE -> Items.f_42660_;
            case GUARD_RIPOSTE -> Items.f_42430_;
            case VANGUARD_SHIELD_MASTERY -> Items.f_42740_;
            case VANGUARD_BULWARK -> Items.f_42481_;
            case VANGUARD_SHIELD_BASH -> Items.f_42146_;
            case VANGUARD_FRONTLINE_DISCIPLINE -> Items.f_42727_;
            case VANGUARD_GUARDIAN -> Items.f_42747_;
            case ARCHER_BOW_MASTERY -> Items.f_42411_;
            case ARCHER_EAGLE_EYE -> Items.f_151059_;
            case ARCHER_QUICK_DRAW -> Items.f_42412_;
            case ARCHER_PIERCING_SHOT -> Items.f_42737_;
            case ARCHER_SKIRMISHER -> Items.f_42463_;
            case XBOW_CROSSBOW_MASTERY -> Items.f_42717_;
            case XBOW_HEAVY_BOLT -> Items.f_42416_;
            case XBOW_QUICK_RELOAD -> Items.f_42109_;
            case XBOW_ARMOR_PIERCER -> Items.f_42737_;
            case XBOW_CLOSE_QUARTER_SHOVE -> Items.f_42518_;
            case COURIER_FLEET_FOOT -> Items.f_42463_;
            case COURIER_LIGHT_PACK -> Items.f_42649_;
            case COURIER_ROUTE_MEMORY -> Items.f_42522_;
            case COURIER_CAREFUL_HANDLING -> Items.f_42009_;
            case COURIER_LONG_HAUL -> Items.f_42449_;
        };
    }

    /**
     * Icons for paths 0 to 3; any other value reuses the item for path 0.
     */
    private Item specializationIcon(int path) {
        return switch (path) {
            case 0 -> Items.f_42686_;
            case 1 -> Items.f_42415_;
            case 2 -> Items.f_42616_;
            case 3 -> Items.f_42690_;
            default -> Items.f_42686_;
        };
    }

    /**
     * Float overload with no rounding and no minimum of 1, used for text centres: 73.0 becomes
     * 36.5.
     */
    private float scaleX(float value) {
        return value * GUI_WIDTH_SCALE;
    }

    /**
     * Draws left-aligned text shrunk to fit maxWidth, but never below a scale of 0.48, so very
     * long text overflows. A 120-pixel string in a 55-pixel column at 0.57 would need 0.458, so it
     * is drawn at 0.48, about 58 pixels wide.
     */
    private void drawAutoFitLeft(GuiGraphics graphics, String text, float x, float y,
                                 float preferredScale, float maxWidth, int color) {
        int textWidth = Math.max(1, f_96547_.m_92895_(text));
        float fitScale = Math.min(preferredScale, maxWidth / textWidth);
        float scale = Math.max(0.48F, fitScale);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280056_(f_96547_, text, 0, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    private void drawAutoFitCentered(GuiGraphics graphics, String text, float centerX, float y,
                                     float preferredScale, float maxWidth, int color) {
        int textWidth = Math.max(1, f_96547_.m_92895_(text));
        float fitScale = Math.min(preferredScale, maxWidth / textWidth);
        float scale = Math.max(0.48F, fitScale);
        drawScaledCentered(graphics, text, centerX, y, scale, color);
    }

    /**
     * Centres by the scaled width, then translates and scales the pose so the text is drawn at the
     * origin. The push and pop keep the transform from reaching later drawing.
     */
    private void drawScaledCentered(GuiGraphics graphics, String text, float centerX, float y,
                                    float scale, int color) {
        float textWidth = f_96547_.m_92895_(text) * scale;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX - textWidth / 2.0F, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280056_(f_96547_, text, 0, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
