// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.GuiGraphics, only what the mod calls.
package net.minecraft.client.gui;

public class GuiGraphics {
}
