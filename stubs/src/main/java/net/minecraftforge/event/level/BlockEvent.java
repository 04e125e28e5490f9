// Stand-in for Forge 47: net.minecraftforge.event.level.BlockEvent, only what the mod calls.
package net.minecraftforge.event.level;

public class BlockEvent extends net.minecraftforge.eventbus.api.Event {
    public static class BreakEvent extends BlockEvent {
    }
    public static class EntityPlaceEvent extends BlockEvent {
    }
}
