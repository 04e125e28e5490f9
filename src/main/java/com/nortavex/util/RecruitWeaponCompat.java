/*
 * Classifies item stacks as bow, crossbow, shield or melee weapon. Each check tries the vanilla
 * item class first, then keywords in the item's lowercased registry path, so modded items that do
 * not extend those classes can still match. Null and empty stacks never match.
 */
package com.nortavex.util;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraftforge.registries.ForgeRegistries;

/** Shared vanilla-and-modded melee and ranged item classification. */
public final class RecruitWeaponCompat {

    private RecruitWeaponCompat(){}

    public static boolean isBow(ItemStack stack){
        if(stack == null || stack.m_41619_()){
            return false;
        }

        if(stack.m_41720_() instanceof BowItem){
            return true;
        }

        // Crossbow paths are excluded first. For example, iron_longbow matches by its suffix,
        // while longbow_mk2 matches only through the longbow test.
        String path = registryPath(stack);
        return !path.contains("crossbow")
                && (path.endsWith("bow") || path.contains("longbow"));
    }

    public static boolean isCrossbow(ItemStack stack){
        if(stack == null || stack.m_41619_()){
            return false;
        }

        if(stack.m_41720_() instanceof CrossbowItem){
            return true;
        }

        return registryPath(stack).contains("crossbow");
    }

    public static boolean isShield(ItemStack stack){
        if(stack == null || stack.m_41619_()){
            return false;
        }

        if(stack.m_41720_() instanceof ShieldItem){
            return true;
        }

        return registryPath(stack).contains("shield");
    }

    public static boolean isMeleeWeapon(ItemStack stack){
        if(stack == null || stack.m_41619_()){
            return false;
        }

        if(stack.m_41720_() instanceof SwordItem
                || stack.m_41720_() instanceof AxeItem){
            return true;
        }

        // Paths containing pickaxe are refused before keyword matching, so a name like
        // hammer_pickaxe does not match hammer.
        String path = registryPath(stack);

        if(path.contains("pickaxe")){
            return false;
        }

        // Substring keywords catch names such as stone_war_axe. Plain axes match only as the whole
        // path axe or through an _axe suffix, such as copper_axe.
        return containsAny(
                path,
                "sword",
                "battleaxe",
                "battle_axe",
                "waraxe",
                "war_axe",
                "spear",
                "dagger",
                "hammer",
                "mace",
                "halberd",
                "glaive"
        ) || path.equals("axe") || path.endsWith("_axe");
    }

    /**
     * Looks up the item's key in the Forge item registry. With no key the path is empty, so every
     * keyword test fails.
     */
    private static String registryPath(ItemStack stack){
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return key == null
                ? ""
                : key.m_135815_().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns true on the first needle found as a substring of value.
     */
    private static boolean containsAny(String value, String... needles){
        for(String needle : needles){
            if(value.contains(needle)){
                return true;
            }
        }

        return false;
    }
}
