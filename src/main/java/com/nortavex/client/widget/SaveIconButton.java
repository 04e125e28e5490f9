/*
 * Draws a framed button with an icon built from stacked rectangles and the fixed narration "Save
 * Work Area Name". It keeps no state of its own beyond the base button. The frame uses the same
 * light and dark edge scheme as the checkbox button. The icon is then a solid block, light or grey
 * depending on f_93623_, with a dark upper slot, a small notch in it, and a dark lower box
 * hollowed back to the face colour.
 */
package com.nortavex.client.widget;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class SaveIconButton extends Button {
    private static final int ICON_ACTIVE = 0xFFF4F4F4;
    private static final int ICON_DISABLED = 0xFF8A8A8A;
    private static final int ICON_SLOT = 0xFF303030;

    public SaveIconButton(int x, int y, int width, int height, OnPress onPress) {
        super(x, y, width, height, Component.m_237113_("Save Work Area Name"), onPress, f_252438_);
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int background = f_93623_ ? (m_198029_() ? 0xFF8A8A8A : 0xFF6E6E6E) : 0xFF4C4C4C;
        int borderLight = f_93623_ ? 0xFFFFFFFF : 0xFF777777;
        int borderDark = f_93623_ ? 0xFF202020 : 0xFF363636;
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, background);
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + 1, borderLight);
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + 1, m_252907_() + f_93619_, borderLight);
        graphics.m_280509_(m_252754_(), m_252907_() + f_93619_ - 1, m_252754_() + f_93618_, m_252907_() + f_93619_, borderDark);
        graphics.m_280509_(m_252754_() + f_93618_ - 1, m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, borderDark);

        int color = f_93623_ ? ICON_ACTIVE : ICON_DISABLED;
        // Each icon side is the button size minus a 6-pixel margin, clamped to 7..9. Width 20
        // gives 9 and width 12 gives 7, so small buttons still get a full-size icon even if it
        // overruns the margin.
        int iconW = Math.min(9, Math.max(7, f_93618_ - 6));
        int iconH = Math.min(9, Math.max(7, f_93619_ - 6));
        int left = m_252754_() + (f_93618_ - iconW) / 2;
        int top = m_252907_() + (f_93619_ - iconH) / 2;
        int right = left + iconW;
        int bottom = top + iconH;
        graphics.m_280509_(left, top, right, bottom, color);
        // The Math.max floors keep each inner rectangle at least one pixel wide when the icon is
        // at its 7-pixel minimum. With iconW 7 the notch runs from left + 3 to left + 4, exactly
        // one pixel.
        graphics.m_280509_(left + 2, top + 1, Math.max(left + 3, right - 2), top + 4, ICON_SLOT);
        graphics.m_280509_(Math.max(left + 3, right - 4), top + 1, Math.max(left + 4, right - 3), top + 3, color);
        graphics.m_280509_(left + 2, Math.max(top + 5, bottom - 4), Math.max(left + 3, right - 2), bottom - 1, ICON_SLOT);
        // Filling this with the face colour leaves the lower dark box showing only on its left,
        // right and top edges.
        graphics.m_280509_(left + 3, Math.max(top + 6, bottom - 3), Math.max(left + 4, right - 3), bottom - 1, background);
    }
}
