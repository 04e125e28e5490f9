/*
 * Raises Enchantments.f_44986_ to UNBREAKING_LEVEL on a combat recruit's weapons, in the main hand
 * and in every storage slot, and hides enchantments on stacks it changes. hardenWeapon edits the
 * stack in place and returns that same stack. It leaves non-weapons, stacks failing m_41763_() and
 * stacks already at the level or above untouched.
 */
package com.nortavex.util;

import com.nortavex.entity.RecruitEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;

public final class RecruitDurabilityHelper {
    private static final int UNBREAKING_LEVEL = 2;
    /**
     * Bit OR-ed into the HideFlags tag, so bits already set there are kept.
     */
    private static final int HIDE_ENCHANTMENTS_FLAG = 1;
    private static final String TAG_VFH_HIDDEN_UNBREAKING = "VFHHiddenUnbreaking2";

    private RecruitDurabilityHelper() {
    }

    public static void hardenCombatWeapons(RecruitEntity recruit) {
        if (recruit == null || !recruit.getRecruitProfession().isCombat()) {
            return;
        }
        // Besides storage, only the main hand is visited; other EquipmentSlot values are not.
        hardenWeapon(recruit.m_6844_(EquipmentSlot.MAINHAND));
        for (int slot = 0; slot < recruit.getStorage().getSlots(); slot++) {
            hardenWeapon(recruit.getStorage().getStackInSlot(slot));
        }
    }

    public static ItemStack hardenWeapon(ItemStack stack) {
        if (!isCombatWeapon(stack) || !stack.m_41763_()) {
            return stack;
        }
        int current = EnchantmentHelper.m_44843_(Enchantments.f_44986_, stack);
        if (current >= UNBREAKING_LEVEL) {
            return stack;
        }

        // Copies the existing enchantment map so other enchantments survive when m_44865_ writes
        // the set back.
        Map<Enchantment, Integer> enchantments = new HashMap<>(EnchantmentHelper.m_44831_(stack));
        enchantments.put(Enchantments.f_44986_, UNBREAKING_LEVEL);
        EnchantmentHelper.m_44865_(enchantments, stack);
        // Because stacks already at the level return early, repeated calls on the same stack do
        // not rewrite this tag or the flags.
        stack.m_41784_().m_128379_(TAG_VFH_HIDDEN_UNBREAKING, true);
        stack.m_41784_().m_128405_("HideFlags", stack.m_41784_().m_128451_("HideFlags") | HIDE_ENCHANTMENTS_FLAG);
        return stack;
    }

    /**
     * Null and empty stacks are rejected before RecruitWeaponCompat decides melee, bow or
     * crossbow.
     */
    private static boolean isCombatWeapon(ItemStack stack) {
        return stack != null
                && !stack.m_41619_()
                && (RecruitWeaponCompat.isMeleeWeapon(stack)
                || RecruitWeaponCompat.isBow(stack)
                || RecruitWeaponCompat.isCrossbow(stack));
    }
}
