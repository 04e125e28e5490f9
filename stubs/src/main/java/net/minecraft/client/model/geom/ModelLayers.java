// Stand-in for Minecraft 1.20.1: net.minecraft.client.model.geom.ModelLayers, only what the mod calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    public static final ModelLayerLocation f_171164_ = new ModelLayerLocation(new ResourceLocation("minecraft", "player"), "inner_armor");
    public static final ModelLayerLocation f_171165_ = new ModelLayerLocation(new ResourceLocation("minecraft", "player"), "outer_armor");
    public static final ModelLayerLocation f_171264_ = new ModelLayerLocation(new ResourceLocation("minecraft", "banner"), "main");
}
