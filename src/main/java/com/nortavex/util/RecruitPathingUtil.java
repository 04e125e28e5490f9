package com.nortavex.util;

import com.nortavex.entity.RecruitEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoubleBlockCombiner;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Shared stand and line-of-reach checks for recruits, and the "smart" move that falls back to a
 * nearby stand or a useful partial path when the exact target cannot be reached.
 */
public final class RecruitPathingUtil {
    public static final int VFH_PROTECTED_PATCH_REVISION = 73;

    /**
     * A partial path must end at least this many blocks closer to the target than the start.
     */
    private static final double MIN_PARTIAL_PROGRESS = 1.5D;
    /**
     * Nearby stands are searched this far from the target horizontally, one block up or down.
     */
    private static final int STAND_SEARCH_RADIUS = 2;
    /**
     * Upper bound on paths computed by one moveToSmart call, the exact target included.
     */
    private static final int MAX_PATH_CANDIDATES = 12;
    /**
     * A ray that stops this close to a point still counts as reaching it.
     */
    private static final double POINT_HIT_TOLERANCE = 0.1D;

    /**
     * accepted: navigation was started. direct: the path reaches the exact target. chosen: the
     * stand the recruit now walks to (null when rejected). candidatesChecked: paths computed.
     */
    public record SmartPathResult(boolean accepted, boolean direct, BlockPos chosen, int candidatesChecked) {
        static SmartPathResult rejected(int candidatesChecked) {
            return new SmartPathResult(false, false, null, candidatesChecked);
        }
    }

    private RecruitPathingUtil() {
    }

    public static SmartPathResult moveToSmart(RecruitEntity recruit, Entity target, double speed) {
        if (target == null) return SmartPathResult.rejected(0);
        return moveToSmart(recruit, target.m_20182_(), speed);
    }

    /**
     * Tries the exact target first, then the nearest navigable stands around it, then a partial
     * path that still closes in on it. The first that works starts the recruit's active
     * navigation (its mount's when riding).
     */
    public static SmartPathResult moveToSmart(RecruitEntity recruit, Vec3 target, double speed) {
        if (recruit == null || target == null) return SmartPathResult.rejected(0);
        PathNavigation navigation = recruit.getActiveNavigation();
        if (navigation == null) return SmartPathResult.rejected(0);
        Level level = recruit.m_9236_();
        BlockPos goal = BlockPos.m_274446_(target);
        int checked = 1;
        Path direct = navigation.m_7864_(goal, 0);
        if (direct != null && direct.m_77403_() && navigation.m_26536_(direct, speed)) {
            return new SmartPathResult(true, true, goal, checked);
        }
        for (BlockPos stand : nearbyStands(level, goal)) {
            if (checked >= MAX_PATH_CANDIDATES) break;
            checked++;
            Path path = navigation.m_7864_(stand, 0);
            if (path != null && path.m_77403_() && navigation.m_26536_(path, speed)) {
                return new SmartPathResult(true, false, stand, checked);
            }
        }
        if (isUsefulPartialPath(recruit.m_20182_(), direct, goal) && navigation.m_26536_(direct, speed)) {
            return new SmartPathResult(true, false, direct.m_77395_().m_77288_(), checked);
        }
        return SmartPathResult.rejected(checked);
    }

    /**
     * Navigable stands around the goal (the goal itself excluded), nearest first.
     */
    private static List<BlockPos> nearbyStands(Level level, BlockPos goal) {
        List<BlockPos> stands = new ArrayList<>();
        for (int dx = -STAND_SEARCH_RADIUS; dx <= STAND_SEARCH_RADIUS; dx++) {
            for (int dz = -STAND_SEARCH_RADIUS; dz <= STAND_SEARCH_RADIUS; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (dx == 0 && dz == 0 && dy == 0) continue;
                    BlockPos candidate = goal.m_7918_(dx, dy, dz);
                    if (isNavigableStand(level, candidate)) stands.add(candidate);
                }
            }
        }
        stands.sort(Comparator.comparingDouble(candidate -> candidate.m_123331_(goal)));
        return stands;
    }

    public static boolean isUsefulPartialPath(Entity entity, Path path, BlockPos target) {
        return entity != null && isUsefulPartialPath(entity.m_20182_(), path, target);
    }

    /**
     * A path that does not reach the target is still useful when its last node lies at least 1.5
     * blocks closer to the target's bottom centre than the start does. A complete path is not a
     * partial one and returns false.
     */
    public static boolean isUsefulPartialPath(Vec3 start, Path path, BlockPos target) {
        if (start == null || path == null || target == null || path.m_77403_()) return false;
        Node end = path.m_77395_();
        if (end == null) return false;
        Vec3 goal = Vec3.m_82539_(target);
        double startDistance = start.m_82554_(goal);
        double endDistance = Vec3.m_82539_(end.m_77288_()).m_82554_(goal);
        return endDistance + MIN_PARTIAL_PROGRESS <= startDistance;
    }

    /**
     * Feet and head blocks let a body through and the block below carries it. Water at the feet
     * is allowed; lava is not.
     */
    public static boolean isNavigableStand(Level level, BlockPos feet) {
        if (level == null || feet == null) return false;
        if (!level.m_46805_(feet) || !level.m_46805_(feet.m_7494_()) || !level.m_46805_(feet.m_7495_())) return false;
        return isBodyPassable(level, feet)
                && isBodyPassable(level, feet.m_7494_())
                && isStableSupport(level, feet.m_7495_());
    }

    /**
     * A navigable stand with no fluid at the feet, head or support, so a recruit can wait there.
     */
    public static boolean isSafeStand(Level level, BlockPos feet) {
        if (!isNavigableStand(level, feet)) return false;
        return level.m_6425_(feet).m_76178_()
                && level.m_6425_(feet.m_7494_()).m_76178_()
                && level.m_6425_(feet.m_7495_()).m_76178_();
    }

    /**
     * The block's top face is sturdy (a full top). Farmland and slabs on their lower half are not.
     */
    public static boolean isStableSupport(Level level, BlockPos pos) {
        if (level == null || pos == null || !level.m_46805_(pos)) return false;
        BlockState state = level.m_8055_(pos);
        return !state.m_60795_()
                && !level.m_6425_(pos).m_205070_(FluidTags.f_13132_)
                && state.m_60783_(level, pos, Direction.UP);
    }

    /**
     * No collision shape and no lava, so a body can occupy the block.
     */
    public static boolean isBodyPassable(Level level, BlockPos pos) {
        if (level == null || pos == null || !level.m_46805_(pos)) return false;
        BlockState state = level.m_8055_(pos);
        return state.m_60812_(level, pos).m_83281_()
                && !level.m_6425_(pos).m_205070_(FluidTags.f_13132_);
    }

    /**
     * Both halves are chests of one block type with the same facing, one FIRST and one SECOND,
     * and each names the other as its connected half.
     */
    public static boolean isConnectedChestHalf(BlockState state, BlockPos pos, BlockState partnerState, BlockPos partnerPos) {
        if (state == null || pos == null || partnerState == null || partnerPos == null) return false;
        if (!(state.m_60734_() instanceof ChestBlock) || partnerState.m_60734_() != state.m_60734_()) return false;
        DoubleBlockCombiner.BlockType type = ChestBlock.m_51582_(state);
        DoubleBlockCombiner.BlockType partnerType = ChestBlock.m_51582_(partnerState);
        if (type == DoubleBlockCombiner.BlockType.SINGLE || partnerType == DoubleBlockCombiner.BlockType.SINGLE
                || type == partnerType) {
            return false;
        }
        if (state.m_61143_(BlockStateProperties.f_61374_) != partnerState.m_61143_(BlockStateProperties.f_61374_)) {
            return false;
        }
        return pos.m_121945_(ChestBlock.m_51584_(state)).equals(partnerPos)
                && partnerPos.m_121945_(ChestBlock.m_51584_(partnerState)).equals(pos);
    }

    /**
     * Clear from the recruit's eyes to the block's centre: the ray hits nothing, the block itself,
     * or the other half of the same double chest.
     */
    public static boolean hasClearBlockInteraction(Level level, Entity recruit, BlockPos target) {
        if (recruit == null) return false;
        return hasClearBlockLine(level, recruit, recruit.m_146892_(), target);
    }

    /**
     * As hasClearBlockInteraction, with the eyes placed over the centre of the given stand.
     */
    public static boolean hasClearBlockInteractionFromStand(Level level, Entity recruit, BlockPos stand, BlockPos target) {
        if (recruit == null || stand == null) return false;
        return hasClearBlockLine(level, recruit, eyeAtStand(recruit, stand), target);
    }

    public static boolean hasClearPointInteraction(Level level, Entity recruit, Vec3 point) {
        if (recruit == null) return false;
        return hasClearPointLine(level, recruit, recruit.m_146892_(), point);
    }

    public static boolean hasClearPointInteractionFromStand(Level level, Entity recruit, BlockPos stand, Vec3 point) {
        if (recruit == null || stand == null) return false;
        return hasClearPointLine(level, recruit, eyeAtStand(recruit, stand), point);
    }

    /**
     * Clear from the recruit's eyes to the centre of the target's box. With throughFenceGates set
     * (breeding inside a pen), a fence gate in the way does not block, and a ray to the target's
     * eyes is tried as well.
     */
    public static boolean hasClearEntityInteraction(Level level, Entity recruit, Entity target, boolean throughFenceGates) {
        if (level == null || recruit == null || target == null) return false;
        Vec3 eye = recruit.m_146892_();
        if (entityRayClear(level, recruit, eye, target.m_20191_().m_82399_(), throughFenceGates)) return true;
        return throughFenceGates && entityRayClear(level, recruit, eye, target.m_146892_(), true);
    }

    private static boolean entityRayClear(Level level, Entity recruit, Vec3 from, Vec3 to, boolean throughFenceGates) {
        BlockHitResult hit = clip(level, recruit, from, to);
        if (hit.m_6662_() == HitResult.Type.MISS) return true;
        return throughFenceGates && level.m_8055_(hit.m_82425_()).m_60734_() instanceof FenceGateBlock;
    }

    private static boolean hasClearBlockLine(Level level, Entity recruit, Vec3 eye, BlockPos target) {
        if (level == null || target == null || !level.m_46805_(target)) return false;
        BlockHitResult hit = clip(level, recruit, eye, Vec3.m_82512_(target));
        if (hit.m_6662_() == HitResult.Type.MISS) return true;
        BlockPos hitPos = hit.m_82425_();
        if (hitPos.equals(target)) return true;
        return level.m_46805_(hitPos)
                && isConnectedChestHalf(level.m_8055_(target), target, level.m_8055_(hitPos), hitPos);
    }

    private static boolean hasClearPointLine(Level level, Entity recruit, Vec3 eye, Vec3 point) {
        if (level == null || point == null) return false;
        BlockHitResult hit = clip(level, recruit, eye, point);
        if (hit.m_6662_() == HitResult.Type.MISS) return true;
        // A hit at the very end of the ray, e.g. on the surface the point lies on, still counts.
        return hit.m_82450_().m_82554_(eye) + POINT_HIT_TOLERANCE >= point.m_82554_(eye);
    }

    private static BlockHitResult clip(Level level, Entity recruit, Vec3 from, Vec3 to) {
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, recruit));
    }

    private static Vec3 eyeAtStand(Entity recruit, BlockPos stand) {
        return new Vec3(stand.m_123341_() + 0.5D, stand.m_123342_() + recruit.m_20192_(), stand.m_123343_() + 0.5D);
    }
}
