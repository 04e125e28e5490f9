// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.monster.Creeper, only what the mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** A creeper (no explosions in the stand-in: it only has its body and health). */
public class Creeper extends PathfinderMob implements Enemy {
    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    /** createAttributes */
    public static AttributeSupplier.Builder m_32318_() {
        return Mob.m_21552_().m_22268_(Attributes.f_22279_, 0.25D).m_22268_(Attributes.f_22281_, 2.0D);
    }
}
