// Stand-in for Forge 47: net.minecraftforge.event.entity.EntityLeaveLevelEvent, only what the mod calls.
package net.minecraftforge.event.entity;

public class EntityLeaveLevelEvent extends EntityEvent {
}
