// Stand-in for Forge 47: net.minecraftforge.client.event.RenderNameTagEvent, only what the mod calls.
package net.minecraftforge.client.event;

public class RenderNameTagEvent extends net.minecraftforge.eventbus.api.Event {
}
