// Stand-in for Minecraft 1.20.1: net.minecraft.client.model.HeadedModel, only what the mod calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

/** A model with a head part. */
public interface HeadedModel {
    ModelPart m_5585_();
}
