/*
 * Shows a small fixed panel for tuning the catapult camera while the player rides a
 * TrebuchetEntity. Its buttons change the CatapultCameraDebug height and translation offsets in
 * steps of 0.25 or reset them, and the render method reads both values back as text on every
 * frame. Each tick closes the screen once f_91074_ is missing or its m_20202_ is no longer a
 * TrebuchetEntity. The static renderCompactHud draws a shorter, button-free copy of the same
 * readout, but only while this screen is not the current one.
 */
package com.nortavex.client.screen;

import com.nortavex.client.camera.CatapultCameraDebug;
import com.nortavex.entity.TrebuchetEntity;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class CatapultCameraDebugScreen extends Screen {
    /**
     * The full panel is 104 by 58; the compact HUD reuses the width with a height of 38.
     */
    private static final int PANEL_W = 104;
    private static final int PANEL_H = 58;

    private int left;
    private int top;

    public CatapultCameraDebugScreen() {
        super(Component.m_237113_("Catapult Camera Debug"));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The panel is placed at a fixed offset of 5 from the top-left corner rather than centred.
        int scale = 5;
        this.left = scale;
        this.top = scale;

        // The paired 9-wide buttons at x 80 and 91 end at 100, leaving 4 pixels inside the
        // 104-wide panel; their rows at 14 and 27 match the text rows drawn in render.
        this.m_142416_(Button.m_253074_(Component.m_237113_("+"),
                        b -> CatapultCameraDebug.adjustHeight(0.25F))
                .m_252987_(this.left + 80, this.top + 14, 9, 10)
                .m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("-"),
                        b -> CatapultCameraDebug.adjustHeight(-0.25F))
                .m_252987_(this.left + 91, this.top + 14, 9, 10)
                .m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("F"),
                        b -> CatapultCameraDebug.adjustTranslation(0.25F))
                .m_252987_(this.left + 80, this.top + 27, 9, 10)
                .m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("B"),
                        b -> CatapultCameraDebug.adjustTranslation(-0.25F))
                .m_252987_(this.left + 91, this.top + 27, 9, 10)
                .m_253136_());
        // Reset spans 4 to 48 and Done spans 52 to 100; both end at y 54, inside the 58-high
        // panel.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Reset"),
                        b -> CatapultCameraDebug.reset())
                .m_252987_(this.left + 4, this.top + 42, 44, 12)
                .m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Done"),
                        b -> this.m_7379_())
                .m_252987_(this.left + 52, this.top + 42, 48, 12)
                .m_253136_());
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Any missing client, missing player or non-trebuchet vehicle leads to null being passed
        // to m_91152_, but only when f_96541_ itself exists.
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null
                || !(this.f_96541_.f_91074_.m_20202_() instanceof TrebuchetEntity)) {
            if (this.f_96541_ != null) {
                this.f_96541_.m_91152_(null);
            }
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        drawVanillaPanel(graphics, left, top, PANEL_W, PANEL_H);
        graphics.m_280056_(this.f_96547_, "Catapult Cam", left + 4, top + 3, 0xFFFFFFFF, false);
        graphics.m_280056_(this.f_96547_,
                String.format(java.util.Locale.ROOT, "Height %+.2f", CatapultCameraDebug.getHeightOffset()),
                left + 4, top + 14, 0xFFE0E0E0, false);
        graphics.m_280056_(this.f_96547_, translationLabel(CatapultCameraDebug.getTranslationOffset()),
                left + 4, top + 27, 0xFFE0E0E0, false);
        // Labels are drawn before the widgets, so the buttons render over the panel.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    public static void renderCompactHud(GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Draws nothing unless the player rides a trebuchet, the HUD flag is on and the full
        // screen is not open, which avoids showing the readout twice.
        if (minecraft.f_91074_ == null || !(minecraft.f_91074_.m_20202_() instanceof TrebuchetEntity)
                || !CatapultCameraDebug.isHudVisible()
                || minecraft.f_91080_ instanceof CatapultCameraDebugScreen) {
            return;
        }

        int x = 5;
        int y = 5;
        int w = PANEL_W;
        int h = 38;
        // Translucent black background with a one-pixel light strip at the top instead of the
        // bevelled panel.
        graphics.m_280509_(x, y, x + w, y + h, 0xB0000000);
        graphics.m_280509_(x + 1, y + 1, x + w - 1, y + 2, 0xFFBDBDBD);
        graphics.m_280056_(minecraft.f_91062_, "Catapult Cam", x + 4, y + 4, 0xFFFFFFFF, false);
        graphics.m_280056_(minecraft.f_91062_,
                String.format(java.util.Locale.ROOT, "Height %+.2f", CatapultCameraDebug.getHeightOffset()),
                x + 4, y + 14, 0xFFE0E0E0, false);
        graphics.m_280056_(minecraft.f_91062_, translationLabel(CatapultCameraDebug.getTranslationOffset()),
                x + 4, y + 25, 0xFFE0E0E0, false);
    }

    private static String translationLabel(float value) {
        // Values within ±0.005 of zero count as centred: -0.25 gives "Back 0.25", 0.25 gives
        // "Forward 0.25" and 0.003 gives "Position 0.00".
        if (value < -0.005F) {
            return String.format(java.util.Locale.ROOT, "Back %.2f", Math.abs(value));
        }
        if (value > 0.005F) {
            return String.format(java.util.Locale.ROOT, "Forward %.2f", value);
        }
        return "Position 0.00";
    }

    /**
     * Builds a bevel from stacked fills: a black border, a grey fill, white edges at the top and
     * left, dark grey edges at the bottom and right, then a translucent dark inner area.
     */
    private static void drawVanillaPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.m_280509_(x, y, x + width, y + height, 0xFF000000);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, 0xFFC6C6C6);
        graphics.m_280509_(x + 2, y + 2, x + width - 2, y + 3, 0xFFFFFFFF);
        graphics.m_280509_(x + 2, y + 2, x + 3, y + height - 2, 0xFFFFFFFF);
        graphics.m_280509_(x + 2, y + height - 3, x + width - 2, y + height - 2, 0xFF555555);
        graphics.m_280509_(x + width - 3, y + 2, x + width - 2, y + height - 2, 0xFF555555);
        graphics.m_280509_(x + 4, y + 4, x + width - 4, y + height - 4, 0xB0303030);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
