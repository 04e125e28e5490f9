// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.Mob, only what the mod calls.
package net.minecraft.world.entity;

import java.util.Arrays;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Follows the game's base mob in its accessors and constructor; the AI tick, equipment choice,
 * melee hit, death drops, interaction and saving are simpler here, as noted.
 */
public abstract class Mob extends LivingEntity {
    protected final GoalSelector f_21345_;
    protected final GoalSelector f_21346_;
    protected LookControl f_21365_;
    protected MoveControl f_21342_;
    protected JumpControl f_21343_;
    protected PathNavigation f_21344_;
    private final Sensing sensing;
    @Nullable
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean canPickUpLoot;
    private boolean aggressive;
    private boolean noAi;
    protected final float[] handDropChances = new float[2];
    protected final float[] armorDropChances = new float[4];

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21345_ = new GoalSelector();
        this.f_21346_ = new GoalSelector();
        this.f_21365_ = new LookControl(this);
        this.f_21342_ = new MoveControl(this);
        this.f_21343_ = new JumpControl(this);
        this.f_21344_ = this.m_6037_(level);
        this.sensing = new Sensing(this);
        Arrays.fill(this.handDropChances, 0.085F);
        Arrays.fill(this.armorDropChances, 0.085F);
        if (level != null && !level.f_46443_) {
            this.m_8099_();
        }
    }

    /** createMobAttributes */
    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0D).m_22266_(Attributes.f_22282_);
    }

    /** registerGoals: called by the constructor on the server side. */
    protected void m_8099_() {
    }

    /** createNavigation */
    protected PathNavigation m_6037_(Level level) {
        return new GroundPathNavigation(this, level);
    }

    /** getNavigation */
    public PathNavigation m_21573_() {
        return this.f_21344_;
    }

    /** getLookControl */
    public LookControl m_21563_() {
        return this.f_21365_;
    }

    /** getMoveControl */
    public MoveControl m_21566_() {
        return this.f_21342_;
    }

    /** getJumpControl */
    public JumpControl m_21569_() {
        return this.f_21343_;
    }

    /** getSensing */
    public Sensing m_21574_() {
        return this.sensing;
    }

    /** getTarget */
    @Nullable
    public LivingEntity m_5448_() {
        return this.target;
    }

    /** setTarget */
    public void m_6710_(@Nullable LivingEntity target) {
        this.target = target;
    }

    /** isAggressive */
    public boolean m_5912_() {
        return this.aggressive;
    }

    /** setAggressive */
    public void m_21561_(boolean aggressive) {
        this.aggressive = aggressive;
    }

    /** setNoAi */
    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    /** setPersistenceRequired */
    public void m_21530_() {
        this.persistenceRequired = true;
    }

    /** canPickUpLoot */
    public boolean m_21531_() {
        return this.canPickUpLoot;
    }

    /** setCanPickUpLoot */
    public void m_21553_(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    /** getMaxHeadXRot */
    public int m_8132_() {
        return 40;
    }

    /** getMaxHeadYRot */
    public int m_8085_() {
        return 75;
    }

    /** setDropChance */
    public void m_21409_(EquipmentSlot slot, float chance) {
        if (slot.m_20743_() == EquipmentSlot.Type.HAND) {
            this.handDropChances[slot.m_20749_()] = chance;
        } else {
            this.armorDropChances[slot.m_20749_()] = chance;
        }
    }

    /** getEquipmentDropChance */
    protected float m_21519_(EquipmentSlot slot) {
        return slot.m_20743_() == EquipmentSlot.Type.HAND ? this.handDropChances[slot.m_20749_()] : this.armorDropChances[slot.m_20749_()];
    }

    // ---- AI ----

    /** serverAiStep: sensing, target and goal selectors (full evaluation every other tick), navigation, controls. */
    @Override
    protected void m_6140_() {
        this.noActionTime++;
        if (this.noAi) {
            return;
        }
        this.sensing.m_26789_();
        this.m_6274_().m_21865_();
        // The game adds the id to the server's tick count, not to the entity's own tick count, so
        // which ticks run full goal evaluation can differ in this stub.
        int phase = this.f_19797_ + this.m_19879_();
        if (phase % 2 != 0 && this.f_19797_ > 1) {
            this.f_21346_.m_186081_(false);
            this.f_21345_.m_186081_(false);
        } else {
            this.f_21346_.m_25373_();
            this.f_21345_.m_25373_();
        }
        this.f_21344_.m_7638_();
        this.m_8024_();
        this.f_21342_.m_8126_();
        this.f_21365_.m_8128_();
        this.f_21343_.m_8124_();
        if (!this.f_21342_.m_24995_() && !this.f_21365_.m_186069_() && this.f_21344_.m_26571_()) {
            this.m_5618_(this.f_20885_);
        }
    }

    /** customServerAiStep: per-kind thinking after the goals. */
    protected void m_8024_() {
    }

    /** aiStep: then picks up loot it wants, when it can. */
    @Override
    public void m_8107_() {
        super.m_8107_();
        if (!this.m_9236_().f_46443_ && this.m_21531_() && this.m_6084_() && !this.dead) {
            List<ItemEntity> items = this.m_9236_().m_45976_(ItemEntity.class, this.m_20191_().m_82377_(1.0D, 0.0D, 1.0D));
            for (ItemEntity item : items) {
                if (!item.m_213877_() && !item.m_32055_().m_41619_() && !item.m_32063_() && this.m_7243_(item.m_32055_())) {
                    this.m_7581_(item);
                }
            }
        }
    }

    /** wantsToPickUp */
    public boolean m_7243_(ItemStack stack) {
        return this.m_7252_(stack);
    }

    /** canHoldItem */
    public boolean m_7252_(ItemStack stack) {
        return true;
    }

    /** pickUpItem: equips the stack when it beats what is worn. */
    protected void m_7581_(ItemEntity itemEntity) {
        ItemStack stack = itemEntity.m_32055_();
        ItemStack equipped = this.m_255207_(stack.m_41777_());
        if (!equipped.m_41619_()) {
            this.m_21053_(itemEntity);
            this.m_7938_(itemEntity, equipped.m_41613_());
            stack.m_41774_(equipped.m_41613_());
            if (stack.m_41619_()) {
                itemEntity.m_146870_();
            }
        }
    }

    /** onItemPickup */
    protected void m_21053_(ItemEntity itemEntity) {
    }

    /** take: the pick-up animation (nothing to show here). */
    public void m_7938_(Entity entity, int count) {
    }

    /** equipItemIfPossible: returns what was equipped (empty if nothing). */
    public ItemStack m_255207_(ItemStack stack) {
        EquipmentSlot slot = m_147233_(stack);
        ItemStack current = this.m_6844_(slot);
        if (this.m_7808_(stack, current) && this.m_7252_(stack)) {
            if (!current.m_41619_() && Math.max(this.f_19796_.m_188501_() - 0.1F, 0.0F) < this.m_21519_(slot)) {
                this.m_19983_(current);
            }
            ItemStack toEquip = slot.m_20743_() == EquipmentSlot.Type.ARMOR ? stack.m_255036_(1) : stack;
            this.m_8061_(slot, toEquip);
            this.m_21409_(slot, 2.0F);
            this.persistenceRequired = true;
            return toEquip;
        }
        return ItemStack.f_41583_;
    }

    /** canReplaceCurrentItem: an empty slot, or better armour. */
    protected boolean m_7808_(ItemStack candidate, ItemStack current) {
        // Only armour defence is compared; the game also weighs weapons and other item properties.
        if (current.m_41619_()) {
            return true;
        }
        if (candidate.m_41720_() instanceof ArmorItem newArmor && current.m_41720_() instanceof ArmorItem oldArmor) {
            return newArmor.getDefense() > oldArmor.getDefense();
        }
        return false;
    }

    /** getEquipmentSlotForItem */
    public static EquipmentSlot m_147233_(ItemStack stack) {
        // Only armour picks its own slot here; the game asks any wearable item, such as a head,
        // for its slot.
        if (stack.m_41720_() instanceof ArmorItem armor) {
            return armor.m_40402_();
        }
        if (stack.m_150930_(Items.f_42740_)) {
            return EquipmentSlot.OFFHAND;
        }
        return EquipmentSlot.MAINHAND;
    }

    /** doHurtTarget: a melee hit with the attack damage and knockback attributes. */
    public boolean m_7327_(Entity target) {
        // The game also adds enchantment bonuses, fire aspect and shield disabling, which this
        // stub leaves out.
        float damage = (float) this.m_21133_(Attributes.f_22281_);
        float knockback = this.m_21051_(Attributes.f_22282_) == null ? 0.0F : (float) this.m_21133_(Attributes.f_22282_);
        boolean hit = target.m_6469_(this.m_269291_().m_269333_(this), damage);
        if (hit) {
            if (knockback > 0.0F && target instanceof LivingEntity living) {
                float yaw = this.m_146908_() * ((float) Math.PI / 180.0F);
                living.m_147240_(knockback * 0.5F, Mth.m_14031_(yaw), -Mth.m_14089_(yaw));
                this.m_20256_(this.m_20184_().m_82542_(0.6D, 1.0D, 0.6D));
            }
            this.m_21335_(target);
        }
        return hit;
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean byPlayer) {
        super.m_7472_(source, looting, byPlayer);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = this.m_6844_(slot);
            float chance = this.m_21519_(slot);
            // Looting and the vanishing curse are ignored and drops keep full durability; the game
            // uses both and may damage a dropped item.
            if (!stack.m_41619_() && (chance > 1.0F || byPlayer && this.f_19796_.m_188501_() < chance)) {
                this.m_19983_(stack);
                this.m_8061_(slot, ItemStack.f_41583_);
            }
        }
    }

    // ---- interaction and riding ----

    /** interact: mob-specific handling in mobInteract. */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // The game handles leads and other fixed interactions before mobInteract; this stub skips
        // them.
        if (!this.m_6084_()) {
            return InteractionResult.PASS;
        }
        return this.m_6071_(player, hand);
    }

    /** mobInteract */
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    @Nullable
    public LivingEntity m_6688_() {
        return !this.noAi && this.m_146895_() instanceof Mob mob ? mob : null;
    }

    // ---- saving ----

    @Override
    public void m_7380_(CompoundTag tag) {
        // The game saves worn and held items and the drop chances as lists; this stub saves no
        // equipment and writes one drop-chance key per slot.
        super.m_7380_(tag);
        tag.m_128379_("CanPickUpLoot", this.canPickUpLoot);
        tag.m_128379_("PersistenceRequired", this.persistenceRequired);
        if (this.noAi) {
            tag.m_128379_("NoAI", true);
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            tag.m_128350_("DropChance" + slot.name(), this.m_21519_(slot));
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.canPickUpLoot = tag.m_128471_("CanPickUpLoot");
        this.persistenceRequired = tag.m_128471_("PersistenceRequired");
        this.noAi = tag.m_128471_("NoAI");
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (tag.m_128441_("DropChance" + slot.name())) {
                this.m_21409_(slot, tag.m_128457_("DropChance" + slot.name()));
            }
        }
    }
}
