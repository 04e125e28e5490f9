// Stand-in for Forge 47: net.minecraftforge.client.event.RenderGuiOverlayEvent, only what the mod calls.
package net.minecraftforge.client.event;

public abstract class RenderGuiOverlayEvent extends net.minecraftforge.eventbus.api.Event {
    public static class Post extends RenderGuiOverlayEvent {
    }
}
