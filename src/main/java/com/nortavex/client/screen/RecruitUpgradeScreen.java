/*
 * Shows a popup for spending a recruit's skill points, with Common and Profession tabs choosing
 * which RecruitSkill list is shown. rebuildSkillButtons replaces the "+" buttons to match
 * visibleSkills, and each button sends UpgradeRecruitSkillPacket with the entity id and skill
 * ordinal. The buttons' enabled state is worked out again every tick and before each frame's
 * widgets are drawn, so it follows changes to points and ranks without rebuilding. Rows are drawn
 * from visibleSkills with the same 34 px pitch as the buttons.
 */
package com.nortavex.client.screen;

import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitSkill;
import com.nortavex.network.ModNetwork;
import com.nortavex.network.UpgradeRecruitSkillPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class RecruitUpgradeScreen extends Screen {
    private static final int PANEL_W = 276;
    private static final int PANEL_H = 300;

    private final Screen parent;
    private final RecruitEntity recruit;
    /**
     * plusButtons and visibleSkills are parallel lists: the button at index i upgrades the skill
     * at index i.
     */
    private final List<Button> plusButtons = new ArrayList<>();
    private final List<RecruitSkill> visibleSkills = new ArrayList<>();
    private boolean commonTab = true;
    private int left;
    private int top;

    public RecruitUpgradeScreen(Screen parent, RecruitEntity recruit) {
        super(Component.m_237113_("Recruit Upgrades"));
        this.parent = parent;
        this.recruit = recruit;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        left = (f_96543_ - PANEL_W) / 2;
        top = (f_96544_ - PANEL_H) / 2;

        // Each tab sets the flag and rebuilds the buttons, even when that tab is already shown.
        m_142416_(Button.m_253074_(Component.m_237113_("Common"), ignored -> { commonTab = true; rebuildSkillButtons(); })
            .m_252987_(left + 18, top + 56, 112, 20)
            .m_253136_());

        m_142416_(Button.m_253074_(Component.m_237113_("Profession"), ignored -> { commonTab = false; rebuildSkillButtons(); })
            .m_252987_(left + 146, top + 56, 112, 20)
            .m_253136_());

        m_142416_(Button.m_253074_(Component.m_237113_("Back"), ignored -> {
                if (f_96541_ != null) {
                    f_96541_.m_91152_(parent);
                }
            })
            .m_252987_(left + (PANEL_W - 80) / 2, top + PANEL_H - 30, 80, 20)
            .m_253136_());

        rebuildSkillButtons();
    }

    private void rebuildSkillButtons() {
        // Old "+" buttons are removed from the screen's widgets before the list is cleared;
        // otherwise they would stay drawn and clickable.
        for (Button button : plusButtons) {
            m_169411_(button);
        }
        plusButtons.clear();
        visibleSkills.clear();
        visibleSkills.addAll(commonTab ? RecruitSkill.commonSkills() : RecruitSkill.professionSkills(recruit.getRecruitSkillProfession()));

        // Buttons start at top+88 while rows start at top+86, so each button sits 2 px below its
        // row label. Five rows fit above Back at top+270; a sixth would overlap it.
        int y = top + 88;
        for (RecruitSkill skill : visibleSkills) {
            Button plus = Button.m_253074_(Component.m_237113_("+"), ignored ->
                ModNetwork.CHANNEL.sendToServer(new UpgradeRecruitSkillPacket(recruit.m_19879_(), skill.ordinal())))
                .m_252987_(left + PANEL_W - 42, y, 20, 20)
                .m_253136_();
            plusButtons.add(m_142416_(plus));
            y += 34;
        }
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        refreshButtons();
    }

    private void refreshButtons() {
        // Bounded by both sizes so an index can't run past either list.
        for (int i = 0; i < plusButtons.size() && i < visibleSkills.size(); i++) {
            RecruitSkill skill = visibleSkills.get(i);
            // Enabled only with at least one skill point and a rank below the cap of 4.
            plusButtons.get(i).f_93623_ = recruit.getRecruitSkillPoints() > 0 && recruit.getSkillRank(skill) < 4;
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draw the parent underneath with the mouse far off-screen so none of its widgets hover.
        if (parent != null) parent.m_88315_(graphics, -10000, -10000, partialTick);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0f, 0.0f, 600.0f);
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0x65000000);
        graphics.m_280509_(left, top, left + PANEL_W, top + PANEL_H, 0xFF151515);
        graphics.m_280509_(left + 2, top + 2, left + PANEL_W - 2, top + PANEL_H - 2, 0xFF8C8C8C);

        graphics.m_280137_(f_96547_, recruit.getRecruitRoleDisplayName() + " Upgrades", f_96543_ / 2, top + 10, 0xFFFFFFFF);

        int level = recruit.getRecruitLevel();
        int needed = recruit.experienceToNextLevel();
        // Level 30 or above shows MAX instead of the experience needed.
        String xp = level >= 30 ? "MAX" : recruit.getRecruitExperience() + "/" + needed;
        graphics.m_280137_(f_96547_, "Level " + level + "/30   EXP " + xp + "   SP " + recruit.getRecruitSkillPoints(),
            f_96543_ / 2, top + 28, 0xFFFFD27A);

        int y = top + 86;
        for (RecruitSkill skill : visibleSkills) {
            int rank = recruit.getSkillRank(skill);
            graphics.m_280509_(left + 15, y - 2, left + PANEL_W - 15, y + 28, 0x55303030);
            graphics.m_280056_(f_96547_, skill.displayName(), left + 22, y + 1, 0xFFFFFFFF, false);
            graphics.m_280056_(f_96547_, rank + "/4", left + PANEL_W - 92, y + 1, rank >= 4 ? 0xFF80FF80 : 0xFFFFD27A, false);
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_85841_(0.72f, 0.72f, 1.0f);
            // Coordinates are divided by the 0.72 scale so the text lands back at left+22, y+14;
            // for example, 100 becomes 139, and 139 × 0.72 is about 100.
            graphics.m_280056_(f_96547_, skill.description(), Math.round((left + 22) / 0.72f), Math.round((y + 14) / 0.72f), 0xFFD0D0D0, false);
            graphics.m_280168_().m_85849_();
            y += 34;
        }

        // Refreshed again right before the widgets are drawn, so a change since the last tick
        // shows in this frame.
        refreshButtons();
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280168_().m_85849_();
    }

    @Override public boolean m_7043_() { return false; }
}
