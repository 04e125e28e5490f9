// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.item.ItemEntity, only what the mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A dropped stack: falls, slides to a stop, can be picked up after its delay, vanishes after 5 minutes. */
public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, standin.Seeds.nextDouble() * 0.2D - 0.1D, 0.2D, standin.Seeds.nextDouble() * 0.2D - 0.1D);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.f_20461_, level);
        this.m_6034_(x, y, z);
        this.m_20334_(dx, dy, dz);
        this.item = stack;
    }

    @Override
    protected void m_8097_() {
    }

    /** getItem */
    public ItemStack m_32055_() {
        return this.item;
    }

    /** setItem */
    public void m_32045_(ItemStack stack) {
        this.item = stack;
    }

    /** getAge */
    public int m_32059_() {
        return this.age;
    }

    /** setDefaultPickUpDelay */
    public void m_32060_() {
        this.pickupDelay = 10;
    }

    /** setPickUpDelay */
    public void m_32010_(int ticks) {
        this.pickupDelay = ticks;
    }

    /** hasPickUpDelay */
    public boolean m_32063_() {
        return this.pickupDelay > 0;
    }

    @Override
    public void m_8119_() {
        if (this.item.m_41619_()) {
            this.m_146870_();
            return;
        }
        super.m_8119_();
        if (this.pickupDelay > 0 && this.pickupDelay != 32767) {
            this.pickupDelay--;
        }
        Vec3 motion = this.m_20184_();
        if (!this.m_20068_()) {
            motion = motion.m_82520_(0.0D, this.m_20069_() ? 0.01D : -0.04D, 0.0D);
        }
        this.m_20256_(motion);
        this.m_6478_(MoverType.SELF, this.m_20184_());
        // Ground friction is fixed at 0.6 times 0.98 here, while Minecraft uses the slipperiness
        // of the block below, so items slide farther on ice.
        double friction = this.m_20096_() ? 0.98D * 0.6D : 0.98D;
        Vec3 after = this.m_20184_();
        this.m_20334_(after.f_82479_ * friction, after.f_82480_ * 0.98D, after.f_82481_ * friction);
        if (this.m_20096_() && after.f_82480_ < 0.0D) {
            this.m_20334_(this.m_20184_().f_82479_, 0.0D, this.m_20184_().f_82481_);
        }
        // Unlike Minecraft, nearby stacks of the same item never merge here, and no age value
        // makes a stack stay forever.
        if (!this.m_9236_().f_46443_ && ++this.age >= LIFETIME) {
            this.m_146870_();
        }
    }

    /** playerTouch: the player takes what fits once the delay is over. */
    public void m_6123_(Player player) {
        if (this.m_9236_().f_46443_ || this.pickupDelay > 0 || this.item.m_41619_()) {
            return;
        }
        // Unlike Minecraft, there is no check of the owner or target and no pickup animation or
        // statistic here.
        player.m_150109_().m_36054_(this.item);
        if (this.item.m_41619_()) {
            this.m_146870_();
        }
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Age", this.age);
        tag.m_128405_("PickupDelay", this.pickupDelay);
        if (!this.item.m_41619_()) {
            tag.m_128365_("Item", this.item.m_41739_(new CompoundTag()));
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.age = tag.m_128451_("Age");
        this.pickupDelay = tag.m_128451_("PickupDelay");
        this.item = ItemStack.m_41712_(tag.m_128469_("Item"));
        if (this.item.m_41619_()) {
            this.m_146870_();
        }
    }
}
