// Stand-in for Forge 47: net.minecraftforge.event.entity.ProjectileImpactEvent, only what the mod calls.
package net.minecraftforge.event.entity;

public class ProjectileImpactEvent extends EntityEvent {
    public enum ImpactResult {
    }
}
