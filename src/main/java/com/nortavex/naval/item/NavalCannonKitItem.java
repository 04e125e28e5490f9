/*
 * A plain item whose only change is returning the literal display name "Naval Cannon Kit" for
 * every stack, whatever its data.
 */
package com.nortavex.naval.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class NavalCannonKitItem extends Item {
    public NavalCannonKitItem(Properties properties) {
        super(properties);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return Component.m_237113_("Naval Cannon Kit");
    }
}
