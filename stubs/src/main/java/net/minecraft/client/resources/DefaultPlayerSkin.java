// Stand-in for Minecraft 1.20.1: net.minecraft.client.resources.DefaultPlayerSkin, only what the mod calls.
package net.minecraft.client.resources;

public class DefaultPlayerSkin {
}
