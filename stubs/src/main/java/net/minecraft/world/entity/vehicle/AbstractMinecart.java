// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.vehicle.AbstractMinecart, only what the mod calls.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Minecarts (the mod only asks whether a vehicle is one). */
public abstract class AbstractMinecart extends Entity {
    protected AbstractMinecart(EntityType<?> type, Level level) {
        super(type, level);
    }
}
