/*
 * Moves a worker whose order is WORK, and whose profession maps to a work-area type, between
 * stands inside the nearest matching area assigned to it, with pauses and glances between moves.
 * The start check requires the distance optimizer to allow the WORK workload, the conditions in
 * canIdle, and an area from findAssignedArea, which stays in activeArea until the goal stops. Each
 * tick alternates a pause countdown with travel to a roam target. When the worker is outside the
 * area, a return stand is chosen first; inside it, a random reachable stand away from the worker
 * and the previous stop is chosen. pauseTicks and retargetCooldown time arrivals and failed
 * searches, and both are reset on start and stop.
 */
package com.nortavex.entity.ai;

import com.nortavex.diagnostic.DistantUnitOptimizer;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.util.RecruitPathingUtil;
import com.nortavex.workarea.WorkAreaSavedData;
import com.nortavex.workarea.WorkAreaType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Keeps Work-ordered workers moving across their assigned work area while idle
 * instead of letting them stand in place.
 */
public class RecruitIdleWorkGoal extends Goal {
    public static final int VFH_PROTECTED_PATCH_REVISION = 72;
    /**
     * Squared arrival radius: 2.25 means the worker counts as arrived within 1.5 blocks of the
     * target's block centre.
     */
    private static final double ARRIVAL_SQR = 2.25D;
    // Minimum squared distance of a new roam target from the worker and from
    // the previous roam target.
    private static final double MIN_ROAM_DISTANCE_SQR = 4.0D;

    private final RecruitEntity recruit;
    /**
     * Area picked by the start check and cleared on stop; every return and roam search is limited
     * to its bounds.
     */
    private WorkAreaSavedData.WorkArea activeArea;
    /**
     * Current destination; null while pausing, while waiting on retargetCooldown, or after a
     * failed search.
     */
    private BlockPos roamTarget;
    /**
     * Last destination reached, kept so the next roam target lands at least two blocks from it;
     * reset on start and stop.
     */
    private BlockPos lastRoamTarget;
    /**
     * Ticks left in the current pause; while positive, the tick method halts movement and does
     * nothing else.
     */
    private int pauseTicks;
    /**
     * Wait before another target search while roamTarget is null; it is decremented only on that
     * path.
     */
    private int retargetCooldown;

    /**
     * Claiming MOVE and LOOK keeps other goals that need those flags from running alongside this
     * one.
     */
    public RecruitIdleWorkGoal(RecruitEntity recruit) {
        this.recruit = recruit;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Cheapest rejections run first, then the area lookup, whose result the start method relies on
     * through activeArea.
     */
    @Override
    public boolean m_8036_() {
        // Distance-skip before the assigned-area scan and any pathing work.
        if (!DistantUnitOptimizer.shouldRun(recruit, DistantUnitOptimizer.Workload.WORK)) return false;
        if (!canIdle()) return false;
        if (!(this.recruit.m_9236_() instanceof ServerLevel level)) return false;
        this.activeArea = findAssignedArea(level);
        return this.activeArea != null;
    }

    /**
     * The held area is not searched again here, so a nearer area assigned later is only picked up
     * after the goal restarts.
     */
    @Override
    public boolean m_8045_() {
        if (!DistantUnitOptimizer.mayContinue(recruit, DistantUnitOptimizer.Workload.WORK)) return false;
        return this.canIdle()
                && this.activeArea != null
                && this.activeArea.allowsWorker(this.recruit.m_20148_());
    }

    /**
     * A worker outside the area heads back at once. Inside it, the worker waits a random 0 to 40
     * ticks, and a roll of 0 picks the first roam target immediately.
     */
    @Override
    public void m_8056_() {
        this.retargetCooldown = 0;
        this.roamTarget = null;
        this.lastRoamTarget = null;
        // Only roam once the worker is inside the assigned area; otherwise
        // send them back into it first.
        if (!this.isHorizontallyInsideActiveArea()) {
            this.pauseTicks = 0;
            this.chooseReturnTarget();
        } else {
            this.pauseTicks = this.recruit.m_217043_().m_188503_(41);
            if (this.pauseTicks == 0) {
                this.chooseRoamTarget();
            }
        }
    }

    /**
     * Stop halts navigation and clears all state, so a later start needs the start check to find
     * the area again.
     */
    @Override
    public void m_8041_() {
        this.recruit.m_21573_().m_26573_();
        this.activeArea = null;
        this.roamTarget = null;
        this.lastRoamTarget = null;
        this.pauseTicks = 0;
        this.retargetCooldown = 0;
    }

    @Override
    public void m_8037_() {
        if (!(this.recruit.m_9236_() instanceof ServerLevel)) return;

        // When passage handling for the current target returns true, the rest of the tick is
        // skipped.
        if (WorkerPathing.servicePassage(this.recruit, this.roamTarget)) return;

        if (this.pauseTicks > 0) {
            this.recruit.m_21573_().m_26573_();
            this.pauseTicks--;
            // Occasionally glance around while a pause is active so an idle
            // worker does not look like a statue with their gaze frozen.
            if (this.pauseTicks % 20 == 0 && this.activeArea != null) {
                // This fires when the decremented count is a multiple of 20, so a 45-tick pause
                // glances at 40, 20 and 0. The look point is a random column's centre inside the
                // area, and Math.max(1, ...) keeps the random bound positive for a zero size.
                double lx = this.activeArea.minX() + this.recruit.m_217043_().m_188503_(Math.max(1, this.activeArea.sizeX())) + 0.5D;
                double lz = this.activeArea.minZ() + this.recruit.m_217043_().m_188503_(Math.max(1, this.activeArea.sizeZ())) + 0.5D;
                this.recruit.m_21563_().m_24946_(lx, this.recruit.m_20188_(), lz);
            }
            // The tick on which the pause runs out picks the next target directly, with no idle
            // tick between pause and move.
            if (this.pauseTicks == 0) {
                this.chooseRoamTarget();
            }
            return;
        }

        if (this.roamTarget == null) {
            // Post-decrement: a cooldown of 20 skips 20 ticks and retries on the 21st. The counter
            // then goes negative, which this check still treats as ready.
            if (this.retargetCooldown-- > 0) return;
            // Head back into the area first when outside it, otherwise roam.
            if (!this.isHorizontallyInsideActiveArea()) {
                this.chooseReturnTarget();
            } else {
                this.chooseRoamTarget();
            }
            return;
        }

        // Distance is measured to the target block's horizontal centre at its base height.
        double distance = this.recruit.m_20275_(this.roamTarget.m_123341_() + 0.5D,
                this.roamTarget.m_123342_(),
                this.roamTarget.m_123343_() + 0.5D);
        if (distance <= ARRIVAL_SQR) {
            this.recruit.m_21573_().m_26573_();
            // Storing the reached point makes the next roam search skip stands within two blocks
            // of it.
            this.lastRoamTarget = this.roamTarget;
            this.roamTarget = null;
            // Arrival pause of 2.0 - 7.0 seconds before the next move.
            this.pauseTicks = 40 + this.recruit.m_217043_().m_188503_(101);
            return;
        }

        // When m_26571_ reports true while the worker is still outside ARRIVAL_SQR, the target is
        // dropped and the next search waits 10 to 29 ticks.
        if (this.recruit.m_21573_().m_26571_()) {
            this.roamTarget = null;
            this.retargetCooldown = 10 + this.recruit.m_217043_().m_188503_(20);
        }
    }

    /**
     * Only the X and Z of the worker's block position are checked against the inclusive bounds, so
     * a worker above or below the area still counts as inside.
     */
    private boolean isHorizontallyInsideActiveArea() {
        if (this.activeArea == null) return false;
        BlockPos pos = this.recruit.m_20183_();
        return pos.m_123341_() >= this.activeArea.minX()
                && pos.m_123341_() <= this.activeArea.maxX()
                && pos.m_123343_() >= this.activeArea.minZ()
                && pos.m_123343_() <= this.activeArea.maxZ();
    }

    /**
     * Takes the highest stand in each column, sorts the stands by distance from the worker, and
     * passes the nearest 48 to findReachableStand. If none is reachable, the tick method retries
     * after 20 ticks.
     */
    private void chooseReturnTarget() {
        this.roamTarget = null;
        if (!(this.recruit.m_9236_() instanceof ServerLevel level) || this.activeArea == null) return;

        ArrayList<BlockPos> candidates = new ArrayList<>();
        for (int x = this.activeArea.minX(); x <= this.activeArea.maxX(); x++) {
            for (int z = this.activeArea.minZ(); z <= this.activeArea.maxZ(); z++) {
                // Starting one block above maxY lets a stand on top of the area's highest layer
                // count.
                for (int y = this.activeArea.maxY() + 1; y >= this.activeArea.minY(); y--) {
                    BlockPos candidate = new BlockPos(x, y, z);
                    if (isSafeStand(level, candidate)) {
                        candidates.add(candidate.m_7949_());
                        break;
                    }
                }
            }
        }
        candidates.sort(Comparator.comparingDouble(pos -> this.recruit.m_20275_(
                pos.m_123341_() + 0.5D,
                pos.m_123342_(),
                pos.m_123343_() + 0.5D)));
        BlockPos chosen = WorkerPathing.findReachableStand(this.recruit,
                candidates.subList(0, Math.min(48, candidates.size())));
        if (chosen != null) {
            this.roamTarget = chosen;
            // Return speed is 0.54, a little above the 0.51 used for roaming.
            WorkerPathing.moveToStand(this.recruit, chosen, 0.54D);
        } else {
            this.retargetCooldown = 20;
        }
    }

    /**
     * Every condition here is rechecked on each continue check, so a change of order, profession
     * or work ability ends the goal.
     */
    private boolean canIdle() {
        RecruitProfession profession = this.recruit.getRecruitProfession();
        // FISHERMAN and COOK share the WORK order but never roam idle here.
        return this.recruit.m_6084_()
                && this.recruit.getRecruitOrder() == RecruitOrder.WORK
                && this.recruit.canPerformProfessionWorkNow()
                && profession != RecruitProfession.FISHERMAN
                && profession != RecruitProfession.COOK
                && areaTypeFor(profession) != null;
    }

    /**
     * Keeps the owner's areas in this dimension that have the profession's area type and allow
     * this worker, then picks the one whose centre, one block above baseY, is nearest. It returns
     * null when there is no type, no owner, m_20194_ is null, or nothing matches.
     */
    private WorkAreaSavedData.WorkArea findAssignedArea(ServerLevel level) {
        WorkAreaType type = areaTypeFor(this.recruit.getRecruitProfession());
        if (type == null || this.recruit.getOwnerUUID() == null || this.recruit.m_20194_() == null) return null;
        String dimension = level.m_46472_().m_135782_().toString();
        List<WorkAreaSavedData.WorkArea> areas = WorkAreaSavedData.get(this.recruit.m_20194_())
                .getAreas(this.recruit.getOwnerUUID(), dimension).stream()
                .filter(area -> area.type() == type)
                .filter(area -> area.allowsWorker(this.recruit.m_20148_()))
                .toList();
        return areas.stream()
                .min(Comparator.comparingDouble(area -> this.recruit.m_20275_(area.centerX() + 0.5D, area.baseY() + 1.0D, area.centerZ() + 0.5D)))
                .orElse(null);
    }

    /**
     * Builds at most one candidate per column: the highest stand from maxY down that also lies at
     * least MIN_ROAM_DISTANCE_SQR from the worker and from lastRoamTarget. Lower stands are tried
     * when higher ones fail the distance checks.
     */
    private void chooseRoamTarget() {
        this.roamTarget = null;
        if (!(this.recruit.m_9236_() instanceof ServerLevel level) || this.activeArea == null) return;

        ArrayList<BlockPos> candidates = new ArrayList<>();
        for (int x = this.activeArea.minX(); x <= this.activeArea.maxX(); x++) {
            for (int z = this.activeArea.minZ(); z <= this.activeArea.maxZ(); z++) {
                for (int y = this.activeArea.maxY(); y >= this.activeArea.minY(); y--) {
                    BlockPos candidate = new BlockPos(x, y, z);
                    if (!isSafeStand(level, candidate)) continue;
                    double fromWorker = this.recruit.m_20275_(candidate.m_123341_() + 0.5D,
                            candidate.m_123342_(),
                            candidate.m_123343_() + 0.5D);
                    if (fromWorker < MIN_ROAM_DISTANCE_SQR) continue;
                    if (this.lastRoamTarget != null) {
                        // Also exclude points within MIN_ROAM_DISTANCE_SQR
                        // of the last destination.
                        double dx = candidate.m_123341_() - this.lastRoamTarget.m_123341_();
                        double dy = candidate.m_123342_() - this.lastRoamTarget.m_123342_();
                        double dz = candidate.m_123343_() - this.lastRoamTarget.m_123343_();
                        if ((dx * dx + dy * dy + dz * dz) < MIN_ROAM_DISTANCE_SQR) continue;
                    }
                    candidates.add(candidate.m_7949_());
                    break;
                }
            }
        }
        // Up to 64 random picks are made, each removed so none is tried twice. A pick is accepted
        // when m_7864_ returns a path for which m_77403_ holds, or when a worker passage to it
        // exists.
        int pathAttempts = Math.min(64, candidates.size());
        for (int attempt = 0; attempt < pathAttempts && !candidates.isEmpty(); attempt++) {
            int index = this.recruit.m_217043_().m_188503_(candidates.size());
            BlockPos candidate = candidates.remove(index);
            Path route = this.recruit.m_21573_().m_7864_(candidate, 0);
            if ((route != null && route.m_77403_())
                    || AnimalFarmerGateGoal.hasReachableWorkerPassage(this.recruit, candidate)) {
                this.roamTarget = candidate;
                WorkerPathing.moveToStand(this.recruit, candidate, 0.51D);
                return;
            }
        }
        // When no candidate was accepted, the tick method waits 20 ticks before searching again.
        this.retargetCooldown = 20;
    }

    private boolean isSafeStand(ServerLevel level, BlockPos feet) {
        // Crop farms use their own stand rule: loaded, dry, body and head
        // passable or occupied by a farm plant, and farmland or stable support
        // underneath. Other areas use the generic rule.
        if (this.activeArea != null
                && this.activeArea.type() == WorkAreaType.FARM) {
            // Feet, head and floor positions must all pass m_46805_ before any of their states is
            // read.
            if (!level.m_46805_(feet)
                    || !level.m_46805_(feet.m_7494_())
                    || !level.m_46805_(feet.m_7495_())) {
                return false;
            }
            if (!level.m_6425_(feet).m_76178_()
                    || !level.m_6425_(feet.m_7494_()).m_76178_()) {
                return false;
            }
            BlockState feetState = level.m_8055_(feet);
            BlockState headState = level.m_8055_(feet.m_7494_());
            boolean passable = (RecruitPathingUtil.isBodyPassable(level, feet)
                    || isFarmPlant(feetState))
                    && (RecruitPathingUtil.isBodyPassable(level, feet.m_7494_())
                            || isFarmPlant(headState));
            BlockState floorState = level.m_8055_(feet.m_7495_());
            boolean support = floorState.m_60713_(Blocks.f_50093_)
                    || RecruitPathingUtil.isStableSupport(level, feet.m_7495_());
            if (!passable || !support) {
                return false;
            }
        } else if (!RecruitPathingUtil.isSafeStand(level, feet)) {
            return false;
        }
        // Both branches then reject a floor that carries either of the two block tags checked
        // below.
        BlockState floor = level.m_8055_(feet.m_7495_());
        return !floor.m_204336_(BlockTags.f_13106_)
                && !floor.m_204336_(BlockTags.f_13035_);
    }

    /**
     * Crops and low plants are treated as passable in a farm, so a stand with
     * such a plant through the body (or head) counts as clear.
     */
    private static boolean isFarmPlant(BlockState state) {
        return state.m_60734_() instanceof CropBlock
                || state.m_60713_(Blocks.f_50034_)
                || state.m_60713_(Blocks.f_50359_)
                || state.m_60713_(Blocks.f_50035_)
                || state.m_60713_(Blocks.f_50360_);
    }

    /**
     * Professions without a case return null, which makes canIdle refuse to idle.
     */
    private static WorkAreaType areaTypeFor(RecruitProfession profession) {
        return switch (profession) {
            case FARMER -> WorkAreaType.FARM;
            case ANIMAL_FARMER -> WorkAreaType.ANIMAL_PEN;
            case LUMBERJACK -> WorkAreaType.LUMBER;
            case MINER -> WorkAreaType.MINING;
            case COURIER -> WorkAreaType.STORAGE;
            default -> null;
        };
    }
}
