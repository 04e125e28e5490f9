// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.animal.Animal, only what the mod calls.
package net.minecraft.world.entity.animal;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Animals: fed their food they fall in love (600 ticks) and breed with a partner in love (BreedGoal). */
public abstract class Animal extends AgeableMob {
    private int inLove;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8099_() {
        // Every animal here gets a BreedGoal at priority 2. In Minecraft, Animal registers no
        // goals of its own, and each kind adds its own.
        this.f_21345_.m_25352_(2, new BreedGoal(this, 1.0D));
    }

    @Override
    protected void m_8024_() {
        if (this.m_146764_() != 0) {
            this.inLove = 0;
        }
        super.m_8024_();
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (this.m_146764_() != 0) {
            this.inLove = 0;
        }
        if (this.inLove > 0) {
            this.inLove--;
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (this.m_6673_(source)) {
            return false;
        }
        this.inLove = 0;
        return super.m_6469_(source, amount);
    }

    /** isFood */
    public boolean m_6898_(ItemStack stack) {
        // No item is food here. In Minecraft, Animal's default treats wheat as food.
        return false;
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (this.m_6898_(stack)) {
            int age = this.m_146764_();
            if (!this.m_9236_().f_46443_ && age == 0 && this.m_5957_()) {
                this.m_142075_(player, hand, stack);
                this.m_27595_(player);
                return InteractionResult.SUCCESS;
            }
            if (this.m_6162_()) {
                this.m_142075_(player, hand, stack);
                this.m_146758_((int) ((float) (-age / 20) * 0.1F));
                return InteractionResult.m_19078_(this.m_9236_().f_46443_);
            }
            if (this.m_9236_().f_46443_) {
                return InteractionResult.CONSUME;
            }
        }
        return super.m_6071_(player, hand);
    }

    /** usePlayerItem: one of the stack is eaten unless the player is in creative. */
    protected void m_142075_(Player player, InteractionHand hand, ItemStack stack) {
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
    }

    /** canFallInLove */
    public boolean m_5957_() {
        return this.inLove <= 0;
    }

    /** setInLove */
    public void m_27595_(@Nullable Player player) {
        // The player is ignored. Minecraft remembers the player as the cause of the love, credits
        // them when the baby is born, and shows hearts.
        this.inLove = 600;
    }

    /** isInLove */
    public boolean m_27593_() {
        return this.inLove > 0;
    }

    /** resetLove */
    public void m_27594_() {
        this.inLove = 0;
    }

    /** canMate: another animal of the same kind, both in love. */
    public boolean m_7848_(Animal other) {
        return other != this && other.getClass() == this.getClass() && this.m_27593_() && other.m_27593_();
    }

    /** spawnChildFromBreeding: the baby appears here; both parents wait 6000 ticks. */
    public void m_27563_(ServerLevel level, Animal partner) {
        // No experience orbs drop and no breeding stats are awarded, unlike in Minecraft.
        AgeableMob child = this.m_142606_(level, partner);
        if (child == null) {
            return;
        }
        child.m_6863_(true);
        child.m_7678_(this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.0F, 0.0F);
        this.m_146762_(6000);
        partner.m_146762_(6000);
        this.m_27594_();
        partner.m_27594_();
        level.m_7967_(child);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("InLove", this.inLove);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.inLove = tag.m_128451_("InLove");
    }
}
