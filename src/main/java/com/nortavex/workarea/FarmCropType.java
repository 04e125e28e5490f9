/*
 * Binds each supported crop to a display name, a seed item and a crop block, and finds a crop from
 * a seed id string or an item stack. seedId and fromSeedId use the same ForgeRegistries key
 * string, so an id written by one is found by the other.
 */
package com.nortavex.workarea;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public enum FarmCropType {
    WHEAT("Wheat Seeds", Items.f_42404_, Blocks.f_50092_),
    CARROT("Carrot", Items.f_42619_, Blocks.f_50249_),
    POTATO("Potato", Items.f_42620_, Blocks.f_50250_),
    BEETROOT("Beetroot Seeds", Items.f_42733_, Blocks.f_50444_);

    private final String displayName;
    private final Item seedItem;
    private final Block cropBlock;

    FarmCropType(String displayName, Item seedItem, Block cropBlock) {
        this.displayName = displayName;
        this.seedItem = seedItem;
        this.cropBlock = cropBlock;
    }

    public String displayName() {
        return displayName;
    }

    public Item seedItem() {
        return seedItem;
    }

    public Block cropBlock() {
        return cropBlock;
    }

    /**
     * Returns an empty string when the item has no registry key. fromSeedId rejects blank input,
     * so an empty id never matches a crop.
     */
    public String seedId() {
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(seedItem);
        return key == null ? "" : key.toString();
    }

    /**
     * For a CropBlock the state from m_52289_(0) is used; any other block falls back to m_49966_.
     */
    public BlockState youngCropState() {
        if (cropBlock instanceof CropBlock crop) {
            return crop.m_52289_(0);
        }
        return cropBlock.m_49966_();
    }

    /**
     * Compares exactly and case-sensitively against each seedId. A null, blank or unknown id gives
     * null, so callers must check the result.
     */
    public static FarmCropType fromSeedId(String seedId) {
        if (seedId == null || seedId.isBlank()) {
            return null;
        }
        for (FarmCropType type : values()) {
            if (type.seedId().equals(seedId)) {
                return type;
            }
        }
        return null;
    }

    /**
     * A null stack, or one for which m_41619_ is true, gives null. Otherwise the result is the
     * first constant whose seed item m_150930_ matches, or null if none matches.
     */
    public static FarmCropType fromSeedStack(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return null;
        }
        for (FarmCropType type : values()) {
            if (stack.m_150930_(type.seedItem)) {
                return type;
            }
        }
        return null;
    }
}
