// Stand-in for Minecraft 1.20.1: net.minecraft.client.resources.model.ModelBakery, only what the mod calls.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public class ModelBakery {
    public static final Material f_119224_ = new Material(
            new ResourceLocation("minecraft", "textures/atlas/banner_patterns.png"));
}
