// Stand-in for Minecraft 1.20.1: net.minecraft.client.model.EntityModel, only what the mod calls.
package net.minecraft.client.model;

public abstract class EntityModel<T extends net.minecraft.world.entity.Entity> extends Model {
}
