// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.pathfinder.Node, only what the mod calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** One block position along a Path. */
public class Node {
    public final int f_77271_;
    public final int f_77272_;
    public final int f_77273_;

    public Node(int x, int y, int z) {
        this.f_77271_ = x;
        this.f_77272_ = y;
        this.f_77273_ = z;
    }

    /** asBlockPos */
    public BlockPos m_77288_() {
        return new BlockPos(this.f_77271_, this.f_77272_, this.f_77273_);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Node node && node.f_77271_ == this.f_77271_ && node.f_77272_ == this.f_77272_
                && node.f_77273_ == this.f_77273_;
    }

    @Override
    public int hashCode() {
        // The game packs coordinate bits into Node's hash; this stub mixes them with 31 instead.
        return (this.f_77271_ * 31 + this.f_77272_) * 31 + this.f_77273_;
    }
}
