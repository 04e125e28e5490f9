// Stand-in for Minecraft 1.20.1: net.minecraft.client.Camera, only what the mod calls.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/**
 * The frame's view point: at the camera entity's eyes (first person), or 4 blocks back along the
 * view direction (third person), with the entity's yaw and pitch.
 */
public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private final BlockPos.MutableBlockPos blockPosition = new BlockPos.MutableBlockPos();
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();

    public Vec3 m_90583_() {
        return position;
    }

    /** Host: places the camera for a frame. */
    public void setup(Entity entity, boolean detached, boolean mirrored) {
        setRotation(entity.m_146908_() + (mirrored ? 180.0F : 0.0F), mirrored ? -entity.m_146909_() : entity.m_146909_());
        Vec3 eye = entity.m_146892_();
        if (detached) {
            Vec3 look = Vec3.m_82498_(xRot, yRot);
            eye = eye.m_82546_(look.m_82490_(4.0D));
        }
        setPosition(eye);
    }

    /** Host: sets yaw and pitch (degrees). */
    public void setRotation(float yaw, float pitch) {
        this.yRot = yaw;
        this.xRot = pitch;
        rotation.rotationYXZ(-yaw * ((float) Math.PI / 180F), pitch * ((float) Math.PI / 180F), 0.0F);
    }

    /** Host: moves the camera. */
    public void setPosition(Vec3 position) {
        this.position = position;
        blockPosition.m_122178_((int) Math.floor(position.f_82479_), (int) Math.floor(position.f_82480_),
                (int) Math.floor(position.f_82481_));
    }

    public float xRot() {
        return xRot;
    }

    public float yRot() {
        return yRot;
    }

    /** The camera's orientation (name tags are turned by it to face the viewer). */
    public Quaternionf rotation() {
        return new Quaternionf(rotation);
    }
}
