// Stand-in for Minecraft 1.20.1: net.minecraft.sounds.SoundEvents, only what the mod calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;
import standin.HostRegistry;

public final class SoundEvents {
    public static final SoundEvent f_11684_ = register("entity.armor_stand.place");
    public static final SoundEvent f_11687_ = register("entity.arrow.shoot");
    public static final SoundEvent f_11747_ = register("block.chest.close");
    public static final SoundEvent f_11749_ = register("block.chest.open");
    public static final SoundEvent f_11847_ = register("item.crossbow.shoot");
    public static final SoundEvent f_11913_ = register("entity.generic.explode");
    public static final SoundEvent f_11939_ = register("entity.fishing_bobber.retrieve");
    public static final SoundEvent f_11940_ = register("entity.fishing_bobber.splash");
    public static final SoundEvent f_11941_ = register("entity.fishing_bobber.throw");
    public static final SoundEvent f_12057_ = register("entity.iron_golem.attack");
    public static final SoundEvent f_12630_ = register("block.wood.break");
    public static final SoundEvent f_12634_ = register("block.wood.hit");

    private SoundEvents() {
    }

    /**
     * Registers into the host's SOUND_EVENTS table, not Minecraft's built-in sound registry.
     */
    private static SoundEvent register(String path) {
        ResourceLocation id = new ResourceLocation("minecraft", path);
        return HostRegistry.SOUND_EVENTS.register(id, SoundEvent.m_262824_(id));
    }
}
