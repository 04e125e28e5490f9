// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.animal.IronGolem, only what the mod calls.
package net.minecraft.world.entity.animal;

import java.util.List;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** An iron golem: fights its target in melee, drops iron ingots. */
public class IronGolem extends PathfinderMob {
    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
    }

    /** createAttributes */
    public static AttributeSupplier.Builder m_28883_() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 100.0D).m_22268_(Attributes.f_22279_, 0.25D)
                .m_22268_(Attributes.f_22278_, 1.0D).m_22268_(Attributes.f_22281_, 15.0D);
    }

    @Override
    protected void m_8099_() {
        // Only the melee goal is registered. Minecraft's golem also has target-picking goals, so
        // here it attacks only a target set elsewhere.
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.0D, true));
    }

    @Override
    protected List<ItemStack> deathLoot() {
        return List.of(new ItemStack(Items.f_42416_, 3 + this.f_19796_.m_188503_(3)));
    }
}
