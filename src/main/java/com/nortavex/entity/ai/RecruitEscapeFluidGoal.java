/*
 * Moves a recruit out of a fluid toward a standable block that borders fluid, chosen by a
 * ring-by-ring search scored on horizontal distance, height change and whether the straight line
 * there is open. The search runs at start, whenever the countdown of 20 ticks expires, when the
 * target fails RecruitPathingUtil.isSafeStand, and early when the stuck check finds too little
 * travel. While m_20072_ holds, each tick pushes velocity straight at the target with a speed cap
 * and an upward floor. Otherwise it drives m_21566_ toward the target and calls m_24901_. Without
 * a target it only damps drift or calls m_24901_.
 */
package com.nortavex.entity.ai;

import com.mojang.logging.LogUtils;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.util.RecruitPathingUtil;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public class RecruitEscapeFluidGoal extends Goal {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int WATER_SEARCH_RADIUS = 24;
    private static final int LAVA_SEARCH_RADIUS = 10;
    private static final int RETARGET_INTERVAL_TICKS = 20;
    private static final int STUCK_CHECK_INTERVAL_TICKS = 20;
    /**
     * About 1.7 blocks squared, compared with the squared distance from m_20275_; arrival counts
     * only once neither fluid test holds.
     */
    private static final double ARRIVAL_SQR = 2.8899999999999997D;
    /**
     * Horizontal reach, in blocks, inside which the swimming branch also calls m_24901_, provided
     * the target is no more than 0.15 below the recruit's Y.
     */
    private static final double BANK_CLIMB_DISTANCE = 2.75D;
    /**
     * Swim tuning: acceleration is added along the unit direction to the target, the stuck value
     * replaces it after a failed stuck check, horizontal speed is capped at 0.18, and vertical
     * speed is raised to at least 0.035.
     */
    private static final double WATER_ACCELERATION = 0.035D;
    private static final double WATER_STUCK_ACCELERATION = 0.060D;
    private static final double WATER_MAX_HORIZONTAL_SPEED = 0.18D;
    private static final double WATER_BUOYANCY = 0.035D;

    private final RecruitEntity recruit;
    /**
     * Null when the last search found nothing; each search replaces it.
     */
    private BlockPos escapeTarget;
    /**
     * Ticks left until a forced search; set to 20 by findEscapeTarget and zeroed by
     * updateStuckState to force an early one.
     */
    private int retargetTicks;
    private int stuckCheckTicks;
    /**
     * Position at the previous stuck check; horizontal travel since then decides recentlyStuck.
     */
    private Vec3 lastStuckCheckPos;
    private boolean recentlyStuck;

    public RecruitEscapeFluidGoal(RecruitEntity recruit) {
        this.recruit = recruit;
        // Claims movement, jumping and looking, so goals needing any of these flags cannot run
        // alongside it.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The ServerLevel test is left out of m_8045_; m_8037_ repeats it and returns early if it
        // fails.
        return this.recruit.m_6084_()
                && (this.recruit.m_20072_() || this.recruit.m_20077_())
                && this.recruit.m_9236_() instanceof ServerLevel;
    }

    @Override
    public boolean m_8045_() {
        return this.recruit.m_6084_()
                && (this.recruit.m_20072_() || this.recruit.m_20077_());
    }

    @Override
    public void m_8056_() {
        this.recruit.m_21573_().m_26573_();
        this.retargetTicks = 0;
        // The stuck countdown starts full, so the first comparison is made 20 ticks after start
        // against the start position.
        this.stuckCheckTicks = STUCK_CHECK_INTERVAL_TICKS;
        this.lastStuckCheckPos = this.recruit.m_20182_();
        this.recentlyStuck = false;
        this.escapeTarget = null;
        this.findEscapeTarget();
    }

    @Override
    public void m_8041_() {
        this.recruit.m_21573_().m_26573_();
        this.escapeTarget = null;
        this.retargetTicks = 0;
        this.stuckCheckTicks = 0;
        this.lastStuckCheckPos = null;
        this.recentlyStuck = false;
    }

    @Override
    public void m_8037_() {
        if (!(this.recruit.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // Short-circuiting matters: with a null target the countdown is not decremented and a
        // search runs every tick until one succeeds.
        if (this.escapeTarget == null || --this.retargetTicks <= 0 || !RecruitPathingUtil.isSafeStand(level, this.escapeTarget)) {
            this.findEscapeTarget();
        }

        // Runs after the retarget check, so a stuck result zeroes retargetTicks and the new search
        // happens on the next tick.
        this.updateStuckState();

        // With no target, the recruit keeps 90% of its horizontal velocity per tick and gets at
        // least 0.035 upward while m_20072_ holds; otherwise it only calls m_24901_ if m_20077_
        // holds.
        if (this.escapeTarget == null) {
            if (this.recruit.m_20072_()) {
                Vec3 motion = this.recruit.m_20184_();
                this.recruit.m_20334_(motion.f_82479_ * 0.90D, Math.max(motion.f_82480_, WATER_BUOYANCY), motion.f_82481_ * 0.90D);
            } else if (this.recruit.m_20077_()) {
                this.recruit.m_21569_().m_24901_();
            }
            return;
        }

        // Aims at the block's horizontal centre; Y stays the block's own coordinate, and the look
        // point is 0.8 above it.
        double targetX = this.escapeTarget.m_123341_() + 0.5D;
        double targetY = this.escapeTarget.m_123342_();
        double targetZ = this.escapeTarget.m_123343_() + 0.5D;
        this.recruit.m_21563_().m_24946_(targetX, targetY + 0.8D, targetZ);

        double dx = targetX - this.recruit.m_20185_();
        double dz = targetZ - this.recruit.m_20189_();
        double horizontalSqr = dx * dx + dz * dz;
        double horizontal = Math.sqrt(horizontalSqr);

        if (this.recruit.m_20072_()) {
            this.swimTowardShore(dx, dz, horizontal);
            // Example: 2 blocks away with the target level with the recruit gives 2 ≤ 2.75 and 0 >
            // -0.15, so m_24901_ is called too.
            if (horizontal <= BANK_CLIMB_DISTANCE && targetY > this.recruit.m_20186_() - 0.15D) {
                this.recruit.m_21569_().m_24901_();
            }
        } else {
            // Reached whenever m_20072_ is false, including when only m_20077_ holds; m_24901_ is
            // called every tick here.
            this.recruit.m_21566_().m_6849_(targetX, targetY, targetZ, 0.78D);
            this.recruit.m_21569_().m_24901_();
        }

        // This only halts navigation; the goal itself ends when m_8045_ fails.
        if (this.recruit.m_20275_(targetX, targetY, targetZ) <= ARRIVAL_SQR && !this.recruit.m_20072_() && !this.recruit.m_20077_()) {
            this.recruit.m_21573_().m_26573_();
        }
    }

    /**
     * Example: a resting recruit with the target due east gets x velocity 0.035, or 0.06 when
     * stuck; from 0.17 east it would reach 0.205 and be scaled back to 0.18.
     */
    private void swimTowardShore(double dx, double dz, double horizontal) {
        // Skips the push when almost on the target column, which also keeps the division below
        // away from a near-zero length.
        if (horizontal < 0.0001D) {
            return;
        }

        double nx = dx / horizontal;
        double nz = dz / horizontal;
        double acceleration = this.recentlyStuck ? WATER_STUCK_ACCELERATION : WATER_ACCELERATION;
        Vec3 motion = this.recruit.m_20184_();
        double nextX = motion.f_82479_ + nx * acceleration;
        double nextZ = motion.f_82481_ + nz * acceleration;

        double horizontalSpeed = Math.sqrt(nextX * nextX + nextZ * nextZ);
        if (horizontalSpeed > WATER_MAX_HORIZONTAL_SPEED) {
            double scale = WATER_MAX_HORIZONTAL_SPEED / horizontalSpeed;
            nextX *= scale;
            nextZ *= scale;
        }

        // Rising velocity is kept; anything below 0.035, including sinking, becomes 0.035.
        double nextY = Math.max(motion.f_82480_, WATER_BUOYANCY);
        this.recruit.m_20334_(nextX, nextY, nextZ);
        this.recruit.m_21566_().m_6849_(
                this.escapeTarget.m_123341_() + 0.5D,
                this.escapeTarget.m_123342_(),
                this.escapeTarget.m_123343_() + 0.5D,
                0.72D
        );
    }

    /**
     * Every 20 ticks compares horizontal position with the previous sample; under 0.4 blocks
     * travelled (0.16 squared) marks the recruit stuck. Example: 0.3 blocks east gives 0.09 <
     * 0.16, so it is stuck.
     */
    private void updateStuckState() {
        if (--this.stuckCheckTicks > 0) {
            return;
        }

        this.stuckCheckTicks = STUCK_CHECK_INTERVAL_TICKS;
        Vec3 current = this.recruit.m_20182_();
        // Records a baseline instead of comparing when no earlier sample exists.
        if (this.lastStuckCheckPos == null) {
            this.lastStuckCheckPos = current;
            this.recentlyStuck = false;
            return;
        }

        double dx = current.f_82479_ - this.lastStuckCheckPos.f_82479_;
        double dz = current.f_82481_ - this.lastStuckCheckPos.f_82481_;
        this.recentlyStuck = dx * dx + dz * dz < 0.16D;
        this.lastStuckCheckPos = current;
        if (this.recentlyStuck) {
            this.retargetTicks = 0;
            LOGGER.debug("[WaterEscape][STUCK-RETARGET] recruit={} pos={} target={}",
                    this.recruit.m_20148_(),
                    this.recruit.m_20183_(),
                    this.escapeTarget);
        }
    }

    /**
     * Keeps the lowest-scored block on the scanned rings that passes both isSafeStand and
     * isShorelineStand; the countdown restarts at 20 on every search, found or not.
     */
    private void findEscapeTarget() {
        this.escapeTarget = null;
        this.retargetTicks = RETARGET_INTERVAL_TICKS;
        if (!(this.recruit.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        BlockPos origin = this.recruit.m_20183_();
        // The search radius is 10 when m_20077_ holds and 24 otherwise.
        int radius = this.recruit.m_20077_() ? LAVA_SEARCH_RADIUS : WATER_SEARCH_RADIUS;

        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;

        for (int r = 1; r <= radius; r++) {
            boolean foundAtRadius = false;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Keeps only cells whose larger offset equals r, so each ring is scanned once;
                    // r = 2 gives 16 cells, each tried at 8 heights.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    for (int dy = -3; dy <= 4; dy++) {
                        BlockPos candidate = origin.m_7918_(dx, dy, dz);
                        if (!RecruitPathingUtil.isSafeStand(level, candidate)) {
                            continue;
                        }
                        if (!this.isShorelineStand(level, candidate)) {
                            continue;
                        }
                        // Score is the squared horizontal offset plus a height penalty plus 40
                        // when the approach is blocked. Example: offset (3,1) one block up scores
                        // 10 + 2 = 12, while the same offset two down scores 10 + 20 + 8 = 38.
                        double horizontal = dx * dx + dz * dz;
                        double verticalDelta = candidate.m_123342_() - this.recruit.m_20186_();
                        double verticalPenalty = verticalDelta < -1.0D
                                ? 20.0D + Math.abs(verticalDelta) * 4.0D
                                : Math.abs(verticalDelta) * 2.0D;
                        double approachPenalty = this.hasOpenWaterApproach(level, candidate) ? 0.0D : 40.0D;
                        double score = horizontal + verticalPenalty + approachPenalty;
                        if (score < bestScore) {
                            bestScore = score;
                            best = candidate.m_7949_();
                            foundAtRadius = true;
                        }
                    }
                }
            }
            // Once a ring of radius 3 or more improves the best score, the search is cut to two
            // more rings. Example: a first hit at r = 4 sets radius to 6, so rings 5 and 6 still
            // run and can win with a lower score.
            if (foundAtRadius && r >= 3) {
                radius = Math.min(radius, r + 2);
            }
        }

        // Null when nothing qualified; m_8037_ then searches again on the next tick.
        this.escapeTarget = best;
        if (best != null) {
            LOGGER.debug("[WaterEscape][SHORE-TARGET] recruit={} water={} target={} distance={}",
                    this.recruit.m_20148_(),
                    this.recruit.m_20072_(),
                    best,
                    Math.round(Math.sqrt(best.m_203198_(this.recruit.m_20185_(), this.recruit.m_20186_(), this.recruit.m_20189_())) * 10.0D) / 10.0D);
        }
    }

    /**
     * True when any of the four horizontal neighbours, or the block under one, has fluid matching
     * either tag, so the stand lies on the fluid's edge.
     */
    private boolean isShorelineStand(ServerLevel level, BlockPos stand) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos beside = stand.m_121945_(direction);
            if (level.m_6425_(beside).m_205070_(FluidTags.f_13131_)
                    || level.m_6425_(beside.m_7495_()).m_205070_(FluidTags.f_13131_)
                    || level.m_6425_(beside).m_205070_(FluidTags.f_13132_)
                    || level.m_6425_(beside.m_7495_()).m_205070_(FluidTags.f_13132_)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the straight line from the recruit toward the stand's point; it fails at the first
     * sample with no fluid in it or below it and a non-empty collision shape. Within 2 blocks
     * horizontally it passes without sampling.
     */
    private boolean hasOpenWaterApproach(ServerLevel level, BlockPos stand) {
        Vec3 from = this.recruit.m_20182_();
        Vec3 to = Vec3.m_82512_(stand);
        Vec3 delta = to.m_82546_(from);
        double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        if (horizontal <= 2.0D) {
            return true;
        }

        // One sample per block of distance, clamped to 3..24, skipping the first and last index.
        // Example: 7.4 blocks gives 8 samples and checks t = 1/8 to 6/8; 3 samples checks only t =
        // 1/3.
        int samples = Math.min(24, Math.max(3, (int) Math.ceil(horizontal)));
        for (int i = 1; i < samples - 1; i++) {
            double t = (double) i / (double) samples;
            double x = from.f_82479_ + delta.f_82479_ * t;
            double z = from.f_82481_ + delta.f_82481_ * t;
            // Every sample uses the recruit's own block Y, so the test ignores terrain height
            // along the line.
            int y = BlockPos.m_274446_(from).m_123342_();
            BlockPos sample = BlockPos.m_274561_(x, y, z);
            boolean fluid = !level.m_6425_(sample).m_76178_() || !level.m_6425_(sample.m_7495_()).m_76178_();
            boolean open = level.m_8055_(sample).m_60812_(level, sample).m_83281_();
            if (!fluid && !open) {
                return false;
            }
        }
        return true;
    }
}
