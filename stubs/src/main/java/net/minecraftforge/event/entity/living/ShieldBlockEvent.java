// Stand-in for Forge 47: net.minecraftforge.event.entity.living.ShieldBlockEvent, only what the mod calls.
package net.minecraftforge.event.entity.living;

public class ShieldBlockEvent extends LivingEvent {
}
