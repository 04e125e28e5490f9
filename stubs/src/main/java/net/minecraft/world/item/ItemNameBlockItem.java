// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.ItemNameBlockItem, only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;

/** A block item named as an item (seeds, carrots, potatoes, berries): item.minecraft.<id>. */
public class ItemNameBlockItem extends BlockItem {
    ItemNameBlockItem(ResourceLocation[] blockIds, Properties properties) {
        super(blockIds, properties);
    }

    @Override
    public String getDescriptionId() {
        return "item" + super.getDescriptionId().substring("block".length());
    }
}
