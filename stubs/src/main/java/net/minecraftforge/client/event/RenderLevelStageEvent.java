// Stand-in for Forge 47: net.minecraftforge.client.event.RenderLevelStageEvent, only what the mod calls.
package net.minecraftforge.client.event;

public class RenderLevelStageEvent extends net.minecraftforge.eventbus.api.Event {
    public static class Stage {
    }
}
