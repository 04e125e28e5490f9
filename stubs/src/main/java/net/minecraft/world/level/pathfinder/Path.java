// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.pathfinder.Path, only what the mod calls.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** A list of nodes towards a target, with the index of the next node to walk to. */
public class Path {
    private final List<Node> nodes;
    private int nextNodeIndex;
    private final BlockPos target;
    private final boolean reached;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    /** advance */
    public void m_77374_() {
        this.nextNodeIndex++;
    }

    /** isDone */
    public boolean m_77392_() {
        return this.nextNodeIndex >= this.nodes.size();
    }

    /** getEndNode */
    @Nullable
    public Node m_77395_() {
        return this.nodes.isEmpty() ? null : this.nodes.get(this.nodes.size() - 1);
    }

    /** getNodeCount */
    public int m_77398_() {
        return this.nodes.size();
    }

    /** getNextNode */
    public Node m_77401_() {
        return this.nodes.get(this.nextNodeIndex);
    }

    /** getNextEntityPos: where the entity stands on the next node (the last node once done). */
    public Vec3 m_77380_(Entity entity) {
        Node node = this.nodes.get(Math.min(this.nextNodeIndex, this.nodes.size() - 1));
        double offset = (int) (entity.m_20205_() + 1.0F) * 0.5D;
        return new Vec3(node.f_77271_ + offset, node.f_77272_, node.f_77273_ + offset);
    }

    /** canReach: whether the last node reaches the target. */
    public boolean m_77403_() {
        return this.reached;
    }

    /** getTarget */
    public BlockPos m_77406_() {
        return this.target;
    }

    /** sameAs: same nodes in the same order. */
    public boolean m_77385_(@Nullable Path other) {
        if (other == null || other.nodes.size() != this.nodes.size()) {
            return false;
        }
        for (int i = 0; i < this.nodes.size(); i++) {
            if (!this.nodes.get(i).equals(other.nodes.get(i))) {
                return false;
            }
        }
        return true;
    }
}
