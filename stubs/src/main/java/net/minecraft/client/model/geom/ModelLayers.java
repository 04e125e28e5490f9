// Stand-in for Minecraft 1.20.1: net.minecraft.client.model.geom.ModelLayers, only what the mod calls.
package net.minecraft.client.model.geom;

public class ModelLayers {
}
