/*
 * Presents the engineers listed in a SiegeEngineerSelectionDataPacket as a dropdown. It sends an
 * AssignSiegeEngineerPacket for the chosen entry, or a DismountSiegeEngineerPacket for the weapon,
 * over ModNetwork.CHANNEL. The screen's state (dropdown open, chosen UUID and name) is final:
 * toggling or picking an entry builds a fresh instance with the new state and hands it to
 * f_96541_.m_91152_, so m_7856_ lays everything out from scratch each time. Panel height grows
 * with the open rows, and updateVisibility shows either the option rows or the three action
 * buttons, never both.
 */
package com.nortavex.client.screen;

import com.nortavex.network.AssignSiegeEngineerPacket;
import com.nortavex.network.DismountSiegeEngineerPacket;
import com.nortavex.network.ModNetwork;
import com.nortavex.network.SiegeEngineerSelectionDataPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class SiegeEngineerSelectionScreen extends WorkAreaManagementBaseScreen {
    private static final int TEXT_MUTED = 0xFFB0B0B0;
    private static final int TEXT_WARN = 0xFFFFC060;
    private static final int TEXT_GOOD = 0xFF80FF80;

    /**
     * Snapshot passed unchanged to every instance created by toggleDropdown and selectEngineer, so
     * the list and weapon info persist across rebuilds.
     */
    private final SiegeEngineerSelectionDataPacket data;
    /**
     * When true, the panel reserves one row per engineer and the option buttons replace the action
     * row.
     */
    private final boolean dropdownOpen;
    /**
     * Null means nothing chosen yet; the selector then shows selectorLabel() and Assign stays
     * inactive.
     */
    private final UUID selectedUuid;
    private final String selectedName;
    /**
     * Refilled by every m_7856_ run so updateVisibility only touches the buttons of the current
     * layout.
     */
    private final List<Button> optionButtons = new ArrayList<>();

    private Button selector;
    private Button dismountButton;
    private Button assignButton;
    private Button backButton;

    public SiegeEngineerSelectionScreen(SiegeEngineerSelectionDataPacket data) {
        // Public entry point starts collapsed with no selection.
        this(data, false, null, "");
    }

    private SiegeEngineerSelectionScreen(SiegeEngineerSelectionDataPacket data, boolean dropdownOpen,
                                         UUID selectedUuid, String selectedName) {
        super(Component.m_237113_("Assign Siege Engineer"));
        this.data = data;
        this.dropdownOpen = dropdownOpen;
        this.selectedUuid = selectedUuid;
        this.selectedName = selectedName == null ? "" : selectedName;
    }

    /**
     * Example: width 400 gives min(400 - 26, 195) = 195, since s(40) = 26 and s(300) = 195.
     */
    private int selectorWidth() { return Math.min(this.f_96543_ - s(40), s(300)); }

    /**
     * At least one row even with an empty list, so the "No available" placeholder has room; three
     * engineers open gives 3 rows.
     */
    private int openRows() { return dropdownOpen ? Math.max(1, data.engineers().size()) : 0; }

    private int panelWidth() { return Math.min(this.f_96543_ - s(18), s(356)); }

    /**
     * Example: s(176) = 114, so three open rows give 114 + 3 * 18 = 168.
     */
    private int panelHeight() { return s(176) + openRows() * rowStep(); }

    /**
     * Centers the panel vertically but never lets its top go above s(8) = 5 on short screens.
     */
    private int panelTop() { return Math.max(s(8), (this.f_96544_ - panelHeight()) / 2); }

    private int selectorY() { return panelTop() + s(82); }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Cleared first so a repeated layout does not keep buttons from an earlier pass.
        optionButtons.clear();
        int cx = this.f_96543_ / 2;
        int rowH = controlH();
        int selectorW = selectorWidth();
        int selectorY = selectorY();

        this.selector = this.m_142416_(compactButton(cx - selectorW / 2, selectorY, selectorW, rowH,
                selectedUuid == null ? selectorLabel() : selectedName, b -> toggleDropdown()));

        // Options start one rowStep (18) below the selector and stack downward.
        int y = selectorY + rowStep();
        if (data.engineers().isEmpty()) {
            // Placeholder with a no-op action, made inactive below so it only carries the message.
            Button none = compactButton(cx - selectorW / 2, y, selectorW, rowH,
                    "No available Siege Engineer", b -> {});
            none.f_93623_ = false;
            optionButtons.add(this.m_142416_(none));
        } else {
            for (SiegeEngineerSelectionDataPacket.EngineerEntry engineer : data.engineers()) {
                Button option = compactButton(cx - selectorW / 2, y, selectorW, rowH,
                        engineer.displayName(), b -> selectEngineer(engineer));
                optionButtons.add(this.m_142416_(option));
                y += rowStep();
            }
        }

        // Action row sits s(35) = 23 above the panel bottom; it moves down as open rows are added
        // but is hidden then anyway.
        int buttonsY = panelTop() + panelHeight() - s(35);
        int buttonW = s(82);
        int gap = s(5);
        // s(82) = 53 and s(5) = 3, so totalW = 159 + 6 = 165 and the row starts 82 left of center.
        int totalW = buttonW * 3 + gap * 2;
        int bx = cx - totalW / 2;
        this.dismountButton = this.m_142416_(compactButton(bx, buttonsY, buttonW, rowH,
                "Dismount", b -> dismount()));
        // Active only when the weapon has a current engineer; dismount() repeats the check.
        dismountButton.f_93623_ = data.currentEngineerUuid() != null;
        this.assignButton = this.m_142416_(compactButton(bx + buttonW + gap, buttonsY, buttonW, rowH,
                "Assign", b -> assign()));
        assignButton.f_93623_ = selectedUuid != null;
        this.backButton = this.m_142416_(compactButton(bx + (buttonW + gap) * 2, buttonsY, buttonW, rowH,
                "Back", b -> this.m_7379_()));

        // Must run after every button exists, otherwise the null checks skip the action buttons.
        updateVisibility();
    }

    private String selectorLabel() {
        if (data.engineers().isEmpty()) return "Select Engineer (None Available)";
        return "Select Engineer";
    }

    private void toggleDropdown() {
        // Flips only the open flag and carries the current selection into the new instance.
        if (f_96541_ != null) f_96541_.m_91152_(new SiegeEngineerSelectionScreen(data, !dropdownOpen, selectedUuid, selectedName));
    }

    private void selectEngineer(SiegeEngineerSelectionDataPacket.EngineerEntry engineer) {
        // Picking an entry closes the dropdown and stores its UUID and display name.
        if (f_96541_ != null) f_96541_.m_91152_(new SiegeEngineerSelectionScreen(data, false, engineer.uuid(), engineer.displayName()));
    }

    private void assign() {
        if (selectedUuid == null) return;
        ModNetwork.CHANNEL.sendToServer(new AssignSiegeEngineerPacket(data.weaponEntityId(), selectedUuid));
        // m_7379_ is called straight after sending, without a reply being awaited here.
        this.m_7379_();
    }

    private void dismount() {
        if (data.currentEngineerUuid() == null) return;
        ModNetwork.CHANNEL.sendToServer(new DismountSiegeEngineerPacket(data.weaponEntityId()));
        this.m_7379_();
    }

    private void updateVisibility() {
        for (Button option : optionButtons) option.f_93624_ = dropdownOpen;
        // Null checks cover calls made before m_7856_ has built the action buttons.
        if (dismountButton != null) dismountButton.f_93624_ = !dropdownOpen;
        if (assignButton != null) assignButton.f_93624_ = !dropdownOpen;
        if (backButton != null) backButton.f_93624_ = !dropdownOpen;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x66000000);

        int cx = this.f_96543_ / 2;
        int panelW = panelWidth();
        int panelH = panelHeight();
        int left = cx - panelW / 2;
        int top = panelTop();
        int right = cx + panelW / 2;
        int bottom = top + panelH;

        graphics.m_280509_(left, top, right, bottom, 0xE0101010);
        // Light top and left edges with dark bottom and right edges give the panel a bevel.
        graphics.m_280656_(left, right - 1, top, 0xFF8B8B8B);
        graphics.m_280656_(left, right - 1, bottom - 1, 0xFF2A2A2A);
        graphics.m_280315_(left, top, bottom - 1, 0xFF8B8B8B);
        graphics.m_280315_(right - 1, top, bottom - 1, 0xFF2A2A2A);

        drawCompactCentered(graphics, "Assign Siege Engineer", cx, top + s(10), 0xFFFFFFFF);
        drawCompactCentered(graphics, data.weaponName(), cx, top + s(25), TEXT_MUTED);

        // The name line appears only when the data names a current engineer UUID.
        if (data.currentEngineerUuid() != null) {
            drawCompactCentered(graphics, "Current: " + data.currentEngineerName(), cx, top + s(42), TEXT_WARN);
        } else {
            drawCompactCentered(graphics, "Current: None", cx, top + s(42), TEXT_MUTED);
        }
        drawCompactCentered(graphics, "Engineer must carry this weapon's projectile to fire", cx, top + s(58), TEXT_GOOD);
        drawCompactCentered(graphics, "Shift + RMB to manage  |  Dismount clears assignment", cx, top + s(70), TEXT_MUTED);

        // Widgets are drawn after the panel and text so buttons sit on top, and the arrow comes
        // last so it overlays the selector.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        drawWorkAreaDropdownArrow(graphics, selector);
    }

    @Override
    public boolean m_7043_() { return false; }
}
