package com.nortavex.entity;

import java.util.UUID;

import com.nortavex.HostTestBase;
import com.nortavex.network.ModNetwork;
import com.nortavex.registry.ModEntities;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.Item;

import standin.ClientHost;
import standin.LevelStore;

/** Recruits placed next to the player, packets sent as the client sends them, and clicks on what the open screen drew. */
abstract class OwnedRecruitTestBase extends HostTestBase {
    static final int Y = LevelStore.SURFACE_Y + 1;

    RecruitEntity spawnRecruit(RecruitProfession profession, double x, double z) {
        RecruitEntity recruit = ModEntities.RECRUIT.get().m_20615_(host.level());
        recruit.m_7678_(x, Y, z, 0.0F, 0.0F);
        recruit.setOwnerUUID(host.player().m_20148_());
        recruit.setRecruitProfession(profession);
        recruit.setRecruitOrder(RecruitOrder.STAY);
        host.level().m_7967_(recruit);
        host.tick();
        return recruit;
    }

    RecruitEntity spawnForeignRecruit(double x, double z) {
        RecruitEntity recruit = spawnRecruit(RecruitProfession.GUARD, x, z);
        recruit.setOwnerUUID(UUID.randomUUID());
        return recruit;
    }

    /** The client sends a packet; the next loop step delivers and runs it on the server. */
    void send(Object packet) {
        ModNetwork.CHANNEL.sendToServer(packet);
        host.tick();
    }

    /** Right-click the recruit: its inventory screen. */
    void openInventory(RecruitEntity recruit) {
        host.interact(recruit);
        host.tick();
    }

    /** Right-click the recruit, then the three-bar glyph (an unlabelled button) of its inventory screen. */
    void openManagement(RecruitEntity recruit) {
        openInventory(recruit);
        host.clickWidget("");
        host.tick();
    }

    GuiGraphics screen() {
        return host.minecraft().lastFrame().screen();
    }

    /** Clicks (left 0, right 1) the middle of the 16 px icon of this item, drawn unclipped in the last frame. */
    boolean clickIcon(Item item, int button) {
        for (GuiGraphics.DrawnItem drawn : screen().items()) {
            if (drawn.stack().m_41720_() == item && !drawn.clipped()) {
                boolean handled = ClientHost.clickAt(drawn.x() + 8, drawn.y() + 8, button);
                host.tick();
                return handled;
            }
        }
        throw new AssertionError("No icon " + item + " shown");
    }

    /** Clicks a little inside the first place the open screen drew this text unclipped. */
    boolean clickText(String text) {
        GuiGraphics.DrawnText drawn = findText(text);
        boolean handled = ClientHost.clickAt(drawn.x() + 2, drawn.y() + 2, 0);
        host.tick();
        return handled;
    }

    GuiGraphics.DrawnText findText(String text) {
        for (GuiGraphics.DrawnText drawn : screen().texts()) {
            if (drawn.text().equals(text) && !drawn.clipped()) {
                return drawn;
            }
        }
        throw new AssertionError("No text '" + text + "' shown in " + screen().shownText());
    }

    /** Turns the wheel with the mouse over the place this text was drawn. */
    void scrollAt(String text, double delta) {
        GuiGraphics.DrawnText drawn = findText(text);
        ClientHost.moveMouse(drawn.x() + 2, drawn.y() + 2);
        host.scroll(delta);
        host.tick();
    }

    String lastMessage() {
        return host.messages().isEmpty() ? "" : host.messages().get(host.messages().size() - 1).toString();
    }
}
