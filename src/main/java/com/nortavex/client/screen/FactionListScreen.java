/*
 * Shows a searchable, scrollable list of factions taken from a FactionDataPacket and lets the
 * player pick one and send a JoinFactionPacket to the server. The search text filters the packet's
 * list on every render, click and scroll, so the filtered list is rebuilt each time rather than
 * stored. Selection is held as a faction UUID and the scroll position as the index of the first
 * visible row, and both are re-checked against the current filter. The join button, its tooltip
 * and joinSelected all test the same three conditions: a selection, no current faction, and room
 * below the member limit. The banner and separator helpers are static and non-private so other
 * screens can draw banners the same way.
 */
package com.nortavex.client.screen;

import com.mojang.datafixers.util.Pair;
import com.nortavex.network.FactionDataPacket;
import com.nortavex.network.JoinFactionPacket;
import com.nortavex.network.ModNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.blockentity.BannerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BannerPattern;

public final class FactionListScreen extends Screen {
    private static final int WIDTH = 236;
    private static final int HEIGHT = 356;
    private static final int LIST_X = 10;
    private static final int LIST_Y = 52;
    private static final int LIST_W = 216;
    private static final int LIST_H = 264;
    private static final int ROW_HEIGHT = 36;
    private static final int VISIBLE_ROWS = 7;

    /**
     * Shared by every instance and every banner draw, fetched once on first use and never
     * refreshed.
     */
    private static ModelPart patternFlagModel;

    private final FactionDataPacket data;
    private EditBox searchBox;
    private Button joinButton;
    private UUID selectedFactionId;
    /**
     * Index into the filtered list of the top visible row; clamped to 0..filtered.size() - 7.
     */
    private int firstVisible;

    public FactionListScreen(FactionDataPacket data, int page) {
        super(Component.m_237113_("List of Factions"));
        this.data = data;
        // Page 2 gives 14; an index past the end is pulled back by clampScroll when the widgets
        // are built.
        this.firstVisible = Math.max(0, page * VISIBLE_ROWS);
    }

    @Override
    protected void m_7856_() {
        int x = (this.f_96543_ - WIDTH) / 2;
        int y = (this.f_96544_ - HEIGHT) / 2;
        this.searchBox = new EditBox(this.f_96547_, x + 12, y + 27, 212, 18, Component.m_237113_("Search Factions"));
        this.searchBox.m_94199_(32);
        this.searchBox.m_257771_(Component.m_237113_("Search...").m_130940_(ChatFormatting.DARK_GRAY));
        // Any text change returns to the top and drops a selection the new filter hides, so the
        // join button never acts on a row the player can no longer see.
        this.searchBox.m_94151_(value -> {
            this.firstVisible = 0;
            if (this.selectedFactionId != null && this.findFilteredIndex(this.selectedFactionId) < 0) {
                this.selectedFactionId = null;
            }
            this.updateJoinButton();
        });
        this.m_142416_(this.searchBox);
        // The join button's position and 102x20 size are repeated in renderJoinTooltip's hit test
        // and must change together.
        this.joinButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Join"), button -> this.joinSelected())
                .m_252987_(x + 10, y + HEIGHT - 30, 102, 20)
                .m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Back"), button -> {
                    if (this.f_96541_ != null) {
                        this.f_96541_.m_91152_(new FactionHubScreen(this.data));
                    }
                })
                .m_252987_(x + 124, y + HEIGHT - 30, 102, 20)
                .m_253136_());
        this.clampScroll();
        this.updateJoinButton();
    }

    private void joinSelected() {
        // Repeats the checks behind the button's state, so a click that arrives while the data
        // disallows it sends nothing.
        if (this.selectedFactionId == null || this.data.playerFactionId() != null) {
            return;
        }
        FactionDataPacket.Entry selected = this.findFaction(this.selectedFactionId);
        // The entry is looked up in the full list, not the filtered one, so a selection is
        // resolved whatever the search text.
        if (selected != null && selected.memberCount() < selected.memberLimit()) {
            ModNetwork.CHANNEL.sendToServer(new JoinFactionPacket(this.selectedFactionId));
        }
    }

    private void updateJoinButton() {
        if (this.joinButton == null) {
            return;
        }
        FactionDataPacket.Entry selected = this.findFaction(this.selectedFactionId);
        // Null selection, null joinButton before the widgets exist, and a full faction all leave
        // the flag false.
        this.joinButton.f_93623_ = selected != null
                && this.data.playerFactionId() == null
                && selected.memberCount() < selected.memberLimit();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int x = (this.f_96543_ - WIDTH) / 2;
        int y = (this.f_96544_ - HEIGHT) / 2;
        FactionHubScreen.drawPanel(graphics, x, y, WIDTH, HEIGHT);
        this.drawCenteredNoShadow(graphics, "List of Factions", x + WIDTH / 2, y + 8, 0xFF404040);
        FactionListScreen.drawSeparator(graphics, x + 8, y + 21, x + WIDTH - 8);
        // The list is drawn before the super call so the search box and buttons paint over it, and
        // the tooltip comes last so it sits on top of everything.
        this.renderFactionList(graphics, x, y, mouseX, mouseY);
        FactionListScreen.drawSeparator(graphics, x + 8, y + HEIGHT - 38, x + WIDTH - 8);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.renderJoinTooltip(graphics, x, y, mouseX, mouseY);
    }

    private void renderFactionList(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        int panelX = x + LIST_X;
        int panelY = y + LIST_Y;
        FactionCreationScreen.drawInset(graphics, panelX, panelY, LIST_W, LIST_H);
        List<FactionDataPacket.Entry> filtered = this.filteredFactions();
        int maxFirst = Math.max(0, filtered.size() - VISIBLE_ROWS);
        // Clamped every frame because the filter may have shrunk since the last scroll, leaving
        // firstVisible past the new end.
        this.firstVisible = Math.max(0, Math.min(maxFirst, this.firstVisible));
        int innerX = panelX + 3;
        int innerY = panelY + 3;
        // Rows are 205 wide from offset 3, ending at 208, which leaves offsets 209 to 213 for the
        // scrollbar.
        int rowW = LIST_W - 11;

        // Seven rows of 36 fill 252 of the 258 pixels between this call's top and bottom bounds;
        // the matching call after the loop closes it.
        graphics.m_280588_(innerX, innerY, panelX + LIST_W - 3, panelY + LIST_H - 3);
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            int index = this.firstVisible + row;
            if (index >= filtered.size()) {
                break;
            }
            FactionDataPacket.Entry entry = filtered.get(index);
            int rowY = innerY + row * ROW_HEIGHT;
            boolean hovered = mouseX >= innerX && mouseX < innerX + rowW
                    && mouseY >= rowY && mouseY < rowY + ROW_HEIGHT - 1;
            boolean selected = entry.id().equals(this.selectedFactionId);

            // Selection wins over hover, so a hovered selected row keeps the darker selected
            // colours.
            int outer = selected ? 0xFF292929 : hovered ? 0xFF4A4A4A : 0xFF3E3E3E;
            int inner = selected ? 0xFF343434 : hovered ? 0xFF555555 : 0xFF464646;
            graphics.m_280509_(innerX, rowY, innerX + rowW, rowY + ROW_HEIGHT - 1, outer);
            graphics.m_280509_(innerX + 1, rowY + 1, innerX + rowW - 1, rowY + ROW_HEIGHT - 2, inner);

            FactionListScreen.drawBannerPattern(graphics, entry.banner(), innerX + 5, rowY + 3, 27, 30);
            int textX = innerX + 44;
            // The name starts 44 pixels in, after the banner, and gets a width of rowW - 51 = 154
            // so it stays inside the row.
            String name = this.f_96547_.m_92834_(entry.name(), rowW - 51);
            graphics.m_280056_(this.f_96547_, name, textX, rowY + 14, 0xFFFFFFFF, false);
        }
        graphics.m_280618_();

        if (filtered.isEmpty()) {
            // A blank search means the packet holds no factions at all; otherwise the filter
            // removed every entry.
            String message = this.searchBox == null || this.searchBox.m_94155_().isBlank()
                    ? "No Factions have been created yet."
                    : "No matching Factions.";
            this.drawCenteredNoShadow(graphics, message, panelX + LIST_W / 2, panelY + LIST_H / 2 - 4, 0xFF5A5A5A);
        }
        if (filtered.size() > VISIBLE_ROWS) {
            FactionListScreen.drawScrollbar(graphics, panelX + LIST_W - 7, panelY + 4, LIST_H - 8,
                    filtered.size(), VISIBLE_ROWS, this.firstVisible);
        }
    }

    private void renderJoinTooltip(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        if (this.joinButton == null) {
            return;
        }
        int bx = x + 10;
        int by = y + HEIGHT - 30;
        // The rectangle matches the join button's bounds, so the message shows on hover whether or
        // not the button can be clicked.
        if (mouseX < bx || mouseX >= bx + 102 || mouseY < by || mouseY >= by + 20) {
            return;
        }
        // Membership is checked before selection, so a player already in a faction sees only this
        // message.
        if (this.data.playerFactionId() != null) {
            graphics.m_280557_(this.f_96547_,
                    Component.m_237113_("Leave your current Faction before joining another."),
                    mouseX, mouseY);
            return;
        }
        FactionDataPacket.Entry selected = this.findFaction(this.selectedFactionId);
        if (selected == null) {
            graphics.m_280557_(this.f_96547_, Component.m_237113_("Select a Faction first."), mouseX, mouseY);
        } else if (selected.memberCount() >= selected.memberLimit()) {
            graphics.m_280557_(this.f_96547_,
                    Component.m_237113_("This Faction is at its population limit."), mouseX, mouseY);
        }
    }

    private List<FactionDataPacket.Entry> filteredFactions() {
        // Matching is a case-insensitive substring test on the trimmed query, using Locale.ROOT so
        // the lowercasing is the same in every locale.
        String query = this.searchBox == null ? "" : this.searchBox.m_94155_().trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            // An empty query returns the packet's own list, so callers must only read the result.
            return this.data.factions();
        }
        List<FactionDataPacket.Entry> matches = new ArrayList<>();
        for (FactionDataPacket.Entry entry : this.data.factions()) {
            if (entry.name().toLowerCase(Locale.ROOT).contains(query)) {
                matches.add(entry);
            }
        }
        return matches;
    }

    /**
     * Returns -1 for a null id or an id the current filter hides; the search callback uses that to
     * clear a stale selection.
     */
    private int findFilteredIndex(UUID id) {
        if (id == null) {
            return -1;
        }
        List<FactionDataPacket.Entry> filtered = this.filteredFactions();
        for (int i = 0; i < filtered.size(); i++) {
            if (filtered.get(i).id().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private FactionDataPacket.Entry findFaction(UUID id) {
        if (id == null) {
            return null;
        }
        for (FactionDataPacket.Entry entry : this.data.factions()) {
            if (entry.id().equals(id)) {
                return entry;
            }
        }
        return null;
    }

    private void clampScroll() {
        int maxFirst = Math.max(0, this.filteredFactions().size() - VISIBLE_ROWS);
        this.firstVisible = Math.max(0, Math.min(maxFirst, this.firstVisible));
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so clicks on the search box or buttons never select a row.
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        if (button != 0) {
            return false;
        }
        int x = (this.f_96543_ - WIDTH) / 2;
        int y = (this.f_96544_ - HEIGHT) / 2;
        int panelX = x + LIST_X;
        int panelY = y + LIST_Y;
        int innerX = panelX + 3;
        int innerY = panelY + 3;
        int rowW = LIST_W - 11;
        if (mouseX < innerX || mouseX >= innerX + rowW || mouseY < innerY
                || mouseY >= panelY + LIST_H - 3) {
            return false;
        }
        // Offsets are measured from the inner top; an offset of 80 gives row 2, that is, list
        // index firstVisible + 2.
        int row = (int) ((mouseY - innerY) / ROW_HEIGHT);
        // The last 6 pixels of the inner area give row 7, which this rejects.
        if (row < 0 || row >= VISIBLE_ROWS) {
            return false;
        }
        List<FactionDataPacket.Entry> filtered = this.filteredFactions();
        int index = this.firstVisible + row;
        // Clicks on empty rows below a short list fall through here and leave the selection
        // unchanged.
        if (index < 0 || index >= filtered.size()) {
            return false;
        }
        this.selectedFactionId = filtered.get(index).id();
        this.updateJoinButton();
        return true;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int x = (this.f_96543_ - WIDTH) / 2;
        int y = (this.f_96544_ - HEIGHT) / 2;
        int panelX = x + LIST_X;
        int panelY = y + LIST_Y;
        // Only scrolling over the list panel moves it, one row per event whatever the size of
        // delta, and only when there are more than seven matches.
        if (mouseX >= panelX && mouseX < panelX + LIST_W && mouseY >= panelY && mouseY < panelY + LIST_H) {
            int maxFirst = Math.max(0, this.filteredFactions().size() - VISIBLE_ROWS);
            if (maxFirst > 0) {
                // A negative delta moves the view down the list, a positive one moves it up.
                this.firstVisible = Math.max(0, Math.min(maxFirst, this.firstVisible + (delta < 0.0 ? 1 : -1)));
                return true;
            }
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    public static void drawBannerPattern(GuiGraphics graphics, ItemStack banner, int x, int y, int w, int h) {
        FactionListScreen.drawBannerPatternInternal(graphics, banner, x, y, w, h, true);
    }

    public static void drawBannerPatternFrameless(GuiGraphics graphics, ItemStack banner, int x, int y, int w, int h) {
        FactionListScreen.drawBannerPatternInternal(graphics, banner, x, y, w, h, false);
    }

    /**
     * Package-private overload letting other screens in this package choose the frame with a flag.
     */
    static void drawBannerPattern(GuiGraphics graphics, ItemStack banner, int x, int y, int w, int h, boolean framed) {
        FactionListScreen.drawBannerPatternInternal(graphics, banner, x, y, w, h, framed);
    }

    private static void drawBannerPatternInternal(GuiGraphics graphics, ItemStack banner, int x, int y, int w,
                                                  int h, boolean framed) {
        if (framed) {
            FactionCreationScreen.drawInset(graphics, x, y, w, h);
        }
        // Empty stacks and non-banner items draw only the frame, if any, and no flag.
        if (banner == null || banner.m_41619_() || !(banner.m_41720_() instanceof BannerItem bannerItem)) {
            return;
        }
        if (FactionListScreen.patternFlagModel == null) {
            FactionListScreen.patternFlagModel = Minecraft.m_91087_()
                    .m_167973_()
                    .m_171103_(ModelLayers.f_171264_)
                    .m_171324_("flag");
        }
        ModelPart flag = FactionListScreen.patternFlagModel;
        // The pose is reset on each call because the cached part is shared, and anything it was
        // left with from earlier use would otherwise carry into this drawing.
        flag.f_104200_ = 0.0F;
        flag.f_104201_ = 0.0F;
        flag.f_104202_ = 0.0F;
        flag.f_104203_ = 0.0F;
        flag.f_104204_ = 0.0F;
        flag.f_104205_ = 0.0F;
        flag.f_233553_ = 1.0F;
        flag.f_233554_ = 1.0F;
        flag.f_233555_ = 1.0F;
        flag.f_104207_ = true;
        flag.f_233556_ = false;
        // The pattern list is built from the banner item's colour and the patterns read from the
        // stack, in the form BannerRenderer takes.
        List<Pair<Holder<BannerPattern>, DyeColor>> patterns = BannerBlockEntity.m_58484_(
                bannerItem.m_40545_(), BannerBlockEntity.m_58487_(banner));
        int padding = framed ? 3 : 0;
        int left = x + padding;
        int top = y + padding;
        int right = x + w - padding;
        int bottom = y + h - padding;
        // A framed 27x30 box leaves 19x22; the scale is min(19/1.25, 22/2.5) = 8.8, so the flag is
        // 22 tall and starts (30 - 22) / 2 = 4 below y.
        float availableW = Math.max(1.0F, (float) w - (framed ? 8.0F : 2.0F));
        float availableH = Math.max(1.0F, (float) h - (framed ? 8.0F : 2.0F));
        // The 1.25 by 2.5 ratio fixes the flag's proportions, so the smaller axis limits the size
        // and the other is left with spare space.
        float scale = Math.min(availableW / 1.25F, availableH / 2.5F);
        float drawH = 2.5F * scale;
        graphics.m_280262_();
        graphics.m_280588_(left, top, right, bottom);
        graphics.m_280168_().m_85836_();
        // Horizontally the origin is the box centre; vertically the flag is centred using its
        // scaled height. The depth of 200 is applied before the scale.
        graphics.m_280168_().m_252880_(x + (float) w / 2.0F, y + ((float) h - drawH) / 2.0F, 200.0F);
        graphics.m_280168_().m_85841_(scale, scale, scale);
        BannerRenderer.m_112065_(graphics.m_280168_(), graphics.m_280091_(), 15728880, OverlayTexture.f_118083_, flag, ModelBakery.f_119224_, true, patterns);
        graphics.m_280168_().m_85849_();
        // The calls on either side of the pushed pose bracket the render the same way, and the
        // closing call ends the bounds opened with left, top, right and bottom.
        graphics.m_280262_();
        graphics.m_280618_();
    }

    private void drawCenteredNoShadow(GuiGraphics graphics, String text, int centerX, int y, int color) {
        // Centering subtracts half of the text width measured by the same font that draws it.
        graphics.m_280056_(this.f_96547_, text, centerX - this.f_96547_.m_92895_(text) / 2, y, color, false);
    }

    /**
     * A two-pixel rule: a grey line with a white line under it.
     */
    static void drawSeparator(GuiGraphics graphics, int x1, int y, int x2) {
        graphics.m_280509_(x1, y, x2, y + 1, 0xFF8B8B8B);
        graphics.m_280509_(x1, y + 1, x2, y + 2, 0xFFFFFFFF);
    }

    private static void drawScrollbar(GuiGraphics graphics, int x, int y, int height,
                                      int totalRows, int visibleRows, int firstRow) {
        graphics.m_280509_(x, y, x + 4, y + height, 0xFF373737);
        if (totalRows <= visibleRows) {
            return;
        }
        // For 14 rows with 7 visible in a 256-pixel track, the thumb is max(12, 128) = 128 and can
        // travel 128; at firstRow 3 it sits 128 * 3 / 7 = 54 pixels down.
        int thumb = Math.max(12, height * visibleRows / totalRows);
        int travel = height - thumb;
        int maxFirst = totalRows - visibleRows;
        int thumbY = y + (maxFirst <= 0 ? 0 : travel * firstRow / maxFirst);
        graphics.m_280509_(x + 1, thumbY, x + 4, thumbY + thumb, 0xFFC6C6C6);
        // A one-pixel white top edge and a grey bottom edge finish the thumb over its light fill.
        graphics.m_280509_(x + 1, thumbY, x + 3, thumbY + 1, 0xFFFFFFFF);
        graphics.m_280509_(x + 1, thumbY + thumb - 1, x + 4, thumbY + thumb, 0xFF555555);
    }
}
