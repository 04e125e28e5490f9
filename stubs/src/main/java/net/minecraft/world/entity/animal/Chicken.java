// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.animal.Chicken, only what the mod calls.
package net.minecraft.world.entity.animal;

import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** A chicken: eats seeds, lays an egg every 5-10 minutes, drops feathers and chicken. */
public class Chicken extends Animal {
    /** eggTime: ticks until the next egg. */
    public int f_28231_;

    public Chicken(EntityType<? extends Chicken> type, Level level) {
        super(type, level);
        this.f_28231_ = this.f_19796_.m_188503_(6000) + 6000;
    }

    /** createAttributes */
    public static AttributeSupplier.Builder m_28263_() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 4.0D).m_22268_(Attributes.f_22279_, 0.25D);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Unlike Minecraft, a chicken jockey still lays eggs here and no laying sound plays.
        // Minecraft chickens also flap and fall slowly, which this stub does not do.
        if (!this.m_9236_().f_46443_ && this.m_6084_() && !this.m_6162_() && --this.f_28231_ <= 0) {
            this.m_19983_(new ItemStack(Items.f_42521_));
            this.f_28231_ = this.f_19796_.m_188503_(6000) + 6000;
        }
    }

    @Override
    public boolean m_6898_(ItemStack stack) {
        return stack.m_150930_(Items.f_42404_) || stack.m_150930_(Items.f_42577_) || stack.m_150930_(Items.f_42578_)
                || stack.m_150930_(Items.f_42733_);
    }

    @Override
    public Chicken m_142606_(ServerLevel level, AgeableMob partner) {
        return EntityType.f_20555_.m_20615_(level);
    }

    @Override
    protected List<ItemStack> deathLoot() {
        return List.of(new ItemStack(Items.f_42402_, this.f_19796_.m_188503_(3)), new ItemStack(Items.f_42581_, 1));
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("EggLayTime", this.f_28231_);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("EggLayTime")) {
            this.f_28231_ = tag.m_128451_("EggLayTime");
        }
    }
}
