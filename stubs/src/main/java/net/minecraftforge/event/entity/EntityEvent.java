// Stand-in for Forge 47: net.minecraftforge.event.entity.EntityEvent, only what the mod calls.
package net.minecraftforge.event.entity;

public class EntityEvent extends net.minecraftforge.eventbus.api.Event {
}
