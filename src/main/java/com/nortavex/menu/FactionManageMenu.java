/*
 * Holds the state for managing an existing faction: its id, name, two colours and current banner,
 * plus a slot for a replacement banner and the player's inventory. The server builds it from a
 * FactionSavedData.Faction and the upgrade settings; the other end rebuilds it from the buffer.
 * Population and member limit live in data slots registered with m_38895_, so only those two
 * values can change after construction, and setMemberLimit writes one of them. The next upgrade's
 * price is derived from the current member limit rather than stored.
 */
package com.nortavex.menu;

import com.nortavex.faction.FactionSavedData;
import com.nortavex.registry.ModMenus;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.ItemStack;

public final class FactionManageMenu extends AbstractContainerMenu {
    /**
     * Indices follow the slot order: 0 is the banner, 1 to 36 the inventory, and PLAYER_END is
     * exclusive.
     */
    public static final int BANNER_SLOT = 0;
    private static final int PLAYER_START = 1;
    private static final int PLAYER_END = 37;

    private final Container bannerContainer;
    private final UUID factionId;
    private final String factionName;
    private final int factionColor;
    private final int unitColor;
    private final ItemStack currentBanner;
    private final int memberUpgradeBaseEmeraldCost;
    private final int memberUpgradeEmeraldIncrement;
    private final int memberUpgradeSize;
    private final int maxMemberLimit;
    private final DataSlot population;
    private final DataSlot memberLimit;

    public FactionManageMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
        // The order is a fixed contract with the writer: UUID, name of at most 32 characters,
        // faction colour, unit colour, banner stack, then population, member limit, base cost,
        // increment, size and maximum. Colours keep only their low 24 bits.
        this(
                containerId,
                inventory,
                new SimpleContainer(1),
                buffer.m_130259_(),
                buffer.m_130136_(32),
                buffer.readInt() & 0x00FFFFFF,
                buffer.readInt() & 0x00FFFFFF,
                buffer.m_130267_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_()
        );
    }

    public FactionManageMenu(
            int containerId,
            Inventory inventory,
            FactionSavedData.Faction faction,
            int memberUpgradeBaseEmeraldCost,
            int memberUpgradeEmeraldIncrement,
            int memberUpgradeSize,
            int maxMemberLimit
    ) {
        // Faction values are read once, when the menu opens.
        this(
                containerId,
                inventory,
                new SimpleContainer(1),
                faction.id(),
                faction.name(),
                faction.color(),
                faction.unitColor(),
                faction.banner(),
                faction.populationCount(),
                faction.memberLimit(),
                memberUpgradeBaseEmeraldCost,
                memberUpgradeEmeraldIncrement,
                memberUpgradeSize,
                maxMemberLimit
        );
    }

    private FactionManageMenu(
            int containerId,
            Inventory inventory,
            Container bannerContainer,
            UUID factionId,
            String factionName,
            int factionColor,
            int unitColor,
            ItemStack currentBanner,
            int population,
            int memberLimit,
            int memberUpgradeBaseEmeraldCost,
            int memberUpgradeEmeraldIncrement,
            int memberUpgradeSize,
            int maxMemberLimit
    ) {
        super(ModMenus.FACTION_MANAGE.get(), containerId);
        this.bannerContainer = bannerContainer;
        this.factionId = factionId;
        // A null name becomes empty, and both colours are masked again, so the constructors agree
        // whichever one builds the menu.
        this.factionName = factionName == null ? "" : factionName;
        this.factionColor = factionColor & 0x00FFFFFF;
        this.unitColor = unitColor & 0x00FFFFFF;
        // The banner is copied so that later changes to the caller's stack do not show up in the
        // menu.
        this.currentBanner = currentBanner == null ? ItemStack.f_41583_ : currentBanner.m_41777_();
        // The clamps match the creation menu: base cost at least 10, increment at least 0, size at
        // least 1, maximum at least 50.
        this.memberUpgradeBaseEmeraldCost = Math.max(10, memberUpgradeBaseEmeraldCost);
        this.memberUpgradeEmeraldIncrement = Math.max(0, memberUpgradeEmeraldIncrement);
        this.memberUpgradeSize = Math.max(1, memberUpgradeSize);
        this.maxMemberLimit = Math.max(50, maxMemberLimit);
        this.population = DataSlot.m_39401_();
        // Population is floored at 0 and member limit at 50 before registration, so both sides
        // start from clamped values.
        this.population.m_6422_(Math.max(0, population));
        this.memberLimit = DataSlot.m_39401_();
        this.memberLimit.m_6422_(Math.max(50, memberLimit));
        this.m_38895_(this.population);
        this.m_38895_(this.memberLimit);

        this.m_38897_(new Slot(bannerContainer, BANNER_SLOT, 33, 121) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return stack.m_41720_() instanceof BannerItem;
            }

            @Override
            public int m_6641_() {
                return 1;
            }
        });

        int inventoryX = 52;
        int inventoryY = 209;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // The inventory grid starts at x 52, y 209, with the same index layout as the
                // creation menu: 1 to 27 are the main inventory and 28 to 36 the hotbar.
                this.m_38897_(new Slot(inventory, col + row * 9 + 9, inventoryX + col * 18, inventoryY + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(inventory, col, inventoryX + col * 18, inventoryY + 58));
        }
    }

    public UUID getFactionId() {
        return factionId;
    }

    public String getFactionName() {
        return factionName;
    }

    public int getFactionColor() {
        return factionColor;
    }

    public int getUnitColor() {
        return unitColor;
    }

    public ItemStack getCurrentBanner() {
        // Each call returns a fresh copy, so callers cannot change the stored banner.
        return currentBanner.m_41777_();
    }

    public ItemStack getReplacementBannerStack() {
        return bannerContainer.m_8020_(BANNER_SLOT);
    }

    public ItemStack consumeReplacementBanner() {
        return bannerContainer.m_7407_(BANNER_SLOT, 1);
    }

    public int getPopulation() {
        return population.m_6501_();
    }

    public int getMemberLimit() {
        return memberLimit.m_6501_();
    }

    public int getMemberUpgradeEmeraldCost() {
        // Floor division counts completed upgrades. Example: limit 75, size 10, base 10 and
        // increment 5 give completed 2 and cost 10 + 2 × 5 = 20. The result is held within 0 to
        // 4096.
        int completed = Math.max(0, getMemberLimit() - 50) / memberUpgradeSize;
        long cost = memberUpgradeBaseEmeraldCost + (long) completed * memberUpgradeEmeraldIncrement;
        return (int) Math.min(4096, Math.max(0, cost));
    }

    public int getMemberUpgradeSize() {
        return memberUpgradeSize;
    }

    public int getMaxMemberLimit() {
        return maxMemberLimit;
    }

    public void setMemberLimit(int value) {
        // The floor of 50 applies here, but not the cap at maxMemberLimit. m_38946_ is called
        // after the slot changes.
        this.memberLimit.m_6422_(Math.max(50, value));
        this.m_38946_();
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Only banners move, between the banner slot and the inventory. Other items return EMPTY
        // and stay put.
        if (index < 0 || index >= this.f_38839_.size()) {
            return ItemStack.f_41583_;
        }

        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }

        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        if (index == BANNER_SLOT) {
            if (!this.m_38903_(stack, PLAYER_START, PLAYER_END, true)) {
                return ItemStack.f_41583_;
            }
        } else if (stack.m_41720_() instanceof BannerItem) {
            if (!this.m_38903_(stack, BANNER_SLOT, BANNER_SLOT + 1, false)) {
                return ItemStack.f_41583_;
            }
        } else {
            return ItemStack.f_41583_;
        }

        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return copy;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        // Only when f_46443_ is false is the menu's own banner container passed to m_150411_ with
        // the player.
        if (!player.m_9236_().f_46443_) {
            this.m_150411_(player, bannerContainer);
        }
    }
}
