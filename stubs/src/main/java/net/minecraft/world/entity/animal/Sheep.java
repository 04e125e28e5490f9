// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.animal.Sheep, only what the mod calls.
package net.minecraft.world.entity.animal;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** A sheep: a wool colour; shears take 1-3 wool; the wool grows back after a while (eating grass). */
public class Sheep extends Animal {
    private DyeColor color = DyeColor.WHITE;
    private boolean sheared;
    private int regrowTicks;

    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }

    /** createAttributes */
    public static AttributeSupplier.Builder m_29873_() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 8.0D).m_22268_(Attributes.f_22279_, 0.23D);
    }

    /** getColor */
    public DyeColor m_29874_() {
        return this.color;
    }

    /** setColor */
    public void m_29855_(DyeColor color) {
        this.color = color;
    }

    /** isSheared */
    public boolean m_29875_() {
        return this.sheared;
    }

    /** setSheared */
    public void m_29878_(boolean sheared) {
        this.sheared = sheared;
        // Unlike Minecraft, where a sheared sheep grows its wool back only by eating grass, this
        // stub starts a countdown here of 1200 to 2399 ticks (1200 plus nextInt(1200)) that
        // m_8107_ runs down on the server.
        this.regrowTicks = sheared ? 1200 + this.f_19796_.m_188503_(1200) : 0;
    }

    /** readyForShearing */
    public boolean m_6220_() {
        return this.m_6084_() && !this.m_29875_() && !this.m_6162_();
    }

    /** shear: 1-3 wool of its colour drop beside it. */
    public void m_5851_(SoundSource source) {
        // The sound source is ignored and no shearing sound plays, unlike Minecraft.
        this.m_29878_(true);
        int count = 1 + this.f_19796_.m_188503_(3);
        for (int i = 0; i < count; i++) {
            this.m_5552_(new ItemStack(woolOf(this.color)), 1.0F);
        }
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (stack.m_150930_(Items.f_42574_)) {
            if (!this.m_9236_().f_46443_ && this.m_6220_()) {
                this.m_5851_(SoundSource.PLAYERS);
                stack.m_41622_(1, player, p -> p.m_21190_(hand));
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.CONSUME;
        }
        return super.m_6071_(player, hand);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (!this.m_9236_().f_46443_ && this.sheared && --this.regrowTicks <= 0) {
            this.sheared = false;
        }
    }

    /** The wool item of a colour. */
    public static Item woolOf(DyeColor color) {
        return switch (color.name()) {
            case "ORANGE" -> Items.f_41871_;
            case "MAGENTA" -> Items.f_41872_;
            case "LIGHT_BLUE" -> Items.f_41873_;
            case "YELLOW" -> Items.f_41874_;
            case "LIME" -> Items.f_41875_;
            case "PINK" -> Items.f_41876_;
            case "GRAY" -> Items.f_41877_;
            case "LIGHT_GRAY" -> Items.f_41878_;
            case "CYAN" -> Items.f_41932_;
            case "PURPLE" -> Items.f_41933_;
            case "BLUE" -> Items.f_41934_;
            case "BROWN" -> Items.f_41935_;
            case "GREEN" -> Items.f_41936_;
            case "RED" -> Items.f_41937_;
            case "BLACK" -> Items.f_41938_;
            default -> Items.f_41870_;
        };
    }

    @Override
    public boolean m_6898_(ItemStack stack) {
        return stack.m_150930_(Items.f_42405_);
    }

    @Override
    public Sheep m_142606_(ServerLevel level, AgeableMob partner) {
        Sheep child = EntityType.f_20520_.m_20615_(level);
        if (child != null) {
            // The lamb copies one parent's colour at random, while Minecraft first tries to mix
            // both parents' dyes through the crafting recipes.
            child.m_29855_(this.f_19796_.m_188503_(2) == 0 ? this.color : ((Sheep) partner).color);
        }
        return child;
    }

    @Override
    protected List<ItemStack> deathLoot() {
        // These drops are fixed in code, while Minecraft takes them from the sheep's loot table,
        // where burning and Looting change them.
        List<ItemStack> drops = new ArrayList<>();
        drops.add(new ItemStack(Items.f_42658_, 1 + this.f_19796_.m_188503_(2)));
        if (!this.sheared) {
            drops.add(new ItemStack(woolOf(this.color)));
        }
        return drops;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Sheared", this.sheared);
        tag.m_128405_("RegrowTicks", this.regrowTicks);
        tag.m_128359_("Color", this.color.name());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.sheared = tag.m_128471_("Sheared");
        this.regrowTicks = tag.m_128451_("RegrowTicks");
        for (DyeColor c : DyeColor.values()) {
            if (c.name().equals(tag.m_128461_("Color"))) {
                this.color = c;
            }
        }
    }
}
