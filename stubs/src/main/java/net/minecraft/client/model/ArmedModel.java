// Stand-in for Minecraft 1.20.1: net.minecraft.client.model.ArmedModel, only what the mod calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.entity.HumanoidArm;

/** A model with arms: moves the pose to the given hand (for held items). */
public interface ArmedModel {
    void m_6002_(HumanoidArm side, PoseStack poseStack);
}
