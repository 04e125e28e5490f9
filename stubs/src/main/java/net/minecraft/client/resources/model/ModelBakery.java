// Stand-in for Minecraft 1.20.1: net.minecraft.client.resources.model.ModelBakery, only what the mod calls.
package net.minecraft.client.resources.model;

public class ModelBakery {
}
