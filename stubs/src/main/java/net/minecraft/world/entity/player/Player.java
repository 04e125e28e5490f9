// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.player.Player, only what the mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A player: inventory, abilities, the open menu, attacking and interacting, picking up items. */
public abstract class Player extends LivingEntity {
    /** NBT type id of compound tags (for reading lists of them). */
    private static final int COMPOUND_TAG = 10;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    /** containerMenu: the menu open now (null when none). */
    @Nullable
    public AbstractContainerMenu f_36096_;
    /** experienceLevel */
    public int f_36078_;

    public Player(Level level, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        this.uuid = profile.getId();
    }

    /** createAttributes */
    public static AttributeSupplier.Builder m_36340_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0D).m_22268_(Attributes.f_22279_, 0.1D)
                .m_22266_(Attributes.f_22283_);
    }

    /** getGameProfile */
    public GameProfile m_36316_() {
        return this.gameProfile;
    }

    /** getInventory */
    public Inventory m_150109_() {
        return this.inventory;
    }

    /** getAbilities */
    public Abilities m_150110_() {
        return this.abilities;
    }

    /** isCreative */
    public boolean m_7500_() {
        // Read from the instabuild flag here; in Minecraft a player's creative state comes from
        // its game mode.
        return this.abilities.f_35937_;
    }

    @Override
    public boolean m_5833_() {
        // Always false here, so the spectator checks in interactOn and aiStep never stop anything;
        // in Minecraft a player in spectator mode answers true.
        return false;
    }

    @Override
    protected Component getTypeName() {
        return Component.m_237113_(this.gameProfile.getName());
    }

    /** displayClientMessage: the chat (or action bar, when overlay) of this player. */
    public void m_5661_(Component message, boolean overlay) {
    }

    /** closeContainer */
    public void m_6915_() {
        if (this.f_36096_ != null) {
            AbstractContainerMenu menu = this.f_36096_;
            this.f_36096_ = null;
            menu.m_6877_(this);
        }
    }

    // ---- equipment lives in the inventory ----

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> this.inventory.m_36056_();
            case OFFHAND -> this.inventory.f_35976_.get(0);
            default -> this.inventory.f_35975_.get(slot.m_20749_());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> this.inventory.f_35974_.set(this.inventory.f_35977_, stack);
            case OFFHAND -> this.inventory.f_35976_.set(0, stack);
            default -> this.inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }

    /** drop(stack, throwRandomly): throws the stack in front (or around) and returns the item entity. */
    @Nullable
    public ItemEntity m_36176_(ItemStack stack, boolean throwRandomly) {
        if (stack.m_41619_()) {
            return null;
        }
        ItemEntity item = new ItemEntity(this.m_9236_(), this.m_20185_(), this.m_20188_() - 0.3D, this.m_20189_(), stack);
        item.m_32010_(40);
        if (throwRandomly) {
            float speed = this.f_19796_.m_188501_() * 0.5F;
            float angle = this.f_19796_.m_188501_() * ((float) Math.PI * 2.0F);
            item.m_20334_(-Mth.m_14031_(angle) * speed, 0.2D, Mth.m_14089_(angle) * speed);
        } else {
            Vec3 look = this.m_20154_();
            item.m_20334_(look.f_82479_ * 0.3D, look.f_82480_ * 0.3D + 0.1D, look.f_82481_ * 0.3D);
        }
        this.m_9236_().m_7967_(item);
        return item;
    }

    // ---- acting on entities ----

    /** attack: a melee hit with the attack damage attribute plus the held weapon. */
    public void m_5706_(Entity target) {
        if (!target.m_6097_()) {
            return;
        }
        ItemStack weapon = this.m_21205_();
        // Damage here is the base attribute plus the tier bonus only. Minecraft's attack takes the
        // weapon through its attribute modifiers and also scales by attack cooldown, adding
        // enchantment bonuses, critical hits and sweeps.
        float damage = (float) this.m_21133_(Attributes.f_22281_);
        if (weapon.m_41720_() instanceof TieredItem tiered) {
            damage += tiered.getAttackDamage();
        }
        if (damage <= 0.0F) {
            return;
        }
        boolean hit = target.m_6469_(this.m_269291_().m_269075_(this), damage);
        if (hit) {
            if (this.m_20142_() && target instanceof LivingEntity living) {
                float yaw = this.m_146908_() * ((float) Math.PI / 180.0F);
                living.m_147240_(0.5D, Mth.m_14031_(yaw), -Mth.m_14089_(yaw));
                this.m_6858_(false);
            }
            this.m_21335_(target);
            if (weapon.m_41720_() instanceof TieredItem && target instanceof LivingEntity) {
                weapon.m_41622_(1, this, p -> p.m_21166_(EquipmentSlot.MAINHAND));
            }
        }
    }

    /** interactOn: right-click on an entity. */
    public InteractionResult m_36157_(Entity entity, InteractionHand hand) {
        if (this.m_5833_()) {
            return InteractionResult.PASS;
        }
        return entity.m_6096_(this, hand);
    }

    @Override
    protected void m_7909_(float damage) {
        ItemStack used = this.m_21211_();
        if (used.m_41780_() != UseAnim.BLOCK || damage < 3.0F) {
            return;
        }
        InteractionHand hand = this.m_7655_();
        used.m_41622_(1 + Mth.m_14143_(damage), this, p -> p.m_21190_(hand));
        if (used.m_41619_()) {
            this.m_21008_(hand, ItemStack.f_41583_);
            this.m_5810_();
        }
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        return super.m_6673_(source) || this.abilities.f_35934_ && source != this.m_269291_().m_269671_();
    }

    // ---- ticking ----

    /** tick: PlayerTickEvent START and END around the living tick (Forge's player tick hooks). */
    @Override
    public void m_8119_() {
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.PlayerTickEvent(
                net.minecraftforge.event.TickEvent.Phase.START, this));
        if (!this.m_9236_().f_46443_ && this.m_6144_() && this.m_20159_()) {
            // rideTick: a rider holding Shift wants to stop riding.
            this.m_8127_();
            this.m_20260_(false);
        }
        super.m_8119_();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.PlayerTickEvent(
                net.minecraftforge.event.TickEvent.Phase.END, this));
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (this.m_21223_() > 0.0F && !this.m_5833_() && !this.m_9236_().f_46443_) {
            // Only item entities are picked up here. Minecraft's aiStep touches every entity in
            // the box, experience orbs included, and while riding widens the box to cover the
            // vehicle too.
            List<ItemEntity> items = this.m_9236_().m_45976_(ItemEntity.class, this.m_20191_().m_82377_(1.0D, 0.5D, 1.0D));
            for (ItemEntity item : items) {
                if (!item.m_213877_()) {
                    item.m_6123_(this);
                }
            }
        }
    }

    /** Players stay (dead) until they respawn. */
    @Override
    protected void m_6153_() {
        this.f_20919_++;
    }

    @Override
    protected void m_5907_() {
        // Drops everything unconditionally; Minecraft skips this under the keepInventory game rule
        // and first destroys items cursed with vanishing.
        this.inventory.m_36071_();
    }

    @Override
    public float m_20192_() {
        return 1.62F;
    }

    /** A player looks where it faces (its yaw, not a separately turned head). */
    @Override
    protected float viewYRot() {
        return this.m_146908_();
    }

    @Override
    public double m_6049_() {
        return -0.35D;
    }

    // ---- saving ----

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Inventory", this.inventory.m_36026_(new ListTag()));
        tag.m_128405_("SelectedItemSlot", this.inventory.f_35977_);
        tag.m_128405_("XpLevel", this.f_36078_);
        // Flat keys here. Minecraft keeps abilities in an abilities compound with keys such as
        // instabuild and invulnerable, so neither format reads the other.
        tag.m_128379_("Instabuild", this.abilities.f_35937_);
        tag.m_128379_("AbilityInvulnerable", this.abilities.f_35934_);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.inventory.m_36035_(tag.m_128437_("Inventory", COMPOUND_TAG));
        this.inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        this.f_36078_ = tag.m_128451_("XpLevel");
        this.abilities.f_35937_ = tag.m_128471_("Instabuild");
        this.abilities.f_35934_ = tag.m_128471_("AbilityInvulnerable");
    }
}
