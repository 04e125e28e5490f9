/*
 * Shows the entry panel for factions, a centred 214x90 window with two buttons. The first button's
 * label and action depend on whether data.playerFactionId() is null. With an id it opens
 * FactionDetailScreen for the player's own entry; without one it sends OpenFactionCreationPacket.
 * The second button requests the LIST data from the server. drawPanel delegates to
 * FactionCreationScreen.drawWindow, so the disband dialog and this screen share one frame style.
 */
package com.nortavex.client.screen;

import com.nortavex.client.ClientFactionHandler;
import com.nortavex.network.FactionDataPacket;
import com.nortavex.network.ModNetwork;
import com.nortavex.network.OpenFactionCreationPacket;
import com.nortavex.network.RequestFactionDataPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class FactionHubScreen extends Screen {
    private static final int WIDTH = 214;
    private static final int HEIGHT = 90;

    private final FactionDataPacket data;

    public FactionHubScreen(FactionDataPacket data) {
        super(Component.m_237113_("Faction"));
        this.data = data;
    }

    @Override
    protected void m_7856_() {
        int x = (f_96543_ - WIDTH) / 2;
        int y = (f_96544_ - HEIGHT) / 2;
        // This is computed once when the widgets are built, and both the label and the click
        // handler capture it.
        boolean inFaction = data.playerFactionId() != null;
        m_142416_(Button.m_253074_(
                        Component.m_237113_(inFaction ? "Faction" : "Create Faction"),
                        button -> {
                            if (inFaction) {
                                // If find returns null or f_96541_ is null, the click does
                                // nothing.
                                FactionDataPacket.Entry own = ClientFactionHandler.find(data, data.playerFactionId());
                                if (own != null && f_96541_ != null) {
                                    f_96541_.m_91152_(new FactionDetailScreen(data, own, true));
                                }
                            } else {
                                ModNetwork.CHANNEL.sendToServer(new OpenFactionCreationPacket());
                            }
                        })
                .m_252987_(x + 12, y + 42, 90, 20).m_253136_());

        // The two 90-wide buttons sit 12 pixels from each side with a 10-pixel gap between them:
        // 12 + 90 = 102 and 112 - 102 = 10.
        m_142416_(Button.m_253074_(Component.m_237113_("List of Faction"),
                        button -> ModNetwork.CHANNEL.sendToServer(new RequestFactionDataPacket(FactionDataPacket.OpenTarget.LIST)))
                .m_252987_(x + 112, y + 42, 90, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int x = (f_96543_ - WIDTH) / 2;
        int y = (f_96544_ - HEIGHT) / 2;
        drawPanel(graphics, x, y, WIDTH, HEIGHT);
        graphics.m_280056_(f_96547_, "Faction", x + 8, y + 6, 0xFF404040, false);
        // A mid line over a white line forms the same two-pixel title divider the creation screen
        // draws.
        graphics.m_280509_(x + 7, y + 18, x + WIDTH - 7, y + 19, 0xFF8B8B8B);
        graphics.m_280509_(x + 7, y + 19, x + WIDTH - 7, y + 20, 0xFFFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    static void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        FactionCreationScreen.drawWindow(graphics, x, y, width, height);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
