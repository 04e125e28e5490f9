// Stand-in for Forge 47: net.minecraftforge.event.BuildCreativeModeTabContentsEvent, only what the mod calls.
package net.minecraftforge.event;

public class BuildCreativeModeTabContentsEvent extends net.minecraftforge.eventbus.api.Event {
}
