/*
 * Tracks which faction's territory the local player is in and draws it on the HUD. handle updates
 * the shared static state from server packets, and tick counts down the entry intro. render draws
 * a persistent banner-and-name box at the top centre and, while the intro lasts, a large fading
 * title. A packet that is outside territory or carries no faction clears the state and hides
 * everything.
 */
package com.nortavex.client;

import com.nortavex.client.screen.FactionListScreen;
import com.nortavex.network.FactionTerritoryPresencePacket;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class ClientTerritoryHud {
    private static final int INTRO_HOLD_TICKS = 200;
    private static final int INTRO_FADE_TICKS = 40;
    /**
     * 240 ticks in total: 200 at full opacity, then 40 fading.
     */
    private static final int INTRO_TOTAL_TICKS = INTRO_HOLD_TICKS + INTRO_FADE_TICKS;
    private static final int PERSISTENT_BACKGROUND = 0x80707070;

    private static UUID currentFactionId;
    private static String currentFactionName = "";
    private static int currentFactionColor = 0xFFFFFF;
    private static ItemStack currentFactionBanner = ItemStack.f_41583_;
    /**
     * Counted down by tick; zero means no intro title is drawn.
     */
    private static int introTicksRemaining;

    private ClientTerritoryHud() {}

    public static void handle(FactionTerritoryPresencePacket pkt) {
        if (pkt == null || !pkt.inside() || pkt.factionId() == null) {
            clear();
            return;
        }

        // The intro restarts only when the faction changes, so repeated packets for the same
        // territory update the name, colour and banner without replaying it.
        boolean newlyEntered = !Objects.equals(currentFactionId, pkt.factionId());
        currentFactionId = pkt.factionId();
        currentFactionName = pkt.factionName();
        // Alpha bits are stripped so render can OR in its own alpha.
        currentFactionColor = pkt.factionColor() & 0xFFFFFF;
        currentFactionBanner = pkt.factionBanner() == null ? ItemStack.f_41583_ : pkt.factionBanner().m_41777_();
        if (newlyEntered) {
            introTicksRemaining = INTRO_TOTAL_TICKS;
        }
    }

    public static void tick() {
        // Nothing counts down while outside territory; clear already zeroes the counter.
        if (currentFactionId == null) return;
        if (introTicksRemaining > 0) introTicksRemaining--;
    }

    public static void clear() {
        currentFactionId = null;
        currentFactionName = "";
        currentFactionColor = 0xFFFFFF;
        currentFactionBanner = ItemStack.f_41583_;
        introTicksRemaining = 0;
    }

    public static void render(GuiGraphics g) {
        Minecraft mc = Minecraft.m_91087_();
        if (g == null || mc.f_91074_ == null || currentFactionId == null || currentFactionName.isBlank()) return;

        int screenW = mc.m_91268_().m_85445_();
        float persistentScale = 2.0F;
        Component persistent = Component.m_237113_(currentFactionName);
        int bannerH = 30;
        // With bannerH 30, round(16.5) gives 17, so the banner is 17 pixels wide.
        int bannerW = Math.max(16, Math.round(bannerH * 0.55F));
        int bannerGap = 5;
        int boxPadX = 4;
        int textW = Mth.m_14167_(mc.f_91062_.m_92852_(persistent) * persistentScale);
        int contentW = bannerW + bannerGap + textW;
        int boxW = contentW + boxPadX * 2;
        // The box is centred horizontally, and its height matches the banner's.
        int boxX = (screenW - boxW) / 2;
        int boxY = 5;
        g.m_280509_(boxX, boxY, boxX + boxW, boxY + bannerH, PERSISTENT_BACKGROUND);

        int bannerX = boxX + boxPadX;
        int bannerY = boxY;
        FactionListScreen.drawBannerPatternFrameless(g, currentFactionBanner, bannerX, bannerY, bannerW, bannerH);

        g.m_280168_().m_85836_();
        // The translation is applied before the 2x scale, so the 6-pixel top offset stays
        // unscaled.
        g.m_280168_().m_252880_(bannerX + bannerW + bannerGap, boxY + 6.0F, 0.0F);
        g.m_280168_().m_85841_(persistentScale, persistentScale, 1.0F);
        g.m_280614_(mc.f_91062_, persistent, 0, 0, 0xFF000000 | currentFactionColor, false);
        g.m_280168_().m_85849_();

        if (introTicksRemaining <= 0) return;

        // Full opacity while held, then a linear fade over the last ticks.
        int alpha;
        // From 240 down to 41 remaining, alpha stays 255; at 20 remaining it is 20*255/40 = 127,
        // and at 1 it is 6.
        if (introTicksRemaining > INTRO_FADE_TICKS) {
            alpha = 255;
        } else {
            alpha = Mth.m_14045_((introTicksRemaining * 255) / INTRO_FADE_TICKS, 0, 255);
        }
        int color = (alpha << 24) | currentFactionColor;

        float scale = 4.0F;
        Component text = Component.m_237113_(currentFactionName).m_130940_(ChatFormatting.BOLD);

        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        // Under the 4x scale the screen centre is divided by 4, so a width of 480 gives 60; textY
        // 12 lands at 48 screen pixels, below the persistent box, which ends at 35.
        float centerX = (screenW / 2.0F) / scale;
        int textX = (int)(centerX - (mc.f_91062_.m_92852_(text) / 2.0F));
        int textY = 12;
        g.m_280614_(mc.f_91062_, text, textX, textY, color, false);
        g.m_280168_().m_85849_();
    }
}
