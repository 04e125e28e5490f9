// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.Font, only what the mod calls.
package net.minecraft.client.gui;

public class Font {
    public enum DisplayMode {
    }
}
