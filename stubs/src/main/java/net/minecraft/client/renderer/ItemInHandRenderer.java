// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.ItemInHandRenderer, only what the mod calls.
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
