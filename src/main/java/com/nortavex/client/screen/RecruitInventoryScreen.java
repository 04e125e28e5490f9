/*
 * Client screen for one recruit's container menu. It paints a flat beveled panel with equipment
 * slots, a portrait, a scrollable stats box, the recruit's storage grid and the player's
 * inventory, and hangs command buttons on both sides. Each button either sends one packet through
 * ModNetwork.CHANNEL keyed by the recruit's entity id, or swaps to a sub-screen that gets this
 * screen as its parent. All displayed values come from the menu's recruit, read again each frame
 * or tick, so labels and enabled states follow the synced entity. Couriers get a larger layout in
 * which the lower sections sit 12 px further down.
 */
package com.nortavex.client.screen;

import com.nortavex.entity.RecruitCombatStance;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.menu.RecruitInventoryMenu;
import com.nortavex.network.ModNetwork;
import com.nortavex.network.RecruitCombatStancePacket;
import com.nortavex.network.RecruitCommandPacket;
import com.nortavex.network.RecruitHoldPositionPacket;
import com.nortavex.network.RecruitMountCommandPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.phys.EntityHitResult;

public class RecruitInventoryScreen extends AbstractContainerScreen<RecruitInventoryMenu> {
    public static final int VFH_PROTECTED_PATCH_REVISION = 86;
    /**
     * Panel-relative Y of the first command row; the button layout and the rail drawn behind the
     * buttons both derive from it, so changing it moves both together.
     */
    private static final int TOP_COMMAND_Y = 28;
    /**
     * Panel-relative Y of the Rank Up or Work row; the optional button above it sits 24 px higher,
     * at 162.
     */
    private static final int RANK_UP_Y = 186;

    private Button rankUpButton;
    private Button specialButton;
    private Button mountToggleButton;
    /**
     * Pixels the stats rows are shifted up, clamped to 0..maxStatsScroll() and reset to 0 whenever
     * the buttons are rebuilt.
     */
    private double statsScroll;
    /**
     * True only between a left press inside the stats box and the next left release, so drags that
     * start elsewhere never scroll it.
     */
    private boolean draggingStatsPanel;

    private static final int PANEL_BG = 0xFFC6C6C6;
    private static final int PANEL_LIGHT = 0xFFFFFFFF;
    private static final int PANEL_MID = 0xFFA0A0A0;
    private static final int PANEL_DARK = 0xFF373737;
    private static final int PORTRAIT_BG = 0xFF101010;
    private static final int SLOT_INNER = 0xFF8B8B8B;
    private static final int TEXT_DARK = 0xFF404040;
    private static final int TEXT_MUTED = 0xFF5F5F5F;

    public RecruitInventoryScreen(RecruitInventoryMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Couriers get 214 by 236 instead of 176 by 224, and the inventory label moves from 128 to
        // 140, matching the 12 px shift applied to every lower section in the drawing code.
        boolean courier = menu.getRecruit().getRecruitProfession() == RecruitProfession.COURIER;
        this.f_97726_ = courier ? 214 : 176;
        this.f_97727_ = courier ? 236 : 224;
        this.f_97731_ = courier ? 140 : 128;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Building runs again on every call of this override, so scroll and drag state restart
        // from zero to match the freshly created buttons.
        this.statsScroll = 0.0D;
        this.draggingStatsPanel = false;

        RecruitEntity recruit = this.f_97732_.getRecruit();
        int buttonWidth = 62;
        // Right-hand buttons start 7 px past the panel's right edge, leaving room for the 3 px
        // rail drawn at edge + 1.
        int buttonX = this.f_97735_ + this.f_97726_ + 7;

        int topY = this.f_97736_ + TOP_COMMAND_Y;
        int commandHeight = 20;
        int spacing = 4;
        int rankUpY = this.f_97736_ + RANK_UP_Y;

        // The 24 by 16 management button near the top-right corner has an empty label; its
        // three-line glyph is painted over it in m_88315_.
        this.m_142416_(Button.m_253074_(Component.m_237119_(), (button) -> {
            if (this.f_96541_ != null) {
                this.f_96541_.m_91152_(new RecruitManagementScreen(this, recruit, this.f_97732_.getAvailableGroups()));
            }
        }).m_252987_(this.f_97735_ + this.f_97726_ - 31, this.f_97736_ + 6, 24, 16).m_253136_());

        // Rows step by 24 px (20 tall plus 4 gap), giving panel Y values 28, 52, 76 and 100 for
        // these four orders and 124 for the mount toggle.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Follow"), (button) -> this.sendOrder(RecruitOrder.FOLLOW))
                .m_252987_(buttonX, topY, buttonWidth, commandHeight)
                .m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Stay"), (button) -> this.sendOrder(RecruitOrder.STAY))
                .m_252987_(buttonX, topY + commandHeight + spacing, buttonWidth, commandHeight)
                .m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Wander"), (button) -> this.sendOrder(RecruitOrder.WANDER))
                .m_252987_(buttonX, topY + (commandHeight + spacing) * 2, buttonWidth, commandHeight)
                .m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Hold My Position"), (button) -> this.holdMyPosition())
                .m_252987_(buttonX, topY + (commandHeight + spacing) * 3, buttonWidth, commandHeight)
                .m_253136_());

        // Label is picked from the recruit's current state here and refreshed every tick in
        // m_181908_.
        this.mountToggleButton = this.m_142416_(Button.m_253074_(Component.m_237113_(recruit.m_20159_() ? "Dismount" : "Mount"), (button) -> this.toggleMount())
                .m_252987_(buttonX, topY + (commandHeight + spacing) * 4, buttonWidth, commandHeight)
                .m_253136_());

        // Non-combat professions get a sub-screen button one row above the Work button; only
        // couriers get Trade Setup, other non-combat professions get Upgrades.
        if (recruit.getRecruitProfession().isNonCombat()) {
            if (recruit.getRecruitProfession() == RecruitProfession.COURIER) {
                this.m_142416_(Button.m_253074_(Component.m_237113_("Trade Setup"), (button) -> {
                    if (this.f_96541_ != null) {
                        this.f_96541_.m_91152_(new CourierTradeConfigScreen(this, recruit));
                    }
                }).m_252987_(buttonX, rankUpY - commandHeight - spacing, buttonWidth, commandHeight).m_253136_());
            } else {
                this.m_142416_(Button.m_253074_(Component.m_237113_("Upgrades"), (button) -> {
                    if (this.f_96541_ != null) {
                        this.f_96541_.m_91152_(new RecruitUpgradeScreen(this, recruit));
                    }
                }).m_252987_(buttonX, rankUpY - commandHeight - spacing, buttonWidth, commandHeight).m_253136_());
            }
            this.m_142416_(Button.m_253074_(Component.m_237113_("Work"), (button) -> this.sendOrder(RecruitOrder.WORK))
                    .m_252987_(buttonX, rankUpY, buttonWidth, commandHeight)
                    .m_253136_());
        } else {
            // The Special button is only created if the recruit is of command rank at build time;
            // m_181908_ can hide it later but never creates it.
            if (recruit.getRecruitCombatClass().isCommandRank()) {
                int specialY = rankUpY - commandHeight - spacing;
                this.specialButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Special"), (button) -> {
                    if (this.f_96541_ != null) {
                        this.f_96541_.m_91152_(new RecruitCommandAuthorityScreen(this, recruit));
                    }
                }).m_252987_(buttonX, specialY, buttonWidth, commandHeight).m_253136_());
            }

            this.rankUpButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Rank Up"), (button) -> {
                if (this.f_96541_ != null) {
                    this.f_96541_.m_91152_(new RecruitRankUpScreen(this, recruit));
                }
            }).m_252987_(buttonX, rankUpY, buttonWidth, commandHeight).m_253136_());
            // Starts disabled when the recruit cannot rank up; m_181908_ re-evaluates this every
            // tick.
            this.rankUpButton.f_93623_ = recruit.canRankUpCombatClass();
        }
        // Stance buttons sit on the left, 68 wide, ending 7 px left of the panel so the left rail
        // fits at x - 4.
        if (recruit.getRecruitProfession().isCombat()) {
            int stanceWidth = 68;
            int stanceX = this.f_97735_ - stanceWidth - 7;
            this.m_142416_(Button.m_253074_(Component.m_237113_("Peaceful"), (button) -> this.sendStance(RecruitCombatStance.PEACEFUL))
                    .m_252987_(stanceX, topY, stanceWidth, commandHeight)
                    .m_253136_());
            this.m_142416_(Button.m_253074_(Component.m_237113_("Neutral"), (button) -> this.sendStance(RecruitCombatStance.NEUTRAL))
                    .m_252987_(stanceX, topY + commandHeight + spacing, stanceWidth, commandHeight)
                    .m_253136_());
            this.m_142416_(Button.m_253074_(Component.m_237113_("Aggressive"), (button) -> this.sendStance(RecruitCombatStance.AGGRESSIVE))
                    .m_252987_(stanceX, topY + (commandHeight + spacing) * 2, stanceWidth, commandHeight)
                    .m_253136_());
            this.m_142416_(Button.m_253074_(Component.m_237113_("War"), (button) -> this.sendStance(RecruitCombatStance.WAR))
                    .m_252987_(stanceX, topY + (commandHeight + spacing) * 3, stanceWidth, commandHeight)
                    .m_253136_());
        }
    }

    @Override
    protected void m_181908_() {
        // Refreshes only the buttons that exist: a null field means that button was never added
        // for this recruit.
        super.m_181908_();
        if (this.rankUpButton != null) {
            this.rankUpButton.f_93623_ = this.f_97732_.getRecruit().canRankUpCombatClass();
        }
        if (this.specialButton != null) {
            // Visibility and activity move together, so a recruit that loses command rank has its
            // Special button both hidden and unclickable.
            boolean commandRank = this.f_97732_.getRecruit().getRecruitCombatClass().isCommandRank();
            this.specialButton.f_93624_ = commandRank;
            this.specialButton.f_93623_ = commandRank;
        }
        if (this.mountToggleButton != null) {
            this.mountToggleButton.m_93666_(Component.m_237113_(this.f_97732_.getRecruit().m_20159_() ? "Dismount" : "Mount"));
        }
    }

    private void toggleMount() {
        RecruitEntity recruit = this.f_97732_.getRecruit();
        if (recruit.m_20159_()) {
            // Dismount carries false and a target id of -1, since no target entity is involved.
            ModNetwork.CHANNEL.sendToServer(new RecruitMountCommandPacket(recruit.m_19879_(), false, -1));
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Mounting needs the client's current hit result to be an entity; its id becomes the
        // target, otherwise the player only sees a message and nothing is sent.
        if (minecraft.f_91077_ instanceof EntityHitResult hit) {
            ModNetwork.CHANNEL.sendToServer(new RecruitMountCommandPacket(recruit.m_19879_(), true, hit.m_82443_().m_19879_()));
        } else if (minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_5661_(Component.m_237113_("Point at a mountable entity before using Mount."), true);
        }
    }

    private void sendOrder(RecruitOrder order) {
        // The order travels as its ordinal, so reordering RecruitOrder constants changes which
        // order the server applies; the same holds for stances in sendStance.
        ModNetwork.CHANNEL.sendToServer(new RecruitCommandPacket(this.f_97732_.getRecruit().m_19879_(), order.ordinal()));
    }

    private void holdMyPosition() {
        ModNetwork.CHANNEL.sendToServer(new RecruitHoldPositionPacket(this.f_97732_.getRecruit().m_19879_()));
    }

    private void sendStance(RecruitCombatStance stance) {
        ModNetwork.CHANNEL.sendToServer(new RecruitCombatStancePacket(this.f_97732_.getRecruit().m_19879_(), stance.ordinal()));
    }

    /**
     * Linear search over the menu's group list; an id that is not in the list yields "Unassigned",
     * while id 0 is handled earlier by the caller as "None".
     */
    private String groupName(int groupId) {
        for (RecruitInventoryMenu.GroupOption group : this.f_97732_.getAvailableGroups()) {
            if (group.id() == groupId) {
                return group.name();
            }
        }
        return "Unassigned";
    }

    private String compactOptionName(String name) {
        // Names longer than 10 characters keep 7 and gain "...", so "Northern Guard" becomes
        // "Norther..." while a 10-character name stays unchanged.
        return name.length() > 10 ? name.substring(0, 7) + "..." : name;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        drawVanillaPanel(graphics, this.f_97735_, this.f_97736_, this.f_97726_, this.f_97727_);

        // Four equipment slots stacked at 18 px steps down the left edge, at panel Y 26, 44, 62
        // and 80.
        drawVanillaSlot(graphics, this.f_97735_ + 7, this.f_97736_ + 26);
        drawVanillaSlot(graphics, this.f_97735_ + 7, this.f_97736_ + 44);
        drawVanillaSlot(graphics, this.f_97735_ + 7, this.f_97736_ + 62);
        drawVanillaSlot(graphics, this.f_97735_ + 7, this.f_97736_ + 80);

        // Dark backing for the recruit portrait drawn at the end of this method.
        drawPortraitPanel(graphics, this.f_97735_ + 25, this.f_97736_ + 26, 38, 70);
        // This inset spans x 66..113 and y 26..90, the same box isMouseInsideStatsPanel tests and
        // just around the 68..112 by 28..88 clip used for the stats rows.
        drawInsetPanel(graphics, this.f_97735_ + 66, this.f_97736_ + 26, 47, 64);

        int storageRows = this.f_97732_.getRecruit().getWorkerInventoryRows();
        int storageColumns = this.f_97732_.getRecruit().getWorkerInventoryColumns();
        // The storage grid size comes from the recruit, so its slot backgrounds grow with its rows
        // and columns, starting at panel (116, 25).
        for (int row = 0; row < storageRows; row++) {
            for (int col = 0; col < storageColumns; col++) {
                drawVanillaSlot(graphics, this.f_97735_ + 116 + col * 18, this.f_97736_ + 25 + row * 18);
            }
        }

        drawVanillaSlot(graphics, this.f_97735_ + 26, this.f_97736_ + 98);
        drawVanillaSlot(graphics, this.f_97735_ + 44, this.f_97736_ + 98);

        boolean courierLayout = this.f_97732_.getRecruit().getRecruitProfession() == RecruitProfession.COURIER;
        // Two slots in a separate panel hanging left of the main one, 12 px lower for couriers
        // like everything else below the stats.
        int handPanelY = courierLayout ? 187 : 175;
        drawVanillaPanel(graphics, this.f_97735_ - 23, this.f_97736_ + handPanelY, 22, 42);
        drawVanillaSlot(graphics, this.f_97735_ - 21, this.f_97736_ + handPanelY + 2);
        drawVanillaSlot(graphics, this.f_97735_ - 21, this.f_97736_ + handPanelY + 22);

        // Insets behind the group and status labels; their centers, 63 + 51 / 2 = 88.5 and 115 +
        // 56 / 2 = 143, are the center X values passed to drawAutoFitCentered.
        if (courierLayout) {
            drawInsetPanel(graphics, this.f_97735_ + 63, this.f_97736_ + 92, 51, 19);
            drawInsetPanel(graphics, this.f_97735_ + 63, this.f_97736_ + 112, 51, 18);
        } else {
            drawInsetPanel(graphics, this.f_97735_ + 115, this.f_97736_ + 80, 56, 19);
            drawInsetPanel(graphics, this.f_97735_ + 115, this.f_97736_ + 100, 56, 18);
        }

        int railX = this.f_97735_ + this.f_97726_ + 1;
        int topRailTop = this.f_97736_ + TOP_COMMAND_Y - 1;
        // 28 + 72 + 20 + 1 gives 121, so the rail runs from 27 to 121 and covers the four command
        // buttons, the last of which ends at 100 + 20 = 120.
        int topRailBottom = this.f_97736_ + TOP_COMMAND_Y + 72 + 20 + 1;
        graphics.m_280509_(railX, topRailTop, railX + 3, topRailBottom, PANEL_DARK);
        graphics.m_280509_(railX + 1, topRailTop + 1, railX + 3, topRailBottom - 1, PANEL_LIGHT);

        // 28 + 96 - 1 gives 123 and the rail ends at 145, framing the mount button that spans 124
        // to 144.
        int mountRailTop = this.f_97736_ + TOP_COMMAND_Y + 96 - 1;
        int mountRailBottom = mountRailTop + 22;
        graphics.m_280509_(railX, mountRailTop, railX + 3, mountRailBottom, PANEL_DARK);
        graphics.m_280509_(railX + 1, mountRailTop + 1, railX + 3, mountRailBottom - 1, PANEL_LIGHT);

        RecruitEntity railRecruit = this.f_97732_.getRecruit();
        // The rank rail covers 185 to 207. It grows up by 24 px when a Trade Setup, Upgrades or
        // Special button sits one row above Rank Up or Work.
        int rankRailTop = this.f_97736_ + RANK_UP_Y - 1;
        if (railRecruit.getRecruitProfession().isNonCombat()) {
            rankRailTop -= 24;
        } else if (railRecruit.getRecruitProfession().isCombat() && railRecruit.getRecruitCombatClass().isCommandRank()) {
            rankRailTop -= 24;
        }
        int rankRailBottom = this.f_97736_ + RANK_UP_Y + 21;
        graphics.m_280509_(railX, rankRailTop, railX + 3, rankRailBottom, PANEL_DARK);
        graphics.m_280509_(railX + 1, rankRailTop + 1, railX + 3, rankRailBottom - 1, PANEL_LIGHT);

        if (this.f_97732_.getRecruit().getRecruitProfession().isCombat()) {
            // Mirror of the right rail for the stance buttons, filling x - 4 to x - 1 between the
            // buttons and the panel.
            int leftRailX = this.f_97735_ - 4;
            int leftRailTop = this.f_97736_ + TOP_COMMAND_Y - 1;
            int leftRailBottom = this.f_97736_ + TOP_COMMAND_Y + 72 + 20 + 1;
            graphics.m_280509_(leftRailX, leftRailTop, leftRailX + 3, leftRailBottom, PANEL_DARK);
            graphics.m_280509_(leftRailX, leftRailTop + 1, leftRailX + 2, leftRailBottom - 1, PANEL_LIGHT);
        }

        // Two-pixel groove, mid grey over light, separating the recruit area from the player
        // inventory.
        int separatorY = courierLayout ? 133 : 121;
        graphics.m_280509_(this.f_97735_ + 7, this.f_97736_ + separatorY, this.f_97735_ + this.f_97726_ - 7, this.f_97736_ + separatorY + 1, PANEL_MID);
        graphics.m_280509_(this.f_97735_ + 7, this.f_97736_ + separatorY + 1, this.f_97735_ + this.f_97726_ - 7, this.f_97736_ + separatorY + 2, PANEL_LIGHT);

        // Slot backgrounds are drawn 1 px up and left of the item positions so the 16 px item sits
        // inside the 18 px frame.
        int playerInvY = this.f_97736_ + (courierLayout ? 151 : 139);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                drawVanillaSlot(graphics, this.f_97735_ + 7 + col * 18, playerInvY - 1 + row * 18);
            }
        }

        int hotbarY = this.f_97736_ + (courierLayout ? 209 : 197);
        for (int col = 0; col < 9; col++) {
            drawVanillaSlot(graphics, this.f_97735_ + 7 + col * 18, hotbarY - 1);
        }

        RecruitEntity recruit = this.f_97732_.getRecruit();
        // The offset from panel point (44, 91) to the cursor is passed with the recruit to
        // InventoryScreen.m_274545_, which draws at (44, 95) with size 24 inside the portrait
        // panel.
        int mouseOffsetX = this.f_97735_ + 44 - mouseX;
        int mouseOffsetY = this.f_97736_ + 91 - mouseY;
        InventoryScreen.m_274545_(graphics, this.f_97735_ + 44, this.f_97736_ + 95, 24, mouseOffsetX, mouseOffsetY, recruit);
    }

    /**
     * Four nested fills, each inset 1 px further: dark border, light, mid, then background, so a
     * 22 px wide panel keeps 16 px of background.
     */
    private static void drawVanillaPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.m_280509_(x, y, x + width, y + height, PANEL_DARK);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, PANEL_LIGHT);
        graphics.m_280509_(x + 2, y + 2, x + width - 2, y + height - 2, PANEL_MID);
        graphics.m_280509_(x + 3, y + 3, x + width - 3, y + height - 3, PANEL_BG);
    }

    /**
     * Three nested fills without the light layer, so the box reads as sunken rather than raised.
     */
    private static void drawInsetPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.m_280509_(x, y, x + width, y + height, PANEL_DARK);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, PANEL_MID);
        graphics.m_280509_(x + 2, y + 2, x + width - 2, y + height - 2, PANEL_BG);
    }

    private static void drawPortraitPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.m_280509_(x, y, x + width, y + height, PANEL_DARK);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, PANEL_MID);
        graphics.m_280509_(x + 2, y + 2, x + width - 2, y + height - 2, PORTRAIT_BG);
    }

    /**
     * The light fill is offset by 1 and the mid fill stops 1 short, leaving a dark top-left edge
     * and a light bottom-right edge around an inner 15 px square.
     */
    private static void drawVanillaSlot(GuiGraphics graphics, int x, int y) {
        graphics.m_280509_(x, y, x + 18, y + 18, PANEL_DARK);
        graphics.m_280509_(x + 1, y + 1, x + 18, y + 18, PANEL_LIGHT);
        graphics.m_280509_(x + 1, y + 1, x + 17, y + 17, PANEL_MID);
        graphics.m_280509_(x + 2, y + 2, x + 17, y + 17, SLOT_INNER);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        RecruitEntity recruit = this.f_97732_.getRecruit();
        // Drawn at panel-relative (8, 8); this method works in coordinates relative to the panel,
        // unlike m_7286_, which adds f_97735_ and f_97736_ itself.
        String title = "Level " + recruit.getRecruitLevel() + " " + recruit.getRecruitRoleDisplayName();
        graphics.m_280056_(this.f_96547_, title, 8, 8, TEXT_DARK, false);
        renderStatsPanel(graphics, recruit);
        if (recruit.getRecruitProfession() == RecruitProfession.COURIER) {
            // Center and width values match the status inset drawn in m_7286_ for each layout.
            drawAutoFitCentered(graphics, statusText(recruit), 88.5F, 117.0F, 0.82F, 46.0F, TEXT_DARK);
        } else {
            drawAutoFitCentered(graphics, statusText(recruit), 143.0F, 105.0F, 0.86F, 50.0F, TEXT_DARK);
        }
        graphics.m_280614_(this.f_96547_, this.f_169604_, 8, this.f_97731_, TEXT_DARK, false);
    }

    private void renderStatsPanel(GuiGraphics graphics, RecruitEntity recruit) {
        int viewportX = 68;
        int viewportY = 28;
        int viewportRight = 111;
        int viewportBottom = 88;
        int lineHeight = 12;

        // The clip rectangle takes absolute coordinates, so the panel offset is added here, while
        // the rows inside are drawn at panel-relative positions.
        graphics.m_280588_(this.f_97735_ + viewportX, this.f_97736_ + viewportY,
                this.f_97735_ + viewportRight + 1, this.f_97736_ + viewportBottom);

        // Rows start at the viewport top and move up as statsScroll grows; rows pushed outside
        // 28..88 are clipped.
        int y = viewportY - (int) Math.round(this.statsScroll);
        // Non-combat professions use a fixed cap of 30; when the level reaches the cap the row
        // shows "MAX" instead of a progress fraction.
        int levelCap = recruit.getRecruitProfession().isCombat() ? recruit.getCombatProgressionCapLevel() : 30;
        String expText = recruit.getRecruitLevel() >= levelCap
                ? "MAX"
                : recruit.getRecruitExperience() + "/" + recruit.experienceToNextLevel();
        drawStatsRow(graphics, "HP", formatHealth(recruit), y);
        y += lineHeight;
        drawStatsRow(graphics, "EXP", expText, y);
        y += lineHeight;
        drawStatsRow(graphics, "Hunger", whole(recruit.getHunger()), y);
        y += lineHeight;
        drawStatsRow(graphics, "Morale", whole(recruit.getMorale()), y);
        y += lineHeight;

        if (recruit.getRecruitProfession().isCombat()) {
            // Divider one pixel below the last common row, followed by a 7 px gap instead of the
            // usual 12.
            graphics.m_280509_(viewportX, y + 1, viewportRight, y + 2, PANEL_MID);
            y += 7;
            drawStatsRow(graphics, "Attack", whole(recruit.m_21133_(Attributes.f_22281_)), y);
            y += lineHeight;
            drawStatsRow(graphics, "Armor", whole(recruit.m_21230_()), y);
            y += lineHeight;
            // The speed attribute is scaled by 100 before rounding, so 0.3 shows as 30.
            drawStatsRow(graphics, "Move", whole(recruit.m_21133_(Attributes.f_22279_) * 100.0D), y);
            y += lineHeight;
            drawStatsRow(graphics, "Range", whole(recruit.getBowEffectiveRange()), y);
            y += lineHeight;
            // Shows the bonus above 1.0 as a percentage: a multiplier of 1.25 shows as "25%", and
            // one below 1.0 comes out negative.
            drawStatsRow(graphics, "Recovery", whole((recruit.getCombatRecoveryMultiplier() - 1.0D) * 100.0D) + "%", y);
        }

        // Closes the clip opened at the top of this method; every call must reach this line or
        // later drawing stays clipped.
        graphics.m_280618_();
    }

    private void drawStatsRow(GuiGraphics graphics, String label, String value, int y) {
        // Labels are left-aligned at 68 and values right-aligned at 107, both at half scale.
        drawScaledString(graphics, label, 68.0F, y, 0.5F, TEXT_DARK);
        drawScaledRightAligned(graphics, value, 107.0F, y, 0.5F, TEXT_MUTED);
    }

    /**
     * Rounds half up to a whole number, so 2.5 shows as "3" and -2.5 as "-2".
     */
    private String whole(double value) {
        return Long.toString(Math.round(value));
    }

    private int combatStatsContentHeight() {
        // Fixed content height rather than a measured one; maxStatsScroll depends on it.
        return 115;
    }

    private double maxStatsScroll() {
        // 115 minus the 60 px viewport height allows 55 px of scrolling.
        return Math.max(0.0D, combatStatsContentHeight() - 60.0D);
    }

    private boolean isMouseInsideStatsPanel(double mouseX, double mouseY) {
        // Only combat recruits get the scrollable box; for others this is always false, so no
        // scroll or drag is captured.
        return this.f_97732_.getRecruit().getRecruitProfession().isCombat()
                && mouseX >= this.f_97735_ + 66 && mouseX < this.f_97735_ + 113
                && mouseY >= this.f_97736_ + 26 && mouseY < this.f_97736_ + 90;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A left press in the box starts a drag and consumes the click, but only when scrolling is
        // possible.
        if (button == 0 && isMouseInsideStatsPanel(mouseX, mouseY) && maxStatsScroll() > 0.0D) {
            this.draggingStatsPanel = true;
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && this.draggingStatsPanel) {
            // Moving the mouse down (positive dragY) lowers statsScroll so the content follows the
            // cursor; from 40, a 20 px drag down gives 20, and a 60 px drag gives 0 after
            // clamping.
            this.statsScroll = Mth.m_14008_(this.statsScroll - dragY, 0.0D, maxStatsScroll());
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Ends the drag and consumes the release; releases outside a drag go to the superclass
        // unchanged.
        if (button == 0 && this.draggingStatsPanel) {
            this.draggingStatsPanel = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (isMouseInsideStatsPanel(mouseX, mouseY) && maxStatsScroll() > 0.0D) {
            // Each wheel unit moves 18 px: one notch up (delta 1) from 30 gives 12, and another
            // clamps at 0.
            this.statsScroll = Mth.m_14008_(this.statsScroll - delta * 18.0D, 0.0D, maxStatsScroll());
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Statuses are checked in priority order: sleeping, then an assigned commander, then automatic
     * command for command ranks, then the standing order.
     */
    private String statusText(RecruitEntity recruit) {
        if (recruit.m_5803_()) {
            return "Sleeping";
        }
        if (recruit.isAssignedToCommander()) {
            String commanderName = recruit.getAssignedCommanderName();
            // A null or blank commander name falls back to the generic "Commanded".
            return commanderName == null || commanderName.isBlank() ? "Commanded" : commanderName;
        }
        if (recruit.getRecruitCombatClass().isCommandRank() && recruit.isSmartCommandEnabled()) {
            return "Auto Command";
        }
        // The switch expression has no default, so every RecruitOrder constant needs a case here;
        // a new constant needs a new label.
        return switch (recruit.getRecruitOrder()) {
            case FOLLOW -> "Following";
            case STAY -> "Stay";
            // Work shows "Working" or "Resting" depending on the recruit's level answering
            // m_46461_.
            case WORK -> recruit.m_9236_().m_46461_() ? "Working" : "Resting";
            case WANDER -> "Wandering";
            case HOLD_POSITION -> "Holding Position";
        };
    }

    private String formatHealth(RecruitEntity recruit) {
        // Both values pass through Mth.m_14167_ to become ints before being joined as "hp/max".
        int hp = Mth.m_14167_(recruit.m_21223_());
        int max = Mth.m_14167_(recruit.m_21233_());
        return hp + "/" + max;
    }

    private void drawScaledString(GuiGraphics graphics, String text, float x, float y, float scale, int color) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        // The pose is scaled, so coordinates are divided by the scale first; at scale 0.5, x 68
        // becomes 136 in scaled space and lands back at 68 on screen.
        graphics.m_280056_(this.f_96547_, text, (int) (x / scale), (int) (y / scale), color, false);
        graphics.m_280168_().m_85849_();
    }

    private void drawScaledCentered(GuiGraphics graphics, String text, float centerX, float y, float scale, int color) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        float scaledCenter = centerX / scale;
        float scaledY = y / scale;
        // Width is measured at font size and halved in scaled space; with center 143 at scale 0.86
        // the scaled center is about 166.3, and a 40 px text starts at 146.
        graphics.m_280056_(this.f_96547_, text, (int) (scaledCenter - this.f_96547_.m_92895_(text) / 2.0F), (int) scaledY, color, false);
        graphics.m_280168_().m_85849_();
    }

    private void drawScaledRightAligned(GuiGraphics graphics, String text, float rightX, float y, float scale, int color) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        float scaledRight = rightX / scale;
        float scaledY = y / scale;
        // The full text width is subtracted in scaled space, so the last character ends at rightX
        // on screen.
        graphics.m_280056_(this.f_96547_, text, (int) (scaledRight - this.f_96547_.m_92895_(text)), (int) scaledY, color, false);
        graphics.m_280168_().m_85849_();
    }

    private void drawAutoFitCentered(GuiGraphics graphics, String text, float centerX, float y, float preferredScale,
                                     float maxWidth, int color) {
        // Width is at least 1, so an empty string does not divide by zero.
        int textWidth = Math.max(1, this.f_96547_.m_92895_(text));
        float fitScale = Math.min(preferredScale, maxWidth / textWidth);
        // The scale is the smaller of the preferred scale and what fits maxWidth, but never below
        // 0.55; a 100 px text with max 50 gives 0.5, raised to 0.55, so it overflows slightly,
        // while a 40 px text keeps 0.86.
        float scale = Math.max(0.55F, fitScale);
        drawScaledCentered(graphics, text, centerX, y, scale, color);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Calls m_280273_ first, then the superclass; the glyph and group label are drawn after so
        // they appear on top of the button and the inset.
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Three 12 by 1 lines at Y 10, 14 and 18, starting 6 px inside the 24 px management
        // button.
        int manageGlyphX = this.f_97735_ + this.f_97726_ - 25;
        int manageGlyphY = this.f_97736_ + 10;
        graphics.m_280509_(manageGlyphX, manageGlyphY, manageGlyphX + 12, manageGlyphY + 1, PANEL_DARK);
        graphics.m_280509_(manageGlyphX, manageGlyphY + 4, manageGlyphX + 12, manageGlyphY + 5, PANEL_DARK);
        graphics.m_280509_(manageGlyphX, manageGlyphY + 8, manageGlyphX + 12, manageGlyphY + 9, PANEL_DARK);
        // Group id 0 always reads "None"; other ids are looked up and shortened, and an id not in
        // the list shows "Unassig..." after compactOptionName.
        String groupText = this.f_97732_.getRecruit().getRecruitGroupId() == 0 ? "None" :
                compactOptionName(groupName(this.f_97732_.getRecruit().getRecruitGroupId()));
        if (this.f_97732_.getRecruit().getRecruitProfession() == RecruitProfession.COURIER) {
            drawAutoFitCentered(graphics, groupText, this.f_97735_ + 88.5F, this.f_97736_ + 98, 0.82F, 46.0F, TEXT_DARK);
        } else {
            drawAutoFitCentered(graphics, groupText, this.f_97735_ + 143.0F, this.f_97736_ + 86, 0.86F, 50.0F, TEXT_DARK);
        }
        // Called last so whatever it draws sits above the group label.
        this.m_280072_(graphics, mouseX, mouseY);
    }
}
