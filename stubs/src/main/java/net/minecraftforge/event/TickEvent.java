// Stand-in for Forge 47: net.minecraftforge.event.TickEvent, only what the mod calls.
package net.minecraftforge.event;

public abstract class TickEvent extends net.minecraftforge.eventbus.api.Event {
    public enum Phase {
    }
    public static class ServerTickEvent extends TickEvent {
    }
    public static class PlayerTickEvent extends TickEvent {
    }
    public static class LevelTickEvent extends TickEvent {
    }
    public static class ClientTickEvent extends TickEvent {
    }
}
