/*
 * Draws a red aiming guide in world space while the local player rides a siege weapon and holds
 * the checked key. `render` reads launch pitch, speed, gravity, range and muzzle position from the
 * weapon, then either draws the simulated flight path as line segments or, for trebuchet shots, a
 * ring and cross where the shot should land. Both simulations advance one tick per step: add
 * motion, clip the move against blocks, scale motion by 0.99 drag, then subtract gravity. `render`
 * acts only at the AFTER_TRANSLUCENT_BLOCKS stage and keeps no state between frames.
 */
package com.nortavex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.nortavex.entity.CannonEntity;
import com.nortavex.entity.SiegeWeaponEntity;
import com.nortavex.entity.TrebuchetEntity;
import com.nortavex.entity.projectile.SiegeProjectileEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

public final class SiegeTrajectoryRenderer {
    private static final double STEP_TICKS = 0.2D;
    /**
     * Caps the drawn path at 500 segments, i.e. 500 ticks of flight.
     */
    private static final int MAX_STEPS = 500;
    /**
     * Radius in blocks of the ring drawn around a trebuchet impact.
     */
    private static final double CATAPULT_BLAST_RADIUS = 4.0D;
    /**
     * Straight segments used to approximate the target ring.
     */
    private static final int TARGET_RING_SEGMENTS = 64;

    private SiegeTrajectoryRenderer() {
    }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing is drawn when there is no level or player, any screen is open, the key is not
        // held, or the player's vehicle is not a siege weapon.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || minecraft.f_91080_ != null
                || !minecraft.f_91066_.f_92095_.m_90857_()
                || !(minecraft.f_91074_.m_20202_() instanceof SiegeWeaponEntity siege)) {
            return;
        }

        float yaw = siege.m_146908_();
        float rawPitch = siege.m_146909_();
        // Trebuchets and cannons read separate client range settings; any other weapon uses 0.5.
        float rangeControl = siege instanceof TrebuchetEntity
                ? ClientForgeEvents.getCatapultRangeControl()
                : siege instanceof CannonEntity
                ? ClientForgeEvents.getCannonRangeControl()
                : 0.5F;
        float launchPitch = siege.getClientLaunchPitch(rawPitch);
        float speed = siege.getClientProjectileSpeed(rawPitch, rangeControl);
        SiegeProjectileEntity.Kind kind = siege.getClientProjectileKind();
        float gravity = SiegeProjectileEntity.gravityFor(kind);
        double maxDistance = siege.getClientProjectileRange(rawPitch, rangeControl);
        Vec3 start = siege.getClientMuzzlePosition(yaw);
        // Speed scales a unit direction from pitch and yaw, so each simulation step moves one
        // tick's worth of motion.
        Vec3 velocity = Vec3.m_82498_(launchPitch, yaw).m_82541_().m_82490_(speed);
        Vec3 camera = event.getCamera().m_90583_();

        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // Shifting by the negative camera position lets the code pass world coordinates straight
        // to the vertices.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);

        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        VertexConsumer lines = buffers.m_6299_(RenderType.m_110504_());
        // The projectile kind the weapon reports, not the weapon class, decides between marker and
        // path.
        if (kind == SiegeProjectileEntity.Kind.TREBUCHET) {
            Vec3 impact = predictImpact(minecraft, siege, start, velocity, gravity, maxDistance);
            if (impact != null) {
                Vec3 ground = projectMarkerToGround(minecraft, siege, impact);
                appendTargetCircle(pose, lines, ground, CATAPULT_BLAST_RADIUS);
                appendTargetCross(pose, lines, ground);
            }
        } else {
            appendTrajectory(minecraft, siege, pose, lines, start, velocity, kind, gravity, maxDistance);
        }
        // Flushes the line batch before the pose is popped, so the vertices are drawn with this
        // frame's transform.
        buffers.m_109912_(RenderType.m_110504_());

        pose.m_85849_();
    }

    private static void appendTrajectory(Minecraft minecraft, SiegeWeaponEntity siege, PoseStack pose, VertexConsumer lines,
                                         Vec3 start, Vec3 velocity, SiegeProjectileEntity.Kind kind,
                                         float gravity, double maxDistance) {
        Vec3 current = start;
        Vec3 motion = velocity;
        // Each pass draws one segment and stops on a block hit (with the segment cut at the hit
        // point), at the range limit for non-cannons, or more than 4 blocks below the world's
        // minimum height.
        for (int i = 0; i < MAX_STEPS; i++) {
            Vec3 next = current.m_82549_(motion);
            HitResult hit = minecraft.f_91073_.m_45547_(new ClipContext(current, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, siege));
            boolean blocked = hit.m_6662_() != HitResult.Type.MISS;
            if (blocked) {
                next = hit.m_82450_();
            }
            appendLine(pose, lines, current, next);

            double horizontalDistanceSq = horizontalDistanceSq(start, next);
            // Cannons ignore the range limit; instead their per-step gravity is looked up from the
            // horizontal distance covered so far.
            boolean reachedConfiguredRange = kind != SiegeProjectileEntity.Kind.CANNON
                    && horizontalDistanceSq >= maxDistance * maxDistance;
            if (blocked || reachedConfiguredRange
                    || next.f_82480_ < minecraft.f_91073_.m_141937_() - 4) {
                break;
            }

            current = next;
            // Drag comes before gravity, so e.g. vertical motion 1.0 with gravity 0.05 becomes
            // 0.99 - 0.05 = 0.94.
            motion = motion.m_82490_(0.99D);
            float stepGravity = kind == SiegeProjectileEntity.Kind.CANNON
                    ? SiegeProjectileEntity.gravityForHorizontalDistance(kind, Math.sqrt(horizontalDistanceSq))
                    : gravity;
            if (stepGravity > 0.0F) {
                motion = motion.m_82520_(0.0D, -stepGravity, 0.0D);
            }
        }
    }

    private static Vec3 predictImpact(Minecraft minecraft, SiegeWeaponEntity siege, Vec3 start, Vec3 velocity,
                                      float gravity, double maxDistance) {
        Vec3 current = start;
        Vec3 motion = velocity;
        // Up to 600 steps; fluids count as hits here, unlike the path drawing, so the marker can
        // land on water.
        for (int i = 0; i < 600; i++) {
            Vec3 next = current.m_82549_(motion);
            HitResult hit = minecraft.f_91073_.m_45547_(new ClipContext(current, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, siege));
            if (hit.m_6662_() != HitResult.Type.MISS) {
                return hit.m_82450_();
            }
            // Reaching range returns the point mid-air; `render` then drops it to the ground.
            if (horizontalDistanceSq(start, next) >= maxDistance * maxDistance) {
                return next;
            }
            if (next.f_82480_ < minecraft.f_91073_.m_141937_() - 4) {
                // Null means no marker is drawn this frame.
                return null;
            }
            current = next;
            motion = motion.m_82490_(0.99D);
            if (gravity > 0.0F) {
                motion = motion.m_82520_(0.0D, -gravity, 0.0D);
            }
        }
        return null;
    }

    private static Vec3 projectMarkerToGround(Minecraft minecraft, SiegeWeaponEntity siege, Vec3 target) {
        // Casts straight down from 3 blocks above the target, capped below the build limit, to
        // below the minimum height, so a target just inside a block still finds the surface.
        double topY = Math.min(target.f_82480_ + 3.0D, minecraft.f_91073_.m_151558_() - 1.0D);
        Vec3 from = new Vec3(target.f_82479_, topY, target.f_82481_);
        Vec3 to = new Vec3(target.f_82479_, minecraft.f_91073_.m_141937_() - 1.0D, target.f_82481_);
        HitResult groundHit = minecraft.f_91073_.m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, siege));
        if (groundHit.m_6662_() != HitResult.Type.MISS) {
            Vec3 hit = groundHit.m_82450_();
            // Lifted 0.035 so the lines sit just above the surface rather than inside it.
            return new Vec3(target.f_82479_, hit.f_82480_ + 0.035D, target.f_82481_);
        }
        // Without ground below, the marker stays at the predicted height.
        return target.m_82520_(0.0D, 0.035D, 0.0D);
    }

    /**
     * Ignores height; callers compare this against maxDistance squared, which avoids a square
     * root.
     */
    private static double horizontalDistanceSq(Vec3 a, Vec3 b) {
        double dx = b.f_82479_ - a.f_82479_;
        double dz = b.f_82481_ - a.f_82481_;
        return dx * dx + dz * dz;
    }

    private static void appendTargetCircle(PoseStack pose, VertexConsumer lines, Vec3 center, double radius) {
        Vec3 previous = pointOnCircle(center, radius, 0);
        // Segment 64 gives angle 2π, the same point as segment 0, so the ring closes after 64
        // lines.
        for (int i = 1; i <= TARGET_RING_SEGMENTS; i++) {
            Vec3 next = pointOnCircle(center, radius, i);
            appendLine(pose, lines, previous, next);
            previous = next;
        }
    }

    private static Vec3 pointOnCircle(Vec3 center, double radius, int segment) {
        double angle = (Math.PI * 2.0D) * segment / TARGET_RING_SEGMENTS;
        return new Vec3(
                center.f_82479_ + Math.cos(angle) * radius,
                center.f_82480_,
                center.f_82481_ + Math.sin(angle) * radius);
    }

    private static void appendTargetCross(PoseStack pose, VertexConsumer lines, Vec3 center) {
        // Each arm is 1.3 blocks long, centred on the impact point.
        double half = 0.65D;
        appendLine(pose, lines, center.m_82520_(-half, 0.0D, 0.0D), center.m_82520_(half, 0.0D, 0.0D));
        appendLine(pose, lines, center.m_82520_(0.0D, 0.0D, -half), center.m_82520_(0.0D, 0.0D, half));
    }

    private static void appendLine(PoseStack pose, VertexConsumer lines, Vec3 a, Vec3 b) {
        Vec3 dir = b.m_82546_(a);
        // Length is floored at 1e-6 so a zero-length segment does not divide by zero; the unit
        // direction is passed as the vertex normal of the line.
        double len = Math.max(1.0E-6D, dir.m_82553_());
        float nx = (float) (dir.f_82479_ / len);
        float ny = (float) (dir.f_82480_ / len);
        float nz = (float) (dir.f_82481_ / len);
        // Each segment writes two vertices in red (255, 32, 32) at alpha 230.
        lines.m_252986_(pose.m_85850_().m_252922_(), (float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_)
                .m_6122_(255, 32, 32, 230)
                .m_252939_(pose.m_85850_().m_252943_(), nx, ny, nz)
                .m_5752_();
        lines.m_252986_(pose.m_85850_().m_252922_(), (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_)
                .m_6122_(255, 32, 32, 230)
                .m_252939_(pose.m_85850_().m_252943_(), nx, ny, nz)
                .m_5752_();
    }
}
