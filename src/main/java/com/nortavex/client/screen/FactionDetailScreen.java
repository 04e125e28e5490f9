/*
 * Renders one faction's detail panel: a coloured heading, a banner and leader summary, and a
 * scrollable member list, with action buttons at the bottom. Right-clicking a member opens a
 * context menu that can lead to three modal popups: Grant Access, Invite Player and Faction
 * Permissions. Every input handler checks the layers in the same order (permissions, invite,
 * access, context menu, then the base screen), and the first open layer takes the event. Popup
 * state lives in plain fields that are loaded when a popup opens and read back when it is saved.
 * Each change is sent to the server as a packet on ModNetwork.CHANNEL; the local faction snapshot
 * is only read, never written.
 */
package com.nortavex.client.screen;

import com.nortavex.network.FactionDataPacket;
import com.nortavex.network.FactionMemberActionPacket;
import com.nortavex.network.InviteFactionPlayerPacket;
import com.nortavex.network.ModNetwork;
import com.nortavex.network.OpenFactionManagePacket;
import com.nortavex.network.RequestFactionDataPacket;
import com.nortavex.network.UpdateFactionPermissionsPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public final class FactionDetailScreen extends Screen {
    private static final int WIDTH = 236;
    private static final int HEIGHT = 396;
    private static final int MEMBER_PANEL_X = 8;
    /**
     * The list area starts 5 px inside the panel, and its seven 27 px rows take 189 px, which
     * equals MEMBER_PANEL_H - 22 (211 - 22). That 189 is the scrollbar track height and the
     * right-click hit height, so these three constants must change together.
     */
    private static final int MEMBER_PANEL_Y = 132;
    private static final int MEMBER_PANEL_W = 220;
    private static final int MEMBER_PANEL_H = 211;
    private static final int MEMBER_ROWS = 7;
    private static final int ROW_HEIGHT = 27;
    private static final int HEAD_SIZE = 16;
    private static final int CONTEXT_W = 88;
    /**
     * The context menu has three rows plus a 2 px margin top and bottom, so it is 4 + 3 * 18 = 58
     * px tall; openContextMenu and handleContextClick both rely on that figure.
     */
    private static final int CONTEXT_ROW_H = 18;
    private static final int INVITE_W = 210;
    private static final int INVITE_H = 246;
    private static final int INVITE_LIST_X = 10;
    private static final int INVITE_LIST_Y = 54;
    private static final int INVITE_LIST_W = 190;
    private static final int INVITE_LIST_H = 150;
    /**
     * Six 24 px invite rows take 144 px of the 150 px inset. The click handler uses
     * INVITE_VISIBLE_ROWS * INVITE_ROW_H as the clickable height, so rows below the sixth cannot
     * be hit.
     */
    private static final int INVITE_ROW_H = 24;
    private static final int INVITE_VISIBLE_ROWS = 6;
    private static final ResourceLocation VILLAGER_TEXTURE =
            new ResourceLocation("minecraft", "textures/entity/villager/villager.png");

    /**
     * Full snapshot of every faction. It is used to exclude players who already belong to any
     * faction from the invite list, and it is handed on to the screens that Back and Delete open.
     */
    private final FactionDataPacket data;
    private final FactionDataPacket.Entry faction;
    /**
     * When false, the screen is read-only: no management buttons, no right-click menu, and Back
     * goes to the faction list instead of the hub.
     */
    private final boolean ownFactionView;
    /**
     * Index in faction.members() of the top visible row. Rendering and scrolling clamp it to [0,
     * size - MEMBER_ROWS].
     */
    private int firstMember;
    /**
     * Set by a left click on the member scrollbar track and cleared on mouse release while no
     * permission or invite popup is open; while set, drags move the list.
     */
    private boolean draggingScroll;
    /**
     * Index of the member whose context menu is open; -1 means the menu is closed.
     */
    private int contextMember = -1;
    /**
     * Top-left corner of the context menu, clamped inside the main panel when the menu opens.
     */
    private int contextX;
    private int contextY;
    private boolean accessPopupOpen;
    /**
     * Index of the member the Grant Access popup edits; -1 when that popup is closed.
     */
    private int accessMember = -1;
    /**
     * Working state of the "Expel Member" checkbox. It is loaded from member.manager(), and a
     * difference from the original is sent as TOGGLE_MANAGE_ACCESS.
     */
    private boolean removeMemberAccess;
    /**
     * Snapshot taken when the access popup opens, so Save sends toggles only for values that
     * changed.
     */
    private boolean originalRemoveMemberAccess;
    /**
     * Working state of the "Conquer / Diplomacy" checkbox, compared on save against the effective
     * original value.
     */
    private boolean factionAccess;
    private boolean originalFactionAccess;
    private boolean invitePopupOpen;
    private EditBox inviteSearchBox;
    /**
     * UUID of the highlighted invite row. It is cleared whenever the search filter no longer
     * contains that player.
     */
    private UUID inviteSelectedPlayer;
    /**
     * Index of the first invite candidate shown, clamped each frame against the current filtered
     * list.
     */
    private int inviteFirstVisible;
    private boolean permissionPopupOpen;
    /**
     * The four permission fields are working copies. openPermissionPopup fills them from the
     * faction entry, clicks toggle them, and Save sends all four.
     */
    private boolean permissionBlockProtection;
    private boolean permissionRestrictedAllies;
    private boolean permissionWorkerSharing;
    private boolean permissionArmySharing;
    /**
     * These two buttons are never passed to m_142416_, so renderPermissionPopup draws them and
     * handlePermissionPopupClick forwards clicks to them by hand.
     */
    private Button permissionSaveButton;
    private Button permissionCancelButton;

    public FactionDetailScreen(FactionDataPacket data, FactionDataPacket.Entry faction, boolean ownFactionView) {
        super(Component.m_237113_("Faction"));
        this.data = data;
        this.faction = faction;
        this.ownFactionView = ownFactionView;
    }

    /**
     * Lays out every widget centred on f_96543_ and f_96544_. With f_96543_ = 480, the panel's
     * left edge is (480 - 236) / 2 = 122. The invite search box and the permission Save and Cancel
     * buttons are created here too, so the popups can reuse them; only the visible buttons are
     * registered with m_142416_.
     */
    @Override
    protected void m_7856_() {
        int x = (this.f_96543_ - WIDTH) / 2;
        int y = (this.f_96544_ - HEIGHT) / 2;
        boolean leader = isLeaderViewer();
        int inviteX = (this.f_96543_ - INVITE_W) / 2;
        int inviteY = (this.f_96544_ - INVITE_H) / 2;
        this.inviteSearchBox = new EditBox(this.f_96547_, inviteX + 12, inviteY + 28, INVITE_LIST_W - 4, 18,
                Component.m_237113_("Search Players"));
        this.inviteSearchBox.m_94199_(32);
        this.inviteSearchBox.m_257771_(Component.m_237113_("Search...").m_130940_(ChatFormatting.DARK_GRAY));
        // Any edit to the search text scrolls the invite list back to the top, and drops the
        // selection if the selected player no longer matches the filter.
        this.inviteSearchBox.m_94151_(value -> {
            this.inviteFirstVisible = 0;
            if (this.inviteSelectedPlayer != null && findInviteCandidate(this.inviteSelectedPlayer) == null) {
                this.inviteSelectedPlayer = null;
            }
        });

        // Both branches end at the same right edge: 157 + 71 and 137 + 91 each reach x + 228. When
        // the viewer may not edit permissions, the single Diplomacy button simply widens to fill
        // the space.
        if (this.ownFactionView && faction.viewerCanFactionAccess()) {
            if (canEditPermissionsViewer()) {
                m_142416_(Button.m_253074_(Component.m_237113_("Diplomacy"),
                                button -> ModNetwork.CHANNEL.sendToServer(new RequestFactionDataPacket(
                                        FactionDataPacket.OpenTarget.DIPLOMACY)))
                        .m_252987_(x + 82, y + 112, 72, 17).m_253136_());
                m_142416_(Button.m_253074_(Component.m_237113_("Permission"),
                                button -> openPermissionPopup())
                        .m_252987_(x + 157, y + 112, 71, 17).m_253136_());
            } else {
                m_142416_(Button.m_253074_(Component.m_237113_("Diplomacy"),
                                button -> ModNetwork.CHANNEL.sendToServer(new RequestFactionDataPacket(
                                        FactionDataPacket.OpenTarget.DIPLOMACY)))
                        .m_252987_(x + 137, y + 112, 91, 17).m_253136_());
            }
        }

        // These popup dimensions and offsets are repeated in renderPermissionPopup and
        // handlePermissionPopupClick; all three must agree, or the drawn buttons and the clickable
        // areas drift apart.
        int permissionPopupW = 220;
        int permissionPopupH = 154;
        int permissionPx = (this.f_96543_ - permissionPopupW) / 2;
        int permissionPy = (this.f_96544_ - permissionPopupH) / 2;
        this.permissionSaveButton = Button.m_253074_(Component.m_237113_("Save"), button -> saveFactionPermissions())
                .m_252987_(permissionPx + 34, permissionPy + 125, 66, 20).m_253136_();
        this.permissionCancelButton = Button.m_253074_(Component.m_237113_("Cancel"), button -> closePermissionPopup())
                .m_252987_(permissionPx + 120, permissionPy + 125, 66, 20).m_253136_();

        // Delete and Manage appear only for the faction owner looking at their own faction; other
        // viewers get just the Back button.
        if (this.ownFactionView && leader) {
            m_142416_(Button.m_253074_(Component.m_237113_("Delete"), button -> {
                        if (this.f_96541_ != null) {
                            this.f_96541_.m_91152_(new FactionDisbandConfirmScreen(data, faction));
                        }
                    })
                    .m_252987_(x + 8, y + 359, 64, 20).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_("Manage"),
                            button -> ModNetwork.CHANNEL.sendToServer(new OpenFactionManagePacket()))
                    .m_252987_(x + 86, y + 359, 64, 20).m_253136_());
        }

        // Back returns to the screen this view was likely opened from: the hub for one's own
        // faction, otherwise the faction list at index 0.
        m_142416_(Button.m_253074_(Component.m_237113_("Back"), button -> {
            if (this.f_96541_ == null) {
                return;
            }
            if (this.ownFactionView) {
                this.f_96541_.m_91152_(new FactionHubScreen(data));
            } else {
                this.f_96541_.m_91152_(new FactionListScreen(data, 0));
            }
        }).m_252987_(x + 164, y + 359, 64, 20).m_253136_());
    }

    /**
     * Draws the base panel first, then the registered widgets through super, and only after that
     * the overlays. This order lets popups and the context menu paint over the buttons; drawing
     * them earlier would put the buttons on top.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int x = (this.f_96543_ - WIDTH) / 2;
        int y = (this.f_96544_ - HEIGHT) / 2;
        FactionHubScreen.drawPanel(graphics, x, y, WIDTH, HEIGHT);

        Component heading = Component.m_237113_(faction.name());
        float headingScale = 1.0F;
        // The scale is pushed and popped around the heading, and positions are divided by it, so
        // changing headingScale keeps the text centred. At 1.0 the division leaves the values
        // unchanged.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(headingScale, headingScale, 1.0F);
        float headingCenter = (x + WIDTH / 2.0F) / headingScale;
        float headingX = headingCenter - this.f_96547_.m_92852_(heading) / 2.0F;
        float headingY = (y + 5.0F) / headingScale;
        // ORing in 0xFF000000 forces full alpha, so a colour stored without an alpha byte still
        // shows.
        graphics.m_280614_(this.f_96547_, heading, (int) headingX, (int) headingY,
                0xFF000000 | faction.color(), false);
        graphics.m_280168_().m_85849_();
        FactionListScreen.drawSeparator(graphics, x + 6, y + 23, x + WIDTH - 6);
        renderFactionSummary(graphics, x, y);
        renderMemberPanel(graphics, x, y, mouseX, mouseY);
        FactionListScreen.drawSeparator(graphics, x + 6, y + 350, x + WIDTH - 6);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // The context menu is hidden while any popup is open, even though contextMember may still
        // hold an index.
        if (this.contextMember >= 0 && !this.accessPopupOpen && !this.invitePopupOpen && !this.permissionPopupOpen) {
            renderContextMenu(graphics, mouseX, mouseY);
        }
        if (this.accessPopupOpen) {
            renderAccessPopup(graphics, mouseX, mouseY);
        }
        if (this.invitePopupOpen) {
            renderInvitePopup(graphics, mouseX, mouseY);
        }
        if (this.permissionPopupOpen) {
            renderPermissionPopup(graphics, mouseX, mouseY);
        }
    }

    /**
     * Fills the area between the heading and the member list: the banner pattern on the left, and
     * the leader, population and player/NPC counts on the right.
     */
    private void renderFactionSummary(GuiGraphics graphics, int x, int y) {
        int patternX = x + 10;
        int patternY = y + 31;
        FactionListScreen.drawBannerPatternFrameless(graphics, faction.banner(), patternX, patternY, 52, 100);

        int detailX = x + 69;
        int leaderLabelY = y + 42;
        drawCrownIcon(graphics, detailX, leaderLabelY + 1);
        int leaderTextX = detailX + 13;
        graphics.m_280056_(this.f_96547_, "Leader:", leaderTextX, leaderLabelY, 0xFF404040, false);
        FactionDataPacket.MemberEntry leader = findMember(faction.ownerId());
        int headX = leaderTextX + 42;
        int headY = y + 36;
        // The owner may be missing from the members list. In that case the head is drawn straight
        // from ownerId, which still gives a default skin.
        if (leader != null) {
            renderMemberHead(graphics, leader, headX, headY, HEAD_SIZE);
        } else {
            renderPlayerHead(graphics, faction.ownerId(), headX, headY, HEAD_SIZE);
        }
        int ownerTextX = headX + HEAD_SIZE + 5;
        // The owner name is cut so it ends 9 px before the panel's right edge, whatever the head
        // position.
        String owner = this.f_96547_.m_92834_(faction.ownerName(), x + WIDTH - 9 - ownerTextX);
        graphics.m_280056_(this.f_96547_, owner, ownerTextX, leaderLabelY, 0xFF000000 | faction.unitColor(), false);

        String population = "Population: " + faction.memberCount() + " / " + faction.memberLimit();
        graphics.m_280056_(this.f_96547_, population, detailX, y + 68, 0xFF303030, false);

        // Players are counted from the member entries, while NPCs are whatever remains of
        // memberCount. With memberCount 10 and three player entries, the screen shows 7 NPCs; the
        // max(0, ...) keeps the figure from going negative if the list holds more players than the
        // count.
        int players = 0;
        for (FactionDataPacket.MemberEntry member : faction.members()) {
            if (member.player()) {
                players++;
            }
        }
        int npcs = Math.max(0, faction.memberCount() - players);
        graphics.m_280056_(this.f_96547_, "Players: " + players, detailX, y + 85, 0xFF505050, false);
        graphics.m_280056_(this.f_96547_, "NPCs: " + npcs, detailX, y + 100, 0xFF505050, false);
    }

    /**
     * Clamps firstMember before drawing, since the list may have shrunk. With 9 members, maxFirst
     * is 9 - 7 = 2, so a stored 5 becomes 2. All seven row frames are drawn even when empty, but
     * only rows holding a member can be hovered or show text.
     */
    private void renderMemberPanel(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        int panelX = x + MEMBER_PANEL_X;
        int panelY = y + MEMBER_PANEL_Y;
        FactionCreationScreen.drawInset(graphics, panelX, panelY, MEMBER_PANEL_W, MEMBER_PANEL_H);
        List<FactionDataPacket.MemberEntry> members = faction.members();
        int maxFirst = Math.max(0, members.size() - MEMBER_ROWS);
        firstMember = Math.max(0, Math.min(maxFirst, firstMember));

        int listX = panelX + 5;
        int listY = panelY + 5;
        int listW = MEMBER_PANEL_W - 16;
        for (int row = 0; row < MEMBER_ROWS; row++) {
            int index = firstMember + row;
            int rowY = listY + row * ROW_HEIGHT;
            boolean hovered = index < members.size()
                    && mouseX >= listX && mouseX < listX + listW
                    && mouseY >= rowY && mouseY < rowY + ROW_HEIGHT - 1;
            graphics.m_280509_(listX, rowY, listX + listW, rowY + ROW_HEIGHT - 1,
                    hovered ? 0xFF4A4A4A : 0xFF8F8F8F);
            graphics.m_280509_(listX + 1, rowY + 1, listX + listW - 1, rowY + ROW_HEIGHT - 2,
                    hovered ? 0xFF3B3B3B : 0xFF9A9A9A);
            if (index >= members.size()) {
                continue;
            }
            FactionDataPacket.MemberEntry member = members.get(index);
            int headX = listX + 5;
            int headY = rowY + 5;
            renderMemberHead(graphics, member, headX, headY, HEAD_SIZE);
            int nameX = headX + HEAD_SIZE + 6;
            int detailX = listX + 112;
            // Names get at least 24 px even if the detail column leaves less room, so very long
            // heads-of-row never shrink to nothing.
            String name = this.f_96547_.m_92834_(member.name(), Math.max(24, detailX - nameX - 5));
            int nameColor = hovered ? 0xFFFFFFFF : 0xFF000000 | faction.unitColor();
            graphics.m_280056_(this.f_96547_, name, nameX, rowY + 9, nameColor, false);
            // A negative level is shown as "--", and a null or blank profession falls back to
            // "Member".
            String level = member.level() < 0 ? "--" : String.valueOf(member.level());
            String profession = member.profession() == null || member.profession().isBlank() ? "Member" : member.profession();
            String detail = "Lv " + level + " " + profession;
            detail = this.f_96547_.m_92834_(detail, listX + listW - detailX - 4);
            graphics.m_280056_(this.f_96547_, detail, detailX, rowY + 9,
                    hovered ? 0xFFD7D7D7 : 0xFF3E3E3E, false);
        }
        if (members.isEmpty()) {
            graphics.m_280137_(this.f_96547_, "No members.", panelX + MEMBER_PANEL_W / 2, panelY + MEMBER_PANEL_H / 2 - 4, 0xFF666666);
        }
        drawScrollbar(graphics, panelX + MEMBER_PANEL_W - 9, panelY + 5, 5, MEMBER_PANEL_H - 22,
                members.size(), MEMBER_ROWS, firstMember);
    }

    /**
     * The enabled flags here repeat the checks in handleContextClick; both must stay in step, or a
     * row could look disabled yet act, or the reverse.
     */
    private void renderContextMenu(GuiGraphics graphics, int mouseX, int mouseY) {
        FactionDataPacket.MemberEntry member = contextMember();
        if (member == null) {
            return;
        }
        int menuH = 4 + CONTEXT_ROW_H * 3;
        graphics.m_280168_().m_85836_();
        // The z offset of 200 lifts the menu above the widgets that super drew earlier in the same
        // frame.
        graphics.m_280168_().m_252880_(0.0F, 0.0F, 200.0F);
        FactionCreationScreen.drawWindow(graphics, contextX, contextY, CONTEXT_W, menuH);
        boolean targetLeader = member.id().equals(faction.ownerId());
        boolean expelEnabled = faction.viewerCanManage() && !targetLeader;
        // Only the owner may grant access, and only to player members other than the owner; NPC
        // rows show the entry greyed out.
        boolean grantEnabled = isLeaderViewer() && member.player() && !targetLeader;
        boolean inviteEnabled = this.ownFactionView
                && faction.viewerCanManage()
                && faction.memberCount() < faction.memberLimit();
        drawContextRow(graphics, contextX + 2, contextY + 2, CONTEXT_W - 4, CONTEXT_ROW_H,
                "Expel", expelEnabled, mouseX, mouseY);
        drawContextRow(graphics, contextX + 2, contextY + 2 + CONTEXT_ROW_H, CONTEXT_W - 4, CONTEXT_ROW_H,
                "Grant Access", grantEnabled, mouseX, mouseY);
        drawContextRow(graphics, contextX + 2, contextY + 2 + CONTEXT_ROW_H * 2, CONTEXT_W - 4, CONTEXT_ROW_H,
                "Invite Player", inviteEnabled, mouseX, mouseY);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Disabled rows never highlight on hover, so their text stays grey whatever the mouse does.
     */
    private void drawContextRow(GuiGraphics graphics, int x, int y, int w, int h,
                                String text, boolean enabled, int mouseX, int mouseY) {
        boolean hovered = enabled && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        graphics.m_280509_(x, y, x + w, y + h, hovered ? 0xFF505050 : 0xFFC6C6C6);
        int color = !enabled ? 0xFF777777 : hovered ? 0xFFFFFFFF : 0xFF303030;
        graphics.m_280056_(this.f_96547_, text, x + 6, y + 5, color, false);
    }

    /**
     * If accessMember no longer points at a valid member, the popup closes itself instead of
     * drawing.
     */
    private void renderAccessPopup(GuiGraphics graphics, int mouseX, int mouseY) {
        FactionDataPacket.MemberEntry member = accessMember();
        if (member == null) {
            this.accessPopupOpen = false;
            return;
        }
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0F, 0.0F, 200.0F);
        // The translucent full-screen fill dims everything behind the popup.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x66000000);
        int popupW = 174;
        int popupH = 116;
        int px = (this.f_96543_ - popupW) / 2;
        int py = (this.f_96544_ - popupH) / 2;
        FactionHubScreen.drawPanel(graphics, px, py, popupW, popupH);
        Component title = Component.m_237113_("Grant Access").m_130940_(ChatFormatting.BOLD);
        graphics.m_280653_(this.f_96547_, title, px + popupW / 2, py + 8, 0xFF303030);
        FactionListScreen.drawSeparator(graphics, px + 7, py + 22, px + popupW - 7);
        String memberText = this.f_96547_.m_92834_(member.name(), popupW - 22);
        graphics.m_280056_(this.f_96547_, memberText, px + 11, py + 31, 0xFF202020, false);
        // The checkbox y positions (py + 50 and py + 69) and the button rectangles must match the
        // hit tests in handleAccessPopupClick.
        drawCheckbox(graphics, px + 12, py + 50, "Expel Member", removeMemberAccess, true, mouseX, mouseY);
        drawCheckbox(graphics, px + 12, py + 69, "Conquer / Diplomacy", factionAccess, true, mouseX, mouseY);
        drawPopupButton(graphics, px + 20, py + 92, 60, 18, "Save", true, mouseX, mouseY);
        drawPopupButton(graphics, px + 94, py + 92, 60, 18, "Cancel", true, mouseX, mouseY);
        graphics.m_280168_().m_85849_();
    }

    /**
     * The hover area spans the 14 px box, a 4 px gap and the label width plus 12, so pointing at
     * the label also highlights the box. The clickable rows in the click handlers are measured
     * separately.
     */
    private void drawCheckbox(GuiGraphics graphics, int x, int y, String label, boolean checked,
                              boolean enabled, int mouseX, int mouseY) {
        final int box = 14;
        int labelW = this.f_96547_.m_92895_(label) + 12;
        boolean hovered = enabled && mouseX >= x && mouseX < x + box + 4 + labelW
                && mouseY >= y && mouseY < y + box;
        graphics.m_280509_(x, y, x + box, y + box, 0xFF1F1F1F);
        int face = !enabled ? 0xFF8A8A8A : hovered ? 0xFFE0E0E0 : 0xFFC6C6C6;
        graphics.m_280509_(x + 1, y + 1, x + box - 1, y + box - 1, face);
        // A light top and left edge and a dark bottom and right edge give the box a raised bevel.
        graphics.m_280509_(x + 1, y + 1, x + box - 1, y + 2, enabled ? 0xFFFFFFFF : 0xFFB0B0B0);
        graphics.m_280509_(x + 1, y + 1, x + 2, y + box - 1, enabled ? 0xFFFFFFFF : 0xFFB0B0B0);
        graphics.m_280509_(x + 1, y + box - 2, x + box - 1, y + box - 1, 0xFF555555);
        graphics.m_280509_(x + box - 2, y + 1, x + box - 1, y + box - 1, 0xFF555555);
        if (checked) {
            // Tick mark drawn from small overlapping squares
            int check = enabled ? 0xFF55FF55 : 0xFF5F7F5F;
            graphics.m_280509_(x + 3, y + 7, x + 5, y + 9, check);
            graphics.m_280509_(x + 4, y + 8, x + 6, y + 10, check);
            graphics.m_280509_(x + 5, y + 7, x + 7, y + 9, check);
            graphics.m_280509_(x + 6, y + 6, x + 8, y + 8, check);
            graphics.m_280509_(x + 7, y + 5, x + 9, y + 7, check);
            graphics.m_280509_(x + 8, y + 4, x + 10, y + 6, check);
            graphics.m_280509_(x + 9, y + 3, x + 11, y + 5, check);
        }
        int labelX = x + box + 5;
        int labelColor = !enabled ? 0xFF777777 : hovered ? 0xFF101010 : 0xFF303030;
        graphics.m_280056_(this.f_96547_, label, labelX, y + 3, labelColor, false);
    }

    /**
     * The label is always centred 5 px below the top, which assumes a height of about 18 to 20 px.
     */
    private void drawPopupButton(GuiGraphics graphics, int x, int y, int w, int h,
                                 String label, boolean enabled, int mouseX, int mouseY) {
        boolean hovered = enabled && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        graphics.m_280509_(x, y, x + w, y + h, 0xFF373737);
        graphics.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1,
                !enabled ? 0xFF909090 : hovered ? 0xFFB8B8B8 : 0xFFC6C6C6);
        int color = enabled ? 0xFFFFFFFF : 0xFF777777;
        graphics.m_280137_(this.f_96547_, label, x + w / 2, y + 5, color);
    }

    /**
     * Opening loads fresh copies of the four flags from the faction entry, so Cancel discards
     * edits just by closing. It also closes the other popups and the context menu, which keeps a
     * single layer active.
     */
    private void openPermissionPopup() {
        if (!canEditPermissionsViewer()) {
            return;
        }
        this.permissionPopupOpen = true;
        this.accessPopupOpen = false;
        this.invitePopupOpen = false;
        this.contextMember = -1;
        this.permissionBlockProtection = faction.blockProtectionEnabled();
        this.permissionRestrictedAllies = faction.restrictedAllies();
        this.permissionWorkerSharing = faction.workerSharing();
        this.permissionArmySharing = faction.armySharing();
    }

    /**
     * All four values are sent, whether or not they changed. The faction entry itself is not
     * updated here, so reopening the popup shows the values from faction again.
     */
    private void saveFactionPermissions() {
        ModNetwork.CHANNEL.sendToServer(new UpdateFactionPermissionsPacket(
                this.permissionBlockProtection,
                this.permissionRestrictedAllies,
                this.permissionWorkerSharing,
                this.permissionArmySharing));
        closePermissionPopup();
    }

    private void closePermissionPopup() {
        this.permissionPopupOpen = false;
    }

    private void renderPermissionPopup(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0F, 0.0F, 200.0F);
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x66000000);
        int popupW = 220;
        int popupH = 154;
        int px = (this.f_96543_ - popupW) / 2;
        int py = (this.f_96544_ - popupH) / 2;
        FactionHubScreen.drawPanel(graphics, px, py, popupW, popupH);
        drawCenteredNoShadow(graphics, "Faction Permissions", px + popupW / 2, py + 8, 0xFF303030);
        FactionListScreen.drawSeparator(graphics, px + 7, py + 22, px + popupW - 7);
        drawCheckbox(graphics, px + 12, py + 31, "Disable Break / Place Block",
                this.permissionBlockProtection, true, mouseX, mouseY);
        drawCheckbox(graphics, px + 12, py + 51, "Restricted Allies",
                this.permissionRestrictedAllies, true, mouseX, mouseY);
        drawCheckbox(graphics, px + 12, py + 71, "Worker Sharing",
                this.permissionWorkerSharing, true, mouseX, mouseY);
        drawCheckbox(graphics, px + 12, py + 91, "Army Sharing",
                this.permissionArmySharing, true, mouseX, mouseY);
        if (this.permissionSaveButton != null) {
            this.permissionSaveButton.m_88315_(graphics, mouseX, mouseY, 0.0F);
        }
        if (this.permissionCancelButton != null) {
            this.permissionCancelButton.m_88315_(graphics, mouseX, mouseY, 0.0F);
        }
        graphics.m_280168_().m_85849_();
    }

    /**
     * The return value is true on every path, so no click reaches the widgets behind the popup
     * while it is open, and non-left buttons are swallowed. Each checkbox row is 220 - 24 = 196 px
     * wide and 14 px tall, matching the drawn boxes.
     */
    private boolean handlePermissionPopupClick(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return true;
        }
        if (this.permissionSaveButton != null && this.permissionSaveButton.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        if (this.permissionCancelButton != null && this.permissionCancelButton.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        int popupW = 220;
        int popupH = 154;
        int px = (this.f_96543_ - popupW) / 2;
        int py = (this.f_96544_ - popupH) / 2;
        if (insideRow(mouseX, mouseY, px + 12, py + 31, popupW - 24, 14)) {
            this.permissionBlockProtection = !this.permissionBlockProtection;
            return true;
        }
        if (insideRow(mouseX, mouseY, px + 12, py + 51, popupW - 24, 14)) {
            this.permissionRestrictedAllies = !this.permissionRestrictedAllies;
            return true;
        }
        if (insideRow(mouseX, mouseY, px + 12, py + 71, popupW - 24, 14)) {
            this.permissionWorkerSharing = !this.permissionWorkerSharing;
            return true;
        }
        if (insideRow(mouseX, mouseY, px + 12, py + 91, popupW - 24, 14)) {
            this.permissionArmySharing = !this.permissionArmySharing;
            return true;
        }
        return true;
    }

    /**
     * The bounds are half-open: x and y count as inside, while x + w and y + h do not, so adjacent
     * rows never both match one point.
     */
    private static boolean insideRow(double mouseX, double mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /**
     * Opening clears the search text, selection and scroll, then gives the search box focus so
     * typing goes straight into it.
     */
    private void openInvitePopup() {
        this.invitePopupOpen = true;
        this.accessPopupOpen = false;
        this.permissionPopupOpen = false;
        this.inviteSelectedPlayer = null;
        this.inviteFirstVisible = 0;
        if (this.inviteSearchBox != null) {
            this.inviteSearchBox.m_94144_("");
            this.inviteSearchBox.m_93692_(true);
        }
    }

    private void closeInvitePopup() {
        this.invitePopupOpen = false;
        this.inviteSelectedPlayer = null;
        this.inviteFirstVisible = 0;
        if (this.inviteSearchBox != null) {
            this.inviteSearchBox.m_93692_(false);
        }
    }

    /**
     * The z offset of 400 puts this popup above the 200-level layers. The candidate list is
     * rebuilt every frame, so players who join or leave appear without reopening the popup.
     */
    private void renderInvitePopup(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x77000000);
        int px = (this.f_96543_ - INVITE_W) / 2;
        int py = (this.f_96544_ - INVITE_H) / 2;
        FactionHubScreen.drawPanel(graphics, px, py, INVITE_W, INVITE_H);
        drawCenteredNoShadow(graphics, "Invite Player", px + INVITE_W / 2, py + 8, 0xFF303030);
        FactionListScreen.drawSeparator(graphics, px + 7, py + 22, px + INVITE_W - 7);

        if (this.inviteSearchBox != null) {
            this.inviteSearchBox.m_88315_(graphics, mouseX, mouseY, 0.0F);
        }

        int panelX = px + INVITE_LIST_X;
        int panelY = py + INVITE_LIST_Y;
        FactionCreationScreen.drawInset(graphics, panelX, panelY, INVITE_LIST_W, INVITE_LIST_H);
        List<InviteCandidate> candidates = filteredInviteCandidates();
        // With 10 candidates, maxFirst is 10 - 6 = 4, so the clamp caps inviteFirstVisible at 4.
        int maxFirst = Math.max(0, candidates.size() - INVITE_VISIBLE_ROWS);
        this.inviteFirstVisible = Math.max(0, Math.min(maxFirst, this.inviteFirstVisible));
        int listX = panelX + 4;
        int listY = panelY + 4;
        int listW = INVITE_LIST_W - 13;
        for (int row = 0; row < INVITE_VISIBLE_ROWS; row++) {
            int index = this.inviteFirstVisible + row;
            if (index >= candidates.size()) {
                break;
            }
            InviteCandidate candidate = candidates.get(index);
            int rowY = listY + row * INVITE_ROW_H;
            boolean hovered = mouseX >= listX && mouseX < listX + listW
                    && mouseY >= rowY && mouseY < rowY + INVITE_ROW_H - 1;
            boolean selected = candidate.id().equals(this.inviteSelectedPlayer);
            int outer = selected ? 0xFF292929 : hovered ? 0xFF4A4A4A : 0xFF777777;
            int inner = selected ? 0xFF343434 : hovered ? 0xFF555555 : 0xFF8B8B8B;
            graphics.m_280509_(listX, rowY, listX + listW, rowY + INVITE_ROW_H - 1, outer);
            graphics.m_280509_(listX + 1, rowY + 1, listX + listW - 1, rowY + INVITE_ROW_H - 2, inner);
            renderPlayerHead(graphics, candidate.id(), listX + 5, rowY + 4, HEAD_SIZE);
            String name = this.f_96547_.m_92834_(candidate.name(), listW - 31);
            graphics.m_280056_(this.f_96547_, name, listX + 27, rowY + 8, hovered || selected ? 0xFFFFFFFF : 0xFF202020, false);
        }
        if (candidates.isEmpty()) {
            // The empty-list message tells an empty server apart from a search that matched
            // nobody, using whether the search text is blank.
            String message = this.inviteSearchBox == null || this.inviteSearchBox.m_94155_().isBlank()
                    ? "No available players online." : "No matching players.";
            drawCenteredNoShadow(graphics, message, panelX + INVITE_LIST_W / 2, panelY + INVITE_LIST_H / 2 - 4, 0xFF666666);
        }
        drawScrollbar(graphics, panelX + INVITE_LIST_W - 9, panelY + 4, 5, INVITE_LIST_H - 8,
                candidates.size(), INVITE_VISIBLE_ROWS, this.inviteFirstVisible);

        FactionListScreen.drawSeparator(graphics, px + 7, py + 210, px + INVITE_W - 7);
        // Invite is enabled only while there is room and the selected player still passes the
        // current filter, so a selection hidden by the search cannot be invited.
        boolean canInvite = faction.memberCount() < faction.memberLimit()
                && this.inviteSelectedPlayer != null
                && findInviteCandidate(this.inviteSelectedPlayer) != null;
        drawPopupButton(graphics, px + 10, py + 218, 90, 20, "Invite", canInvite, mouseX, mouseY);
        drawPopupButton(graphics, px + 110, py + 218, 90, 20, "Back", true, mouseX, mouseY);
        graphics.m_280168_().m_85849_();
    }

    /**
     * The search box gets first claim on the click; any other click removes its focus. A click in
     * the list picks a row from the offset: mouseY - listY = 50 gives row 50 / 24 = 2, so index
     * inviteFirstVisible + 2. Every path returns true, so clicks never fall through the popup.
     */
    private boolean handleInvitePopupClick(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return true;
        }
        int px = (this.f_96543_ - INVITE_W) / 2;
        int py = (this.f_96544_ - INVITE_H) / 2;
        if (this.inviteSearchBox != null && this.inviteSearchBox.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        if (this.inviteSearchBox != null) {
            this.inviteSearchBox.m_93692_(false);
        }
        int panelX = px + INVITE_LIST_X;
        int panelY = py + INVITE_LIST_Y;
        int listX = panelX + 4;
        int listY = panelY + 4;
        int listW = INVITE_LIST_W - 13;
        if (mouseX >= listX && mouseX < listX + listW
                && mouseY >= listY && mouseY < listY + INVITE_VISIBLE_ROWS * INVITE_ROW_H) {
            int row = (int) ((mouseY - listY) / INVITE_ROW_H);
            List<InviteCandidate> candidates = filteredInviteCandidates();
            int index = this.inviteFirstVisible + row;
            if (index >= 0 && index < candidates.size()) {
                this.inviteSelectedPlayer = candidates.get(index).id();
            }
            return true;
        }
        // This rectangle matches the drawn Invite button (px + 10, width 90, y 218, height 20). A
        // click while nothing valid is selected does nothing but is still consumed.
        if (mouseX >= px + 10 && mouseX < px + 100 && mouseY >= py + 218 && mouseY < py + 238) {
            InviteCandidate candidate = findInviteCandidate(this.inviteSelectedPlayer);
            if (candidate != null) {
                ModNetwork.CHANNEL.sendToServer(new InviteFactionPlayerPacket(candidate.id()));
                closeInvitePopup();
            }
            return true;
        }
        if (mouseX >= px + 110 && mouseX < px + 200 && mouseY >= py + 218 && mouseY < py + 238) {
            closeInvitePopup();
            return true;
        }
        return true;
    }

    /**
     * One wheel step moves one row: a negative delta scrolls down, and any other value scrolls up.
     * Scrolling outside the list is swallowed too.
     */
    private boolean handleInvitePopupScroll(double mouseX, double mouseY, double delta) {
        int px = (this.f_96543_ - INVITE_W) / 2;
        int py = (this.f_96544_ - INVITE_H) / 2;
        int panelX = px + INVITE_LIST_X;
        int panelY = py + INVITE_LIST_Y;
        if (mouseX >= panelX && mouseX < panelX + INVITE_LIST_W
                && mouseY >= panelY && mouseY < panelY + INVITE_LIST_H) {
            int maxFirst = Math.max(0, filteredInviteCandidates().size() - INVITE_VISIBLE_ROWS);
            if (maxFirst > 0) {
                this.inviteFirstVisible = Math.max(0, Math.min(maxFirst,
                        this.inviteFirstVisible + (delta < 0.0D ? 1 : -1)));
            }
        }
        return true;
    }

    // Online players who are in no faction, excluding the viewer, filtered by the search text
    private List<InviteCandidate> filteredInviteCandidates() {
        // With no connection listener to read the player list from, no one can be offered.
        if (this.f_96541_ == null || this.f_96541_.m_91403_() == null) {
            return List.of();
        }
        // Any player listed as a member of any faction in the snapshot is excluded, not just
        // members of this faction.
        Set<UUID> factionPlayers = new HashSet<>();
        for (FactionDataPacket.Entry entry : data.factions()) {
            for (FactionDataPacket.MemberEntry member : entry.members()) {
                if (member.player()) {
                    factionPlayers.add(member.id());
                }
            }
        }
        String query = this.inviteSearchBox == null
                ? "" : this.inviteSearchBox.m_94155_().trim().toLowerCase(Locale.ROOT);
        List<InviteCandidate> candidates = new ArrayList<>();
        for (PlayerInfo info : this.f_96541_.m_91403_().m_105142_()) {
            UUID id = info.m_105312_().getId();
            String name = info.m_105312_().getName();
            if (id == null
                    || name == null
                    || factionPlayers.contains(id)
                    || (this.f_96541_.f_91074_ != null && id.equals(this.f_96541_.f_91074_.m_20148_()))
                    || (!query.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(query))) {
                continue;
            }
            candidates.add(new InviteCandidate(id, name));
        }
        // Sorting without regard to case keeps the order stable while the search text narrows the
        // list.
        candidates.sort(Comparator.comparing(InviteCandidate::name, String.CASE_INSENSITIVE_ORDER));
        return candidates;
    }

    /**
     * This rebuilds the filtered list, so a player hidden by the current search text counts as not
     * found, and the same goes for players who have left.
     */
    private InviteCandidate findInviteCandidate(UUID id) {
        if (id == null) {
            return null;
        }
        for (InviteCandidate candidate : filteredInviteCandidates()) {
            if (candidate.id().equals(id)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Integer halving of the text width can place odd-width text one pixel left of true centre.
     */
    private void drawCenteredNoShadow(GuiGraphics graphics, String text, int centerX, int y, int color) {
        graphics.m_280056_(this.f_96547_, text, centerX - this.f_96547_.m_92895_(text) / 2, y, color, false);
    }

    private record InviteCandidate(UUID id, String name) {
    }

    private void renderMemberHead(GuiGraphics graphics, FactionDataPacket.MemberEntry member, int x, int y, int size) {
        if (member.player()) {
            renderPlayerHead(graphics, member.id(), x, y, size);
        } else {
            renderVillagerHead(graphics, x, y, size);
        }
    }

    /**
     * Starts from the default skin derived from the UUID, and replaces it with the loaded skin
     * only when f_91073_ exists and its lookup returns an AbstractClientPlayer.
     */
    private void renderPlayerHead(GuiGraphics graphics, UUID playerId, int x, int y, int size) {
        ResourceLocation skin = DefaultPlayerSkin.m_118627_(playerId);
        if (this.f_96541_ != null && this.f_96541_.f_91073_ != null) {
            Player player = this.f_96541_.f_91073_.m_46003_(playerId);
            if (player instanceof AbstractClientPlayer clientPlayer) {
                skin = clientPlayer.m_108560_();
            }
        }
        renderFaceTexture(graphics, skin, x, y, size, true);
    }

    private void renderVillagerHead(GuiGraphics graphics, int x, int y, int size) {
        renderFaceTexture(graphics, VILLAGER_TEXTURE, x, y, size, false);
    }

    /**
     * Draws a 1 px dark border, then scales the 8x8 texel face to size. With size 16 the scale is
     * 2. The face is read from (8,8) of a 64x64 texture; for players, the overlay layer at (40,8)
     * is drawn on top of it.
     */
    private void renderFaceTexture(GuiGraphics graphics, ResourceLocation texture,
                                   int x, int y, int size, boolean playerOverlay) {
        graphics.m_280509_(x - 1, y - 1, x + size + 1, y + size + 1, 0xFF4A4A4A);
        graphics.m_280168_().m_85836_();
        float scale = size / 8.0F;
        // The z offset of 20 keeps the face above the border fill drawn just before it.
        graphics.m_280168_().m_252880_(x, y, 20.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280163_(texture, 0, 0, 8.0F, 8.0F, 8, 8, 64, 64);
        if (playerOverlay) {
            graphics.m_280163_(texture, 0, 0, 40.0F, 8.0F, 8, 8, 64, 64);
        }
        graphics.m_280168_().m_85849_();
    }

    /**
     * When everything fits, the track is drawn plain with no thumb. Otherwise the thumb height is
     * proportional but at least 12 px. For the member list with height 189, 14 entries and 7
     * visible, thumbH is 189 * 7 / 14 = 94, travel is 95, and firstMember 7 of maxFirst 7 puts the
     * thumb 95 px down.
     */
    private static void drawScrollbar(GuiGraphics graphics, int x, int y, int width, int height,
                                      int total, int visibleRows, int firstMember) {
        graphics.m_280509_(x, y, x + width, y + height, 0xFF6E6E6E);
        if (total <= visibleRows) {
            graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, 0xFFC6C6C6);
            return;
        }
        int maxFirst = Math.max(1, total - visibleRows);
        int thumbH = Math.max(12, height * visibleRows / total);
        int travel = height - thumbH;
        int thumbY = y + (int) Math.round(travel * (firstMember / (double) maxFirst));
        graphics.m_280509_(x + 1, thumbY, x + width - 1, thumbY + thumbH, 0xFFFFFFFF);
    }

    /**
     * Wheel events go to the topmost layer: the permission and access popups swallow them, and the
     * invite popup scrolls its own list. Any scroll closes an open context menu, whose position
     * would otherwise stop matching the moved rows.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (this.permissionPopupOpen) {
            return true;
        }
        if (this.invitePopupOpen) {
            return handleInvitePopupScroll(mouseX, mouseY, delta);
        }
        if (this.accessPopupOpen) {
            return true;
        }
        if (this.contextMember >= 0) {
            this.contextMember = -1;
        }
        int x = (this.f_96543_ - WIDTH) / 2 + MEMBER_PANEL_X;
        int y = (this.f_96544_ - HEIGHT) / 2 + MEMBER_PANEL_Y;
        if (mouseX >= x && mouseX < x + MEMBER_PANEL_W && mouseY >= y && mouseY < y + MEMBER_PANEL_H) {
            int maxFirst = Math.max(0, faction.members().size() - MEMBER_ROWS);
            // One row per wheel step, clamped so the last page still fills all seven rows.
            firstMember = Math.max(0, Math.min(maxFirst, firstMember + (delta < 0.0D ? 1 : -1)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Click routing follows the layer order. An open popup gets every click. With the context menu
     * open, a left click inside it runs the entry; anything else closes the menu and then falls
     * through, so the same click can open another menu or press a button.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (this.permissionPopupOpen) {
            return handlePermissionPopupClick(mouseX, mouseY, button);
        }
        if (this.invitePopupOpen) {
            return handleInvitePopupClick(mouseX, mouseY, button);
        }
        if (this.accessPopupOpen) {
            return handleAccessPopupClick(mouseX, mouseY, button);
        }
        if (this.contextMember >= 0) {
            if (button == 0 && handleContextClick(mouseX, mouseY)) {
                return true;
            }
            this.contextMember = -1;
        }
        int baseX = (this.f_96543_ - WIDTH) / 2;
        int baseY = (this.f_96544_ - HEIGHT) / 2;
        int panelX = baseX + MEMBER_PANEL_X;
        int panelY = baseY + MEMBER_PANEL_Y;
        int listX = panelX + 5;
        int listY = panelY + 5;
        int listW = MEMBER_PANEL_W - 16;
        // Right-click opens the menu only in the owner's own view. The row comes from the offset:
        // mouseY - listY = 60 gives 60 / 27 = row 2. Clicks on empty rows past the list end do
        // nothing here.
        if (button == 1 && this.ownFactionView
                && mouseX >= listX && mouseX < listX + listW
                && mouseY >= listY && mouseY < listY + MEMBER_PANEL_H - 22) {
            int row = (int) ((mouseY - listY) / ROW_HEIGHT);
            int index = this.firstMember + row;
            if (index >= 0 && index < faction.members().size()) {
                openContextMenu(index, mouseX, mouseY, baseX, baseY);
                return true;
            }
        }
        int scrollX = panelX + MEMBER_PANEL_W - 9;
        // A left click on the scrollbar track, when there are more than seven members, starts
        // dragging and jumps the list to that point right away.
        if (button == 0 && mouseX >= scrollX && mouseX < scrollX + 5
                && mouseY >= panelY + 5 && mouseY < panelY + MEMBER_PANEL_H - 17
                && faction.members().size() > MEMBER_ROWS) {
            this.draggingScroll = true;
            updateScrollFromMouse(mouseY, panelY + 5, MEMBER_PANEL_H - 22);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Puts the menu just right of and below the cursor, then clamps it inside the main panel. With
     * baseX 122, contextX lies in [126, 266], where 266 = 122 + 236 - 88 - 4. The bottom limit
     * baseY + 330 keeps the 58 px menu above the bottom buttons.
     */
    private void openContextMenu(int index, double mouseX, double mouseY, int baseX, int baseY) {
        this.contextMember = index;
        int menuH = 4 + CONTEXT_ROW_H * 3;
        this.contextX = (int) mouseX + 4;
        this.contextY = (int) mouseY + 2;
        int minX = baseX + 4;
        int maxX = baseX + WIDTH - CONTEXT_W - 4;
        int minY = baseY + 24;
        int maxY = baseY + HEIGHT - menuH - 8;
        this.contextX = Math.max(minX, Math.min(maxX, this.contextX));
        this.contextY = Math.max(minY, Math.min(maxY, this.contextY));
    }

    /**
     * Returns false for clicks outside the three rows, so the caller closes the menu and keeps
     * processing. A click on a disabled row still closes the menu and is consumed, but sends
     * nothing.
     */
    private boolean handleContextClick(double mouseX, double mouseY) {
        FactionDataPacket.MemberEntry member = contextMember();
        if (member == null) {
            return false;
        }
        if (mouseX < contextX + 2 || mouseX >= contextX + CONTEXT_W - 2
                || mouseY < contextY + 2 || mouseY >= contextY + 2 + CONTEXT_ROW_H * 3) {
            return false;
        }
        int row = (int) ((mouseY - (contextY + 2)) / CONTEXT_ROW_H);
        boolean targetLeader = member.id().equals(faction.ownerId());
        if (row == 0) {
            if (faction.viewerCanManage() && !targetLeader) {
                ModNetwork.CHANNEL.sendToServer(new FactionMemberActionPacket(
                        member.id(),
                        FactionMemberActionPacket.Action.REMOVE));
            }
            this.contextMember = -1;
            return true;
        }
        if (row == 1) {
            if (isLeaderViewer() && member.player() && !targetLeader) {
                // openAccessPopup receives the index before contextMember is reset just below;
                // reversing these two lines would pass -1.
                openAccessPopup(this.contextMember);
            }
            this.contextMember = -1;
            return true;
        }
        if (row == 2) {
            if (this.ownFactionView && faction.viewerCanManage()
                    && faction.memberCount() < faction.memberLimit()) {
                openInvitePopup();
            }
            this.contextMember = -1;
            return true;
        }
        return false;
    }

    /**
     * Loads both checkboxes and their originals from the member entry; manager() backs the "Expel
     * Member" box.
     */
    private void openAccessPopup(int memberIndex) {
        if (memberIndex < 0 || memberIndex >= faction.members().size()) {
            return;
        }
        FactionDataPacket.MemberEntry member = faction.members().get(memberIndex);
        this.accessMember = memberIndex;
        this.originalRemoveMemberAccess = member.manager();
        this.removeMemberAccess = this.originalRemoveMemberAccess;
        this.originalFactionAccess = member.factionAccess();
        this.factionAccess = this.originalFactionAccess;
        this.permissionPopupOpen = false;
        this.accessPopupOpen = true;
    }

    /**
     * The two boxes are coupled: ticking Expel also ticks faction access, and unticking faction
     * access also unticks Expel, so Expel never stays on without faction access.
     */
    private boolean handleAccessPopupClick(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return true;
        }
        int popupW = 174;
        int popupH = 116;
        int px = (this.f_96543_ - popupW) / 2;
        int py = (this.f_96544_ - popupH) / 2;
        if (insideRow(mouseX, mouseY, px + 12, py + 50, popupW - 24, 14)) {
            this.removeMemberAccess = !this.removeMemberAccess;
            if (this.removeMemberAccess) {
                this.factionAccess = true;
            }
            return true;
        }
        if (insideRow(mouseX, mouseY, px + 12, py + 69, popupW - 24, 14)) {
            this.factionAccess = !this.factionAccess;
            if (!this.factionAccess) {
                this.removeMemberAccess = false;
            }
            return true;
        }
        if (mouseX >= px + 20 && mouseX < px + 80 && mouseY >= py + 92 && mouseY < py + 110) {
            FactionDataPacket.MemberEntry member = accessMember();
            if (member != null) {
                // Enabling manage access also counts as enabling faction access before the second toggle is compared
                boolean effectiveFactionAccess = this.originalFactionAccess;
                if (this.removeMemberAccess != this.originalRemoveMemberAccess) {
                    ModNetwork.CHANNEL.sendToServer(new FactionMemberActionPacket(
                            member.id(),
                            FactionMemberActionPacket.Action.TOGGLE_MANAGE_ACCESS));
                    if (this.removeMemberAccess) {
                        effectiveFactionAccess = true;
                    }
                }
                if (this.factionAccess != effectiveFactionAccess) {
                    ModNetwork.CHANNEL.sendToServer(new FactionMemberActionPacket(
                            member.id(),
                            FactionMemberActionPacket.Action.TOGGLE_FACTION_ACCESS));
                }
            }
            closeAccessPopup();
            return true;
        }
        if (mouseX >= px + 94 && mouseX < px + 154 && mouseY >= py + 92 && mouseY < py + 110) {
            closeAccessPopup();
            return true;
        }
        return true;
    }

    private void closeAccessPopup() {
        this.accessPopupOpen = false;
        this.accessMember = -1;
    }

    /**
     * While any popup is open, drags are swallowed; otherwise a drag started on the scrollbar
     * keeps moving the list with the pointer.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.permissionPopupOpen) {
            return true;
        }
        if (this.invitePopupOpen) {
            return true;
        }
        if (this.accessPopupOpen) {
            return true;
        }
        if (this.draggingScroll && button == 0) {
            int panelY = (this.f_96544_ - HEIGHT) / 2 + MEMBER_PANEL_Y;
            updateScrollFromMouse(mouseY, panelY + 5, MEMBER_PANEL_H - 22);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Release clears draggingScroll only when neither the permission nor the invite popup is open.
     * Releases under the access popup still clear it.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (this.permissionPopupOpen) {
            return true;
        }
        if (this.invitePopupOpen) {
            return true;
        }
        this.draggingScroll = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Escape closes only the topmost open layer, in the same order the click handlers use. With
     * nothing open, it goes to super. Other keys reach the search box only while the invite popup
     * is open.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // 256 = Escape
        if (keyCode == 256) {
            if (this.permissionPopupOpen) {
                closePermissionPopup();
                return true;
            }
            if (this.invitePopupOpen) {
                closeInvitePopup();
                return true;
            }
            if (this.accessPopupOpen) {
                closeAccessPopup();
                return true;
            }
            if (this.contextMember >= 0) {
                this.contextMember = -1;
                return true;
            }
        }
        if (this.invitePopupOpen && this.inviteSearchBox != null
                && this.inviteSearchBox.m_7933_(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Typed characters are swallowed by the permission popup and go only to the search box in the
     * invite popup; in every other state they reach super.
     */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (this.permissionPopupOpen) {
            return true;
        }
        if (this.invitePopupOpen) {
            if (this.inviteSearchBox != null) {
                this.inviteSearchBox.m_5534_(codePoint, modifiers);
            }
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    /**
     * m_94120_ is called on the search box only while the invite popup is open.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        if (this.invitePopupOpen && this.inviteSearchBox != null) {
            this.inviteSearchBox.m_94120_();
        }
    }

    /**
     * Maps the pointer's place on the track to a row. With trackH 189 and the pointer 94.5 px
     * down, the ratio is 0.5; with maxFirst 7 that gives round(3.5) = 4. Positions above or below
     * the track clamp to the first or last page.
     */
    private void updateScrollFromMouse(double mouseY, int trackY, int trackH) {
        int maxFirst = Math.max(0, faction.members().size() - MEMBER_ROWS);
        if (maxFirst == 0) {
            this.firstMember = 0;
            return;
        }
        double ratio = Math.max(0.0D, Math.min(1.0D, (mouseY - trackY) / trackH));
        this.firstMember = (int) Math.round(maxFirst * ratio);
    }

    /**
     * Three 2 px prongs sit on a gold band with a darker base line; the middle prong is taller.
     */
    private static void drawCrownIcon(GuiGraphics graphics, int x, int y) {
        int gold = 0xFFFFC928;
        int dark = 0xFFB77A00;
        graphics.m_280509_(x, y, x + 2, y + 3, gold);
        graphics.m_280509_(x + 4, y - 2, x + 6, y + 3, gold);
        graphics.m_280509_(x + 8, y, x + 10, y + 3, gold);
        graphics.m_280509_(x + 1, y + 2, x + 9, y + 6, gold);
        graphics.m_280509_(x + 1, y + 6, x + 9, y + 7, dark);
    }

    /**
     * Linear search by UUID; returns null when nobody in this faction has that id.
     */
    private FactionDataPacket.MemberEntry findMember(UUID id) {
        for (FactionDataPacket.MemberEntry member : faction.members()) {
            if (member.id().equals(id)) {
                return member;
            }
        }
        return null;
    }

    /**
     * Returns null for -1 and for any index outside the current list, so callers can treat "no
     * menu" and "stale index" the same way.
     */
    private FactionDataPacket.MemberEntry contextMember() {
        if (this.contextMember < 0 || this.contextMember >= faction.members().size()) {
            return null;
        }
        return faction.members().get(this.contextMember);
    }

    private FactionDataPacket.MemberEntry accessMember() {
        if (this.accessMember < 0 || this.accessMember >= faction.members().size()) {
            return null;
        }
        return faction.members().get(this.accessMember);
    }

    /**
     * The owner always qualifies; anyone else needs both manage rights and faction access.
     */
    private boolean canEditPermissionsViewer() {
        return isLeaderViewer()
                || (faction.viewerCanManage() && faction.viewerCanFactionAccess());
    }

    /**
     * False when f_96541_ or f_91074_ is null. Otherwise it compares the UUID from m_20148_ with
     * the faction's owner id.
     */
    private boolean isLeaderViewer() {
        return this.f_96541_ != null
                && this.f_96541_.f_91074_ != null
                && this.f_96541_.f_91074_.m_20148_().equals(faction.ownerId());
    }

    /**
     * Returns false whatever popup is open.
     */
    @Override
    public boolean m_7043_() {
        return false;
    }
}
