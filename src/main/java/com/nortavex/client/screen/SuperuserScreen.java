/*
 * Builds a draggable operator panel from a faction list the server sent, with rows that spawn a
 * chosen number of recruits per rank, diplomacy buttons and buttons that hand out siege
 * ammunition. Each click becomes a network packet sent to the server, and the screen itself
 * changes no game state. Settings such as counts, the checkbox options, the chosen block, the
 * scroll offset and the panel position live in static fields, so a new instance opened later
 * starts from the last values. Setup first fills the block list and fixes the panel position, then
 * lays out the widgets. The layout is built again whenever scrolling or dragging moves rows or the
 * panel, because every widget is placed at absolute coordinates.
 */
package com.nortavex.client.screen;

import com.nortavex.client.key.ModKeyMappings;
import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.projectile.SiegeProjectileEntity;
import com.nortavex.faction.FactionRelation;
import com.nortavex.network.ModNetwork;
import com.nortavex.network.SuperuserGiveItemPacket;
import com.nortavex.network.SuperuserPanelDataPacket;
import com.nortavex.network.SuperuserSelectFactionPacket;
import com.nortavex.network.SuperuserSetAllDiplomacyPacket;
import com.nortavex.network.SuperuserSpawnRecruitPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public final class SuperuserScreen extends WorkAreaManagementBaseScreen {
    /**
     * Count used when a rank has no stored entry; the static block below also seeds every listed
     * rank with it.
     */
    private static final int DEFAULT_COUNT = 10;
    private static final int MIN_COUNT = 1;
    /**
     * Inclusive bounds that adjustCount keeps each per-rank count within.
     */
    private static final int MAX_COUNT = 100;
    private static final int MIN_VISIBLE_RANK_ROWS = 1;

    /**
     * Static copies of the panel settings that outlive a single screen instance; instance fields
     * are loaded from them in the constructor or in setup, and written back on each change.
     */
    private static boolean persistedMaxLevel;
    private static boolean persistedAutoAdvancement;
    private static ResourceLocation persistedBlockItemId = new ResourceLocation("minecraft", "cobblestone");
    /**
     * Integer.MIN_VALUE marks "no position saved yet", so the first setup centres the panel
     * instead of restoring it.
     */
    private static int persistedPanelX = Integer.MIN_VALUE;
    private static int persistedPanelY = Integer.MIN_VALUE;
    private static int persistedRankScrollOffset;

    /**
     * Display and scroll order of the rank rows; the spawn packet carries rank.ordinal(), the enum
     * position, not the index in this list.
     */
    private static final List<RecruitCombatClass> RANKS = List.of(
            RecruitCombatClass.RECRUIT,
            RecruitCombatClass.BOWMAN,
            RecruitCombatClass.CROSSBOWMAN,
            RecruitCombatClass.FOOTMAN,
            RecruitCombatClass.LONGBOWMAN,
            RecruitCombatClass.ENGINEER,
            RecruitCombatClass.HORSE_ARCHER,
            RecruitCombatClass.KNIGHT,
            RecruitCombatClass.VANGUARD,
            RecruitCombatClass.LINE_BREAKER_BERSERKER,
            RecruitCombatClass.CAPTAIN,
            RecruitCombatClass.COMMANDER,
            RecruitCombatClass.ADMIRAL,
            RecruitCombatClass.GENERAL
    );

    private static final Map<RecruitCombatClass, Integer> PERSISTED_COUNTS = new EnumMap<>(RecruitCombatClass.class);
    static {
        for (RecruitCombatClass rank : RANKS) {
            PERSISTED_COUNTS.put(rank, DEFAULT_COUNT);
        }
    }

    private final SuperuserPanelDataPacket data;
    /**
     * Working counts for this instance, copied from PERSISTED_COUNTS and kept in step with it by
     * adjustCount.
     */
    private final Map<RecruitCombatClass, Integer> counts = new EnumMap<>(RecruitCombatClass.class);
    /**
     * Filled by addRankRow for visible rows only and cleared on each rebuild, so render draws
     * counts just for rows that currently have buttons.
     */
    private final Map<RecruitCombatClass, CountAnchor> countAnchors = new EnumMap<>(RecruitCombatClass.class);
    private final Map<RecruitCombatClass, Button> spawnButtons = new EnumMap<>(RecruitCombatClass.class);
    /**
     * Filled once per instance by refreshBlockChoices and sorted by display name; empty when no
     * world or player was present at setup.
     */
    private final List<BlockChoice> blockChoices = new ArrayList<>();

    private UUID selectedFactionId;
    private boolean maxLevel;
    private boolean autoAdvancement;
    private int rankScrollOffset;
    private int selectedBlockIndex;
    /**
     * Zero until setup runs; panelHeight falls back to computing it in that case.
     */
    private int visibleRankRows;

    private Button factionButton;
    private Button previousFactionButton;
    private Button nextFactionButton;
    private Button maxLevelButton;
    private Button autoAdvancementButton;
    private Button blockNameButton;
    private Button blockTileButton;
    private int rankListTop;
    private int rankListBottom;
    private int spawnSeparatorY;
    private int diplomacyHeaderY;
    private int ammoHeaderY;
    private int blockIconX;
    private int blockIconY;

    /**
     * Instance position of the panel's top-left corner, with the same MIN_VALUE sentinel as the
     * persisted copy.
     */
    private int panelX = Integer.MIN_VALUE;
    private int panelY = Integer.MIN_VALUE;
    /**
     * Set when a left click lands in the header strip, and cleared on release; dragOffset keeps
     * the grab point fixed relative to the panel corner while moving.
     */
    private boolean dragging;
    private int dragOffsetX;
    private int dragOffsetY;

    /**
     * Only the faction selection comes from the packet; every other setting is restored from the
     * statics, so reopening keeps the operator's last choices.
     */
    public SuperuserScreen(SuperuserPanelDataPacket data) {
        super(Component.m_237113_("Superuser Panel"));
        this.data = data;
        this.selectedFactionId = data.selectedFactionId();
        this.maxLevel = persistedMaxLevel;
        this.autoAdvancement = persistedAutoAdvancement;
        this.rankScrollOffset = persistedRankScrollOffset;
        this.counts.putAll(PERSISTED_COUNTS);
    }

    private int panelWidth() {
        // Width is the screen width minus a margin, but never below s(120) and never above s(240),
        // so on very narrow screens the panel may overflow rather than shrink further.
        int available = Math.max(s(120), this.f_96543_ - s(8));
        return Math.min(available, s(240));
    }

    /**
     * Mirrors the vertical stack built in m_232761_ (rank rows, options, diplomacy, six ammunition
     * rows, hide button); a change to one layout needs the same change here or rows will be
     * clipped.
     */
    private int requiredPanelHeightForRows(int rows) {
        int rankBottom = s(44) + rows * rowStep();
        int spawnSeparator = rankBottom + s(2);
        int optionsY = spawnSeparator + s(9);
        int diplomacyHeader = optionsY + rowStep() + s(3);
        int diplomacyY = diplomacyHeader + s(8);
        int ammoHeader = diplomacyY + rowStep() + s(3);
        int ammoY = ammoHeader + s(8);
        int afterAmmoRows = ammoY + 6 * rowStep() - verticalSpacing();
        int hideY = afterAmmoRows + s(5);
        return hideY + controlH() + s(6);
    }

    /**
     * Tries the full rank count first and drops one row at a time until the stacked height fits
     * the screen height (at least s(220)); e.g. with 14 ranks, if 14 and 13 rows are too tall but
     * 12 fit, it returns 12.
     */
    private int calculateVisibleRankRows() {
        int maxHeight = Math.max(s(220), this.f_96544_ - s(8));
        for (int rows = RANKS.size(); rows >= MIN_VISIBLE_RANK_ROWS; rows--) {
            if (this.requiredPanelHeightForRows(rows) <= maxHeight) {
                return rows;
            }
        }
        // Reached only when even one row does not fit; the result is still a single row, and the
        // panel then extends past the available height.
        return Math.min(RANKS.size(), MIN_VISIBLE_RANK_ROWS);
    }

    private int panelHeight() {
        // The computed row count is capped again by the available height, so the panel is either
        // exactly as tall as its contents or as tall as the screen allows.
        int rows = Math.max(MIN_VISIBLE_RANK_ROWS, this.visibleRankRows > 0 ? this.visibleRankRows : this.calculateVisibleRankRows());
        return Math.min(Math.max(s(220), this.f_96544_ - s(8)), this.requiredPanelHeightForRows(rows));
    }

    private int panelLeft() {
        return this.panelX;
    }

    private int panelTop() {
        return this.panelY;
    }

    @Override
    protected void m_7856_() {
        // Block choices are filled before the layout so the selector can know whether it has
        // entries and show the restored block name.
        super.m_7856_();
        this.refreshBlockChoices();
        this.visibleRankRows = this.calculateVisibleRankRows();

        int panelW = this.panelWidth();
        int panelH = this.panelHeight();
        // A saved position wins over centring; both coordinates must be saved, since one sentinel
        // alone still triggers centring below.
        if (persistedPanelX != Integer.MIN_VALUE && persistedPanelY != Integer.MIN_VALUE) {
            this.panelX = persistedPanelX;
            this.panelY = persistedPanelY;
        }
        if (this.panelX == Integer.MIN_VALUE || this.panelY == Integer.MIN_VALUE) {
            this.panelX = (this.f_96543_ - panelW) / 2;
            this.panelY = Math.max(s(4), (this.f_96544_ - panelH) / 2);
        }
        // Clamping here keeps a restored position on screen after the window has been resized.
        this.clampAndPersistPanelPosition();

        this.m_232761_();
    }

    @Override
    protected void m_232761_() {
        // Drops every widget and anchor before rebuilding so that rows scrolled out of view leave
        // no buttons or count labels behind.
        this.m_169413_();
        this.countAnchors.clear();
        this.spawnButtons.clear();
        // Recomputed on each rebuild because the screen height may have changed since setup.
        this.visibleRankRows = this.calculateVisibleRankRows();

        int left = this.panelLeft();
        int top = this.panelTop();
        int panelW = this.panelWidth();
        int rowH = this.controlH();
        int cx = left + panelW / 2;
        int contentLeft = left + s(7);
        int contentRight = left + panelW - s(7);
        int contentW = contentRight - contentLeft;

        int factionY = top + s(20);
        int arrowW = s(18);
        int gap = s(2);
        // Selector fills the space between the two arrow buttons, with s(60) as a floor on tiny
        // panels.
        int selectorW = Math.max(s(60), contentW - arrowW * 2 - gap * 2);
        this.previousFactionButton = this.m_142416_(compactButton(contentLeft, factionY, arrowW, rowH, "<", b -> this.cycleFaction(-1)));
        // Clicking the faction name cycles forward, the same as the right arrow.
        this.factionButton = this.m_142416_(compactButton(contentLeft + arrowW + gap, factionY, selectorW, rowH, this.fitCompactText(this.factionLabel(), selectorW), b -> this.cycleFaction(1)));
        this.nextFactionButton = this.m_142416_(compactButton(contentRight - arrowW, factionY, arrowW, rowH, ">", b -> this.cycleFaction(1)));
        // With an empty faction list the three faction buttons are inactive, and cycleFaction also
        // returns early.
        boolean factionsAvailable = !this.data.factions().isEmpty();
        this.previousFactionButton.f_93623_ = factionsAvailable;
        this.factionButton.f_93623_ = factionsAvailable;
        this.nextFactionButton.f_93623_ = factionsAvailable;

        this.rankListTop = top + s(44);
        this.rankListBottom = this.rankListTop + this.visibleRankRows * this.rowStep();
        int maxOffset = Math.max(0, RANKS.size() - this.visibleRankRows);
        // A saved offset can exceed the new maximum when fewer rows are visible than before, so it
        // is clamped and the clamped value saved again; e.g. offset 6 with 14 ranks and 10 rows
        // becomes 4.
        this.rankScrollOffset = clamp(this.rankScrollOffset, 0, maxOffset);
        persistedRankScrollOffset = this.rankScrollOffset;

        for (int visibleRow = 0; visibleRow < this.visibleRankRows; visibleRow++) {
            int rankIndex = this.rankScrollOffset + visibleRow;
            // Guard for the case where the visible rows reach past the end of RANKS; the clamp
            // above normally prevents it.
            if (rankIndex >= RANKS.size()) {
                break;
            }
            RecruitCombatClass rank = RANKS.get(rankIndex);
            int y = this.rankListTop + visibleRow * this.rowStep();
            this.addRankRow(rank, contentLeft, y, contentW, rowH);
        }

        this.spawnSeparatorY = this.rankListBottom + s(2);
        int optionsY = this.spawnSeparatorY + s(9);
        int optionGap = s(2);
        // Two option buttons share the content width with one gap; odd leftover pixels are left
        // unused at the right.
        int optionW = (contentW - optionGap) / 2;
        this.maxLevelButton = this.m_142416_(compactButton(contentLeft, optionsY, optionW, rowH, checkboxLabel(this.maxLevel, "Max Level"), b -> {
            this.maxLevel = !this.maxLevel;
            // Each toggle writes straight through to the static, then relabels both checkboxes in
            // place instead of rebuilding.
            persistedMaxLevel = this.maxLevel;
            this.updateOptionLabels();
        }));
        this.autoAdvancementButton = this.m_142416_(compactButton(contentLeft + optionW + optionGap, optionsY, optionW, rowH, checkboxLabel(this.autoAdvancement, "Auto Adv."), b -> {
            this.autoAdvancement = !this.autoAdvancement;
            persistedAutoAdvancement = this.autoAdvancement;
            this.updateOptionLabels();
        }));

        this.diplomacyHeaderY = optionsY + this.rowStep() + s(3);
        int diplomacyY = this.diplomacyHeaderY + s(8);
        int diplomacyGap = s(2);
        // Each diplomacy button gets a third of the width minus gaps; the last button runs to
        // contentRight so rounding loss goes to it, e.g. contentW 101 gives 32, 32 and 33.
        int diplomacyW = (contentW - diplomacyGap * 2) / 3;
        this.m_142416_(compactButton(contentLeft, diplomacyY, diplomacyW, rowH, "Friendly", b -> this.setAllDiplomacy(FactionRelation.FRIENDLY)));
        this.m_142416_(compactButton(contentLeft + diplomacyW + diplomacyGap, diplomacyY, diplomacyW, rowH, "Neutral", b -> this.setAllDiplomacy(FactionRelation.NEUTRAL)));
        this.m_142416_(compactButton(contentLeft + (diplomacyW + diplomacyGap) * 2, diplomacyY, contentRight - (contentLeft + (diplomacyW + diplomacyGap) * 2), rowH, "War", b -> this.setAllDiplomacy(FactionRelation.WAR)));

        this.ammoHeaderY = diplomacyY + this.rowStep() + s(3);
        int ammoY = this.ammoHeaderY + s(8);
        // Types 0 to 3 are sent by giveFixed; the block row below uses type 4 with the selected
        // item id.
        this.m_142416_(compactButton(contentLeft, ammoY, contentW, rowH, "Give Cannon Ball x999", b -> this.giveFixed(0)));
        ammoY += this.rowStep();
        this.m_142416_(compactButton(contentLeft, ammoY, contentW, rowH, "Give Javelin x999", b -> this.giveFixed(1)));
        ammoY += this.rowStep();
        this.m_142416_(compactButton(contentLeft, ammoY, contentW, rowH, "Give Improvised TNT Ball x999", b -> this.giveFixed(2)));
        ammoY += this.rowStep();
        this.m_142416_(compactButton(contentLeft, ammoY, contentW, rowH, "Give Incendiary Ball x999", b -> this.giveFixed(3)));
        ammoY += this.rowStep();
        this.addBlockSelector(contentLeft, ammoY, contentW, rowH);
        ammoY += this.rowStep();
        this.m_142416_(compactButton(contentLeft, ammoY, contentW, rowH, "Give Mineable Block x999", b -> this.giveSelectedBlock()));

        // The hide button sits below the last ammunition row, centred and at most s(72) wide.
        int hideY = ammoY + this.rowStep() + s(3);
        int hideW = Math.min(s(72), contentW);
        this.m_142416_(compactButton(cx - hideW / 2, hideY, hideW, rowH, "Hide", b -> this.hidePanel()));

        // Run last because spawnButtons is only complete after all rank rows exist.
        this.updateSpawnAvailability();
    }

    /**
     * Lays out one row as a wide spawn button followed by minus, a count gap and plus; the count
     * is not a widget but text drawn in render at the stored anchor.
     */
    private void addRankRow(RecruitCombatClass rank, int x, int y, int width, int rowH) {
        int minusW = s(18);
        int plusW = s(18);
        int countW = s(21);
        int gap = s(1);
        int adjusterW = minusW + countW + plusW + gap * 2;
        // Spawn button takes what remains after the adjuster, but never less than s(72), which can
        // push the adjuster past the content edge in narrow panels.
        int spawnW = Math.max(s(72), width - adjusterW - s(2));

        Button spawn = this.m_142416_(compactButton(x, y, spawnW, rowH, this.fitCompactText("Spawn " + rank.displayName(), spawnW), b -> this.spawn(rank)));
        this.spawnButtons.put(rank, spawn);
        int minusX = x + spawnW + s(2);
        this.m_142416_(compactButton(minusX, y, minusW, rowH, "-", b -> this.adjustCount(rank, -1)));
        int countCenter = minusX + minusW + gap + countW / 2;
        // The anchor stores the centre of the count gap and a y a little below the row top where
        // render draws the number.
        this.countAnchors.put(rank, new CountAnchor(countCenter, y + s(4)));
        int plusX = minusX + minusW + gap + countW + gap;
        this.m_142416_(compactButton(plusX, y, plusW, rowH, "+", b -> this.adjustCount(rank, 1)));
    }

    private void addBlockSelector(int x, int y, int width, int rowH) {
        int arrowW = s(17);
        // The tile button is square (rowH wide) and has an empty label, because render draws the
        // block's item icon over it.
        int tileW = rowH;
        int gap = s(1);
        int labelW = Math.max(s(48), width - arrowW * 2 - tileW - gap * 3);
        this.m_142416_(compactButton(x, y, arrowW, rowH, "<", b -> this.cycleBlock(-1)));
        int tileX = x + arrowW + gap;
        // Both the tile and the name cycle forward when clicked; only the left arrow steps back.
        this.blockTileButton = this.m_142416_(compactButton(tileX, y, tileW, rowH, "", b -> this.cycleBlock(1)));
        this.blockIconX = tileX;
        this.blockIconY = y;
        int labelX = tileX + tileW + gap;
        this.blockNameButton = this.m_142416_(compactButton(labelX, y, labelW, rowH, this.fitCompactText(this.selectedBlockName(), labelW), b -> this.cycleBlock(1)));
        this.m_142416_(compactButton(labelX + labelW + gap, y, arrowW, rowH, ">", b -> this.cycleBlock(1)));
        // With no choices the tile and name are inactive, but the two arrow buttons stay active;
        // cycleBlock then does nothing.
        boolean active = !this.blockChoices.isEmpty();
        this.blockTileButton.f_93623_ = active;
        this.blockNameButton.f_93623_ = active;
    }

    /**
     * Shortens text to fit a compact button by removing trailing characters until the text plus
     * "..." fits, returning just "..." if nothing fits and "" for null.
     */
    private String fitCompactText(String text, int width) {
        if (text == null) {
            return "";
        }
        // compact text is drawn scaled down, so the unscaled width limit is larger
        float maxWidth = Math.max(1.0f, width - s(5)) / 0.65f;
        if (this.f_96547_.m_92895_(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        int end = text.length();
        while (end > 0 && this.f_96547_.m_92895_(text.substring(0, end) + ellipsis) > maxWidth) {
            end--;
        }
        return end <= 0 ? ellipsis : text.substring(0, end) + ellipsis;
    }

    private void adjustCount(RecruitCombatClass rank, int delta) {
        int current = this.counts.getOrDefault(rank, DEFAULT_COUNT);
        // Clamps the result to MIN_COUNT..MAX_COUNT, so minus at 1 stays 1 and plus at 100 stays
        // 100.
        int next = Math.max(MIN_COUNT, Math.min(MAX_COUNT, current + delta));
        this.counts.put(rank, next);
        PERSISTED_COUNTS.put(rank, next);
    }

    /**
     * Does nothing without a selected faction; otherwise sends the faction, rank ordinal, current
     * count and both option flags in one packet.
     */
    private void spawn(RecruitCombatClass rank) {
        if (this.selectedFactionId == null) {
            return;
        }
        int count = this.counts.getOrDefault(rank, DEFAULT_COUNT);
        ModNetwork.CHANNEL.sendToServer(new SuperuserSpawnRecruitPacket(
                this.selectedFactionId,
                rank.ordinal(),
                count,
                this.maxLevel,
                this.autoAdvancement
        ));
    }

    /**
     * The fixed ammunition types carry the air id because only type 4 uses the item id.
     */
    private void giveFixed(int type) {
        ModNetwork.CHANNEL.sendToServer(new SuperuserGiveItemPacket(type, new ResourceLocation("minecraft", "air")));
    }

    /**
     * Does nothing when the block list is empty.
     */
    private void giveSelectedBlock() {
        BlockChoice choice = this.selectedBlockChoice();
        if (choice == null) {
            return;
        }
        ModNetwork.CHANNEL.sendToServer(new SuperuserGiveItemPacket(4, choice.itemId()));
    }

    /**
     * Sends the enum ordinal, so the packet follows the FactionRelation declaration order.
     */
    private void setAllDiplomacy(FactionRelation relation) {
        ModNetwork.CHANNEL.sendToServer(new SuperuserSetAllDiplomacyPacket(relation.ordinal()));
    }

    /**
     * Steps through the faction list with wraparound, relabels the selector in place, refreshes
     * spawn-button state and tells the server about the new selection.
     */
    private void cycleFaction(int delta) {
        if (this.data.factions().isEmpty()) {
            return;
        }
        int current = this.selectedFactionIndex();
        // floorMod keeps the index non-negative, e.g. stepping -1 from index 0 among 3 factions
        // gives 2.
        int next = Math.floorMod(current + delta, this.data.factions().size());
        this.selectedFactionId = this.data.factions().get(next).id();
        if (this.factionButton != null) {
            this.factionButton.m_93666_(Component.m_237113_(this.fitCompactText(this.factionLabel(), this.factionButton.m_5711_())));
        }
        this.updateSpawnAvailability();
        ModNetwork.CHANNEL.sendToServer(new SuperuserSelectFactionPacket(this.selectedFactionId));
    }

    /**
     * Returns 0 when no faction is selected or the id is not in the list, so the first cycle from
     * an unknown id moves to index 1 (or to the last entry when going back).
     */
    private int selectedFactionIndex() {
        if (this.selectedFactionId != null) {
            for (int i = 0; i < this.data.factions().size(); i++) {
                if (this.selectedFactionId.equals(this.data.factions().get(i).id())) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Falls back to the first faction's name when the selected id is missing, matching
     * selectedFactionIndex treating that case as index 0.
     */
    private String factionLabel() {
        if (this.data.factions().isEmpty()) {
            return "Faction: None";
        }
        if (this.selectedFactionId != null) {
            for (SuperuserPanelDataPacket.FactionEntry faction : this.data.factions()) {
                if (this.selectedFactionId.equals(faction.id())) {
                    return "Faction: " + faction.name();
                }
            }
        }
        return "Faction: " + this.data.factions().get(0).name();
    }

    /**
     * Spawn buttons are active only when a faction id is set and the list is non-empty.
     */
    private void updateSpawnAvailability() {
        boolean active = this.selectedFactionId != null && !this.data.factions().isEmpty();
        for (Button button : this.spawnButtons.values()) {
            button.f_93623_ = active;
        }
    }

    private static Component checkboxLabel(boolean checked, String text) {
        return Component.m_237113_((checked ? "[X] " : "[ ] ") + text);
    }

    private void updateOptionLabels() {
        if (this.maxLevelButton != null) {
            this.maxLevelButton.m_93666_(checkboxLabel(this.maxLevel, "Max Level"));
        }
        if (this.autoAdvancementButton != null) {
            this.autoAdvancementButton.m_93666_(checkboxLabel(this.autoAdvancement, "Auto Adv."));
        }
    }

    /**
     * Builds the block list once per instance; it returns early without a world or player, leaving
     * the list empty and the selector inactive for this instance.
     */
    private void refreshBlockChoices() {
        if (!this.blockChoices.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }
        // A block is kept only if it has a non-air item, belongs to at least one of the four tags
        // in isMineableBlock, has a registered item id, passes the siege ammo check at the
        // player's position, and has a non-negative value from its state's position query.
        for (Block block : ForgeRegistries.BLOCKS.getValues()) {
            Item item = block.m_5456_();
            if (item == Items.f_41852_) {
                continue;
            }
            BlockState state = block.m_49966_();
            if (!SuperuserScreen.isMineableBlock(state)) {
                continue;
            }
            ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(item);
            if (itemId == null) {
                continue;
            }
            ItemStack stack = new ItemStack(item);
            if (!SiegeProjectileEntity.isValidBlockBallAmmo(stack, minecraft.f_91073_, minecraft.f_91074_.m_20183_())
                    || state.m_60800_(minecraft.f_91073_, minecraft.f_91074_.m_20183_()) < 0.0f) {
                continue;
            }
            this.blockChoices.add(new BlockChoice(itemId, stack, stack.m_41786_().getString()));
        }
        // Sorted case-insensitively by display name, so the arrows walk the blocks alphabetically.
        this.blockChoices.sort(Comparator.comparing(BlockChoice::name, String.CASE_INSENSITIVE_ORDER));
        // Restores the saved block if it is still a valid choice, otherwise falls back to the
        // first entry.
        this.selectedBlockIndex = 0;
        for (int i = 0; i < this.blockChoices.size(); i++) {
            if (this.blockChoices.get(i).itemId().equals(persistedBlockItemId)) {
                this.selectedBlockIndex = i;
                break;
            }
        }
        BlockChoice selected = this.selectedBlockChoice();
        if (selected != null) {
            // Writes back the id actually chosen, so a saved id that is no longer offered is
            // replaced by the first entry.
            persistedBlockItemId = selected.itemId();
        }
    }

    private static boolean isMineableBlock(BlockState state) {
        return state.m_204336_(BlockTags.f_144282_)
                || state.m_204336_(BlockTags.f_144280_)
                || state.m_204336_(BlockTags.f_144283_)
                || state.m_204336_(BlockTags.f_144281_);
    }

    /**
     * Steps through the block list with wraparound, saves the new item id and relabels the name
     * button without a full rebuild.
     */
    private void cycleBlock(int delta) {
        if (this.blockChoices.isEmpty()) {
            return;
        }
        this.selectedBlockIndex = Math.floorMod(this.selectedBlockIndex + delta, this.blockChoices.size());
        persistedBlockItemId = this.blockChoices.get(this.selectedBlockIndex).itemId();
        if (this.blockNameButton != null) {
            this.blockNameButton.m_93666_(Component.m_237113_(this.fitCompactText(this.selectedBlockName(), this.blockNameButton.m_5711_())));
        }
    }

    private String selectedBlockName() {
        BlockChoice choice = this.selectedBlockChoice();
        return choice == null ? "No Mineable Block" : choice.name();
    }

    /**
     * Clamps the index before use, so a stale index can never go out of range; note that this
     * writes the clamped index back and is called every frame from render.
     */
    private BlockChoice selectedBlockChoice() {
        if (this.blockChoices.isEmpty()) {
            return null;
        }
        this.selectedBlockIndex = clamp(this.selectedBlockIndex, 0, this.blockChoices.size() - 1);
        return this.blockChoices.get(this.selectedBlockIndex);
    }

    /**
     * The drag handle is the top s(17) strip of the panel, above the faction row at s(20), so
     * grabbing it does not hit a button.
     */
    private boolean isOverDragHeader(double mouseX, double mouseY) {
        return mouseX >= this.panelLeft()
                && mouseX < this.panelLeft() + this.panelWidth()
                && mouseY >= this.panelTop()
                && mouseY < this.panelTop() + s(17);
    }

    private void clampAndPersistPanelPosition() {
        // Keeps the panel fully on screen when it fits; if the panel is larger than the screen,
        // the upper bound becomes 0 and the panel is pinned to that edge.
        this.panelX = clamp(this.panelX, 0, Math.max(0, this.f_96543_ - this.panelWidth()));
        this.panelY = clamp(this.panelY, 0, Math.max(0, this.f_96544_ - this.panelHeight()));
        persistedPanelX = this.panelX;
        persistedPanelY = this.panelY;
    }

    /**
     * Saves the position before leaving so the next instance reopens in the same place.
     */
    private void hidePanel() {
        this.clampAndPersistPanelPosition();
        Minecraft.m_91087_().m_91152_(null);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The key that opens the panel also closes it from inside the screen.
        if (ModKeyMappings.SUPERUSER_PANEL.m_90832_(keyCode, scanCode)) {
            this.hidePanel();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // Closing by any route also saves the clamped position.
        this.clampAndPersistPanelPosition();
        super.m_7379_();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A left click in the header starts a drag and is consumed; the offset keeps the grab
        // point, e.g. clicking 30 pixels right of the panel edge keeps the panel 30 pixels left of
        // the mouse.
        if (button == 0 && this.isOverDragHeader(mouseX, mouseY)) {
            this.dragging = true;
            this.dragOffsetX = (int) mouseX - this.panelX;
            this.dragOffsetY = (int) mouseY - this.panelY;
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && this.dragging) {
            // Same bounds as clampAndPersistPanelPosition, applied on every move so the panel
            // cannot be dragged off screen.
            int newX = clamp((int) mouseX - this.dragOffsetX, 0, Math.max(0, this.f_96543_ - this.panelWidth()));
            int newY = clamp((int) mouseY - this.dragOffsetY, 0, Math.max(0, this.f_96544_ - this.panelHeight()));
            if (newX != this.panelX || newY != this.panelY) {
                this.panelX = newX;
                this.panelY = newY;
                persistedPanelX = this.panelX;
                persistedPanelY = this.panelY;
                // Rebuilds only when the position actually changed, since every widget uses
                // absolute coordinates.
                this.m_232761_();
            }
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Releasing the left button ends the drag and saves the final position; other releases
        // pass through.
        if (button == 0 && this.dragging) {
            this.dragging = false;
            this.clampAndPersistPanelPosition();
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Only wheel events over the visible rank rows scroll the list; elsewhere the event goes
        // to the base screen.
        if (mouseX >= this.panelLeft() + s(5)
                && mouseX <= this.panelLeft() + this.panelWidth() - s(5)
                && mouseY >= this.rankListTop
                && mouseY < this.rankListBottom) {
            int maxOffset = Math.max(0, RANKS.size() - this.visibleRankRows);
            // A negative delta moves one row down the list and any other delta moves one row up,
            // clamped to the range of valid offsets.
            int next = clamp(this.rankScrollOffset + (delta < 0.0 ? 1 : -1), 0, maxOffset);
            if (next != this.rankScrollOffset) {
                this.rankScrollOffset = next;
                persistedRankScrollOffset = this.rankScrollOffset;
                this.m_232761_();
            }
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws the backdrop, the panel body and its border, titles, counts and the scrollbar
        // first, then the widgets, and the block icon last so it sits on top.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x44000000);
        int left = this.panelLeft();
        int top = this.panelTop();
        int right = left + this.panelWidth();
        int bottom = top + this.panelHeight();
        int cx = left + this.panelWidth() / 2;
        int contentLeft = left + s(7);
        int contentRight = right - s(7);

        graphics.m_280509_(left, top, right, bottom, 0xE0101010);
        graphics.m_280656_(left, right - 1, top, 0xFF8B8B8B);
        graphics.m_280656_(left, right - 1, bottom - 1, 0xFF2A2A2A);
        graphics.m_280315_(left, top, bottom - 1, 0xFF8B8B8B);
        graphics.m_280315_(right - 1, top, bottom - 1, 0xFF2A2A2A);

        this.drawCompactCentered(graphics, "Superuser", cx, top + s(6), 0xFFFFFFFF);
        for (RecruitCombatClass rank : RANKS) {
            CountAnchor anchor = this.countAnchors.get(rank);
            if (anchor != null) {
                // Counts are text at the anchors; ranks scrolled out of view have no anchor and
                // are skipped.
                this.drawCompactCentered(graphics, Integer.toString(this.counts.getOrDefault(rank, DEFAULT_COUNT)), anchor.centerX(), anchor.y(), 0xFFFFFFFF);
            }
        }
        graphics.m_280656_(contentLeft, contentRight, this.spawnSeparatorY, 0xFF6A6A6A);
        this.drawCompactCentered(graphics, "Spawn Options", cx, this.spawnSeparatorY + s(1), 0xFF80FF80);
        graphics.m_280656_(contentLeft, contentRight, this.diplomacyHeaderY, 0xFF6A6A6A);
        this.drawCompactCentered(graphics, "All Diplomacy", cx, this.diplomacyHeaderY + s(1), 0xFF80C8FF);
        graphics.m_280656_(contentLeft, contentRight, this.ammoHeaderY, 0xFF6A6A6A);
        this.drawCompactCentered(graphics, "Siege Ammunition", cx, this.ammoHeaderY + s(1), 0xFFFFD070);
        // A scrollbar appears only when some ranks are hidden; e.g. 14 ranks with 10 visible and a
        // 140-pixel track give a 100-pixel thumb that moves 10 pixels for each of the 4 offsets.
        if (RANKS.size() > this.visibleRankRows) {
            int trackX = contentRight - 1;
            graphics.m_280315_(trackX, this.rankListTop, this.rankListBottom - 2, 0xFF444444);
            int trackH = Math.max(1, this.rankListBottom - this.rankListTop - 2);
            int thumbH = Math.max(6, trackH * this.visibleRankRows / RANKS.size());
            // The floor of 1 avoids dividing by zero in the thumb position; this branch only runs
            // when the real maximum offset is already at least 1.
            int maxOffset = Math.max(1, RANKS.size() - this.visibleRankRows);
            int thumbY = this.rankListTop + (trackH - thumbH) * this.rankScrollOffset / maxOffset;
            graphics.m_280509_(trackX - 1, thumbY, trackX + 1, thumbY + thumbH, 0xFFAAAAAA);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // The icon is drawn after the widgets so the empty tile button does not cover it, and only
        // while that button is visible.
        BlockChoice choice = this.selectedBlockChoice();
        if (choice != null && this.blockTileButton != null && this.blockTileButton.f_93624_) {
            graphics.m_280480_(choice.stack(), this.blockIconX, this.blockIconY);
        }
    }

    /**
     * Bounds are inclusive; when min exceeds max, min wins.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Item id sent in the give packet, stack used for the icon, and display name used for sorting
     * and the label.
     */
    private record BlockChoice(ResourceLocation itemId, ItemStack stack, String name) {
    }

    /**
     * Centre x and baseline y where render draws a rank's count between its minus and plus
     * buttons.
     */
    private record CountAnchor(int centerX, int y) {
    }
}
