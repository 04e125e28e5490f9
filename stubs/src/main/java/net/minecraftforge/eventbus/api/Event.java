// Stand-in for Forge 47: net.minecraftforge.eventbus.api.Event, only what the mod calls.
package net.minecraftforge.eventbus.api;

public class Event {
    public enum Result {
    }
}
