// Stand-in for Forge 47: net.minecraftforge.event.ForgeEventFactory, only what the mod calls.
package net.minecraftforge.event;

public class ForgeEventFactory {
}
