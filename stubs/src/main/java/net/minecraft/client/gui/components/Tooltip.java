// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.components.Tooltip, only what the mod calls.
package net.minecraft.client.gui.components;

public class Tooltip {
}
