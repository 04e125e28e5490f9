// Stand-in for Forge 47: net.minecraftforge.client.event.ViewportEvent, only what the mod calls.
package net.minecraftforge.client.event;

public abstract class ViewportEvent extends net.minecraftforge.eventbus.api.Event {
    public static class ComputeCameraAngles extends ViewportEvent {
    }
}
