// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.BannerItem, only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;

/** A banner of one base colour; its patterns live in the stack's BlockEntityTag. */
public class BannerItem extends BlockItem {
    private final DyeColor color;

    BannerItem(ResourceLocation[] blockIds, DyeColor color, Properties properties) {
        super(blockIds, properties);
        this.color = color;
    }

    /** getColor: the base colour. */
    public DyeColor m_40545_() {
        return color;
    }
}
