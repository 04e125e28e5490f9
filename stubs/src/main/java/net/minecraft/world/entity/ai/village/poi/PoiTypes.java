// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.village.poi.PoiTypes, only what the mod calls.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class PoiTypes {
    private static final ResourceKey<Registry<PoiType>> REGISTRY =
            ResourceKey.m_135788_(new ResourceLocation("point_of_interest_type"));
    /** HOME: a bed (its head block), one sleeper. */
    public static final ResourceKey<PoiType> f_218060_ = ResourceKey.m_135785_(REGISTRY, new ResourceLocation("home"));
    static final PoiType HOME_TYPE = new PoiType(1);

    private PoiTypes() {
    }
}
