/*
 * Draws a button with only a one-pixel border and a centred label, leaving its inside transparent.
 * The text and border colours are set through chained setters that return the same instance. When
 * f_93623_ is false, both switch to fixed greys and the set colours are ignored. When it is true
 * and m_198029_() also holds, the border turns white and a translucent dark wash fills the inside.
 */
package com.nortavex.client.widget;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Transparent border-only button.
 */
public class TransparentButton extends Button {
    private int textColor = 0xFFFFFFFF;
    private int borderColor = 0xFFE0E0E0;

    public TransparentButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress, f_252438_);
    }

    public TransparentButton textColor(int color) {
        this.textColor = color;
        return this;
    }

    public TransparentButton borderColor(int color) {
        this.borderColor = color;
        return this;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int border = f_93623_ ? borderColor : 0xFF707070;
        if (m_198029_() && f_93623_) {
            graphics.m_280509_(m_252754_() + 1, m_252907_() + 1, m_252754_() + f_93618_ - 1, m_252907_() + f_93619_ - 1, 0x33000000);
            border = 0xFFFFFFFF;
        }
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + 1, border);
        graphics.m_280509_(m_252754_(), m_252907_() + f_93619_ - 1, m_252754_() + f_93618_, m_252907_() + f_93619_, border);
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + 1, m_252907_() + f_93619_, border);
        graphics.m_280509_(m_252754_() + f_93618_ - 1, m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, border);
        int color = f_93623_ ? textColor : 0xFF808080;
        // The x passed is the button's horizontal midpoint. (height - 8) / 2 centres an 8-pixel
        // line, so height 20 gives y + 6.
        graphics.m_280653_(net.minecraft.client.Minecraft.m_91087_().f_91062_, m_6035_(), m_252754_() + f_93618_ / 2, m_252907_() + (f_93619_ - 8) / 2, color);
    }
}
