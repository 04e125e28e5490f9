// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.animal.Rabbit, only what the mod calls.
package net.minecraft.world.entity.animal;

import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** A rabbit: eats carrots, golden carrots and dandelions; drops hide and meat. */
public class Rabbit extends Animal {
    public Rabbit(EntityType<? extends Rabbit> type, Level level) {
        super(type, level);
    }

    /** createAttributes */
    public static AttributeSupplier.Builder m_29717_() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 3.0D).m_22268_(Attributes.f_22279_, 0.3D);
    }

    @Override
    public boolean m_6898_(ItemStack stack) {
        return stack.m_150930_(Items.f_42619_) || stack.m_150930_(Items.f_42677_) || stack.m_150930_(Items.f_41939_);
    }

    @Override
    public Rabbit m_142606_(ServerLevel level, AgeableMob partner) {
        // The baby is a plain new rabbit. Minecraft gives it a parent's variant, or sometimes one
        // suited to the biome.
        return EntityType.f_20517_.m_20615_(level);
    }

    @Override
    protected List<ItemStack> deathLoot() {
        return List.of(new ItemStack(Items.f_42649_, this.f_19796_.m_188503_(2)), new ItemStack(Items.f_42697_, this.f_19796_.m_188503_(2)));
    }
}
