/*
 * Shows a dialog where the player picks which nearby recruits the given recruit commands and
 * toggles a smart-command flag. Setup computes the layout from the screen height, fills the unit
 * list and adds Save and Back buttons. Rendering and mouse handling share the layout fields,
 * `scrollOffset` and the `selectedUnits` set. Clicks toggle up to ten unit ids, and Save sends
 * them with the flag in one packet before returning to the parent screen.
 */
package com.nortavex.client.screen;

import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.network.ModNetwork;
import com.nortavex.network.UpdateRecruitCommandAuthorityPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class RecruitCommandAuthorityScreen extends Screen {
    private static final int PANEL_W = 260;
    private static final int ROW_H = 24;
    private static final int CHECKBOX = 18;
    private static final int GAP = 4;
    /**
     * Half-width of the box searched around the commander for candidate units.
     */
    private static final double ASSIGNMENT_RANGE = 128.0D;

    private static final int BORDER = 0xFF373737;
    private static final int LIGHT = 0xFFFFFFFF;
    private static final int MID = 0xFFA0A0A0;
    private static final int BG = 0xFFC6C6C6;
    private static final int LIST_BG = 0xFF1F1F1F;
    private static final int ROW_BG = 0xFF6E6E6E;
    private static final int ROW_HOVER = 0xFF858585;
    private static final int TEXT = 0xFF303030;
    private static final int LIGHT_TEXT = 0xFFF0F0F0;
    private static final int MUTED_TEXT = 0xFF707070;
    private static final int CHECK_GREEN = 0xFF55FF55;

    private final RecruitInventoryScreen parent;
    private final RecruitEntity recruit;
    /**
     * Ids of units chosen to be commanded; capped at 10 both when pre-selected and when clicked.
     * It is not pruned when `units` is rebuilt, so an id chosen earlier stays chosen even if that
     * unit drops out of the list.
     */
    private final Set<UUID> selectedUnits = new HashSet<>();
    private final List<UnitEntry> units = new ArrayList<>();
    private boolean smartAi;
    /**
     * Set by the first refresh that reaches the entity query, so later refreshes keep the player's
     * toggles instead of pre-selecting again.
     */
    private boolean selectionInitialized;

    private int panelLeft;
    private int panelTop;
    private int panelHeight;
    private int listLeft;
    private int listTop;
    private int listWidth;
    private int listHeight;
    private int smartRowY;
    private double scrollOffset;
    private boolean draggingScrollbar;

    public RecruitCommandAuthorityScreen(RecruitInventoryScreen parent, RecruitEntity recruit) {
        super(Component.m_237113_("Command Authority"));
        this.parent = parent;
        this.recruit = recruit;
        // The checkbox starts from the recruit's current setting; only Save sends a changed value.
        this.smartAi = recruit.isSmartCommandEnabled();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The list takes the screen height minus 118, held between 72 and 220. For a height of 300
        // this gives 182, a panel of 284 and a top of 8. For a height of 150 it gives 72 and a
        // panel of 174, and the top is held at 3 rather than going negative.
        listHeight = Math.max(72, Math.min(220, this.f_96544_ - 118));
        panelHeight = listHeight + 102;
        panelLeft = (this.f_96543_ - PANEL_W) / 2;
        panelTop = Math.max(3, (this.f_96544_ - panelHeight) / 2);
        listLeft = panelLeft + 12;
        listTop = panelTop + 34;
        listWidth = PANEL_W - 24;
        smartRowY = listTop + listHeight + 6;
        // Must run before the clamp below, because `maxScroll` depends on how many units are
        // listed.
        refreshUnits();
        scrollOffset = Mth.m_14008_(scrollOffset, 0.0D, maxScroll());

        int buttonY = smartRowY + 24;
        int innerW = PANEL_W - 24;
        // With an inner width of 236, each button is 116 px wide with a 4 px gap between them.
        int half = (innerW - GAP) / 2;
        this.m_142416_(Button.m_253074_(Component.m_237113_("Save"), button -> saveAndClose())
                .m_252987_(panelLeft + 12, buttonY, half, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Back"), button -> this.m_7379_())
                .m_252987_(panelLeft + 12 + half + GAP, buttonY, innerW - half - GAP, 20).m_253136_());
    }

    /**
     * Rebuilds `units` each time setup runs. Candidates are other recruits in range with a combat
     * profession, a rank the commander can command and the same owner; `Objects.equals` lets two
     * null owners match. The list is sorted by display name, case-insensitive, and ties are
     * ordered by `recruit.m_20280_` on each candidate.
     */
    private void refreshUnits() {
        units.clear();
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null) {
            // Returns before `selectionInitialized` is set, so a later refresh can still do the
            // first pre-selection.
            return;
        }

        UUID ownerId = recruit.getOwnerUUID();
        RecruitCombatClass commanderRank = recruit.getRecruitCombatClass();
        List<RecruitEntity> visible = this.f_96541_.f_91073_.m_6443_(
                RecruitEntity.class,
                recruit.m_20191_().m_82400_(ASSIGNMENT_RANGE),
                candidate -> candidate != recruit
                        && candidate.m_6084_()
                        && candidate.getRecruitProfession().isCombat()
                        && commanderRank.canCommandRank(candidate.getRecruitCombatClass())
                        && Objects.equals(ownerId, candidate.getOwnerUUID())
        );
        visible.sort(Comparator.comparing(RecruitCommandAuthorityScreen::displayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparingDouble(recruit::m_20280_));

        for (RecruitEntity unit : visible) {
            units.add(new UnitEntry(unit.m_20148_(), displayName(unit)));
            // Pre-select units already assigned to this commander, only on the first refresh.
            if (!selectionInitialized
                    && recruit.m_20148_().equals(unit.getAssignedCommanderUuid())
                    && selectedUnits.size() < 10) {
                selectedUnits.add(unit.m_20148_());
            }
        }
        selectionInitialized = true;
    }

    /**
     * Uses the custom name when it is present and not blank, otherwise `m_7755_`.
     */
    private static String displayName(RecruitEntity unit) {
        Component custom = unit.m_7770_();
        if (custom != null && !custom.getString().isBlank()) {
            return custom.getString();
        }
        return unit.m_7755_().getString();
    }

    /**
     * Sends the commander's entity id, a snapshot of the selected ids and the flag, then shows the
     * parent screen.
     */
    private void saveAndClose() {
        ModNetwork.CHANNEL.sendToServer(new UpdateRecruitCommandAuthorityPacket(
                recruit.m_19879_(), List.copyOf(selectedUnits), smartAi));
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(parent);
        }
    }

    @Override
    public void m_7379_() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(parent);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        drawPanel(g, panelLeft, panelTop, PANEL_W, panelHeight);

        String title = "Command Authority";
        g.m_280056_(this.f_96547_, title,
                this.f_96543_ / 2 - this.f_96547_.m_92895_(title) / 2,
                panelTop + 8, TEXT, false);

        String subtitle = "Commander: " + displayName(recruit);
        // The subtitle is trimmed to fit the panel, and the trimmed width is used to centre it.
        g.m_280056_(this.f_96547_, trimToWidth(subtitle, PANEL_W - 30),
                this.f_96543_ / 2 - this.f_96547_.m_92895_(trimToWidth(subtitle, PANEL_W - 30)) / 2,
                panelTop + 20, MUTED_TEXT, false);

        drawList(g, mouseX, mouseY);
        drawSmartAiRow(g, mouseX, mouseY);

        String count = "Selected: " + selectedUnits.size() + " / 10";
        g.m_280056_(this.f_96547_, count, listLeft, smartRowY - 10, MUTED_TEXT, false);

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * Draws a three-layer frame, then each row with its checkbox and trimmed name, then the
     * scrollbar. The empty-list message is drawn last.
     */
    private void drawList(GuiGraphics g, int mouseX, int mouseY) {
        g.m_280509_(listLeft - 2, listTop - 2, listLeft + listWidth + 2, listTop + listHeight + 2, BORDER);
        g.m_280509_(listLeft - 1, listTop - 1, listLeft + listWidth + 1, listTop + listHeight + 1, MID);
        g.m_280509_(listLeft, listTop, listLeft + listWidth, listTop + listHeight, LIST_BG);
        g.m_280588_(listLeft, listTop, listLeft + listWidth, listTop + listHeight);

        // Keeps 9 px clear on the right when the scrollbar is shown; it sits 7 px in and is 5 px
        // wide. Otherwise 2 px are kept clear.
        int contentRight = listLeft + listWidth - (maxScroll() > 0.0D ? 9 : 2);
        for (int i = 0; i < units.size(); i++) {
            // Row i starts i*24 px below the list top, shifted up by the rounded scroll offset.
            int rowY = listTop + i * ROW_H - (int) Math.round(scrollOffset);
            // Rows wholly above or below the visible box are skipped.
            if (rowY + ROW_H <= listTop || rowY >= listTop + listHeight) {
                continue;
            }
            boolean hovered = mouseX >= listLeft + 2 && mouseX < contentRight
                    && mouseY >= rowY + 1 && mouseY < rowY + ROW_H - 1;
            g.m_280509_(listLeft + 2, rowY + 1, contentRight, rowY + ROW_H - 1, hovered ? ROW_HOVER : ROW_BG);

            UnitEntry entry = units.get(i);
            boolean checked = selectedUnits.contains(entry.uuid());
            drawCheckbox(g, listLeft + 5, rowY + 3, checked, hovered);
            int textX = listLeft + 5 + CHECKBOX + 7;
            // Leaves at least 20 px for the name, even if the row is very narrow.
            int available = Math.max(20, contentRight - textX - 5);
            String name = trimToWidth(entry.name(), available);
            g.m_280056_(this.f_96547_, name, textX, rowY + 8, LIGHT_TEXT, false);
        }
        g.m_280618_();
        drawScrollbar(g);

        if (units.isEmpty()) {
            String empty = "No eligible recruits nearby";
            g.m_280056_(this.f_96547_, empty,
                    listLeft + listWidth / 2 - this.f_96547_.m_92895_(empty) / 2,
                    listTop + Math.max(8, listHeight / 2 - 4), 0xFFB0B0B0, false);
        }
    }

    private void drawSmartAiRow(GuiGraphics g, int mouseX, int mouseY) {
        boolean hovered = mouseX >= listLeft && mouseX < listLeft + listWidth
                && mouseY >= smartRowY && mouseY < smartRowY + 20;
        g.m_280509_(listLeft, smartRowY, listLeft + listWidth, smartRowY + 20, hovered ? 0xFFD3D3D3 : BG);
        drawCheckbox(g, listLeft + 3, smartRowY + 1, smartAi, hovered);
        g.m_280056_(this.f_96547_, "Smart AI Command", listLeft + 3 + CHECKBOX + 7, smartRowY + 6, TEXT, false);
    }

    private void drawCheckbox(GuiGraphics g, int x, int y, boolean checked, boolean hovered) {
        int fill = hovered ? 0xFFB8B8B8 : 0xFF8A8A8A;
        g.m_280509_(x, y, x + CHECKBOX, y + CHECKBOX, BORDER);
        g.m_280509_(x + 1, y + 1, x + CHECKBOX - 1, y + CHECKBOX - 1, LIGHT);
        g.m_280509_(x + 2, y + 2, x + CHECKBOX - 2, y + CHECKBOX - 2, fill);
        // The tick is five overlapping 3x3 squares stepped diagonally.
        if (checked) {
            g.m_280509_(x + 4, y + 8, x + 7, y + 11, CHECK_GREEN);
            g.m_280509_(x + 6, y + 10, x + 9, y + 13, CHECK_GREEN);
            g.m_280509_(x + 8, y + 8, x + 11, y + 11, CHECK_GREEN);
            g.m_280509_(x + 10, y + 6, x + 13, y + 9, CHECK_GREEN);
            g.m_280509_(x + 12, y + 4, x + 15, y + 7, CHECK_GREEN);
        }
    }

    private void drawScrollbar(GuiGraphics g) {
        if (maxScroll() <= 0.0D) {
            return;
        }
        int trackX = listLeft + listWidth - 7;
        int trackTop = listTop + 2;
        int trackHeight = listHeight - 4;
        int thumbHeight = scrollbarThumbHeight(trackHeight);
        int travel = Math.max(1, trackHeight - thumbHeight);
        // The thumb moves in proportion to the scroll. With a track of 178, a thumb of 135 and a
        // maximum scroll of 58, an offset of 29 puts it 22 px (21.5 rounded) below the track top.
        int thumbY = trackTop + (int) Math.round((scrollOffset / maxScroll()) * travel);
        g.m_280509_(trackX, trackTop, trackX + 5, trackTop + trackHeight, 0xFF353535);
        g.m_280509_(trackX + 1, thumbY, trackX + 4, thumbY + thumbHeight, 0xFFC0C0C0);
    }

    private int scrollbarThumbHeight(int trackHeight) {
        int content = Math.max(1, units.size() * ROW_H);
        // The thumb is the track height times visible/content, clamped to [18, track]. For
        // example, 178 * 182 / 240 rounds to 135.
        return Mth.m_14045_((int) Math.round(trackHeight * ((double) listHeight / content)), 18, trackHeight);
    }

    private double maxScroll() {
        // Content height beyond the box. For example, 10 units * 24 - 182 = 58; this is 0 when
        // every row fits.
        return Math.max(0.0D, units.size() * (double) ROW_H - listHeight);
    }

    private boolean insideList(double mouseX, double mouseY) {
        return mouseX >= listLeft && mouseX < listLeft + listWidth
                && mouseY >= listTop && mouseY < listTop + listHeight;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            if (insideList(mouseX, mouseY)) {
                // Presses in the right-most 10 px of the list, slightly wider than the 5 px track,
                // start a drag and jump the thumb to the cursor.
                if (maxScroll() > 0.0D && mouseX >= listLeft + listWidth - 10) {
                    draggingScrollbar = true;
                    setScrollFromMouse(mouseY);
                    return true;
                }
                // Maps the cursor to a row using the scroll offset. For example, 30 px below the
                // top with an offset of 20 gives floor(50/24) = 2.
                int index = (int) Math.floor((mouseY - listTop + scrollOffset) / ROW_H);
                if (index >= 0 && index < units.size()) {
                    UUID id = units.get(index).uuid();
                    // Removing a selected unit is always allowed; adding one is refused at 10, and
                    // the player is then shown the limit message.
                    if (selectedUnits.contains(id)) {
                        selectedUnits.remove(id);
                    } else if (selectedUnits.size() < 10) {
                        selectedUnits.add(id);
                    } else if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                        this.f_96541_.f_91074_.m_5661_(Component.m_237113_(
                                "A Commanding Officer can command a maximum of 10 units."), true);
                    }
                    return true;
                }
            }
            // A press inside the list that misses every row falls through to this check and then
            // to the superclass.
            if (mouseX >= listLeft && mouseX < listLeft + listWidth
                    && mouseY >= smartRowY && mouseY < smartRowY + 20) {
                smartAi = !smartAi;
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags only move the list while a drag began on the scrollbar.
        if (button == 0 && draggingScrollbar) {
            setScrollFromMouse(mouseY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (insideList(mouseX, mouseY) && maxScroll() > 0.0D) {
            // Each wheel step moves one row height (24 px), clamped to the valid range.
            scrollOffset = Mth.m_14008_(scrollOffset - delta * ROW_H, 0.0D, maxScroll());
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private void setScrollFromMouse(double mouseY) {
        if (maxScroll() <= 0.0D) {
            scrollOffset = 0.0D;
            return;
        }
        int trackTop = listTop + 2;
        int trackHeight = listHeight - 4;
        int thumbHeight = scrollbarThumbHeight(trackHeight);
        int travel = Math.max(1, trackHeight - thumbHeight);
        // Centres the thumb on the cursor. The position within `travel` is normalised to 0..1 and
        // then scaled to `maxScroll`, so dragging past either end stops at the limit.
        double normalized = (mouseY - trackTop - thumbHeight / 2.0D) / travel;
        scrollOffset = Mth.m_14008_(normalized, 0.0D, 1.0D) * maxScroll();
    }

    private String trimToWidth(String value, int maxWidth) {
        if (this.f_96547_.m_92895_(value) <= maxWidth) {
            return value;
        }
        String suffix = "...";
        // Names that are too wide are cut so that the text plus "..." fits; the space allowed
        // never drops below 0.
        int allowed = Math.max(0, maxWidth - this.f_96547_.m_92895_(suffix));
        return this.f_96547_.m_92834_(value, allowed) + suffix;
    }

    /**
     * Four nested fills, each 1 px further in, give the panel its layered edge.
     */
    private static void drawPanel(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x, y, x + w, y + h, BORDER);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, LIGHT);
        g.m_280509_(x + 2, y + 2, x + w - 2, y + h - 2, MID);
        g.m_280509_(x + 3, y + 3, x + w - 3, y + h - 3, BG);
    }

    private record UnitEntry(UUID uuid, String name) {
    }
}
