// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.projectile.ProjectileUtil, only what the mod calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** getHitResultOnMoveVector: the first block or entity along the projectile's motion this tick. */
    public static HitResult m_278158_(Entity projectile, Predicate<Entity> filter) {
        Vec3 motion = projectile.m_20184_();
        Level level = projectile.m_9236_();
        Vec3 start = projectile.m_20182_();
        Vec3 end = start.m_82549_(motion);
        HitResult hit = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (hit.m_6662_() != HitResult.Type.MISS) {
            end = hit.m_82450_();
        }
        EntityHitResult entityHit = m_37304_(level, projectile, start, end,
                projectile.m_20191_().m_82369_(motion).m_82400_(1.0D), filter);
        return entityHit != null ? entityHit : hit;
    }

    /** getEntityHitResult(level, ...): the nearest entity whose box (grown by 0.3) the segment crosses. */
    @Nullable
    public static EntityHitResult m_37304_(Level level, Entity projectile, Vec3 start, Vec3 end, AABB box,
                                           Predicate<Entity> filter) {
        double best = Double.MAX_VALUE;
        Entity found = null;
        Vec3 foundAt = null;
        for (Entity entity : level.m_6249_(projectile, box, filter)) {
            AABB grown = entity.m_20191_().m_82400_(0.3D);
            Optional<Vec3> clip = grown.m_82371_(start, end);
            if (clip.isPresent()) {
                double distance = start.m_82557_(clip.get());
                if (distance < best) {
                    best = distance;
                    found = entity;
                    foundAt = clip.get();
                }
            }
        }
        return found == null ? null : new EntityHitResult(found, foundAt);
    }

    /** getEntityHitResult(shooter, ...): like above, within maxDistanceSqr; a start inside a box hits at once. */
    @Nullable
    public static EntityHitResult m_37287_(Entity shooter, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter,
                                           double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity found = null;
        Vec3 foundAt = null;
        for (Entity entity : shooter.m_9236_().m_6249_(shooter, box, filter)) {
            AABB grown = entity.m_20191_().m_82400_(entity.m_6143_());
            Optional<Vec3> clip = grown.m_82371_(start, end);
            if (grown.m_82390_(start)) {
                if (best >= 0.0D) {
                    found = entity;
                    foundAt = clip.orElse(start);
                    best = 0.0D;
                }
            } else if (clip.isPresent()) {
                double distance = start.m_82557_(clip.get());
                // In Minecraft an entity riding the shooter's root vehicle is taken only while the
                // best distance is still zero; this stub makes no vehicle check and ranks it like
                // any other.
                if (distance < best || best == 0.0D && found == null) {
                    found = entity;
                    foundAt = clip.get();
                    best = distance;
                }
            }
        }
        return found == null ? null : new EntityHitResult(found, foundAt);
    }
}
