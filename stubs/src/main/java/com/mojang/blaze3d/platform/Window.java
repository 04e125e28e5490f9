// Stand-in for Minecraft 1.20.1: com.mojang.blaze3d.platform.Window, only what the mod calls.
package com.mojang.blaze3d.platform;

/** The game window: only its GUI-scaled size (no real window is opened). */
public class Window {
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window(int guiScaledWidth, int guiScaledHeight) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }

    public int m_85445_() {
        return guiScaledWidth;
    }

    public int m_85446_() {
        return guiScaledHeight;
    }
}
