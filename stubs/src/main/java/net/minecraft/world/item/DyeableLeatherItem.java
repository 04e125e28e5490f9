// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.DyeableLeatherItem, only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;

/** Leather things whose colour is display.color in the stack's tag (default leather brown). */
public interface DyeableLeatherItem {
    int DEFAULT_LEATHER_COLOR = 0xA06540;

    /** getColor: 0xRRGGBB */
    default int m_41121_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128425_("display", 10)) {
            CompoundTag display = tag.m_128469_("display");
            if (display.m_128425_("color", 99)) {
                return display.m_128451_("color");
            }
        }
        return DEFAULT_LEATHER_COLOR;
    }
}
