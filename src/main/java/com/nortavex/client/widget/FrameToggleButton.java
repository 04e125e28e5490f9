/*
 * Draws a border-only toggle button with a glyph and the fixed text "Hide Frame". The glyph is a
 * red cross when hidden is set and a green tick otherwise. Nothing here flips hidden when the
 * button is pressed; only setHiddenState changes it. So the press handler passed in must call
 * setHiddenState for the icon to follow the new state.
 */
package com.nortavex.client.widget;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Button that toggles whether the frame is hidden, showing the current state as an icon.
 */
public class FrameToggleButton extends Button {
    private boolean hidden;

    public FrameToggleButton(int x, int y, int width, int height, boolean hidden, OnPress onPress) {
        super(x, y, width, height, Component.m_237113_("Hide Frame"), onPress, f_252438_);
        this.hidden = hidden;
    }

    /**
     * Only changes what the next draw shows; it does not invoke the press handler.
     */
    public void setHiddenState(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int border = m_198029_() ? 0xFFFFFFFF : 0xFFE0E0E0;
        // When m_198029_() is true, the border brightens and the inside, inset by one pixel, gets
        // a translucent dark wash. Otherwise no fill is drawn, so whatever lies behind shows
        // through.
        if (m_198029_()) {
            graphics.m_280509_(m_252754_() + 1, m_252907_() + 1, m_252754_() + f_93618_ - 1, m_252907_() + f_93619_ - 1, 0x33000000);
        }
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + 1, border);
        graphics.m_280509_(m_252754_(), m_252907_() + f_93619_ - 1, m_252754_() + f_93618_, m_252907_() + f_93619_, border);
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + 1, m_252907_() + f_93619_, border);
        graphics.m_280509_(m_252754_() + f_93618_ - 1, m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, border);

        String icon = hidden ? "\u2716" : "\u2714";
        int iconColor = hidden ? 0xFFFF4040 : 0xFF40E060;
        // (height - 8) / 2 centres an 8-pixel line, so height 20 gives y + 6. The icon and the
        // label share this row, and the label starts 16 pixels right of the icon.
        int centerY = m_252907_() + (f_93619_ - 8) / 2;
        graphics.m_280056_(net.minecraft.client.Minecraft.m_91087_().f_91062_, icon, m_252754_() + 8, centerY, iconColor, false);
        graphics.m_280056_(net.minecraft.client.Minecraft.m_91087_().f_91062_, "Hide Frame", m_252754_() + 24, centerY, 0xFFFFFFFF, false);
    }
}
