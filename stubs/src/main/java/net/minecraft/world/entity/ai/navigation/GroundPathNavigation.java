// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.navigation.GroundPathNavigation, only what the mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Navigation for mobs that walk (the default). */
public class GroundPathNavigation extends PathNavigation {
    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }
}
