/*
 * Holds the state for founding a faction: one banner slot, the player's 36 inventory slots, and
 * the emerald pricing the screen needs. The server builds it from ServerConfig and the other end
 * builds it from five varints. Both paths go through the private constructor, which clamps every
 * setting. creationCostForLimit prices a requested member limit, and consumeBanner removes the
 * deposited banner.
 */
package com.nortavex.menu;

import com.nortavex.config.ServerConfig;
import com.nortavex.registry.ModMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.ItemStack;

public final class FactionCreationMenu extends AbstractContainerMenu {
    /**
     * These indices follow the order in which slots are added: 0 is the banner, 1 to 36 the
     * inventory, and PLAYER_END is exclusive.
     */
    private static final int BANNER_SLOT = 0;
    private static final int PLAYER_START = 1;
    private static final int PLAYER_END = 37;

    private final Container bannerContainer;
    private final int createEmeraldCost;
    private final int memberUpgradeEmeraldCost;
    private final int memberUpgradeEmeraldIncrement;
    private final int memberUpgradeSize;
    private final int maxMemberLimit;

    public FactionCreationMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, so the varints are read as create cost, upgrade
        // cost, increment, upgrade size and maximum limit. The writer must use the same order.
        this(containerId, inventory, new SimpleContainer(1), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
    }

    public FactionCreationMenu(int containerId, Inventory inventory) {
        this(
                containerId,
                inventory,
                new SimpleContainer(1),
                ServerConfig.FACTION_CREATE_EMERALD_COST.get(),
                Math.max(10, ServerConfig.FACTION_MEMBER_UPGRADE_EMERALD_COST.get()),
                Math.max(0, ServerConfig.FACTION_MEMBER_UPGRADE_EMERALD_INCREMENT.get()),
                ServerConfig.FACTION_MEMBER_UPGRADE_SIZE.get(),
                ServerConfig.FACTION_MAX_MEMBER_LIMIT.get()
        );
    }

    private FactionCreationMenu(
            int containerId,
            Inventory inventory,
            Container bannerContainer,
            int createEmeraldCost,
            int memberUpgradeEmeraldCost,
            int memberUpgradeEmeraldIncrement,
            int memberUpgradeSize,
            int maxMemberLimit
    ) {
        super(ModMenus.FACTION_CREATION.get(), containerId);
        this.bannerContainer = bannerContainer;
        // Costs are floored at 0 and the upgrade cost at 10. The upgrade size is floored at 1 so
        // the division in creationCostForLimit never divides by zero. The maximum is floored at
        // 50, the base limit the cost formula starts from.
        this.createEmeraldCost = Math.max(0, createEmeraldCost);
        this.memberUpgradeEmeraldCost = Math.max(10, memberUpgradeEmeraldCost);
        this.memberUpgradeEmeraldIncrement = Math.max(0, memberUpgradeEmeraldIncrement);
        this.memberUpgradeSize = Math.max(1, memberUpgradeSize);
        this.maxMemberLimit = Math.max(50, maxMemberLimit);

        // The slot accepts only BannerItem stacks and holds at most one.
        m_38897_(new Slot(bannerContainer, BANNER_SLOT, 25, 101) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return stack.m_41720_() instanceof BannerItem;
            }

            @Override
            public int m_6641_() {
                return 1;
            }
        });

        int inventoryX = 8;
        int inventoryY = 179;
        // Rows map to inventory indices 9 to 35 first, then the hotbar's 0 to 8 sits 58 pixels
        // below the first row, so menu indices 28 to 36 are the hotbar.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(inventory, col + row * 9 + 9, inventoryX + col * 18, inventoryY + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inventory, col, inventoryX + col * 18, inventoryY + 58));
        }
    }

    public ItemStack getBannerStack() {
        return bannerContainer.m_8020_(BANNER_SLOT);
    }

    /**
     * Takes a count of 1 from the banner slot through m_7407_ and returns what was taken.
     */
    public ItemStack consumeBanner() {
        return bannerContainer.m_7407_(BANNER_SLOT, 1);
    }

    public int getCreateEmeraldCost() {
        return createEmeraldCost;
    }

    public int getMemberUpgradeEmeraldCost() {
        return memberUpgradeEmeraldCost;
    }

    public int getMemberUpgradeSize() {
        return memberUpgradeSize;
    }

    public int getMaxMemberLimit() {
        return maxMemberLimit;
    }

    public int creationCostForLimit(int requestedLimit) {
        // Worked case with create cost 20, upgrade cost 10, increment 5, size 10 and max 100. A
        // request of 73 gives extra 23 and upgrades (23 + 9) / 10 = 3, by ceiling division. The
        // population cost is 3 × (20 + 2 × 5) / 2 = 45, for a total of 65. Requests of 50 or less
        // cost only the create cost.
        int clamped = Math.max(50, Math.min(maxMemberLimit, requestedLimit));
        int extra = Math.max(0, clamped - 50);
        int upgrades = (extra + memberUpgradeSize - 1) / memberUpgradeSize;
        // Sum of an arithmetic series: each upgrade costs one increment more than the previous one.
        long populationCost = upgrades * (2L * memberUpgradeEmeraldCost + (long) (upgrades - 1) * memberUpgradeEmeraldIncrement) / 2L;
        // The sum is kept in long and capped at Integer.MAX_VALUE before narrowing to int.
        return (int) Math.min(Integer.MAX_VALUE, createEmeraldCost + Math.max(0, populationCost));
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Only banners move, from the banner slot into inventory slots filled from the end, or
        // from the inventory into the banner slot. Any other item yields EMPTY and stays where it
        // is.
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
        // The banner container belongs to this menu alone, and it is passed to m_150411_ with the
        // player only when f_46443_ is false.
        if (!player.m_9236_().f_46443_) {
            this.m_150411_(player, bannerContainer);
        }
    }
}
