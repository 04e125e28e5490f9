// Stand-in for the magistuarmory mod: com.magistuarmory.item.ArmorDecoration, the item class NortaVex's decoration layer filters on.
package com.magistuarmory.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A decoration put on a piece of armour: the armour's tag names it under {@link #TAG}. */
public class ArmorDecoration extends Item {
    public static final String TAG = "ArmorDecoration";

    public ArmorDecoration(Properties properties) {
        super(properties);
    }

    /** The decoration item id an armour stack carries, or null. */
    public static String decorationOf(ItemStack armor) {
        return armor.m_41782_() && armor.m_41783_().m_128441_(TAG) ? armor.m_41783_().m_128461_(TAG) : null;
    }
}
