/*
 * Draws a checkbox-style button: a filled face with light top and left edges and dark bottom and
 * right edges, then a stepped tick made of five 2x2 blocks, but only when the flag given at
 * construction is set. The flag is final, so showing a different state needs a new instance, and
 * isChecked only reports it. Colours switch on f_93623_ and m_198029_(). A null narration falls
 * back to the literal "Checkbox".
 */
package com.nortavex.client.widget;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class CheckIconButton extends Button {
    private static final int ICON_ACTIVE = 0xFF67E06A;
    private static final int ICON_DISABLED = 0xFF6F8A70;
    private final boolean checked;

    public CheckIconButton(int x, int y, int width, int height, boolean checked, Component narration, OnPress onPress) {
        super(x, y, width, height, narration == null ? Component.m_237113_("Checkbox") : narration, onPress, f_252438_);
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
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
        if (!checked) {
            return;
        }
        int color = f_93623_ ? ICON_ACTIVE : ICON_DISABLED;
        // The tick spans 10 by 8 pixels. It is centred when the button is larger and is otherwise
        // held at a 2-pixel inset. For example, width 20 gives left = x + 5, and width 10 gives x
        // + 2. Height 20 gives top = y + 5.
        int left = m_252754_() + Math.max(2, (f_93618_ - 10) / 2);
        int top = m_252907_() + Math.max(2, (f_93619_ - 9) / 2);
        graphics.m_280509_(left, top + 4, left + 2, top + 6, color);
        graphics.m_280509_(left + 2, top + 6, left + 4, top + 8, color);
        graphics.m_280509_(left + 4, top + 4, left + 6, top + 6, color);
        graphics.m_280509_(left + 6, top + 2, left + 8, top + 4, color);
        graphics.m_280509_(left + 8, top, left + 10, top + 2, color);
    }
}
