// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.enchantment.Enchantment, only what the mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;

public class Enchantment {
    private final ResourceLocation id;

    Enchantment(ResourceLocation id) {
        this.id = id;
    }

    /** For the host: the enchantment's id as stored in item NBT. */
    public ResourceLocation getId() {
        return id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
