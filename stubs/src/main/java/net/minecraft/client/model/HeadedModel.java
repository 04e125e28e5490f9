// Stand-in for Minecraft 1.20.1: net.minecraft.client.model.HeadedModel, only what the mod calls.
package net.minecraft.client.model;

public interface HeadedModel {
}
