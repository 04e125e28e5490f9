// Stand-in for Minecraft 1.20.1: net.minecraft.client.model.EntityModel, only what the mod calls.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

/** A model posed from an entity each frame (setupAnim), with swing time and baby flag. */
public abstract class EntityModel<T extends Entity> extends Model {
    public float f_102608_;
    public boolean riding;
    public boolean f_102610_ = true;

    public abstract void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                                 float netHeadYaw, float headPitch);

    public void m_102624_(EntityModel<T> other) {
        other.f_102608_ = this.f_102608_;
        other.riding = this.riding;
        other.f_102610_ = this.f_102610_;
    }
}
