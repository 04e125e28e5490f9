/*
 * Client container screen for editing an existing faction. It has a name field, two colour tiles
 * that each open an 8-column palette popup, a banner preview and a population upgrade button.
 * Colour picks stay local in selectedFactionColor and selectedUnitColor until Save sends the
 * trimmed name and both colours in one packet. If the menu holds a replacement banner, Save also
 * sends a banner packet. Left clicks go first to an open palette, then to the two tiles, and any
 * other left click closes the palettes before passing on. Palettes are drawn last at a raised
 * depth, and tooltips are skipped while one is open.
 */
package com.nortavex.client.screen;

import com.nortavex.menu.FactionManageMenu;
import com.nortavex.network.FactionDataPacket;
import com.nortavex.network.ModNetwork;
import com.nortavex.network.RequestFactionDataPacket;
import com.nortavex.network.SetFactionBannerPacket;
import com.nortavex.network.UpdateFactionSettingsPacket;
import com.nortavex.network.UpgradeFactionMemberLimitPacket;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class FactionManageScreen extends AbstractContainerScreen<FactionManageMenu> {
    /**
     * Opaque ARGB text colours: LABEL is used for captions and VALUE for the population line.
     */
    private static final int LABEL = 0xFF404040;
    private static final int VALUE = 0xFF202020;

    /**
     * Banner preview rectangle in window-local pixels, offset by the window origin when drawn.
     */
    private static final int PREVIEW_X = 14;
    private static final int PREVIEW_Y = 34;
    private static final int PREVIEW_W = 54;
    private static final int PREVIEW_H = 78;

    /**
     * Window-local x of the two 18x18 colour tiles, which share COLOR_Y; each palette opens 20 px
     * below COLOR_Y.
     */
    private static final int FACTION_COLOR_X = 151;
    private static final int UNIT_COLOR_X = 232;
    private static final int COLOR_Y = 65;
    private static final int PALETTE_W = 110;
    private static final int PALETTE_H = 34;
    /**
     * Depth offset pushed only while a palette is drawn, so the popup sits in front of the window
     * contents drawn earlier in the frame.
     */
    private static final int PALETTE_Z = 350;

    private EditBox nameBox;
    private Button upgradeButton;
    private boolean factionPaletteOpen;
    private boolean unitPaletteOpen;
    /**
     * Working colour choices, seeded from the menu and changed only by palette clicks; no packet
     * is sent for them until Save.
     */
    private int selectedFactionColor;
    private int selectedUnitColor;
    /**
     * Fallback for the preview when the menu has no replacement stack; Save replaces it with a
     * one-item copy of the replacement.
     */
    private ItemStack currentBanner;

    public FactionManageScreen(FactionManageMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Window is 266x292; the label pass draws "Inventory" at f_97730_/f_97731_ (52, 194) and
        // centres its own heading.
        this.f_97726_ = 266;
        this.f_97727_ = 292;
        this.f_97728_ = 0;
        this.f_97729_ = 7;
        this.f_97730_ = 52;
        this.f_97731_ = 194;
        this.selectedFactionColor = menu.getFactionColor();
        this.selectedUnitColor = menu.getUnitColor();
        this.currentBanner = menu.getCurrentBanner();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int x = this.f_97735_;
        int y = this.f_97736_;

        // Name field is 164 px wide, capped at 32 characters and prefilled with the menu's current
        // name.
        this.nameBox = new EditBox(this.f_96547_, x + 85, y + 43, 164, 18, Component.m_237113_("Faction Name"));
        this.nameBox.m_94199_(32);
        this.nameBox.m_94144_(this.f_97732_.getFactionName());
        this.m_142416_(this.nameBox);

        // The label embeds the menu's upgrade size, and the press sends an empty packet. The state
        // is refreshed right away so the button starts disabled when the limit is already at its
        // maximum.
        this.upgradeButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Increase Population +"
                        + this.f_97732_.getMemberUpgradeSize()), button ->
                        ModNetwork.CHANNEL.sendToServer(new UpgradeFactionMemberLimitPacket()))
                .m_252987_(x + 85, y + 105, 164, 20)
                .m_253136_());
        this.refreshUpgradeButton();

        this.m_142416_(Button.m_253074_(Component.m_237113_("Save"), button -> this.saveChanges())
                .m_252987_(x + 14, y + 150, 112, 20)
                .m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Back"), button -> this.returnToFaction())
                .m_252987_(x + 140, y + 150, 112, 20)
                .m_253136_());
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // The field is only set once widget setup has run, hence the null guard.
        if (this.nameBox != null) {
            this.nameBox.m_94120_();
        }
        // Re-evaluated on every call so the button follows menu limit changes, for example
        // re-disabling after an upgrade reaches the maximum.
        this.refreshUpgradeButton();
    }

    private void refreshUpgradeButton() {
        if (this.upgradeButton != null) {
            // Active only while the limit is below the maximum: limit 9 of 10 is active, limit 10
            // of 10 is disabled.
            this.upgradeButton.f_93623_ = this.f_97732_.getMemberLimit() < this.f_97732_.getMaxMemberLimit();
        }
    }

    private void saveChanges() {
        if (this.nameBox == null) {
            return;
        }
        String name = this.nameBox.m_94155_().trim();
        // Names under 3 characters after trimming are dropped silently: "  ab " becomes "ab"
        // (length 2) and nothing is sent, including no banner packet.
        if (name.length() < 3) {
            return;
        }

        ModNetwork.CHANNEL.sendToServer(new UpdateFactionSettingsPacket(name, this.selectedFactionColor, this.selectedUnitColor));

        // The local banner becomes a single-item copy so the preview keeps showing it; the banner
        // packet itself carries no fields.
        ItemStack replacement = this.f_97732_.getReplacementBannerStack();
        if (!replacement.m_41619_()) {
            this.currentBanner = replacement.m_41777_();
            this.currentBanner.m_41764_(1);
            ModNetwork.CHANNEL.sendToServer(new SetFactionBannerPacket());
        }
    }

    private void returnToFaction() {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) {
            return;
        }
        // Calls m_6915_ on the local player first, then asks the server for this player's own
        // faction data view.
        this.f_96541_.f_91074_.m_6915_();
        ModNetwork.CHANNEL.sendToServer(new RequestFactionDataPacket(FactionDataPacket.OpenTarget.OWN));
    }

    private boolean overFactionColor(double mouseX, double mouseY) {
        return overColorTile(mouseX, mouseY, this.f_97735_ + FACTION_COLOR_X, this.f_97736_ + COLOR_Y);
    }

    private boolean overUnitColor(double mouseX, double mouseY) {
        return overColorTile(mouseX, mouseY, this.f_97735_ + UNIT_COLOR_X, this.f_97736_ + COLOR_Y);
    }

    private static boolean overColorTile(double mouseX, double mouseY, int x, int y) {
        // Half-open 18x18 box: a tile at x=151 covers mouse x 151 through 169.999 but not 170.
        return mouseX >= x && mouseX < x + 18
                && mouseY >= y && mouseY < y + 18;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Order matters: palette tiles must win over the colour tiles they overlap, and a tile
        // click toggles its own palette and closes the other.
        if (button == 0) {
            if (this.factionPaletteOpen && this.handlePaletteClick(mouseX, mouseY, true)) {
                return true;
            }
            if (this.unitPaletteOpen && this.handlePaletteClick(mouseX, mouseY, false)) {
                return true;
            }
            if (this.overFactionColor(mouseX, mouseY)) {
                this.factionPaletteOpen = !this.factionPaletteOpen;
                this.unitPaletteOpen = false;
                return true;
            }
            if (this.overUnitColor(mouseX, mouseY)) {
                this.unitPaletteOpen = !this.unitPaletteOpen;
                this.factionPaletteOpen = false;
                return true;
            }
            // A left click anywhere else closes both palettes but still falls through to the
            // superclass so widgets and slots receive it.
            if (this.factionPaletteOpen || this.unitPaletteOpen) {
                this.factionPaletteOpen = false;
                this.unitPaletteOpen = false;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    private boolean handlePaletteClick(double mouseX, double mouseY, boolean factionPalette) {
        int paletteX = this.paletteX(factionPalette);
        int paletteY = this.paletteY();
        // Index i maps to column i%8 and row i/8, with 11 px tiles on a 13 px pitch. For example,
        // i=10 gives col 2, row 1 and a tile at (paletteX+29, paletteY+16). PALETTE_H fits two
        // rows (3+13+11 = 27 px).
        for (int i = 0; i < FactionCreationScreen.FACTION_COLORS.length; i++) {
            int col = i % 8;
            int row = i / 8;
            int tileX = paletteX + 3 + col * 13;
            int tileY = paletteY + 3 + row * 13;
            if (mouseX >= tileX && mouseX < tileX + 11 && mouseY >= tileY && mouseY < tileY + 11) {
                if (factionPalette) {
                    this.selectedFactionColor = FactionCreationScreen.FACTION_COLORS[i];
                    this.factionPaletteOpen = false;
                } else {
                    this.selectedUnitColor = FactionCreationScreen.FACTION_COLORS[i];
                    this.unitPaletteOpen = false;
                }
                return true;
            }
        }
        // A click inside the palette but between tiles returns true, swallowing the click and
        // keeping the palette open; outside it returns false.
        return mouseX >= paletteX && mouseX < paletteX + PALETTE_W && mouseY >= paletteY && mouseY < paletteY + PALETTE_H;
    }

    private int paletteX(boolean factionPalette) {
        int tileX = factionPalette ? FACTION_COLOR_X : UNIT_COLOR_X;
        // Centres the popup under the tile (tile centre is tileX+9), then clamps it to [8,
        // 266-8-110 = 148]. The faction palette gives 151+9-55 = 105 and is unchanged. The unit
        // palette gives 232+9-55 = 186, clamped to 148.
        int desiredLocalX = tileX + 9 - PALETTE_W / 2;
        int localX = Math.max(8, Math.min(this.f_97726_ - 8 - PALETTE_W, desiredLocalX));
        return this.f_97735_ + localX;
    }

    private int paletteY() {
        return this.f_97736_ + COLOR_Y + 20;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Order: m_280273_ first, then the superclass draws widgets and slots, then the palettes
        // on top, then tooltips. m_280072_ runs last.
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (this.factionPaletteOpen) {
            this.drawPalette(graphics, true);
        }
        if (this.unitPaletteOpen) {
            this.drawPalette(graphics, false);
        }
        if (!this.factionPaletteOpen && !this.unitPaletteOpen) {
            this.renderUpgradeTooltip(graphics, mouseX, mouseY);
            this.renderColorTooltip(graphics, mouseX, mouseY);
        }
        this.m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = this.f_97735_;
        int y = this.f_97736_;
        FactionCreationScreen.drawWindow(graphics, x, y, this.f_97726_, this.f_97727_);
        FactionListScreen.drawSeparator(graphics, x + 8, y + 22, x + this.f_97726_ - 8);

        // The preview prefers the replacement banner over the stored one, so it changes as soon as
        // a banner is placed in the menu.
        FactionListScreen.drawBannerPattern(graphics, this.previewBanner(), x + PREVIEW_X, y + PREVIEW_Y, PREVIEW_W, PREVIEW_H);
        drawColorIcon(graphics, x + FACTION_COLOR_X, y + COLOR_Y, this.selectedFactionColor);
        drawColorIcon(graphics, x + UNIT_COLOR_X, y + COLOR_Y, this.selectedUnitColor);

        FactionListScreen.drawSeparator(graphics, x + 8, y + 141, x + this.f_97726_ - 8);
        FactionListScreen.drawSeparator(graphics, x + 8, y + 181, x + this.f_97726_ - 8);
        for (Slot slot : this.f_97732_.f_38839_) {
            // Each slot background is drawn one pixel up and left of the slot's own position.
            FactionCreationScreen.drawSlot(graphics, x + slot.f_40220_ - 1, y + slot.f_40221_ - 1);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        String heading = "Manage Faction";
        // Heading is centred by subtracting its font width from the window width; all positions
        // here are window-local, unlike the +x/+y widget positions.
        graphics.m_280056_(this.f_96547_, heading, (this.f_97726_ - this.f_96547_.m_92895_(heading)) / 2, 7, LABEL, false);
        graphics.m_280056_(this.f_96547_, "Faction Name", 85, 31, LABEL, false);
        graphics.m_280056_(this.f_96547_, "Faction Color", 85, 70, LABEL, false);
        graphics.m_280056_(this.f_96547_, "Unit Color", 174, 70, LABEL, false);
        graphics.m_280056_(this.f_96547_, "Population: " + this.f_97732_.getPopulation() + " / " + this.f_97732_.getMemberLimit(), 85, 92, VALUE, false);
        graphics.m_280056_(this.f_96547_, "Inventory", this.f_97730_, this.f_97731_, LABEL, false);
    }

    private ItemStack previewBanner() {
        ItemStack replacement = this.f_97732_.getReplacementBannerStack();
        // The copy's count is forced to 1 so the displayed stack never reflects how many banners
        // were inserted.
        if (replacement != null && !replacement.m_41619_()) {
            ItemStack preview = replacement.m_41777_();
            preview.m_41764_(1);
            return preview;
        }
        return this.currentBanner;
    }

    private static void drawColorIcon(GuiGraphics graphics, int x, int y, int color) {
        FactionCreationScreen.drawSlot(graphics, x, y);
        // The mask keeps only the RGB bits and forces full alpha, since & binds before |:
        // 0x00AA3311 becomes 0xFFAA3311.
        graphics.m_280509_(x + 3, y + 3, x + 15, y + 15, 0xFF000000 | color & 0x00FFFFFF);
    }

    private void drawPalette(GuiGraphics graphics, boolean factionPalette) {
        int paletteX = this.paletteX(factionPalette);
        int paletteY = this.paletteY();
        // Push/pop brackets the depth translate so it does not leak into later drawing.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0F, 0.0F, PALETTE_Z);
        FactionCreationScreen.drawWindow(graphics, paletteX, paletteY, PALETTE_W, PALETTE_H);
        int selected = factionPalette ? this.selectedFactionColor : this.selectedUnitColor;
        for (int i = 0; i < FactionCreationScreen.FACTION_COLORS.length; i++) {
            int col = i % 8;
            int row = i / 8;
            int x = paletteX + 3 + col * 13;
            int y = paletteY + 3 + row * 13;
            // Highlights the tile whose raw palette value equals the current selection for that
            // palette.
            drawMiniTile(graphics, x, y, 0xFF000000 | FactionCreationScreen.FACTION_COLORS[i], FactionCreationScreen.FACTION_COLORS[i] == selected);
        }
        graphics.m_280168_().m_85849_();
    }

    private static void drawMiniTile(GuiGraphics graphics, int x, int y, int color, boolean selected) {
        // A white (selected) or grey 11x11 border with the colour filling the inner 9x9.
        graphics.m_280509_(x, y, x + 11, y + 11, selected ? 0xFFFFFFFF : 0xFF575757);
        graphics.m_280509_(x + 1, y + 1, x + 10, y + 10, color);
    }

    private void renderUpgradeTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (this.upgradeButton == null) {
            return;
        }
        // Hover test against the button's own bounds; the text depends on whether the limit has
        // reached the maximum, matching the button's enabled rule.
        if (mouseX >= this.upgradeButton.m_252754_()
                && mouseX < this.upgradeButton.m_252754_() + this.upgradeButton.m_5711_()
                && mouseY >= this.upgradeButton.m_252907_()
                && mouseY < this.upgradeButton.m_252907_() + this.upgradeButton.m_93694_()) {
            if (this.f_97732_.getMemberLimit() >= this.f_97732_.getMaxMemberLimit()) {
                graphics.m_280557_(this.f_96547_, Component.m_237113_("Maximum population reached.")
                        .m_130940_(ChatFormatting.GRAY), mouseX, mouseY);
                return;
            }
            graphics.m_280557_(this.f_96547_, Component.m_237113_("Cost: " + this.f_97732_.getMemberUpgradeEmeraldCost()
                    + " Emerald(s)").m_130940_(ChatFormatting.GREEN), mouseX, mouseY);
            return;
        }
    }

    private void renderColorTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (this.overFactionColor(mouseX, mouseY)) {
            graphics.m_280557_(this.f_96547_, Component.m_237113_("Select Faction Color"), mouseX, mouseY);
        } else if (this.overUnitColor(mouseX, mouseY)) {
            graphics.m_280557_(this.f_96547_, Component.m_237113_("Select Unit Color"), mouseX, mouseY);
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While the name box has focus, every key except code 256 goes to it. The result is true
        // if the box handled the key or m_94204_ reports true, so typed keys do not reach the
        // container's own key handling.
        if (this.nameBox != null && this.nameBox.m_93696_() && keyCode != 256) {
            return this.nameBox.m_7933_(keyCode, scanCode, modifiers) || this.nameBox.m_94204_();
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Returns false unconditionally instead of the superclass value.
     */
    public boolean m_7043_() {
        return false;
    }
}
