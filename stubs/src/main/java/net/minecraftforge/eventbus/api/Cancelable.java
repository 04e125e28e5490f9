// Stand-in for Forge 47: net.minecraftforge.eventbus.api.Cancelable, only what the mod calls.
package net.minecraftforge.eventbus.api;

public @interface Cancelable {
}
