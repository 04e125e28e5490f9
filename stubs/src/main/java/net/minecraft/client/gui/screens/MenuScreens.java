// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.screens.MenuScreens, only what the mod calls.
package net.minecraft.client.gui.screens;

public class MenuScreens {
}
