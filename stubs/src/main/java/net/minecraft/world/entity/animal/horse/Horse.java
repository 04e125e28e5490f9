// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.animal.horse.Horse, only what the mod calls.
package net.minecraft.world.entity.animal.horse;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.item.HorseArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** A horse: eats golden apples and carrots to breed; can wear horse armour (slot 401). */
public class Horse extends AbstractHorse {
    private ItemStack armor = ItemStack.f_41583_;

    public Horse(EntityType<? extends Horse> type, Level level) {
        super(type, level);
    }

    /** isArmor */
    public boolean m_6010_(ItemStack stack) {
        return stack.m_41720_() instanceof HorseArmorItem;
    }

    @Override
    public SlotAccess m_141942_(int slot) {
        if (slot == 401) {
            return new SlotAccess() {
                @Override
                public ItemStack m_142196_() {
                    return Horse.this.armor;
                }

                @Override
                public boolean m_142104_(ItemStack stack) {
                    if (!stack.m_41619_() && !Horse.this.m_6010_(stack)) {
                        return false;
                    }
                    Horse.this.armor = stack;
                    return true;
                }
            };
        }
        return super.m_141942_(slot);
    }

    @Override
    public int m_21230_() {
        int value = super.m_21230_();
        if (this.armor.m_41720_() instanceof HorseArmorItem horseArmor) {
            value += horseArmor.getProtection();
        }
        return value;
    }

    @Override
    public boolean m_6898_(ItemStack stack) {
        return stack.m_150930_(Items.f_42436_) || stack.m_150930_(Items.f_42677_);
    }

    @Override
    public Horse m_142606_(ServerLevel level, AgeableMob partner) {
        // Unlike Minecraft, the foal gets no coat, markings or averaged stats from its parents,
        // and a donkey partner gives no mule.
        return EntityType.f_20457_.m_20615_(level);
    }

    @Override
    protected List<ItemStack> deathLoot() {
        List<ItemStack> drops = new ArrayList<>(super.deathLoot());
        if (!this.armor.m_41619_()) {
            drops.add(this.armor);
        }
        return drops;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (!this.armor.m_41619_()) {
            tag.m_128365_("ArmorItem", this.armor.m_41739_(new CompoundTag()));
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.armor = tag.m_128441_("ArmorItem") ? ItemStack.m_41712_(tag.m_128469_("ArmorItem")) : ItemStack.f_41583_;
    }
}
