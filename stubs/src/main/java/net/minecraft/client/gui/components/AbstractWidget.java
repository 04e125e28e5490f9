// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.components.AbstractWidget, only what the mod calls.
package net.minecraft.client.gui.components;

public abstract class AbstractWidget {
}
