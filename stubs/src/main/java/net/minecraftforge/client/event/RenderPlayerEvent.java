// Stand-in for Forge 47: net.minecraftforge.client.event.RenderPlayerEvent, only what the mod calls.
package net.minecraftforge.client.event;

public abstract class RenderPlayerEvent extends net.minecraftforge.eventbus.api.Event {
    public static class Pre extends RenderPlayerEvent {
    }
}
