// Stand-in for Forge 47: net.minecraftforge.client.event.InputEvent, only what the mod calls.
package net.minecraftforge.client.event;

public abstract class InputEvent extends net.minecraftforge.eventbus.api.Event {
    public static class MouseScrollingEvent extends InputEvent {
    }
    public static class Key extends InputEvent {
    }
    public static class InteractionKeyMappingTriggered extends InputEvent {
    }
}
