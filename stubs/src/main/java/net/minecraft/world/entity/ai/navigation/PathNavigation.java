// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.navigation.PathNavigation, only what the mod calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Straight-line navigation: a Path is the line of block columns from the mob to the target, each
 * node put on the walkable spot of its column (at most one block up or a few down from the last);
 * where no spot fits, the path ends there and cannot reach. Each tick the mob is sent toward the
 * next node through its MoveControl.
 */
public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    @Nullable
    protected Path path;
    protected double speedModifier;
    @Nullable
    private BlockPos targetPos;
    private int tickCount;
    private int lastStuckCheck;
    private Vec3 lastStuckCheckPos = Vec3.f_82478_;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /** createPath(pos, accuracy) */
    @Nullable
    public Path m_7864_(BlockPos pos, int accuracy) {
        return this.createStraightPath(pos, accuracy);
    }

    /** createPath(x, y, z, accuracy) */
    @Nullable
    public Path m_26524_(double x, double y, double z, int accuracy) {
        return this.m_7864_(BlockPos.m_274561_(x, y, z), accuracy);
    }

    /** createPath(entity, accuracy) */
    @Nullable
    public Path m_6570_(Entity entity, int accuracy) {
        return this.m_7864_(entity.m_20183_(), accuracy);
    }

    /** createPath(targets, accuracy): toward the nearest of the targets. */
    @Nullable
    public Path m_26548_(Set<BlockPos> targets, int accuracy) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos target : targets) {
            double distance = this.mob.m_20275_(target.m_123341_() + 0.5D, target.m_123342_(), target.m_123343_() + 0.5D);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = target;
            }
        }
        return best == null ? null : this.m_7864_(best, accuracy);
    }

    /** moveTo(x, y, z, speed) */
    public boolean m_26519_(double x, double y, double z, double speed) {
        return this.m_26536_(this.m_26524_(x, y, z, 1), speed);
    }

    /** moveTo(entity, speed) */
    public boolean m_5624_(Entity entity, double speed) {
        Path newPath = this.m_6570_(entity, 1);
        return newPath != null && this.m_26536_(newPath, speed);
    }

    /** moveTo(path, speed) */
    public boolean m_26536_(@Nullable Path newPath, double speed) {
        if (newPath == null) {
            this.path = null;
            return false;
        }
        if (!newPath.m_77385_(this.path)) {
            this.path = newPath;
        }
        if (this.m_26571_()) {
            return false;
        }
        if (this.path.m_77398_() <= 0) {
            return false;
        }
        this.speedModifier = speed;
        this.lastStuckCheck = this.tickCount;
        this.lastStuckCheckPos = this.mob.m_20182_();
        return true;
    }

    /** getPath */
    @Nullable
    public Path m_26570_() {
        return this.path;
    }

    /** getTargetPos: the target of the last path made. */
    @Nullable
    public BlockPos m_26567_() {
        return this.targetPos;
    }

    /** isDone */
    public boolean m_26571_() {
        return this.path == null || this.path.m_77392_();
    }

    /** stop */
    public void m_26573_() {
        this.path = null;
    }

    /** tick: advance past reached nodes, then walk toward the next one. */
    public void m_7638_() {
        this.tickCount++;
        if (this.m_26571_()) {
            return;
        }
        float width = this.mob.m_20205_();
        double reach = width > 0.75F ? width / 2.0F : 0.75F - width / 2.0F;
        while (!this.path.m_77392_()) {
            Node next = this.path.m_77401_();
            if (Math.abs(this.mob.m_20185_() - (next.f_77271_ + 0.5D)) < reach
                    && Math.abs(this.mob.m_20189_() - (next.f_77273_ + 0.5D)) < reach
                    && Math.abs(this.mob.m_20186_() - next.f_77272_) < 1.0D) {
                this.path.m_77374_();
            } else {
                break;
            }
        }
        if (this.m_26571_()) {
            return;
        }
        this.checkStuck();
        if (this.m_26571_()) {
            return;
        }
        Node next = this.path.m_77401_();
        this.mob.m_21566_().m_6849_(next.f_77271_ + 0.5D, next.f_77272_, next.f_77273_ + 0.5D, this.speedModifier);
    }

    /** Gives up a path along which the mob has hardly moved for five seconds. */
    private void checkStuck() {
        if (this.tickCount - this.lastStuckCheck > 100) {
            Vec3 here = this.mob.m_20182_();
            if (here.m_82557_(this.lastStuckCheckPos) < 2.25D) {
                this.m_26573_();
            }
            this.lastStuckCheck = this.tickCount;
            this.lastStuckCheckPos = here;
        }
    }

    private Path createStraightPath(BlockPos target, int accuracy) {
        target = target.m_7949_();
        this.targetPos = target;
        double range = Math.max(16.0D, this.mob.m_21051_(Attributes.f_22277_) == null ? 16.0D
                : this.mob.m_21133_(Attributes.f_22277_)) + 16.0D;
        BlockPos start = this.mob.m_20183_();
        List<Node> nodes = new ArrayList<>();
        int lastY = this.standY(start.m_123341_(), start.m_123342_(), start.m_123343_());
        if (lastY == Integer.MIN_VALUE) {
            lastY = start.m_123342_();
        }
        nodes.add(new Node(start.m_123341_(), lastY, start.m_123343_()));
        double dx = target.m_123341_() - start.m_123341_();
        double dz = target.m_123343_() - start.m_123343_();
        int steps = (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dz)));
        boolean blocked = false;
        int lastX = start.m_123341_();
        int lastZ = start.m_123343_();
        for (int i = 1; i <= steps; i++) {
            int x = start.m_123341_() + (int) Math.round(dx * i / steps);
            int z = start.m_123343_() + (int) Math.round(dz * i / steps);
            if (x == lastX && z == lastZ) {
                continue;
            }
            if (Math.sqrt((double) (x - start.m_123341_()) * (x - start.m_123341_())
                    + (double) (z - start.m_123343_()) * (z - start.m_123343_())) > range) {
                blocked = true;
                break;
            }
            int preferredY = i == steps ? target.m_123342_() : lastY;
            int y = this.columnY(x, lastY, z, preferredY);
            if (y == Integer.MIN_VALUE) {
                blocked = true;
                break;
            }
            nodes.add(new Node(x, y, z));
            lastX = x;
            lastZ = z;
            lastY = y;
        }
        Node end = nodes.get(nodes.size() - 1);
        int distance = Math.abs(end.f_77271_ - target.m_123341_()) + Math.abs(end.f_77272_ - target.m_123342_())
                + Math.abs(end.f_77273_ - target.m_123343_());
        boolean reached = !blocked && distance <= Math.max(0, accuracy);
        if (!blocked && !reached && steps == 0 && distance <= accuracy + 1) {
            reached = true;
        }
        return new Path(nodes, target, reached);
    }

    /** The walkable height of a column reachable from lastY (one up at most, or down to three), preferring preferredY. */
    private int columnY(int x, int lastY, int z, int preferredY) {
        if (preferredY >= lastY - 3 && preferredY <= lastY + 1 && this.canStand(x, preferredY, z)) {
            return preferredY;
        }
        int[] offsets = {0, 1, -1, -2, -3};
        for (int offset : offsets) {
            if (this.canStand(x, lastY + offset, z)) {
                return lastY + offset;
            }
        }
        return Integer.MIN_VALUE;
    }

    private int standY(int x, int y, int z) {
        for (int offset = 0; offset <= 4; offset++) {
            if (this.canStand(x, y - offset, z)) {
                return y - offset;
            }
            if (this.canStand(x, y + offset, z)) {
                return y + offset;
            }
        }
        return Integer.MIN_VALUE;
    }

    /** Free for the body and head, with something under the feet (a solid block, or water to swim in). */
    protected boolean canStand(int x, int y, int z) {
        BlockPos feet = new BlockPos(x, y, z);
        if (this.solid(feet) || this.solid(feet.m_7494_())) {
            return false;
        }
        if (this.mob.m_20206_() > 2.0F && this.solid(feet.m_6630_(2))) {
            return false;
        }
        BlockPos below = feet.m_7495_();
        // Nothing walks along the top of a fence or wall (its shape rises above the block).
        net.minecraft.world.phys.AABB belowShape = this.level.m_8055_(below).m_60812_(this.level, below).boxAt(below);
        if (belowShape != null && belowShape.f_82292_ > below.m_123342_() + 1.0D) {
            return false;
        }
        return this.solid(below) || this.water(below) || this.water(feet);
    }

    private boolean solid(BlockPos pos) {
        return this.level.m_8055_(pos).m_280555_();
    }

    private boolean water(BlockPos pos) {
        return this.level.m_6425_(pos).m_205070_(FluidTags.f_13131_);
    }
}
