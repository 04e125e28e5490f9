// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.animal.Pig, only what the mod calls.
package net.minecraft.world.entity.animal;

import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** A pig: eats carrots, potatoes and beetroot; can wear a saddle; drops porkchops. */
public class Pig extends Animal implements Saddleable {
    private boolean saddled;

    public Pig(EntityType<? extends Pig> type, Level level) {
        super(type, level);
    }

    /** createAttributes */
    public static AttributeSupplier.Builder m_29503_() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 10.0D).m_22268_(Attributes.f_22279_, 0.25D);
    }

    @Override
    public boolean m_6898_(ItemStack stack) {
        return stack.m_150930_(Items.f_42619_) || stack.m_150930_(Items.f_42620_) || stack.m_150930_(Items.f_42732_);
    }

    @Override
    public void m_5853_(SoundSource source) {
        // The sound source is ignored, so no saddle sound plays. Minecraft plays one when the
        // source is not null.
        this.saddled = true;
    }

    @Override
    public boolean m_6254_() {
        return this.saddled;
    }

    @Override
    public Pig m_142606_(ServerLevel level, AgeableMob partner) {
        return EntityType.f_20510_.m_20615_(level);
    }

    @Override
    protected List<ItemStack> deathLoot() {
        return this.saddled ? List.of(new ItemStack(Items.f_42485_, 1 + this.f_19796_.m_188503_(3)), new ItemStack(Items.f_42450_))
                : List.of(new ItemStack(Items.f_42485_, 1 + this.f_19796_.m_188503_(3)));
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Saddle", this.saddled);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.saddled = tag.m_128471_("Saddle");
    }
}
