// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.npc.Villager, only what the mod calls.
package net.minecraft.world.entity.npc;

import java.util.Map;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A villager: profession (VillagerData), trades, an 8-slot inventory (food it picks up or is
 * given), and a brain whose WALK_TARGET / LOOK_TARGET memories it follows; hurt, it panics a while.
 */
public class Villager extends AgeableMob {
    /** NBT type id of compound tags (for reading lists of them). */
    private static final int COMPOUND_TAG = 10;
    /** FOOD_POINTS: what each food is worth to a villager. */
    public static final Map<Item, Integer> f_35369_ = Map.of(Items.f_42406_, 4, Items.f_42620_, 1, Items.f_42619_, 1,
            Items.f_42732_, 1);

    private VillagerData villagerData = new VillagerData(VillagerType.f_35821_, VillagerProfession.f_35585_, 1);
    private final SimpleContainer inventory = new SimpleContainer(8);
    @Nullable
    private MerchantOffers offers;
    private int foodLevel;
    private int villagerXp;
    private long lastRestockGameTime;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
        this.m_21553_(true);
    }

    /** createAttributes */
    public static AttributeSupplier.Builder m_35503_() {
        return Mob.m_21552_().m_22268_(Attributes.f_22279_, 0.5D).m_22268_(Attributes.f_22277_, 48.0D);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Brain<Villager> m_6274_() {
        return (Brain<Villager>) super.m_6274_();
    }

    // ---- profession and trades ----

    /** getVillagerData */
    public VillagerData m_7141_() {
        return this.villagerData;
    }

    /** setVillagerData: a new profession gets new offers. */
    public void m_34375_(VillagerData data) {
        if (this.villagerData.m_35571_() != data.m_35571_()) {
            this.offers = null;
        }
        this.villagerData = data;
    }

    /** getOffers: made from the profession's trades the first time they are asked for. */
    public MerchantOffers m_6616_() {
        if (this.offers == null) {
            // Every trade of the profession is added at once, while Minecraft picks two at random
            // for each level and adds more as the villager levels up.
            this.offers = new MerchantOffers();
            this.offers.addAll(this.villagerData.m_35571_().createOffers());
        }
        return this.offers;
    }

    /** notifyTrade: the offer is used once and the villager gains its xp. */
    public void m_6996_(MerchantOffer offer) {
        offer.increaseUses();
        // The xp never raises the villager's level here. In Minecraft a trade can level the
        // villager up, and it also drops experience orbs.
        this.villagerXp += offer.getXp();
    }

    /** getTradingPlayer: nobody, as the stand-in has no trading screen. */
    @Nullable
    public Player m_7962_() {
        return null;
    }

    /** isTrading */
    public boolean m_35306_() {
        return this.m_7962_() != null;
    }

    /** restock: every offer usable again. */
    public void m_35510_() {
        if (this.offers != null) {
            for (MerchantOffer offer : this.offers) {
                // Only the uses are reset. Minecraft also updates demand and special prices and
                // counts the restocks made each day.
                offer.resetUses();
            }
        }
        this.lastRestockGameTime = this.m_9236_().m_46467_();
    }

    // ---- food and inventory ----

    /** getInventory */
    public SimpleContainer m_35311_() {
        return this.inventory;
    }

    private int countFoodPointsInInventory() {
        int points = 0;
        for (int i = 0; i < this.inventory.m_6643_(); i++) {
            ItemStack stack = this.inventory.m_8020_(i);
            if (!stack.m_41619_()) {
                points += f_35369_.getOrDefault(stack.m_41720_(), 0) * stack.m_41613_();
            }
        }
        return points;
    }

    /** canBreed: an adult, awake, with 12 food points eaten or carried. */
    public boolean m_35506_() {
        return this.foodLevel + this.countFoodPointsInInventory() >= 12 && !this.m_5803_() && this.m_146764_() == 0;
    }

    @Override
    public boolean m_7243_(ItemStack stack) {
        Item item = stack.m_41720_();
        return (f_35369_.containsKey(item) || item == Items.f_42405_ || item == Items.f_42404_ || item == Items.f_42733_)
                && this.hasRoomFor(stack);
    }

    private boolean hasRoomFor(ItemStack stack) {
        for (int i = 0; i < this.inventory.m_6643_(); i++) {
            ItemStack held = this.inventory.m_8020_(i);
            if (held.m_41619_() || ItemStack.m_150942_(held, stack) && held.m_41613_() < held.m_41741_()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void m_7581_(ItemEntity itemEntity) {
        ItemStack stack = itemEntity.m_32055_();
        ItemStack remainder = this.addToInventory(stack.m_41777_());
        if (remainder.m_41613_() == stack.m_41613_()) {
            return;
        }
        this.m_7938_(itemEntity, stack.m_41613_() - remainder.m_41613_());
        if (remainder.m_41619_()) {
            itemEntity.m_146870_();
        } else {
            stack.m_41764_(remainder.m_41613_());
        }
    }

    /** Puts the stack into the inventory (onto matching stacks first); returns what did not fit. */
    private ItemStack addToInventory(ItemStack stack) {
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int i = 0; i < this.inventory.m_6643_() && !stack.m_41619_(); i++) {
                ItemStack held = this.inventory.m_8020_(i);
                if (pass == 0 && !held.m_41619_() && ItemStack.m_150942_(held, stack)) {
                    int moved = Math.min(stack.m_41613_(), held.m_41741_() - held.m_41613_());
                    if (moved > 0) {
                        held.m_41769_(moved);
                        stack.m_41774_(moved);
                    }
                } else if (pass == 1 && held.m_41619_()) {
                    this.inventory.m_6836_(i, stack.m_41777_());
                    stack.m_41764_(0);
                }
            }
        }
        this.inventory.m_6596_();
        return stack;
    }

    // ---- thinking ----

    /** customServerAiStep: walk to WALK_TARGET, look at LOOK_TARGET, panic while hurt, restock at day start. */
    @Override
    protected void m_8024_() {
        Brain<Villager> brain = this.m_6274_();
        // Only the walk and look memories and panic are handled below. Minecraft's villager brain
        // also runs work, rest, meeting and idle behaviours on a daily schedule.
        Optional<WalkTarget> walk = brain.m_21952_(MemoryModuleType.f_26370_);
        if (walk.isPresent()) {
            WalkTarget target = walk.get();
            BlockPos pos = target.m_26420_().m_6675_();
            BlockPos here = this.m_20183_();
            int manhattan = Math.abs(pos.m_123341_() - here.m_123341_()) + Math.abs(pos.m_123342_() - here.m_123342_())
                    + Math.abs(pos.m_123343_() - here.m_123343_());
            if (manhattan <= target.m_26422_()) {
                brain.m_21936_(MemoryModuleType.f_26370_);
                this.m_21573_().m_26573_();
            } else if (this.m_21573_().m_26571_() || !pos.equals(this.m_21573_().m_26567_())) {
                this.m_21573_().m_26536_(this.m_21573_().m_7864_(pos, target.m_26422_()), target.m_26421_());
            }
        }
        brain.m_21952_(MemoryModuleType.f_26371_).ifPresent(look -> {
            Vec3 at = look.m_7024_();
            this.m_21563_().m_24946_(at.f_82479_, at.f_82480_, at.f_82481_);
        });
        if (brain.m_21874_(MemoryModuleType.f_26381_) || brain.m_21874_(MemoryModuleType.f_26323_)) {
            brain.m_21889_(Activity.f_37984_);
        } else if (brain.m_21954_(Activity.f_37984_)) {
            brain.m_21889_(Activity.f_37979_);
        }
        // The restock happens at tick 0 of each day, wherever the villager is, while in Minecraft
        // it restocks at its job site up to twice a day.
        long dayTime = this.m_9236_().m_46468_() % 24000L;
        if (dayTime == 0L && this.m_9236_().m_46467_() != this.lastRestockGameTime) {
            this.m_35510_();
        }
        super.m_8024_();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hurt = super.m_6469_(source, amount);
        if (hurt && !this.m_9236_().f_46443_) {
            this.m_6274_().m_21882_(MemoryModuleType.f_26381_, source, 40L);
            this.m_6274_().m_21889_(Activity.f_37984_);
        }
        return hurt;
    }

    /** mobInteract: no trading screen here; a villager without trades shakes its head. */
    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (this.m_6162_() || this.m_6616_().isEmpty()) {
            // Unlike Minecraft, a baby or a villager without trades is not made unhappy here, and
            // a villager with trades falls through to the parent instead of opening the trading
            // screen.
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }
        return super.m_6071_(player, hand);
    }

    @Override
    @Nullable
    public Villager m_142606_(ServerLevel level, AgeableMob partner) {
        Villager child = new Villager(EntityType.f_20492_, level);
        // The child always takes this parent's type, while Minecraft picks the biome's type or
        // either parent's type at random.
        child.villagerData = new VillagerData(this.villagerData.m_35560_(), VillagerProfession.f_35585_, 1);
        return child;
    }

    // ---- saving ----

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("Profession", this.villagerData.m_35571_().name());
        tag.m_128405_("VillagerLevel", this.villagerData.m_35576_());
        if (this.offers != null) {
            tag.m_128365_("Offers", this.offers.createTag());
        }
        ListTag items = new ListTag();
        for (int i = 0; i < this.inventory.m_6643_(); i++) {
            ItemStack stack = this.inventory.m_8020_(i);
            if (!stack.m_41619_()) {
                CompoundTag item = stack.m_41739_(new CompoundTag());
                item.m_128405_("Slot", i);
                items.add(item);
            }
        }
        tag.m_128365_("Inventory", items);
        tag.m_128405_("FoodLevel", this.foodLevel);
        tag.m_128405_("Xp", this.villagerXp);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Only the profession and level are read back, so the type always becomes the default and
        // lastRestockGameTime stays zero. Minecraft saves type, profession and level together in
        // one VillagerData tag.
        this.villagerData = new VillagerData(VillagerType.f_35821_,
                VillagerProfession.byName(tag.m_128461_("Profession")), tag.m_128451_("VillagerLevel"));
        this.offers = tag.m_128441_("Offers") ? new MerchantOffers(tag.m_128469_("Offers")) : null;
        ListTag items = tag.m_128437_("Inventory", COMPOUND_TAG);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag item = items.m_128728_(i);
            int slot = item.m_128451_("Slot");
            if (slot >= 0 && slot < this.inventory.m_6643_()) {
                this.inventory.m_6836_(slot, ItemStack.m_41712_(item));
            }
        }
        this.foodLevel = tag.m_128451_("FoodLevel");
        this.villagerXp = tag.m_128451_("Xp");
    }
}
