// Stand-in for Forge 47: net.minecraftforge.event.entity.living.LivingDeathEvent, only what the mod calls.
package net.minecraftforge.event.entity.living;

public class LivingDeathEvent extends LivingEvent {
}
