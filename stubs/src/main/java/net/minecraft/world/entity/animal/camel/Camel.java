// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.animal.camel.Camel, only what the mod calls.
package net.minecraft.world.entity.animal.camel;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** A camel: eats cactus; rides like a horse. */
public class Camel extends AbstractHorse {
    /**
     * In Minecraft a camel can carry two riders and can dash, but this class adds neither to
     * AbstractHorse.
     */
    public Camel(EntityType<? extends Camel> type, Level level) {
        super(type, level);
    }

    /** createAttributes */
    public static AttributeSupplier.Builder m_247035_() {
        return AbstractHorse.m_30627_().m_22268_(Attributes.f_22276_, 32.0D).m_22268_(Attributes.f_22279_, 0.09D);
    }

    @Override
    public boolean m_6898_(ItemStack stack) {
        return stack.m_150930_(Items.f_41982_);
    }

    @Override
    public Camel m_142606_(ServerLevel level, AgeableMob partner) {
        return EntityType.f_243976_.m_20615_(level);
    }
}
