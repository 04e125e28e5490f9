// Stand-in for the smallships mod: a sailing ship (a Boat) with the control members SmallShipsCompat calls by reflection.
package com.talhanation.smallships;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;

/**
 * Carries five. Each tick its sail state and forward/backward input set its speed, left/right
 * turn it by its rotation speed, and it moves along its heading at that speed.
 */
public class Ship extends Boat {
    private static final float MAX_SPEED = 0.4F;
    private byte sailState;
    private boolean forward;
    private boolean backward;
    private boolean left;
    private boolean right;
    private float rotSpeed;
    private float speed;

    public Ship(EntityType<? extends Boat> type, Level level) {
        super(type, level);
    }

    public void setSailState(byte state) {
        this.sailState = state;
    }

    public void setForward(boolean value) {
        this.forward = value;
    }

    public void setBackward(boolean value) {
        this.backward = value;
    }

    public void setLeft(boolean value) {
        this.left = value;
    }

    public void setRight(boolean value) {
        this.right = value;
    }

    public void setRotSpeed(float value) {
        this.rotSpeed = value;
    }

    public void setSpeed(float value) {
        this.speed = value;
    }

    public float getSpeed() {
        return speed;
    }

    @Override
    protected boolean m_7310_(Entity passenger) {
        return this.m_20197_().size() < 5;
    }

    @Override
    public void m_8119_() {
        if (forward && sailState > 0) {
            speed = Math.min(MAX_SPEED * sailState / 4.0F, speed + 0.01F * sailState);
        } else if (backward) {
            speed = Math.max(-MAX_SPEED / 4.0F, speed - 0.01F);
        } else {
            speed *= 0.9F;
        }
        float turn = right ? rotSpeed : left ? -rotSpeed : 0.0F;
        this.m_146922_(this.m_146908_() + turn);
        double yaw = Math.toRadians(this.m_146908_());
        this.m_20334_(-Math.sin(yaw) * speed, this.m_20184_().f_82480_, Math.cos(yaw) * speed);
        super.m_8119_();
    }
}
