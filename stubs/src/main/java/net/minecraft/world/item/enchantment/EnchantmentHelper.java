// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.enchantment.EnchantmentHelper, only what the mod calls.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Enchantments live in the stack's tag as a list of {id, lvl} compounds under "Enchantments"
 * ("StoredEnchantments" for enchanted books).
 */
public class EnchantmentHelper {
    private static String listKey(ItemStack stack) {
        return stack.m_150930_(Items.f_42690_) ? "StoredEnchantments" : "Enchantments";
    }

    /** getItemEnchantmentLevel: 0 when the stack does not have it. */
    public static int m_44843_(Enchantment enchantment, ItemStack stack) {
        Integer level = m_44831_(stack).get(enchantment);
        return level == null ? 0 : level;
    }

    /** getEnchantments: enchantment -> level, in tag order. */
    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        Map<Enchantment, Integer> result = new LinkedHashMap<>();
        CompoundTag tag = stack.m_41783_();
        if (stack.m_41619_() || tag == null) {
            return result;
        }
        ListTag list = tag.m_128437_(listKey(stack), 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_("id"));
            Enchantment enchantment = id == null ? null : Enchantments.byId(id);
            if (enchantment != null) {
                result.put(enchantment, Math.max(0, Math.min(255, entry.m_128451_("lvl"))));
            }
        }
        return result;
    }

    /** setEnchantments: replaces the stack's enchantment list (levels of 0 or less are left out). */
    public static void m_44865_(Map<Enchantment, Integer> enchantments, ItemStack stack) {
        ListTag list = new ListTag();
        for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null && entry.getValue() > 0) {
                CompoundTag e = new CompoundTag();
                e.m_128359_("id", entry.getKey().getId().toString());
                e.m_128405_("lvl", entry.getValue());
                list.add(e);
            }
        }
        if (list.isEmpty()) {
            CompoundTag tag = stack.m_41783_();
            if (tag != null) {
                tag.m_128473_(listKey(stack));
            }
        } else {
            stack.m_41784_().m_128365_(listKey(stack), list);
        }
    }

    /** getFishingSpeedBonus: the Lure level. */
    public static int m_44916_(ItemStack stack) {
        return m_44843_(Enchantments.FISHING_SPEED, stack);
    }

    /** getFishingLuckBonus: the Luck of the Sea level. */
    public static int m_44904_(ItemStack stack) {
        return m_44843_(Enchantments.FISHING_LUCK, stack);
    }
}
