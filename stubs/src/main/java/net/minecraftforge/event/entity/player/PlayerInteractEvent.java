// Stand-in for Forge 47: net.minecraftforge.event.entity.player.PlayerInteractEvent, only what the mod calls.
package net.minecraftforge.event.entity.player;

public class PlayerInteractEvent extends PlayerEvent {
    public static class EntityInteract extends PlayerInteractEvent {
    }
}
