// Stand-in for Forge 47: net.minecraftforge.event.entity.living.LivingAttackEvent, only what the mod calls.
package net.minecraftforge.event.entity.living;

public class LivingAttackEvent extends LivingEvent {
}
