// Stand-in for Forge 47: net.minecraftforge.event.entity.ProjectileImpactEvent, only what the mod calls.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.eventbus.api.Cancelable;

/** Posted when a projectile hits something; canceling skips the hit. */
@Cancelable
public class ProjectileImpactEvent extends EntityEvent {
    public enum ImpactResult {
        /** The hit is processed as usual. */
        DEFAULT,
        /** The entity hit is ignored and the projectile flies on. */
        SKIP_ENTITY,
        /** The projectile stops where it is, without hitting. */
        STOP_AT_CURRENT,
        /** The projectile stops and deals no damage. */
        STOP_AT_CURRENT_NO_DAMAGE
    }

    private final HitResult ray;
    private final Projectile projectile;
    private ImpactResult result = ImpactResult.DEFAULT;

    public ProjectileImpactEvent(Projectile projectile, HitResult ray) {
        super(projectile);
        this.ray = ray;
        this.projectile = projectile;
    }

    public HitResult getRayTraceResult() {
        return ray;
    }

    public Projectile getProjectile() {
        return projectile;
    }

    public ImpactResult getImpactResult() {
        return result;
    }
}
