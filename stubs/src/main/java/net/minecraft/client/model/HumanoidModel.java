// Stand-in for Minecraft 1.20.1: net.minecraft.client.model.HumanoidModel, only what the mod calls.
package net.minecraft.client.model;

public class HumanoidModel<T extends net.minecraft.world.entity.LivingEntity> extends EntityModel<T> implements ArmedModel, HeadedModel {
    public enum ArmPose {
    }
}
