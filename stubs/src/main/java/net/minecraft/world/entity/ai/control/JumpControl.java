// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.control.JumpControl, only what the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl {
    private final Mob mob;
    protected boolean jump;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    /** jump: the mob jumps on its next movement step if it stands on something. */
    public void m_24901_() {
        this.jump = true;
    }

    /** tick */
    public void m_8124_() {
        this.mob.m_6862_(this.jump);
        this.jump = false;
    }
}
