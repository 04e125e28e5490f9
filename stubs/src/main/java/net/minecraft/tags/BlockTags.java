// Stand-in for Minecraft 1.20.1: net.minecraft.tags.BlockTags, only what the mod calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private static final ResourceKey<Registry<Block>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("block"));

    public static final TagKey<Block> f_13106_ = bind("logs");
    public static final TagKey<Block> f_13035_ = bind("leaves");
    public static final TagKey<Block> f_13038_ = bind("beds");
    public static final TagKey<Block> f_13041_ = bind("flowers");
    public static final TagKey<Block> f_13104_ = bind("saplings");
    public static final TagKey<Block> f_144280_ = bind("mineable/axe");
    public static final TagKey<Block> f_144281_ = bind("mineable/hoe");
    public static final TagKey<Block> f_144282_ = bind("mineable/pickaxe");
    public static final TagKey<Block> f_144283_ = bind("mineable/shovel");

    private BlockTags() {
    }

    private static TagKey<Block> bind(String path) {
        return TagKey.m_203882_(REGISTRY, new ResourceLocation("minecraft", path));
    }

    /** Forge: a block tag key for any namespace. */
    public static TagKey<Block> create(ResourceLocation location) {
        return TagKey.m_203882_(REGISTRY, location);
    }
}
