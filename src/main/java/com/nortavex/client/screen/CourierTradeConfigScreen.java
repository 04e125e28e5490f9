/*
 * Provides a window for editing a recruit's courier trade routines, holding up to five local
 * RoutineEditor rows seeded once from recruit.getCourierTradeRoutines(). Each button handler edits
 * one row, sends a CourierTradeConfigPacket with persist or deleteRoutine, then calls m_232761_ so
 * the row widgets are built again from the editor list. The item dropdown and the "All" checkbox
 * are not widgets: m_6375_ hit-tests them by hand, m_88315_ draws them, and both use the same
 * layout helpers (rowControlY, checkboxX, dropdownY). The tick method copies server-chosen amounts
 * back into rows that sent amount 0 while they waited for a default.
 */
package com.nortavex.client.screen;

import com.nortavex.entity.RecruitEntity;
import com.nortavex.network.CourierTradeConfigPacket;
import com.nortavex.network.ModNetwork;
import com.nortavex.util.CourierTradeAmounts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class CourierTradeConfigScreen extends Screen {
    public static final int VFH_PROTECTED_PATCH_REVISION = 103;
    private static final int PANEL_W = 322;
    private static final int HEADER_H = 34;
    private static final int FOOTER_H = 42;
    private static final int PANEL_BG = 0xFFC6C6C6;
    private static final int PANEL_LIGHT = 0xFFFFFFFF;
    private static final int PANEL_MID = 0xFFA0A0A0;
    private static final int PANEL_DARK = 0xFF373737;
    private static final int TEXT_DARK = 0xFF404040;
    private static final int TEXT_DISABLED = 0xFF7F7F7F;
    private static final int MAX_ROUTINES = 5;
    private static final int ROUTINE_ROW_H = 32;
    private static final int CONTROL_H = 20;
    private static final int DROP_ROWS = 4;
    private static final int DROP_ROW_H = 18;
    private static final int ITEM_W = 90;
    private static final int MINUS_W = 22;
    private static final int AMOUNT_W = 30;
    private static final int PLUS_W = 22;
    private static final int PLUS5_W = 28;
    private static final int PLUS10_W = 32;
    private static final int CHECK_W = 16;
    private static final int DELETE_W = 18;
    private static final int GAP = 2;

    private final Screen parent;
    private final RecruitEntity recruit;
    /**
     * Local rows in display order; a row's position here is the editorIndex captured by its button
     * lambdas, which differs from its serverIndex.
     */
    private final List<RoutineEditor> editors = new ArrayList<>();
    /**
     * Distinct items from the player's inventory, sorted by name; empty when there is no client or
     * player.
     */
    private List<Item> itemChoices = List.of();

    private int panelX;
    private int panelY;
    private int panelH;
    /**
     * Row whose dropdown is open, or -1; reset together with dropdownOpen on every close.
     */
    private int dropdownEditorIndex = -1;
    /**
     * Index of the first choice shown in the dropdown, kept within 0..max(0, choices - 4).
     */
    private int dropdownOffset;
    private boolean dropdownOpen;
    /**
     * Guards ensureEditorsLoaded so rebuilding the widgets reuses the edited rows and keeps an
     * unsaved row instead of rereading the recruit's list.
     */
    private boolean editorsLoaded;

    /**
     * One editable routine. serverIndex is -1 until the row is first sent, and then its position
     * in the recruit's routine list. awaitingDefault marks a row that sent amount 0 after an item
     * change and is waiting for the server's amount.
     */
    private static final class RoutineEditor {
        private int serverIndex;
        private Item item;
        private int amount;
        private boolean tradeAll;
        private boolean awaitingDefault;

        private RoutineEditor(int serverIndex, Item item, int amount, boolean tradeAll) {
            this.serverIndex = serverIndex;
            this.item = item;
            // Amounts are kept in 1..4096, the same bounds changeAmount applies.
            this.amount = Mth.m_14045_(amount, 1, 4096);
            this.tradeAll = tradeAll;
        }
    }

    public CourierTradeConfigScreen(Screen parent, RecruitEntity recruit) {
        super(Component.m_237113_("Manage Routine"));
        this.parent = parent;
        this.recruit = recruit;
    }

    /**
     * Seeds the rows once, refreshes item choices, centres the panel and adds the row controls
     * plus the add button below the last displayed row. With two rows panelH is 34 + 64 + 42 = 140
     * and the add button sits at panelY + 106.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        ensureEditorsLoaded();
        rebuildItemChoices();
        panelH = calculatePanelHeight();
        panelX = (f_96543_ - PANEL_W) / 2;
        panelY = (f_96544_ - panelH) / 2;
        buildRoutineWidgets();

        int addY = panelY + HEADER_H + displayedRowCount() * ROUTINE_ROW_H + 8;
        Button addButton = m_142416_(Button.m_253074_(Component.m_237113_("+ Add new"), button -> addRoutine())
                .m_252987_(panelX + 115, addY, 92, CONTROL_H)
                .m_253136_());
        // Only one unsaved row may exist at a time, since persist gives each new row a local index
        // guessed from the current list.
        addButton.f_93623_ = editors.size() < MAX_ROUTINES && !hasUnsavedRoutine();
    }

    /**
     * At least one row is reserved so an empty list still leaves room for the "No work routines"
     * line.
     */
    private int displayedRowCount() {
        return Math.max(1, Math.min(MAX_ROUTINES, editors.size()));
    }

    private int calculatePanelHeight() {
        return HEADER_H + displayedRowCount() * ROUTINE_ROW_H + FOOTER_H;
    }

    /**
     * Rows whose routine has a null item are skipped, but the loop index is kept as serverIndex so
     * later rows still match server positions.
     */
    private void ensureEditorsLoaded() {
        if (editorsLoaded) {
            return;
        }
        editorsLoaded = true;
        editors.clear();
        List<RecruitEntity.CourierTradeRoutine> routines = recruit.getCourierTradeRoutines();
        for (int i = 0; i < routines.size() && i < MAX_ROUTINES; i++) {
            RecruitEntity.CourierTradeRoutine route = routines.get(i);
            Item item = route.item();
            if (item != null) {
                editors.add(new RoutineEditor(i, item, route.amount(), route.tradeAll()));
            }
        }
    }

    /**
     * Lays out each row left to right from panelX + 8: item button, -, read-only amount, +, +5,
     * +10, with the checkbox gap after them and the delete button pinned to the right edge. The
     * amount buttons are inactive while tradeAll is set.
     */
    private void buildRoutineWidgets() {
        for (int row = 0; row < editors.size() && row < MAX_ROUTINES; row++) {
            int editorIndex = row;
            RoutineEditor editor = editors.get(editorIndex);
            int y = rowControlY(row);
            int x = panelX + 8;

            m_142416_(Button.m_253074_(itemText(editor), button -> toggleDropdown(editorIndex))
                    .m_252987_(x, y, ITEM_W, CONTROL_H)
                    .m_253136_());
            x += ITEM_W + GAP;

            Button minus = m_142416_(Button.m_253074_(Component.m_237113_("-"), button -> changeAmount(editorIndex, -1))
                    .m_252987_(x, y, MINUS_W, CONTROL_H)
                    .m_253136_());
            minus.f_93623_ = !editor.tradeAll;
            x += MINUS_W + GAP;

            Button amount = m_142416_(Button.m_253074_(Component.m_237113_(Integer.toString(editor.amount)), button -> { })
                    .m_252987_(x, y, AMOUNT_W, CONTROL_H)
                    .m_253136_());
            // The amount button only displays the value and takes no clicks.
            amount.f_93623_ = false;
            x += AMOUNT_W + GAP;

            Button plus = m_142416_(Button.m_253074_(Component.m_237113_("+"), button -> changeAmount(editorIndex, 1))
                    .m_252987_(x, y, PLUS_W, CONTROL_H)
                    .m_253136_());
            plus.f_93623_ = !editor.tradeAll;
            x += PLUS_W + GAP;

            Button plusFive = m_142416_(Button.m_253074_(Component.m_237113_("+5"), button -> changeAmount(editorIndex, 5))
                    .m_252987_(x, y, PLUS5_W, CONTROL_H)
                    .m_253136_());
            plusFive.f_93623_ = !editor.tradeAll;
            x += PLUS5_W + GAP;

            Button plusTen = m_142416_(Button.m_253074_(Component.m_237113_("+10"), button -> changeAmount(editorIndex, 10))
                    .m_252987_(x, y, PLUS10_W, CONTROL_H)
                    .m_253136_());
            plusTen.f_93623_ = !editor.tradeAll;

            m_142416_(Button.m_253074_(Component.m_237113_("X"), button -> deleteRoutine(editorIndex))
                    .m_252987_(deleteX(), y, DELETE_W, CONTROL_H)
                    .m_253136_());
        }
    }

    private int rowControlY(int row) {
        return panelY + HEADER_H + row * ROUTINE_ROW_H + 5;
    }

    private int rowTopY(int row) {
        return panelY + HEADER_H + row * ROUTINE_ROW_H;
    }

    /**
     * Sum of the widths and gaps before the checkbox: panelX + 244, so the 16-wide box ends at 260
     * and "All" starts at 262, clear of the delete button at panelX + 296.
     */
    private int checkboxX() {
        return panelX + 8 + ITEM_W + GAP + MINUS_W + GAP + AMOUNT_W + GAP + PLUS_W + GAP + PLUS5_W + GAP + PLUS10_W + GAP;
    }

    private int deleteX() {
        return panelX + PANEL_W - 8 - DELETE_W;
    }

    /**
     * Dedupes stacks by registry id, keeping the first Item seen, then sorts case-insensitively by
     * display name. The offset is clamped again because the list may have shrunk: with 6 items it
     * is at most 2.
     */
    private void rebuildItemChoices() {
        if (f_96541_ == null || f_96541_.f_91074_ == null) {
            itemChoices = List.of();
            return;
        }
        Map<ResourceLocation, Item> unique = new LinkedHashMap<>();
        for (ItemStack stack : f_96541_.f_91074_.m_150109_().f_35974_) {
            if (stack.m_41619_()) continue;
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (id != null) {
                unique.putIfAbsent(id, stack.m_41720_());
            }
        }
        ArrayList<Item> sorted = new ArrayList<>(unique.values());
        sorted.sort(Comparator.comparing(item -> item.m_41466_().getString(), String.CASE_INSENSITIVE_ORDER));
        itemChoices = List.copyOf(sorted);
        dropdownOffset = Mth.m_14045_(dropdownOffset, 0, Math.max(0, itemChoices.size() - DROP_ROWS));
    }

    /**
     * The new row has no item, so nothing is sent until chooseItem runs persist for it.
     */
    private void addRoutine() {
        if (editors.size() >= MAX_ROUTINES || hasUnsavedRoutine()) return;
        editors.add(new RoutineEditor(-1, null, 1, false));
        dropdownOpen = false;
        dropdownEditorIndex = -1;
        m_232761_();
    }

    private boolean hasUnsavedRoutine() {
        return editors.stream().anyMatch(editor -> editor.serverIndex < 0);
    }

    private void deleteRoutine(int editorIndex) {
        if (editorIndex < 0 || editorIndex >= editors.size()) return;
        RoutineEditor editor = editors.get(editorIndex);
        if (editor.serverIndex >= 0) {
            ModNetwork.CHANNEL.sendToServer(new CourierTradeConfigPacket(recruit.m_19879_(), editor.serverIndex, "", 0, false));
        }
        editors.remove(editorIndex);
        // Saved rows after the removed entry move down by one to match a server list with the
        // entry removed. Deleting index 1 of 0, 1, 2 leaves 0, 1. Unsaved rows keep -1.
        for (RoutineEditor remaining : editors) {
            if (editor.serverIndex >= 0 && remaining.serverIndex > editor.serverIndex) {
                remaining.serverIndex--;
            }
        }
        dropdownOpen = false;
        dropdownEditorIndex = -1;
        m_232761_();
    }

    /**
     * Rebuilds the choices on every click so the list follows the current inventory. Clicking the
     * same row's item button again closes the dropdown; any other row opens it scrolled to the
     * top.
     */
    private void toggleDropdown(int editorIndex) {
        if (editorIndex < 0 || editorIndex >= editors.size()) return;
        rebuildItemChoices();
        if (dropdownOpen && dropdownEditorIndex == editorIndex) {
            dropdownOpen = false;
            dropdownEditorIndex = -1;
            return;
        }
        dropdownOpen = true;
        dropdownEditorIndex = editorIndex;
        dropdownOffset = 0;
    }

    /**
     * Ignored while tradeAll is set, matching the inactive buttons. A manual change clears
     * awaitingDefault so the tick never overwrites it with the server's amount. Adding 10 to 4090
     * gives 4096.
     */
    private void changeAmount(int editorIndex, int delta) {
        if (editorIndex < 0 || editorIndex >= editors.size()) return;
        RoutineEditor editor = editors.get(editorIndex);
        if (editor.tradeAll) return;
        editor.awaitingDefault = false;
        editor.amount = Mth.m_14045_(editor.amount + delta, 1, 4096);
        persist(editor);
        m_232761_();
    }

    private void toggleAll(int editorIndex) {
        if (editorIndex < 0 || editorIndex >= editors.size()) return;
        RoutineEditor editor = editors.get(editorIndex);
        editor.tradeAll = !editor.tradeAll;
        persist(editor);
        m_232761_();
    }

    /**
     * The amount resets to CourierTradeAmounts.baseMinimum only when the item really changes;
     * picking the same item again keeps the amount and resends it.
     */
    private void chooseItem(int editorIndex, Item item) {
        if (editorIndex < 0 || editorIndex >= editors.size() || item == null) return;
        RoutineEditor editor = editors.get(editorIndex);
        if (editor.item != item) {
            editor.amount = CourierTradeAmounts.baseMinimum(item);
            editor.awaitingDefault = true;
        }
        editor.item = item;
        persist(editor);
        dropdownOpen = false;
        dropdownEditorIndex = -1;
        m_232761_();
    }

    /**
     * Rows without an item or a registry id send nothing, so amount or tradeAll changes on an
     * item-less row stay local. While awaitingDefault is set, the amount sent is 0.
     */
    private void persist(RoutineEditor editor) {
        if (editor == null || editor.item == null) return;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(editor.item);
        if (id == null) return;
        if (editor.serverIndex < 0) {
            // A new routine is sent with index -1, and locally takes the server list's size, or
            // the index after the highest known one if that is larger.
            int assigned = Math.max(nextServerIndex(), recruit.getCourierTradeRoutines().size());
            ModNetwork.CHANNEL.sendToServer(new CourierTradeConfigPacket(recruit.m_19879_(), -1, id.toString(),
                    editor.awaitingDefault ? 0 : editor.amount, editor.tradeAll));
            editor.serverIndex = assigned;
            return;
        }
        ModNetwork.CHANNEL.sendToServer(new CourierTradeConfigPacket(recruit.m_19879_(), editor.serverIndex, id.toString(),
                editor.awaitingDefault ? 0 : editor.amount, editor.tradeAll));
    }

    /**
     * Once the server's routine at a waiting row's serverIndex holds the same item, its amount
     * replaces the local value and the widgets are rebuilt to show it. A different item there
     * means the update has not arrived yet, so the row keeps waiting.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        boolean updated = false;
        List<RecruitEntity.CourierTradeRoutine> routes = recruit.getCourierTradeRoutines();
        for (RoutineEditor editor : editors) {
            if (editor.awaitingDefault && editor.serverIndex >= 0 && editor.serverIndex < routes.size()) {
                RecruitEntity.CourierTradeRoutine route = routes.get(editor.serverIndex);
                if (route.item() != editor.item) continue;
                editor.amount = route.amount();
                editor.awaitingDefault = false;
                updated = true;
            }
        }
        if (updated) m_232761_();
    }

    private int nextServerIndex() {
        int max = -1;
        for (RoutineEditor editor : editors) {
            if (editor.serverIndex > max) max = editor.serverIndex;
        }
        return max + 1;
    }

    /**
     * Names wider than 80 px are cut to 72 px plus "...", leaving room inside the 90-wide button.
     */
    private Component itemText(RoutineEditor editor) {
        String text = editor.item == null ? "Select item" : editor.item.m_41466_().getString();
        if (f_96547_ != null && f_96547_.m_92895_(text) > ITEM_W - 10) {
            String fitted = f_96547_.m_92834_(text, ITEM_W - 18);
            text = fitted + "...";
        }
        return Component.m_237113_(text);
    }

    /**
     * Clicks are checked in this order. A click inside the open dropdown list is consumed and
     * picks the choice under it. A left click on a drawn checkbox toggles tradeAll. Any other
     * click outside the dropdown row's item button closes the dropdown and still reaches the
     * widgets.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (dropdownOpen && dropdownEditorIndex >= 0 && dropdownEditorIndex < editors.size()) {
            int listX = panelX + 8;
            int listY = dropdownY();
            int visibleChoices = Math.min(DROP_ROWS, Math.max(0, itemChoices.size() - dropdownOffset));
            int listH = Math.max(CONTROL_H, visibleChoices * DROP_ROW_H + 2);
            if (mouseX >= listX && mouseX < listX + ITEM_W && mouseY >= listY && mouseY < listY + listH) {
                if (visibleChoices > 0) {
                    // The 1 px border is skipped first. A click 20 px below listY gives (20 - 1) /
                    // 18 = 1, the second visible choice.
                    int row = (int) ((mouseY - listY - 1.0) / DROP_ROW_H);
                    if (row >= 0 && row < visibleChoices) {
                        int itemIndex = dropdownOffset + row;
                        if (itemIndex >= 0 && itemIndex < itemChoices.size()) {
                            chooseItem(dropdownEditorIndex, itemChoices.get(itemIndex));
                        }
                    }
                }
                return true;
            }
        }
        if (button == 0) {
            int checkX = checkboxX();
            for (int row = 0; row < editors.size() && row < MAX_ROUTINES; row++) {
                int y = rowControlY(row);
                if (mouseX >= checkX && mouseX < checkX + CHECK_W
                        && mouseY >= y + 1 && mouseY < y + 1 + CHECK_W) {
                    toggleAll(row);
                    return true;
                }
            }
        }
        // A click on the item button itself leaves the dropdown state alone so that button's
        // toggleDropdown can close or switch it.
        if (dropdownOpen && dropdownEditorIndex >= 0 && dropdownEditorIndex < editors.size()) {
            int buttonY = rowControlY(dropdownEditorIndex);
            int listX = panelX + 8;
            if (!(mouseX >= listX && mouseX < listX + ITEM_W && mouseY >= buttonY && mouseY < buttonY + CONTROL_H)) {
                dropdownOpen = false;
                dropdownEditorIndex = -1;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * While the dropdown is open, each scroll step moves one choice, up for positive delta, and
     * the wheel never reaches the widgets.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (dropdownOpen && !itemChoices.isEmpty()) {
            dropdownOffset = Mth.m_14045_(dropdownOffset - (int) Math.signum(delta), 0,
                    Math.max(0, itemChoices.size() - DROP_ROWS));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Closing returns to the screen that opened this one.
     */
    @Override
    public void m_7379_() {
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }

    /**
     * The checkboxes and row separators are drawn before the widgets. The dropdown is drawn after
     * them with a raised depth, inside a saved and restored pose state, so it covers the row
     * buttons below.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        drawPanel(graphics, panelX, panelY, PANEL_W, panelH);

        String title = "Manage Routine";
        graphics.m_280056_(f_96547_, title, f_96543_ / 2 - f_96547_.m_92895_(title) / 2, panelY + 12, TEXT_DARK, false);
        int separatorY = panelY + HEADER_H - 5;
        graphics.m_280509_(panelX + 5, separatorY, panelX + PANEL_W - 5, separatorY + 1, 0xFF808080);

        for (int row = 0; row < editors.size() && row < MAX_ROUTINES; row++) {
            RoutineEditor editor = editors.get(row);
            int rowTop = rowTopY(row);
            int checkX = checkboxX();
            int checkY = rowControlY(row) + 1;
            drawCheckbox(graphics, checkX, checkY, editor.tradeAll);
            graphics.m_280056_(f_96547_, "All", checkX + CHECK_W + GAP, rowControlY(row) + 6, TEXT_DARK, false);
            int lineY = rowTop + ROUTINE_ROW_H - 1;
            graphics.m_280509_(panelX + 5, lineY, panelX + PANEL_W - 5, lineY + 1, 0xFF808080);
        }

        if (editors.isEmpty()) {
            graphics.m_280653_(f_96547_, Component.m_237113_("No work routines"),
                    f_96543_ / 2, panelY + HEADER_H + 12, TEXT_DISABLED);
            int lineY = panelY + HEADER_H + ROUTINE_ROW_H - 1;
            graphics.m_280509_(panelX + 5, lineY, panelX + PANEL_W - 5, lineY + 1, 0xFF808080);
        }

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (dropdownOpen) {
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(0.0F, 0.0F, 500.0F);
            drawDropdown(graphics, mouseX, mouseY);
            graphics.m_280168_().m_85849_();
        }
    }

    private void drawCheckbox(GuiGraphics graphics, int x, int y, boolean checked) {
        graphics.m_280509_(x, y, x + CHECK_W, y + CHECK_W, PANEL_DARK);
        graphics.m_280509_(x + 2, y + 2, x + CHECK_W - 2, y + CHECK_W - 2, PANEL_BG);
        if (checked) {
            for (int i = 0; i < 4; i++) {
                graphics.m_280509_(x + 4 + i, y + 9 + i, x + 6 + i, y + 11 + i, TEXT_DARK);
            }
            for (int i = 0; i < 6; i++) {
                graphics.m_280509_(x + 8 + i, y + 12 - i, x + 10 + i, y + 14 - i, TEXT_DARK);
            }
        }
    }

    /**
     * The list opens below the item button when it fits above the panel bottom minus 4, otherwise
     * above it but never over the header. With one row (panelH 108) and four choices, below is
     * panelY + 59 plus height 74, which passes panelY + 104, so it sits at max(panelY + 34, panelY
     * + 39 - 74) = panelY + 34.
     */
    private int dropdownY() {
        if (dropdownEditorIndex < 0 || dropdownEditorIndex >= editors.size()) return panelY + HEADER_H;
        int below = rowControlY(dropdownEditorIndex) + CONTROL_H;
        int visible = Math.min(DROP_ROWS, Math.max(0, itemChoices.size() - dropdownOffset));
        int h = visible <= 0 ? CONTROL_H : visible * DROP_ROW_H + 2;
        int panelBottom = panelY + panelH - 4;
        if (below + h <= panelBottom) {
            return below;
        }
        return Math.max(panelY + HEADER_H, rowControlY(dropdownEditorIndex) - h);
    }

    /**
     * Must size the list exactly as dropdownY and m_6375_ do (18 px rows plus a 2 px border, or 20
     * px for "No items") so the hit boxes line up with what is drawn.
     */
    private void drawDropdown(GuiGraphics graphics, int mouseX, int mouseY) {
        if (dropdownEditorIndex < 0 || dropdownEditorIndex >= editors.size()) return;
        int x = panelX + 8;
        int y = dropdownY();
        int w = ITEM_W;
        int visible = Math.min(DROP_ROWS, Math.max(0, itemChoices.size() - dropdownOffset));
        if (visible <= 0) {
            graphics.m_280509_(x, y, x + w, y + CONTROL_H, PANEL_DARK);
            graphics.m_280509_(x + 1, y + 1, x + w - 1, y + CONTROL_H - 1, PANEL_BG);
            graphics.m_280056_(f_96547_, "No items", x + 5, y + 6, TEXT_DARK, false);
            return;
        }
        int h = visible * DROP_ROW_H + 2;
        graphics.m_280509_(x, y, x + w, y + h, PANEL_DARK);
        graphics.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, PANEL_BG);

        for (int row = 0; row < visible; row++) {
            int index = dropdownOffset + row;
            Item item = itemChoices.get(index);
            int rowY = y + 1 + row * DROP_ROW_H;
            boolean hovered = mouseX >= x + 1 && mouseX < x + w - 1
                    && mouseY >= rowY && mouseY < rowY + DROP_ROW_H;
            if (hovered) {
                graphics.m_280509_(x + 1, rowY, x + w - 1, rowY + DROP_ROW_H, PANEL_LIGHT);
            }
            graphics.m_280480_(new ItemStack(item), x + 2, rowY + 1);
            String name = item.m_41466_().getString();
            // Names wider than 66 px are cut to 58 px plus "...", leaving room for the 16 px icon.
            if (f_96547_.m_92895_(name) > w - 24) {
                name = f_96547_.m_92834_(name, w - 32) + "...";
            }
            graphics.m_280056_(f_96547_, name, x + 21, rowY + 5, TEXT_DARK, false);
        }
    }

    /**
     * Four nested rectangles, each 1 px smaller, give a dark outline, a light edge, a mid edge and
     * the background fill.
     */
    private static void drawPanel(GuiGraphics graphics, int x, int y, int w, int h) {
        graphics.m_280509_(x, y, x + w, y + h, PANEL_DARK);
        graphics.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, PANEL_LIGHT);
        graphics.m_280509_(x + 2, y + 2, x + w - 2, y + h - 2, PANEL_MID);
        graphics.m_280509_(x + 3, y + 3, x + w - 3, y + h - 3, PANEL_BG);
    }
}
