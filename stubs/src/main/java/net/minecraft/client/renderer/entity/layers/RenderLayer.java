// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.layers.RenderLayer, only what the mod calls.
package net.minecraft.client.renderer.entity.layers;

public abstract class RenderLayer<T extends net.minecraft.world.entity.Entity, M extends net.minecraft.client.model.EntityModel<T>> {
}
