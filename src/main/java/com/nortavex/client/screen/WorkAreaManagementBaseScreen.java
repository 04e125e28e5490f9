/*
 * Shared sizing and drawing helpers for the work-area screens. Nominal pixel sizes pass through
 * s(), which scales by 0.65, rounds, and never returns less than 1. Controls are 16 high with 2
 * pixels between rows, so rowStep is 18 and stackedY puts row n at firstRowY + 18n. Text helpers
 * wrap the draw in m_85836_/m_85849_ on graphics.m_280168_() with the same 0.65 scale, so strings
 * match the scaled buttons made by compactButton.
 */
package com.nortavex.client.screen;

import com.nortavex.client.widget.CheckIconButton;
import com.nortavex.client.widget.SaveIconButton;
import com.nortavex.client.widget.ScaledButton;
import com.nortavex.network.ModNetwork;
import com.nortavex.network.RenameWorkAreaPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class WorkAreaManagementBaseScreen extends Screen {
    protected static final float WORK_AREA_UI_SCALE = 0.65F;
    protected static final int WORK_AREA_VERTICAL_SPACING = 2;
    protected static final int ICON = 0xFFF4F4F4;
    protected static final int ICON_GREEN = 0xFF67E06A;

    protected WorkAreaManagementBaseScreen(Component title) {
        super(title);
    }

    /**
     * Examples: s(300) = 195, s(1) = 1 and s(0) = 1, so no size collapses to zero.
     */
    protected static int s(int original) {
        return Math.max(1, Math.round(original * WORK_AREA_UI_SCALE));
    }

    protected static int controlH() {
        return 16;
    }

    protected static int verticalSpacing() {
        return WORK_AREA_VERTICAL_SPACING;
    }

    protected static int rowStep() {
        return controlH() + verticalSpacing();
    }

    /**
     * Example: stackedY(y, 2) = y + 36.
     */
    protected static int stackedY(int firstRowY, int rowIndex) {
        return firstRowY + rowIndex * rowStep();
    }

    protected static int navSideW() {
        return s(86);
    }

    protected static int navCenterW() {
        return s(92);
    }

    protected static int navGap() {
        return s(4);
    }

    protected static int sectionGap() {
        return s(10);
    }

    /**
     * With gap 5, preferred 127 and minimum 78, each selector gets half the width left after an
     * s(32) = 21 margin and the gap, clamped to that range. At width 200: (200 - 21 - 5) / 2 = 87,
     * and the pair starts 89 left of centerX. The right selector begins after one width plus the
     * gap.
     */
    protected SelectorPair selectorPair(int centerX) {
        int gap = s(8);
        int preferred = s(196);
        int minimum = s(120);
        int each = Math.min(preferred, Math.max(minimum, (this.f_96543_ - s(32) - gap) / 2));
        int left = centerX - (each * 2 + gap) / 2;
        return new SelectorPair(left, left + each + gap, each, gap);
    }

    /** Compact custom-name editor for a selected work area. */
    protected EditBox addWorkAreaNameEditor(int areaId, String currentName, int centerX, int y) {
        // s(286) = 186 and s(4) = 3, so the edit box is 186 - 3 - 16 = 167 wide next to a square
        // 16-pixel save button.
        int totalW = s(286);
        int gap = s(4);
        int saveW = controlH();
        int editW = totalW - gap - saveW;
        int left = centerX - totalW / 2;

        EditBox edit = new EditBox(this.f_96547_, left, y, editW, controlH(), Component.m_237113_("Work Area Name"));
        edit.m_94199_(48);
        // A null name starts the editor empty.
        edit.m_94144_(currentName == null ? "" : currentName);
        edit.m_257771_(Component.m_237113_("Work Area Name"));
        this.m_142416_(edit);

        // The lambda reads the edit box when clicked, so the text at that moment is sent with the
        // captured areaId.
        this.m_142416_(new SaveIconButton(left + editW + gap, y, saveW, controlH(), b ->
                ModNetwork.CHANNEL.sendToServer(new RenameWorkAreaPacket(areaId, edit.m_94155_()))));
        return edit;
    }

    protected CheckIconButton checkIconButton(int x, int y, int width, int height, boolean checked,
                                              String narration, Button.OnPress onPress) {
        return new CheckIconButton(x, y, width, height, checked,
                Component.m_237113_(narration == null ? "Checkbox" : narration), onPress);
    }

    protected ScaledButton compactButton(int x, int y, int width, int height, Component label, Button.OnPress onPress) {
        return new ScaledButton(x, y, width, height, label, WORK_AREA_UI_SCALE, onPress);
    }

    protected ScaledButton compactButton(int x, int y, int width, int height, String label, Button.OnPress onPress) {
        return compactButton(x, y, width, height, Component.m_237113_(label), onPress);
    }

    protected void drawCompactCentered(GuiGraphics graphics, String text, int centerX, int y, int color) {
        // Width is scaled by the same factor as the drawing, so centering uses the drawn width
        // rather than the raw font width.
        float textWidth = this.f_96547_.m_92895_(text) * WORK_AREA_UI_SCALE;
        graphics.m_280168_().m_85836_();
        // Translation precedes scaling, so the offset stays in screen pixels while the string
        // drawn at 0,0 is scaled.
        graphics.m_280168_().m_252880_(centerX - textWidth / 2.0F, y, 0.0F);
        graphics.m_280168_().m_85841_(WORK_AREA_UI_SCALE, WORK_AREA_UI_SCALE, 1.0F);
        graphics.m_280056_(this.f_96547_, text, 0, 0, color, false);
        // Popping restores the earlier transform so later drawing is unaffected.
        graphics.m_280168_().m_85849_();
    }

    protected void drawCompactString(GuiGraphics graphics, String text, int x, int y, int color) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(WORK_AREA_UI_SCALE, WORK_AREA_UI_SCALE, 1.0F);
        graphics.m_280056_(this.f_96547_, text, 0, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    protected void drawWorkAreaDropdownArrow(GuiGraphics g, Button button) {
        // Skips null buttons and those whose f_93624_ is false, so hidden selectors get no arrow.
        if (button == null || !button.f_93624_) return;
        // The mark sits s(10) = 7 left of the button's right edge and is vertically centered.
        // Three m_280656_ calls on successive rows narrow by one on each side, forming a downward
        // point.
        int x = button.m_252754_() + button.m_5711_() - s(10);
        int y = button.m_252907_() + button.m_93694_() / 2 - 1;
        g.m_280656_(x - 3, x + 3, y - 2, ICON);
        g.m_280656_(x - 2, x + 2, y - 1, ICON);
        g.m_280656_(x - 1, x + 1, y, ICON);
    }

    protected void drawWorkAreaRotateIcon(GuiGraphics g, Button button, boolean clockwise) {
        if (button == null || !button.f_93624_) return;
        int x = button.m_252754_();
        int y = button.m_252907_();
        int w = button.m_5711_();
        int h = button.m_93694_();
        // Anchors a small icon box 5 left of and 4 above the button center.
        int left = x + w / 2 - 5;
        int top = y + h / 2 - 4;
        // The two branches mirror each other: clockwise puts the vertical stroke and end blocks
        // toward the right, counter-clockwise toward the left.
        if (clockwise) {
            g.m_280656_(left + 1, left + 7, top + 1, ICON);
            g.m_280315_(left + 7, top + 1, top + 6, ICON);
            g.m_280656_(left + 3, left + 7, top + 6, ICON);
            g.m_280509_(left + 6, top, left + 9, top + 3, ICON);
            g.m_280509_(left + 2, top + 5, left + 5, top + 8, ICON);
        } else {
            g.m_280656_(left + 1, left + 7, top + 1, ICON);
            g.m_280315_(left + 1, top + 1, top + 6, ICON);
            g.m_280656_(left + 1, left + 5, top + 6, ICON);
            g.m_280509_(left, top, left + 3, top + 3, ICON);
            g.m_280509_(left + 4, top + 5, left + 7, top + 8, ICON);
        }
    }

    protected record SelectorPair(int leftX, int rightX, int width, int gap) {}
}
