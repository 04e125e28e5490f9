// Stand-in for Forge 47: net.minecraftforge.eventbus.api.SubscribeEvent, only what the mod calls.
package net.minecraftforge.eventbus.api;

public @interface SubscribeEvent {
}
