/*
 * Holds the block tag key nortavex:miner_targets. Which blocks belong to it comes from block tag
 * data, not from this code.
 */
package com.nortavex.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class ModBlockTags {
    public static final TagKey<Block> MINER_TARGETS = BlockTags.create(new ResourceLocation("nortavex", "miner_targets"));

    private ModBlockTags() {}
}
