// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.enchantment.Enchantments, only what the mod calls.
package net.minecraft.world.item.enchantment;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;

public class Enchantments {
    /**
     * Enchantments go into a private map here, not the game's enchantment registry, so byId finds
     * only these.
     */
    private static final Map<ResourceLocation, Enchantment> BY_ID = new HashMap<>();

    /** unbreaking */
    public static final Enchantment f_44986_ = register("unbreaking");
    static final Enchantment FISHING_LUCK = register("luck_of_the_sea");
    static final Enchantment FISHING_SPEED = register("lure");

    private static Enchantment register(String path) {
        ResourceLocation id = new ResourceLocation("minecraft", path);
        Enchantment enchantment = new Enchantment(id);
        BY_ID.put(id, enchantment);
        return enchantment;
    }

    @Nullable
    static Enchantment byId(ResourceLocation id) {
        return BY_ID.get(id);
    }
}
