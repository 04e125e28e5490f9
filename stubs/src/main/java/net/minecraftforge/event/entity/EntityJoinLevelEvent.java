// Stand-in for Forge 47: net.minecraftforge.event.entity.EntityJoinLevelEvent, only what the mod calls.
package net.minecraftforge.event.entity;

public class EntityJoinLevelEvent extends EntityEvent {
}
