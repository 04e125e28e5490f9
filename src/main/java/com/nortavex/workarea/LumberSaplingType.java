/*
 * Describes the saplings a lumber area can plant, each with an item, a square cluster size and the
 * clear gap kept between clusters. The layout values feed groupPitch and saplingsPerGroup.
 * saplingId and fromSaplingId convert a type to and from its item registry id string.
 */
package com.nortavex.workarea;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public enum LumberSaplingType {
    OAK("Oak Sapling", Items.f_42799_, 1, 2),
    BIRCH("Birch Sapling", Items.f_42801_, 1, 2),
    SPRUCE("Spruce Sapling", Items.f_42800_, 1, 2),
    CHERRY("Cherry Sapling", Items.f_271375_, 1, 2),
    ACACIA("Acacia Sapling", Items.f_41827_, 1, 4),
    JUNGLE("Jungle Sapling", Items.f_41826_, 2, 4),
    DARK_OAK("Dark Oak Sapling", Items.f_41828_, 2, 4);

    private final String displayName;
    private final Item saplingItem;
    /**
     * Side length of the square of saplings planted together.
     */
    private final int clusterSize;
    private final int clearSpacing;

    LumberSaplingType(String displayName, Item saplingItem, int clusterSize, int clearSpacing) {
        this.displayName = displayName;
        this.saplingItem = saplingItem;
        this.clusterSize = clusterSize;
        this.clearSpacing = clearSpacing;
    }

    public String displayName() {
        return displayName;
    }

    public Item saplingItem() {
        return saplingItem;
    }

    public int clusterSize() {
        return clusterSize;
    }

    public int clearSpacing() {
        return clearSpacing;
    }

    /**
     * Distance from one cluster's start to the next: JUNGLE gives 2 + 4 = 6, OAK 1 + 2 = 3.
     */
    public int groupPitch() {
        return clusterSize + clearSpacing;
    }

    /**
     * Square of the side length, so 4 for the two-wide types and 1 for the rest.
     */
    public int saplingsPerGroup() {
        return clusterSize * clusterSize;
    }

    /**
     * Empty string when the item has no registry key; fromSaplingId never matches that value
     * because it rejects blank input.
     */
    public String saplingId() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(saplingItem);
        return id == null ? "" : id.toString();
    }

    /**
     * Block form of the sapling item in its default state.
     */
    public BlockState saplingState() {
        return Block.m_49814_(saplingItem).m_49966_();
    }

    public boolean matches(ItemStack stack) {
        return stack != null && stack.m_150930_(saplingItem);
    }

    /**
     * Null for null, blank or unmatched ids; otherwise a linear search over all types comparing
     * registry id strings.
     */
    public static LumberSaplingType fromSaplingId(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        for (LumberSaplingType type : values()) {
            if (type.saplingId().equals(id)) {
                return type;
            }
        }
        return null;
    }
}
