// Stand-in for Minecraft 1.20.1: net.minecraft.world.phys.shapes.VoxelShape, only what the mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** A block's shape as one box in block-local coordinates (0..1), or empty. */
public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(null);
    public static final VoxelShape BLOCK = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));

    private final AABB box;

    public VoxelShape(AABB box) {
        this.box = box;
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new VoxelShape(new AABB(minX / 16.0, minY / 16.0, minZ / 16.0, maxX / 16.0, maxY / 16.0, maxZ / 16.0));
    }

    /** isEmpty */
    public boolean m_83281_() {
        return box == null;
    }

    public boolean isFullBlock() {
        return this == BLOCK;
    }

    /** Whether something can stand on the middle of this shape's top face. */
    public boolean supportsCenterTop() {
        return box != null && box.f_82292_ >= 1.0D && box.f_82288_ <= 0.5D && box.f_82291_ >= 0.5D
                && box.f_82290_ <= 0.5D && box.f_82293_ >= 0.5D;
    }

    /** The box placed at a block position in world coordinates, null when empty. */
    public AABB boxAt(BlockPos pos) {
        if (box == null) return null;
        return new AABB(pos.m_123341_() + box.f_82288_, pos.m_123342_() + box.f_82289_, pos.m_123343_() + box.f_82290_,
                pos.m_123341_() + box.f_82291_, pos.m_123342_() + box.f_82292_, pos.m_123343_() + box.f_82293_);
    }
}
