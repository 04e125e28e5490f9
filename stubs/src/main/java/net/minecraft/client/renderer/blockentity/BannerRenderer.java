// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.blockentity.BannerRenderer, only what the mod calls.
package net.minecraft.client.renderer.blockentity;

public class BannerRenderer {
}
