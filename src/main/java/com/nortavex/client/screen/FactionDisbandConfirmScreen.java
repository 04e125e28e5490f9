/*
 * Shows a centred 246x104 confirmation panel for disbanding a faction, with the faction's name in
 * the title. Disband sends an argument-less DisbandFactionPacket and leaves the screen unchanged.
 * Cancel replaces this screen with a FactionDetailScreen built from the same data and entry,
 * passing true.
 */
package com.nortavex.client.screen;

import com.nortavex.network.DisbandFactionPacket;
import com.nortavex.network.FactionDataPacket;
import com.nortavex.network.ModNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class FactionDisbandConfirmScreen extends Screen {
    private static final int WIDTH = 246;
    private static final int HEIGHT = 104;

    private final FactionDataPacket data;
    private final FactionDataPacket.Entry faction;

    public FactionDisbandConfirmScreen(FactionDataPacket data, FactionDataPacket.Entry faction) {
        super(Component.m_237113_("Disband Faction"));
        this.data = data;
        this.faction = faction;
    }

    @Override
    protected void m_7856_() {
        // Example: with f_96543_ = 400, x = (400 - 246) / 2 = 77. Both 96-wide buttons keep
        // 18-pixel margins: 18 + 96 = 114, 132 - 114 = 18 and 246 - 228 = 18.
        int x = (f_96543_ - WIDTH) / 2;
        int y = (f_96544_ - HEIGHT) / 2;
        m_142416_(Button.m_253074_(Component.m_237113_("Disband"),
                        button -> ModNetwork.CHANNEL.sendToServer(new DisbandFactionPacket()))
                .m_252987_(x + 18, y + 70, 96, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), button -> {
                    if (f_96541_ != null) {
                        f_96541_.m_91152_(new FactionDetailScreen(data, faction, true));
                    }
                })
                .m_252987_(x + 132, y + 70, 96, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        // The same centring as m_7856_ is used, so the panel lines up with the buttons. The panel
        // is drawn before super so the buttons appear on top of it.
        int x = (f_96543_ - WIDTH) / 2;
        int y = (f_96544_ - HEIGHT) / 2;
        FactionHubScreen.drawPanel(graphics, x, y, WIDTH, HEIGHT);
        String title = "Disband " + faction.name() + "?";
        // Each line is centred by subtracting its measured width from WIDTH and halving the rest.
        graphics.m_280056_(f_96547_, title, x + (WIDTH - f_96547_.m_92895_(title)) / 2, y + 17, 0xFFAA0000, false);
        String warning = "This permanently deletes the Faction.";
        graphics.m_280056_(f_96547_, warning, x + (WIDTH - f_96547_.m_92895_(warning)) / 2, y + 42, 0xFF404040, false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
