// Stand-in for Forge 47: net.minecraftforge.client.gui.overlay.NamedGuiOverlay, only what the mod calls.
package net.minecraftforge.client.gui.overlay;

public class NamedGuiOverlay {
}
