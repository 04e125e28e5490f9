// Stand-in for Minecraft 1.20.1: net.minecraft.client.model.HierarchicalModel, only what the mod calls.
package net.minecraft.client.model;

public abstract class HierarchicalModel<E extends net.minecraft.world.entity.Entity> extends EntityModel<E> {
}
