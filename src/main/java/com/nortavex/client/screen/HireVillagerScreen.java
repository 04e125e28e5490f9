/*
 * Lets the player hire a villager by choosing a profession and a group from two dropdowns, then
 * sending a HireRecruitPacket with the menu's villager id, the profession's ordinal and the group
 * id. Selection and open-dropdown state live in fields; every toggle or pick updates them and
 * calls refreshButtons, which rewrites the selector labels and sets each widget's f_93624_ flag.
 * At most one dropdown is open at a time, and while either is open the Hire and Cancel buttons and
 * the description text are hidden. Group options are filtered by whether each group is compatible
 * with the chosen profession's combat flag.
 */
package com.nortavex.client.screen;

import com.nortavex.entity.RecruitProfession;
import com.nortavex.menu.HireVillagerMenu;
import com.nortavex.network.HireRecruitPacket;
import com.nortavex.network.ModNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class HireVillagerScreen extends AbstractContainerScreen<HireVillagerMenu> {
    public static final int VFH_PROTECTED_PATCH_REVISION = 86;

    private static final int PANEL_BG = 0xFFC6C6C6;
    private static final int PANEL_LIGHT = 0xFFFFFFFF;
    private static final int PANEL_MID = 0xFFA0A0A0;
    private static final int PANEL_DARK = 0xFF373737;
    private static final int TEXT_DARK = 0xFF404040;
    private static final int TEXT_GREEN = 0xFF208020;

    /**
     * Order of the profession dropdown; the legacy professions handled by professionDescription
     * are not offered here.
     */
    private static final List<RecruitProfession> PROFESSION_ORDER = List.of(
            RecruitProfession.FARMER,
            RecruitProfession.ANIMAL_FARMER,
            RecruitProfession.LUMBERJACK,
            RecruitProfession.MINER,
            RecruitProfession.FISHERMAN,
            RecruitProfession.COOK,
            RecruitProfession.COURIER,
            RecruitProfession.GUARD
    );

    /**
     * Profession sent on hire; starts as Farmer each time the screen is created.
     */
    private RecruitProfession selected = RecruitProfession.FARMER;
    /**
     * Zero means Unassigned; any other value is a group id from the menu.
     */
    private int selectedGroupId;
    private Button professionSelector;
    private Button groupSelector;
    private Button hireButton;
    private Button cancelButton;
    private final List<Button> professionOptions = new ArrayList<>();
    private final List<Button> groupOptions = new ArrayList<>();
    private boolean professionDropdownOpen;
    private boolean groupDropdownOpen;

    public HireVillagerScreen(HireVillagerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Width and height of the panel, used as its size when drawing the background and for
        // centring label text.
        this.f_97726_ = 240;
        this.f_97727_ = 300;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Lists and dropdown flags are reset so that running this setup again starts with closed
        // lists and no duplicate buttons.
        professionOptions.clear();
        groupOptions.clear();
        professionDropdownOpen = false;
        groupDropdownOpen = false;
        int x = this.f_97735_;
        int y = this.f_97736_;
        professionSelector = this.m_142416_(Button.m_253074_(professionText(), b -> toggleProfessionDropdown())
                .m_252987_(x + 42, y + 34, 156, 20)
                .m_253136_());
        // Profession options stack 18 apart from y+56, just below the selector at y+34; with eight
        // professions they reach y+200 and cover the group selector at y+64.
        int professionY = y + 56;
        for (RecruitProfession profession : PROFESSION_ORDER) {
            Button option = this.m_142416_(Button.m_253074_(Component.m_237113_(profession.displayName()), b -> selectProfession(profession))
                    .m_252987_(x + 42, professionY, 156, 18)
                    .m_253136_());
            // Options start with the flag false; refreshButtons sets it from the dropdown state.
            option.f_93624_ = false;
            professionOptions.add(option);
            professionY += 18;
        }

        groupSelector = this.m_142416_(Button.m_253074_(groupText(), b -> toggleGroupDropdown())
                .m_252987_(x + 42, y + 64, 156, 20)
                .m_253136_());
        int groupY = y + 86;
        // Unassigned is always index 0 of groupOptions, so option i for i of 1 or more matches
        // getGroups().get(i - 1), which refreshButtons relies on.
        Button unassigned = this.m_142416_(Button.m_253074_(Component.m_237113_("Unassigned"), b -> selectGroup(0))
                .m_252987_(x + 42, groupY, 156, 18)
                .m_253136_());
        unassigned.f_93624_ = false;
        groupOptions.add(unassigned);
        groupY += 18;
        for (HireVillagerMenu.GroupOption group : this.f_97732_.getGroups()) {
            Button option = this.m_142416_(Button.m_253074_(Component.m_237113_(group.name()), b -> selectGroup(group.id()))
                    .m_252987_(x + 42, groupY, 156, 18)
                    .m_253136_());
            option.f_93624_ = false;
            groupOptions.add(option);
            groupY += 18;
        }

        hireButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Hire"), b -> {
            // The profession travels as its ordinal, so its meaning depends on the constant order
            // of RecruitProfession.
            ModNetwork.CHANNEL.sendToServer(new HireRecruitPacket(this.f_97732_.getVillagerId(), selected.ordinal(), selectedGroupId));
        }).m_252987_(x + 58, y + 266, 76, 20).m_253136_());
        cancelButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), b -> {
            // Both the client and its player are checked for null before the call.
            if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                this.f_96541_.f_91074_.m_6915_();
            }
        }).m_252987_(x + 140, y + 266, 56, 20).m_253136_());
        // Applies labels and visibility once all widgets exist.
        refreshButtons();
    }

    private void toggleProfessionDropdown() {
        professionDropdownOpen = !professionDropdownOpen;
        // Opening one dropdown closes the other; closing one leaves the other as it was.
        if (professionDropdownOpen) groupDropdownOpen = false;
        refreshButtons();
    }

    private void toggleGroupDropdown() {
        groupDropdownOpen = !groupDropdownOpen;
        if (groupDropdownOpen) professionDropdownOpen = false;
        refreshButtons();
    }

    private void selectProfession(RecruitProfession profession) {
        selected = profession;
        professionDropdownOpen = false;
        groupDropdownOpen = false;
        refreshButtons();
    }

    private void selectGroup(int groupId) {
        // Negative ids are clamped to 0, i.e. Unassigned.
        selectedGroupId = Math.max(0, groupId);
        groupDropdownOpen = false;
        refreshButtons();
    }

    private Component professionText() {
        return Component.m_237113_(selected.displayName() + "  ▼");
    }

    private Component groupText() {
        return Component.m_237113_("Group: " + selectedGroupName() + "  ▼");
    }

    /**
     * Looks up the selected group's name and, as a side effect, resets selectedGroupId to 0 when
     * the group is gone from the menu or not compatible with the selected profession's isCombat
     * value; e.g. after switching to a profession the chosen group does not accept, the next
     * refresh shows Unassigned.
     */
    private String selectedGroupName() {
        if (selectedGroupId == 0) return "Unassigned";
        for (HireVillagerMenu.GroupOption group : this.f_97732_.getGroups()) {
            if (group.id() == selectedGroupId && group.compatibleWith(selected.isCombat())) return group.name();
        }
        // The selected group no longer exists or does not fit the profession.
        selectedGroupId = 0;
        return "Unassigned";
    }

    private void refreshButtons() {
        // Guards calls made before the setup has created the buttons.
        if (professionSelector == null) return;
        professionSelector.m_93666_(professionText());
        // groupText runs after the profession may have changed, so an incompatible group is
        // cleared here before its label is shown.
        groupSelector.m_93666_(groupText());
        groupSelector.f_93623_ = true;
        for (Button option : professionOptions) option.f_93624_ = professionDropdownOpen;
        for (int i = 0; i < groupOptions.size(); i++) {
            if (i == 0) {
                groupOptions.get(i).f_93624_ = groupDropdownOpen;
            } else {
                // Uses the i - 1 offset for the Unassigned row at index 0; incompatible groups
                // stay hidden but keep their fixed slot, leaving a gap in the list.
                HireVillagerMenu.GroupOption group = this.f_97732_.getGroups().get(i - 1);
                groupOptions.get(i).f_93624_ = groupDropdownOpen && group.compatibleWith(selected.isCombat());
            }
        }
        // The profession selector is hidden while the group list is open, and the group selector
        // while the profession list is open, since that list overlaps it.
        professionSelector.f_93624_ = !groupDropdownOpen;
        groupSelector.f_93624_ = !professionDropdownOpen;
        // Hire and Cancel show only when both lists are closed.
        hireButton.f_93624_ = !professionDropdownOpen && !groupDropdownOpen;
        cancelButton.f_93624_ = !professionDropdownOpen && !groupDropdownOpen;
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        drawVanillaPanel(g, this.f_97735_, this.f_97736_, this.f_97726_, this.f_97727_);
        // Three inset panels frame the profession row, the group row and the details area.
        drawInsetPanel(g, this.f_97735_ + 22, this.f_97736_ + 29, 196, 30);
        drawInsetPanel(g, this.f_97735_ + 22, this.f_97736_ + 59, 196, 30);
        drawInsetPanel(g, this.f_97735_ + 22, this.f_97736_ + 94, 196, 156);
        if (professionDropdownOpen) {
            // Backing for the profession list: 18 per option plus 2, e.g. 8 options give 146; it
            // starts 2 above and 2 left of the first option and is 4 wider.
            int listHeight = PROFESSION_ORDER.size() * 18 + 2;
            drawRaisedPanel(g, this.f_97735_ + 40, this.f_97736_ + 54, 160, listHeight);
        } else if (groupDropdownOpen) {
            // The +1 counts the Unassigned row, e.g. three groups give 4 * 18 + 2 = 74; hidden
            // incompatible options still count.
            int listHeight = (this.f_97732_.getGroups().size() + 1) * 18 + 2;
            drawRaisedPanel(g, this.f_97735_ + 40, this.f_97736_ + 84, 160, listHeight);
        }
    }

    /**
     * Four nested fills, each 1 pixel inside the last, give a dark outer edge, a light line, a mid
     * line and the background fill.
     */
    private static void drawVanillaPanel(GuiGraphics g, int x, int y, int width, int height) {
        g.m_280509_(x, y, x + width, y + height, PANEL_DARK);
        g.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, PANEL_LIGHT);
        g.m_280509_(x + 2, y + 2, x + width - 2, y + height - 2, PANEL_MID);
        g.m_280509_(x + 3, y + 3, x + width - 3, y + height - 3, PANEL_BG);
    }

    /**
     * Like drawVanillaPanel but with no light line: dark edge, mid line, then background.
     */
    private static void drawInsetPanel(GuiGraphics g, int x, int y, int width, int height) {
        g.m_280509_(x, y, x + width, y + height, PANEL_DARK);
        g.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, PANEL_MID);
        g.m_280509_(x + 2, y + 2, x + width - 2, y + height - 2, PANEL_BG);
    }

    /**
     * Dark edge, a light line, then the background fill with no mid line.
     */
    private static void drawRaisedPanel(GuiGraphics g, int x, int y, int width, int height) {
        g.m_280509_(x, y, x + width, y + height, PANEL_DARK);
        g.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, PANEL_LIGHT);
        g.m_280509_(x + 2, y + 2, x + width - 2, y + height - 2, PANEL_BG);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        String titleText = "Villager for Hire";
        // Text is centred within the panel width; these positions do not add f_97735_ or f_97736_,
        // unlike the background drawing.
        int titleX = (this.f_97726_ - this.f_96547_.m_92895_(titleText)) / 2;
        g.m_280056_(this.f_96547_, titleText, titleX, 9, TEXT_DARK, false);
        // The details are skipped while a list is open because the lists are drawn over this area.
        if (!professionDropdownOpen && !groupDropdownOpen) {
            String category = selected.isCombat() ? "Combat Recruit" : "Non-combat Profession";
            int categoryX = (this.f_97726_ - this.f_96547_.m_92895_(category)) / 2;
            g.m_280056_(this.f_96547_, category, categoryX, 106, TEXT_DARK, false);
            String costText = "Cost: " + selected.emeraldCost() + " Emeralds";
            int costX = (this.f_97726_ - this.f_96547_.m_92895_(costText)) / 2;
            g.m_280056_(this.f_96547_, costText, costX, 124, TEXT_GREEN, false);
            String professionName = selected.displayName();
            int professionX = (this.f_97726_ - this.f_96547_.m_92895_(professionName)) / 2;
            g.m_280056_(this.f_96547_, professionName, professionX, 144, TEXT_DARK, false);
            // The description wraps at 174 wide with 10 between lines, starting at y 164.
            drawWrappedCentered(g, professionDescription(selected), this.f_97726_ / 2, 164, 174, 10, TEXT_DARK);
        }
    }

    private void drawWrappedCentered(GuiGraphics g, String text, int centerX, int startY, int maxWidth, int lineHeight, int color) {
        for (String line : wrapText(text, maxWidth)) {
            int lineX = centerX - this.f_96547_.m_92895_(line) / 2;
            g.m_280056_(this.f_96547_, line, lineX, startY, color, false);
            startY += lineHeight;
        }
    }

    /**
     * Builds lines greedily: each word joins the current line while the result still fits
     * maxWidth, otherwise the line is closed and the word starts a new one. A single word wider
     * than maxWidth still gets its own line unbroken, and an empty text gives no lines because its
     * one empty word leaves current empty.
     */
    private List<String> wrapText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String word : text.split(" ")) {
            String next = current.isEmpty() ? word : current + " " + word;
            if (this.f_96547_.m_92895_(next) <= maxWidth) {
                current.setLength(0);
                current.append(next);
            } else {
                if (!current.isEmpty()) lines.add(current.toString());
                current.setLength(0);
                current.append(word);
            }
        }
        if (!current.isEmpty()) lines.add(current.toString());
        return lines;
    }

    private String professionDescription(RecruitProfession profession) {
        // A switch expression over the enum with no default, so every RecruitProfession constant,
        // including the legacy ones not in PROFESSION_ORDER, needs a case here or the code will
        // not compile.
        return switch (profession) {
            case FARMER -> "Harvests, replants and maintains configured crop areas.";
            case ANIMAL_FARMER -> "Feeds, breeds and handles configured Animal Pens.";
            case LUMBERJACK -> "Cuts configured trees, replants saplings and clears growth space.";
            case MINER -> "Excavates Mining Areas, follows ore veins and maintains safe lighting.";
            case FISHERMAN -> "Fishes from configured safe shorelines.";
            case COOK -> "Runs Kitchen furnaces and balances food production.";
            case COURIER -> "Trades configured Storage resources with Villagers and returns earned Emeralds.";
            case GUARD -> "Starts as Recruit. Rank up into Crossbowman, Archer or Footman as levels increase.";
            case VANGUARD -> "Legacy combat profession; existing saves migrate into the Recruit class tree.";
            case ARCHER -> "Legacy combat profession; existing saves migrate into the Recruit class tree.";
            case CROSSBOWMAN -> "Legacy combat profession; existing saves migrate into the Recruit class tree.";
        };
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        m_280072_(g, mouseX, mouseY);
    }
}
