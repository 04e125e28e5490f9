/*
 * Shows a popup over RecruitInventoryScreen that offers the recruit's next combat classes as
 * buttons. Choosing one sends SelectRecruitCombatClassPacket with the entity id and class ordinal,
 * then returns to the parent. m_7856_ makes one button per next class and keeps each class with
 * its button in rankButtons. m_88315_ uses that list to show a requirement tooltip for the hovered
 * button. Tooltip lines are coloured green or red from client-side checks of the local player's
 * inventory and of horses near the recruit.
 */
package com.nortavex.client.screen;

import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.network.ModNetwork;
import com.nortavex.network.SelectRecruitCombatClassPacket;
import com.nortavex.util.InventoryUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class RecruitRankUpScreen extends Screen {
    private static final int PANEL_W = 176;
    private static final int PANEL_H = 224;
    private static final int BORDER = 0xFF202020;
    private static final int PANEL = 0xFFC6C6C6;
    private static final int INSET = 0xFF9D9D9D;
    private static final int TEXT = 0xFF303030;
    private static final int MUTED = 0xFF666666;
    private static final int READY = 0xFF207A20;

    private final RecruitInventoryScreen parent;
    private final RecruitEntity recruit;
    /**
     * Each class is paired with its button so a hovered button can be traced back to the class
     * whose requirements it shows.
     */
    private final List<RankButton> rankButtons = new ArrayList<>();
    private int left;
    private int top;

    public RecruitRankUpScreen(RecruitInventoryScreen parent, RecruitEntity recruit) {
        super(Component.m_237113_("Recruit Rank Up"));
        this.parent = parent;
        this.recruit = recruit;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Cleared first so a repeated layout does not keep stale button pairs.
        rankButtons.clear();
        left = (f_96543_ - PANEL_W) / 2;
        top = (f_96544_ - PANEL_H) / 2;

        List<RecruitCombatClass> next = recruit.getRecruitCombatClass().nextClasses();
        int buttonW = 140;
        int buttonX = left + (PANEL_W - buttonW) / 2;
        int buttonY = top + 74;
        // Buttons stack every 30 px from top+74, so four fit above Close at top+200; a fifth at
        // top+194 would overlap it.
        for (RecruitCombatClass option : next) {
            Button button = m_142416_(Button.m_253074_(Component.m_237113_(option.displayName()), ignored -> select(option))
                .m_252987_(buttonX, buttonY, buttonW, 20)
                .m_253136_());
            // Enabled only here, so the state reflects canRankUpCombatClass at the time the layout
            // was built.
            button.f_93623_ = recruit.canRankUpCombatClass();
            rankButtons.add(new RankButton(option, button));
            buttonY += 30;
        }

        m_142416_(Button.m_253074_(Component.m_237113_("Close"), ignored -> m_7379_())
            .m_252987_(left + PANEL_W - 58, top + PANEL_H - 24, 46, 16)
            .m_253136_());
    }

    private void select(RecruitCombatClass target) {
        // A separate check from the button flag: if the level is below the current class's
        // levelCap, the click does nothing and the screen stays open.
        if (recruit.getRecruitLevel() < recruit.getRecruitCombatClass().levelCap()) return;
        ModNetwork.CHANNEL.sendToServer(new SelectRecruitCombatClassPacket(recruit.m_19879_(), target.ordinal()));
        // Returns to the parent right after sending, without waiting for a reply.
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }

    @Override
    public void m_7379_() {
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draw the parent underneath with the mouse far off-screen so none of its widgets hover.
        if (parent != null) parent.m_88315_(graphics, -10000, -10000, partialTick);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0f, 0.0f, 800.0f);
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0x78000000);

        graphics.m_280509_(left, top, left + PANEL_W, top + PANEL_H, BORDER);
        graphics.m_280509_(left + 2, top + 2, left + PANEL_W - 2, top + PANEL_H - 2, PANEL);
        // The inset strip sits behind the status line drawn at top+50.
        graphics.m_280509_(left + 10, top + 45, left + PANEL_W - 10, top + 63, INSET);

        String title = "Combat Class Rank Up";
        graphics.m_280056_(f_96547_, title, left + (PANEL_W - f_96547_.m_92895_(title)) / 2, top + 10, TEXT, false);

        RecruitCombatClass current = recruit.getRecruitCombatClass();
        String currentText = current.displayName();
        graphics.m_280056_(f_96547_, currentText, left + (PANEL_W - f_96547_.m_92895_(currentText)) / 2, top + 27, TEXT, false);

        List<RecruitCombatClass> next = current.nextClasses();
        // An empty list also means m_7856_ created no class buttons, so this message is the only
        // content.
        if (next.isEmpty()) {
            String finalText = "Final class reached";
            graphics.m_280056_(f_96547_, finalText, left + (PANEL_W - f_96547_.m_92895_(finalText)) / 2, top + 50, MUTED, false);
        } else {
            String gate = "Choose your next class";
            // The prompt turns READY green only when canRankUpCombatClass is true, matching the
            // buttons' enabled state.
            int gateColor = recruit.canRankUpCombatClass() ? READY : MUTED;
            graphics.m_280056_(f_96547_, gate, left + (PANEL_W - f_96547_.m_92895_(gate)) / 2, top + 50, gateColor, false);
        }

        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // The tooltip is drawn after the widgets so it sits on top, and the break shows at most
        // one tooltip.
        for (RankButton rankButton : rankButtons) {
            if (rankButton.button().m_5953_(mouseX, mouseY)) {
                graphics.m_280666_(f_96547_, requirementTooltip(rankButton.target()), mouseX, mouseY);
                break;
            }
        }

        graphics.m_280168_().m_85849_();
    }

    private List<Component> requirementTooltip(RecruitCombatClass target) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_(target.displayName() + " Requirements").m_130940_(ChatFormatting.GOLD));
        // With no player, every inventory-based line is shown red.
        Player player = f_96541_ == null ? null : f_96541_.f_91074_;

        addRequirementLine(lines, target.emeraldCost() + " Emeralds",
            player != null && InventoryUtils.hasEmeralds(player, target.emeraldCost()));
        for (RecruitCombatClass.PromotionMaterial material : target.promotionMaterials()) {
            addPromotionMaterialRequirement(lines, player, material);
        }
        // The horse line appears only for these two target classes.
        if (target == RecruitCombatClass.HORSE_ARCHER || target == RecruitCombatClass.KNIGHT) {
            addRequirementLine(lines, "Nearby unoccupied Horse", hasNearbyRankUpHorse());
        }
        return lines;
    }

    private void addPromotionMaterialRequirement(List<Component> lines, Player player, RecruitCombatClass.PromotionMaterial material) {
        Item item = material.item();
        // A null item or Items.f_41852_ counts as unresolved: the label gets a suffix and the line
        // is red whatever the inventory holds.
        boolean resolved = item != null && item != Items.f_41852_;
        boolean available = resolved && player != null && InventoryUtils.hasItem(player, item, material.count());
        String label = material.count() + " " + material.displayName();
        if (!resolved) {
            label += " (missing registry item)";
        }
        addRequirementLine(lines, label, available);
    }

    private void addItemRequirement(List<Component> lines, Player player, Item item, int count) {
        boolean available = player != null && InventoryUtils.hasItem(player, item, count);
        addRequirementLine(lines, count + " " + item.m_41466_().getString(), available);
    }

    private void addRequirementLine(List<Component> lines, String text, boolean available) {
        lines.add(Component.m_237113_(text).m_130940_(available ? ChatFormatting.GREEN : ChatFormatting.RED));
    }

    private boolean hasNearbyRankUpHorse() {
        if (recruit == null || recruit.m_9236_() == null) return false;
        // True if any Horse inside the recruit's bounding box, grown by 12 in every direction,
        // passes m_6084_ and has an empty m_20197_ list.
        return !recruit.m_9236_().m_6443_(Horse.class, recruit.m_20191_().m_82400_(12.0),
            horse -> horse.m_6084_() && horse.m_20197_().isEmpty()).isEmpty();
    }

    private record RankButton(RecruitCombatClass target, Button button) {}
}
