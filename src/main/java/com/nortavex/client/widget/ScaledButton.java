/*
 * Draws a framed button whose label is shrunk by a fixed factor and ends in "..." when it would
 * not fit. The scale is clamped once at construction. Each draw measures the label in unscaled
 * font units against the width available at that scale and truncates if needed. It then centres
 * the scaled text by moving and scaling the transform from graphics.m_280168_() and drawing at the
 * origin. The matched calls around that draw keep the transform from leaking into later drawing.
 */
package com.nortavex.client.widget;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Button that draws its label at a reduced scale, truncated to fit its width.
 */
public class ScaledButton extends Button {
    private final float textScale;

    public ScaledButton(int x, int y, int width, int height, Component message, float textScale, OnPress onPress) {
        super(x, y, width, height, message, onPress, f_252438_);
        // The scale is clamped to 0.5..1.0, so labels are never enlarged and the divisor below is
        // never zero. For example, 0.25 becomes 0.5 and 2 becomes 1.
        this.textScale = Math.max(0.5F, Math.min(1.0F, textScale));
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

        Font font = net.minecraft.client.Minecraft.m_91087_().f_91062_;
        String fullText = m_6035_().getString();
        // Dividing the 6-pixel-inset width by the scale converts it to unscaled font units, so
        // width 60 at scale 0.5 gives 108. The floor of 1 keeps narrow buttons from a zero or
        // negative budget.
        int availableUnscaledWidth = Math.max(1, (int) ((f_93618_ - 6) / textScale));
        String label = font.m_92895_(fullText) <= availableUnscaledWidth
            ? fullText
            : font.m_92834_(fullText, Math.max(1, availableUnscaledWidth - font.m_92895_("..."))) + "...";
        float textWidth = font.m_92895_(label) * textScale;
        // 8 is taken as the unscaled line height, matching the vertical centring the other buttons
        // use.
        float textHeight = 8.0F * textScale;
        float textX = m_252754_() + (f_93618_ - textWidth) / 2.0F;
        float textY = m_252907_() + (f_93619_ - textHeight) / 2.0F;

        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(textX, textY, 0.0F);
        graphics.m_280168_().m_85841_(textScale, textScale, 1.0F);
        graphics.m_280056_(font, label, 0, 0, f_93623_ ? 0xFFFFFFFF : 0xFFA0A0A0, false);
        graphics.m_280168_().m_85849_();
    }
}
