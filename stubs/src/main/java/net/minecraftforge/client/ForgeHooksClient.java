// Stand-in for Forge 47: net.minecraftforge.client.ForgeHooksClient, only what the mod calls.
package net.minecraftforge.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Forge's client hooks: items may supply their own armour model and texture (none here do). */
public class ForgeHooksClient {
    public static Model getArmorModel(LivingEntity entity, ItemStack itemStack, EquipmentSlot slot,
                                      HumanoidModel<?> original) {
        return original;
    }

    public static String getArmorTexture(Entity entity, ItemStack armor, String defaultTexture, EquipmentSlot slot,
                                         String type) {
        return defaultTexture;
    }
}
