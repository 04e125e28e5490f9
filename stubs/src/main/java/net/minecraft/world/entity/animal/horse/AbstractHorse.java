// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.animal.horse.AbstractHorse, only what the mod calls.
package net.minecraft.world.entity.animal.horse;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** Horses and their kin: tamed or not, a saddle slot (getSlot 400) and, for horses, armour (401). */
public abstract class AbstractHorse extends Animal implements Saddleable {
    private boolean tamed;
    protected ItemStack saddle = ItemStack.f_41583_;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    /** createBaseHorseAttributes */
    public static AttributeSupplier.Builder m_30627_() {
        return Mob.m_21552_().m_22266_(Attributes.f_22288_).m_22268_(Attributes.f_22276_, 53.0D)
                .m_22268_(Attributes.f_22279_, 0.225D);
    }

    /** isTamed */
    public boolean m_30614_() {
        return this.tamed;
    }

    /** setTamed */
    public void m_30651_(boolean tamed) {
        this.tamed = tamed;
    }

    @Override
    public void m_5853_(SoundSource source) {
        // The sound source is ignored and no saddle sound plays, unlike Minecraft.
        this.saddle = new ItemStack(Items.f_42450_);
    }

    @Override
    public boolean m_6254_() {
        return !this.saddle.m_41619_();
    }

    @Override
    public SlotAccess m_141942_(int slot) {
        if (slot == 400) {
            return new SlotAccess() {
                @Override
                public ItemStack m_142196_() {
                    return AbstractHorse.this.saddle;
                }

                @Override
                public boolean m_142104_(ItemStack stack) {
                    if (!stack.m_41619_() && !stack.m_150930_(Items.f_42450_)) {
                        return false;
                    }
                    AbstractHorse.this.saddle = stack;
                    return true;
                }
            };
        }
        return super.m_141942_(slot);
    }

    @Override
    @Nullable
    public LivingEntity m_6688_() {
        if (this.m_6254_() && this.m_146895_() instanceof LivingEntity rider) {
            return rider;
        }
        return null;
    }

    @Override
    protected boolean m_7310_(Entity passenger) {
        return this.m_20197_().isEmpty();
    }

    @Override
    public double m_6048_() {
        return this.m_20206_() * 0.75D - 0.25D;
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (!this.m_20160_() && !this.m_6162_()) {
            // Sneaking always passes here, while Minecraft opens the inventory screen of a tamed
            // horse.
            if (player.m_6144_()) {
                return InteractionResult.PASS;
            }
            ItemStack stack = player.m_21120_(hand);
            if (stack.m_150930_(Items.f_42450_) && this.m_30614_() && !this.m_6254_()) {
                this.m_5853_(SoundSource.NEUTRAL);
                if (!player.m_150110_().f_35937_) {
                    stack.m_41774_(1);
                }
                return InteractionResult.m_19078_(this.m_9236_().f_46443_);
            }
            if (!this.m_9236_().f_46443_) {
                // Mounting never tames the horse, and an untamed horse never throws its rider as
                // it does in Minecraft; taming happens only through m_30651_.
                player.m_20329_(this);
            }
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }
        return super.m_6071_(player, hand);
    }

    @Override
    protected List<ItemStack> deathLoot() {
        return this.m_6254_() ? List.of(new ItemStack(Items.f_42454_, this.f_19796_.m_188503_(3)), this.saddle)
                : List.of(new ItemStack(Items.f_42454_, this.f_19796_.m_188503_(3)));
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Tame", this.tamed);
        if (!this.saddle.m_41619_()) {
            tag.m_128365_("SaddleItem", this.saddle.m_41739_(new CompoundTag()));
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.tamed = tag.m_128471_("Tame");
        this.saddle = tag.m_128441_("SaddleItem") ? ItemStack.m_41712_(tag.m_128469_("SaddleItem")) : ItemStack.f_41583_;
    }
}
