// Stand-in for Forge 47: net.minecraftforge.event.level.LevelEvent, only what the mod calls.
package net.minecraftforge.event.level;

public class LevelEvent extends net.minecraftforge.eventbus.api.Event {
    public static class Unload extends LevelEvent {
    }
}
