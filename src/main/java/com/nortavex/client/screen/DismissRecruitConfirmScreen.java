/*
 * Asks to confirm dismissing one recruit. Cancel returns to the RecruitManagementScreen that
 * opened it. Dismiss sends a DismissRecruitPacket with the recruit's entity id and then passes
 * null to f_96541_.m_91152_ instead of returning to the parent. Both buttons sit 28 px below the
 * vertical centre, one on each side of it.
 */
package com.nortavex.client.screen;

import com.nortavex.entity.RecruitEntity;
import com.nortavex.network.DismissRecruitPacket;
import com.nortavex.network.ModNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DismissRecruitConfirmScreen extends Screen {
    private final RecruitManagementScreen parent;
    private final RecruitEntity recruit;

    public DismissRecruitConfirmScreen(RecruitManagementScreen parent, RecruitEntity recruit) {
        super(Component.m_237113_("Dismiss Recruit"));
        this.parent = parent;
        this.recruit = recruit;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int y = f_96544_ / 2 + 28;
        m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), button -> {
            if (f_96541_ != null) f_96541_.m_91152_(parent);
        }).m_252987_(f_96543_ / 2 - 105, y, 100, 22).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Dismiss"), button -> {
            ModNetwork.CHANNEL.sendToServer(new DismissRecruitPacket(recruit.m_19879_()));
            if (f_96541_ != null) f_96541_.m_91152_(null);
        }).m_252987_(f_96543_ / 2 + 5, y, 100, 22).m_253136_());
    }

    /**
     * A translucent dark fill covers the whole screen, then the three centred lines are drawn
     * above the buttons, followed by the widgets.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xD0101010);
        int y = f_96544_ / 2 - 55;
        graphics.m_280137_(f_96547_, "Dismiss " + displayName() + "?", f_96543_ / 2, y, 0xFFFFFFFF);
        graphics.m_280137_(f_96547_, "This converts the Recruit back into a normal Villager.", f_96543_ / 2, y + 20, 0xFFB7B7B7);
        graphics.m_280137_(f_96547_, "Group/work assignments are cleared; the Recruit keeps its carried equipment.", f_96543_ / 2, y + 34, 0xFFB7B7B7);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Uses the recruit's custom name when one is set and present, and otherwise the display name
     * of its profession.
     */
    private String displayName() {
        return recruit.m_8077_() && recruit.m_7770_() != null
                ? recruit.m_7770_().getString() : recruit.getRecruitProfession().displayName();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
