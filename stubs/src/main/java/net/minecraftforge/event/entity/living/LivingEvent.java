// Stand-in for Forge 47: net.minecraftforge.event.entity.living.LivingEvent, only what the mod calls.
package net.minecraftforge.event.entity.living;

public class LivingEvent extends net.minecraftforge.event.entity.EntityEvent {
    public static class LivingTickEvent extends LivingEvent {
    }
}
