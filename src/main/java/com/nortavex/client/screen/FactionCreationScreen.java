/*
 * Drives a faction-creation screen with a name box, two colour swatches that open a shared
 * 16-colour palette, Create and Cancel buttons, and the menu's slots drawn below a divider. Clicks
 * move activePalette between 0, 1 and 2, and a click on a palette tile stores that colour as the
 * faction or unit choice and closes the palette. Each tick refreshButtons decides whether Create
 * is enabled and visible. createFaction sends the trimmed name, both colours and the limit 50 to
 * the server, and the same 50 sets the displayed cost.
 */
package com.nortavex.client.screen;

import com.nortavex.menu.FactionCreationMenu;
import com.nortavex.network.CreateFactionPacket;
import com.nortavex.network.ModNetwork;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class FactionCreationScreen extends AbstractContainerScreen<FactionCreationMenu> {
    private static final int FRAME_DARK = 0xFF373737;
    private static final int FRAME_MID = 0xFF8B8B8B;
    private static final int FRAME_LIGHT = 0xFFC6C6C6;
    private static final int PANEL_LIGHT = 0xFFF5F5F5;
    private static final int LABEL = 0xFF404040;
    private static final int COST = 0xFF17893A;
    /**
     * Both the constructor and m_7856_ assign this to f_97727_, and DIVIDER_Y and f_97731_ are
     * derived from it, so changing it moves the whole lower section.
     */
    private static final int GUI_HEIGHT = 270;
    /**
     * 270 - 106 = 164, four pixels above f_97731_ (270 - 102 = 168), so the divider sits just over
     * the text drawn there.
     */
    private static final int DIVIDER_Y = GUI_HEIGHT - 106;
    /**
     * The swatch drawing, the label (+4) and the isOverColorPanel hit test all read these Y
     * offsets, so a swatch moves by changing only the constant.
     */
    private static final int FACTION_COLOR_Y = 57;
    private static final int UNIT_COLOR_Y = 79;
    /**
     * The 16 entries are plain RGB with no alpha byte, and the palette lays them out 8 per row in
     * 2 rows.
     */
    static final int[] FACTION_COLORS = {
            0xF9FFFE, 0xF9801D, 0xC74EBD, 0x3AB3DA, 0xFED83D,
            0x80C71F, 0xF38BAA, 0x474F52, 0x9D9D97, 0x169C9C,
            0x8932B8, 0x3C44AA, 0x835432, 0x5E7C16, 0xB02E26, 0x1D1D21
    };
    /**
     * This is static, so it is shared by every instance. m_181908_ copies the box text into it and
     * m_7856_ puts it back, so the typed name survives the screen being rebuilt or reopened.
     */
    private static String rememberedName = "";

    private EditBox nameBox;
    private Button createButton;
    // 0 = no palette open, 1 = faction color palette, 2 = unit color palette
    private int activePalette;
    /**
     * 0xFED83D equals FACTION_COLORS[4], so that tile shows as selected until the player picks
     * another. A value not in the array would highlight no tile.
     */
    private int selectedFactionColor = 0xFED83D;
    private int selectedUnitColor = 0xFED83D;

    public FactionCreationScreen(FactionCreationMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = 176;
        f_97727_ = GUI_HEIGHT;
        f_97728_ = 8;
        f_97729_ = 6;
        f_97730_ = 8;
        f_97731_ = GUI_HEIGHT - 102;
    }

    @Override
    protected void m_7856_() {
        // These are set again before super.m_7856_(), and f_97735_/f_97736_ are read only after
        // that call, so the widgets are placed from the position computed with this height.
        f_97727_ = GUI_HEIGHT;
        f_97731_ = f_97727_ - 102;
        super.m_7856_();
        int x = f_97735_;
        int y = f_97736_;
        nameBox = new EditBox(f_96547_, x + 67, y + 34, 101, 18, Component.m_237113_("Faction Name"));
        nameBox.m_94199_(32);
        nameBox.m_94144_(rememberedName);
        m_142416_(nameBox);
        // The button is kept in a field so refreshButtons can change its f_93623_ and f_93624_
        // later.
        createButton = m_142416_(Button.m_253074_(Component.m_237113_("Create"), button -> createFaction())
                .m_252987_(x + 67, y + 112, 101, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), button -> {
            // If f_96541_ or its f_91074_ is null, Cancel does nothing.
            if (f_96541_ != null && f_96541_.f_91074_ != null) {
                f_96541_.f_91074_.m_6915_();
            }
        }).m_252987_(x + 67, y + 136, 101, 20).m_253136_());
        // This runs once before the first tick, so a remembered name like "ab" leaves Create
        // disabled right away.
        refreshButtons();
    }

    private void createFaction() {
        String name = nameBox == null ? "" : nameBox.m_94155_().trim();
        // The 50 is the same limit passed to creationCostForLimit for the cost label. The name is
        // not checked here because only the Create button calls this.
        ModNetwork.CHANNEL.sendToServer(new CreateFactionPacket(name, selectedFactionColor, selectedUnitColor, 50));
    }

    private void refreshButtons() {
        if (createButton != null) {
            String name = nameBox == null ? "" : nameBox.m_94155_().trim();
            // Example: "  ab " trims to "ab", which has length 2, so Create stays disabled even
            // with a banner in the menu.
            createButton.f_93623_ = name.length() >= 3
                    && !f_97732_.getBannerStack().m_41619_();
            // Create is hidden while a palette is open, because the palette (y+100 to y+134)
            // covers the button's rows (y+112 to y+132).
            createButton.f_93624_ = activePalette == 0;
        }
    }

    /**
     * Right and bottom edges are exclusive, so the faction swatch covers rows y+57 to y+74, the
     * same 24x18 rectangle drawColorSwatch fills.
     */
    private boolean isOverColorPanel(double mouseX, double mouseY, int localY) {
        int x = f_97735_ + 144;
        int y = f_97736_ + localY;
        return mouseX >= x && mouseX < x + 24 && mouseY >= y && mouseY < y + 18;
    }

    @Override
    protected void m_181908_() {
        // The name is copied and the button state rechecked once per call, so the Create state
        // follows typing with at most one tick of delay.
        super.m_181908_();
        if (nameBox != null) {
            nameBox.m_94120_();
            rememberedName = nameBox.m_94155_();
        }
        refreshButtons();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While the name box has focus it takes every key except escape (256), so letters bound to
        // the inventory key are typed instead of closing the screen.
        if (keyCode != 256 && nameBox != null
                && (nameBox.m_7933_(keyCode, scanCode, modifiers) || nameBox.m_94204_())) {
            return true;
        }
        // Escape reaches here, and so does any other key the box neither handled nor claimed
        // through m_94204_().
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 is handled here; other buttons go straight to super.
        if (button == 0) {
            if (activePalette != 0) {
                int paletteX = f_97735_ + 67;
                int paletteY = f_97736_ + 103;
                for (int i = 0; i < FACTION_COLORS.length; i++) {
                    // This repeats the drawPalette geometry: origin at x+67, y+103, a 13-pixel
                    // step and 11-pixel tiles. For i = 9, col 1 and row 1 give a tile at x+80,
                    // y+116, and clicks on the 2-pixel gaps match no tile.
                    int col = i % 8;
                    int row = i / 8;
                    int tileX = paletteX + col * 13;
                    int tileY = paletteY + row * 13;
                    if (mouseX >= tileX && mouseX < tileX + 11 && mouseY >= tileY && mouseY < tileY + 11) {
                        if (activePalette == 1) {
                            selectedFactionColor = FACTION_COLORS[i];
                        } else {
                            selectedUnitColor = FACTION_COLORS[i];
                        }
                        activePalette = 0;
                        return true;
                    }
                }
                boolean overFaction = isOverColorPanel(mouseX, mouseY, FACTION_COLOR_Y);
                boolean overUnit = isOverColorPanel(mouseX, mouseY, UNIT_COLOR_Y);
                // A click outside the tiles and both swatches closes the palette and still falls
                // through to super. A click on a swatch is left to the toggles below.
                if (!overFaction && !overUnit) {
                    activePalette = 0;
                }
            }
            if (isOverColorPanel(mouseX, mouseY, FACTION_COLOR_Y)) {
                // The faction swatch closes an open faction palette. It switches an open unit
                // palette to the faction one, or opens it when none is open.
                activePalette = activePalette == 1 ? 0 : 1;
                return true;
            }
            if (isOverColorPanel(mouseX, mouseY, UNIT_COLOR_Y)) {
                activePalette = activePalette == 2 ? 0 : 2;
                return true;
            }
        }
        // Clicks that hit no swatch or tile, including one that just closed the palette, reach
        // super, so the name box and buttons still get them.
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = f_97735_;
        int y = f_97736_;
        drawWindow(graphics, x, y, f_97726_, f_97727_);

        graphics.m_280509_(x + 7, y + 18, x + f_97726_ - 7, y + 19, FRAME_MID);
        graphics.m_280509_(x + 7, y + 19, x + f_97726_ - 7, y + 20, 0xFFFFFFFF);

        // The border is 50x68 and the banner is drawn one pixel inside it at 48x66, so the pattern
        // fills exactly its interior.
        drawBorderOnly(graphics, x + 7, y + 25, 50, 68);
        ItemStack banner = f_97732_.getBannerStack();
        FactionListScreen.drawBannerPattern(graphics, banner, x + 8, y + 26, 48, 66);

        drawColorSwatch(graphics, x + 144, y + FACTION_COLOR_Y, 24, 18, selectedFactionColor);
        drawColorSwatch(graphics, x + 144, y + UNIT_COLOR_Y, 24, 18, selectedUnitColor);

        graphics.m_280509_(x + 7, y + DIVIDER_Y, x + f_97726_ - 7, y + DIVIDER_Y + 1, FRAME_MID);
        graphics.m_280509_(x + 7, y + DIVIDER_Y + 1, x + f_97726_ - 7, y + DIVIDER_Y + 2, 0xFFFFFFFF);

        for (Slot slot : f_97732_.f_38839_) {
            // Each 18x18 frame starts one pixel up and left of the slot position, so it surrounds
            // the slot.
            drawSlot(graphics, x + slot.f_40220_ - 1, y + slot.f_40221_ - 1);
        }
    }

    private void drawPalette(GuiGraphics graphics) {
        int paletteX = f_97735_ + 64;
        int paletteY = f_97736_ + 100;
        // The tiles start three pixels inside this window, matching its 3-pixel frame. The last
        // column ends at x+169, three pixels before the right edge at x+172.
        drawWindow(graphics, paletteX, paletteY, 108, 34);
        // The highlight is an exact value match, so a selected colour outside FACTION_COLORS
        // highlights no tile.
        int selected = activePalette == 2 ? selectedUnitColor : selectedFactionColor;
        for (int i = 0; i < FACTION_COLORS.length; i++) {
            int col = i % 8;
            int row = i / 8;
            int x = f_97735_ + 67 + col * 13;
            int y = f_97736_ + 103 + row * 13;
            // Palette entries have no alpha byte, so 0xFF000000 is ORed in to draw them opaque, as
            // drawColorSwatch does.
            drawMiniTile(graphics, x, y, 0xFF000000 | FACTION_COLORS[i], FACTION_COLORS[i] == selected);
        }
    }

    private static void drawMiniTile(GuiGraphics graphics, int x, int y, int color, boolean selected) {
        // An 11x11 frame, white when selected and grey otherwise, leaves a one-pixel ring around
        // the 9x9 colour fill.
        graphics.m_280509_(x, y, x + 11, y + 11, selected ? 0xFFFFFFFF : 0xFF575757);
        graphics.m_280509_(x + 1, y + 1, x + 10, y + 10, color);
    }

    /**
     * Four fills, each inset one pixel, leave rings of dark, white and mid around a light
     * interior. FactionHubScreen.drawPanel reuses this for the other screens.
     */
    static void drawWindow(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.m_280509_(x, y, x + width, y + height, FRAME_DARK);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, 0xFFFFFFFF);
        graphics.m_280509_(x + 2, y + 2, x + width - 2, y + height - 2, FRAME_MID);
        graphics.m_280509_(x + 3, y + 3, x + width - 3, y + height - 3, FRAME_LIGHT);
    }

    /**
     * Only the four one-pixel edges are drawn, leaving the interior for the banner or swatch
     * colour.
     */
    private static void drawBorderOnly(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.m_280509_(x, y, x + width, y + 1, FRAME_DARK);
        graphics.m_280509_(x, y + height - 1, x + width, y + height, FRAME_DARK);
        graphics.m_280509_(x, y, x + 1, y + height, FRAME_DARK);
        graphics.m_280509_(x + width - 1, y, x + width, y + height, FRAME_DARK);
    }

    private static void drawColorSwatch(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        drawBorderOnly(graphics, x, y, width, height);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000 | color);
    }

    /**
     * The white fill is offset by one pixel toward the bottom right and then mostly covered. The
     * result is a dark top and left edge, a white bottom and right edge, a mid inner ring and a
     * light centre.
     */
    static void drawInset(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.m_280509_(x, y, x + width, y + height, FRAME_DARK);
        graphics.m_280509_(x + 1, y + 1, x + width, y + height, 0xFFFFFFFF);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, FRAME_MID);
        graphics.m_280509_(x + 2, y + 2, x + width - 1, y + height - 1, PANEL_LIGHT);
    }

    static void drawSlot(GuiGraphics graphics, int x, int y) {
        // This uses the same layering as drawInset, but with a mid outer edge over a fixed 18x18
        // area.
        graphics.m_280509_(x, y, x + 18, y + 18, FRAME_MID);
        graphics.m_280509_(x + 1, y + 1, x + 18, y + 18, 0xFFFFFFFF);
        graphics.m_280509_(x + 1, y + 1, x + 17, y + 17, FRAME_MID);
        graphics.m_280509_(x + 2, y + 2, x + 17, y + 17, PANEL_LIGHT);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(f_96547_, Component.m_237113_("Faction Creation").m_130940_(ChatFormatting.BOLD), 8, 6, LABEL, false);
        // Positions here are relative to the panel, with no f_97735_/f_97736_ added. For example,
        // this label at 67,24 sits above the name box at x+67, y+34.
        graphics.m_280056_(f_96547_, "Faction Name", 67, 24, LABEL, false);
        graphics.m_280056_(f_96547_, "Faction Color", 67, FACTION_COLOR_Y + 4, LABEL, false);
        graphics.m_280056_(f_96547_, "Unit Color", 67, UNIT_COLOR_Y + 4, LABEL, false);
        int emeraldCost = f_97732_.creationCostForLimit(50);
        graphics.m_280056_(f_96547_, "Cost: " + emeraldCost + " Emeralds", 67, UNIT_COLOR_Y + 22, COST, false);
        // f_169604_ is drawn at f_97730_, f_97731_, which is (8, 168) from the constructor and
        // m_7856_.
        graphics.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, LABEL, false);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (activePalette != 0) {
            // The palette is drawn after super.m_88315_, so it covers the widgets and slots below
            // it. m_280072_ runs last, after everything else.
            drawPalette(graphics);
        }
        m_280072_(graphics, mouseX, mouseY);
    }
}
