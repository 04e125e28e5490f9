// Stand-in for Minecraft 1.20.1: net.minecraft.client.resources.model.Material, only what the mod calls.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

/** A texture on an atlas. */
public class Material {
    private final ResourceLocation atlas;

    public Material(ResourceLocation atlas) {
        this.atlas = atlas;
    }

    public ResourceLocation atlasLocation() {
        return atlas;
    }
}
