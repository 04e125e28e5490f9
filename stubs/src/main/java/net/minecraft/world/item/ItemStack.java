// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.ItemStack, only what the mod calls.
package net.minecraft.world.item;

import java.util.Objects;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;

/** An item, a count and an optional NBT tag (damage, enchantments, colours, banner patterns). */
public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);

    @Nullable
    private final Item item;
    private int count;
    @Nullable
    private CompoundTag tag;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** of: reads a stack written by save (missing or unknown id gives EMPTY). */
    public static ItemStack m_41712_(CompoundTag tag) {
        String id = tag.m_128461_("id");
        if (id.isEmpty()) {
            return f_41583_;
        }
        Item item = Item.byId(new ResourceLocation(id));
        if (item == null || item == Items.f_41852_) {
            return f_41583_;
        }
        ItemStack stack = new ItemStack(item, tag.m_128451_("Count"));
        if (tag.m_128425_("tag", 10)) {
            stack.tag = tag.m_128469_("tag").m_6426_();
        }
        return stack.m_41619_() ? f_41583_ : stack;
    }

    /** save: writes id, Count and tag into the given compound and returns it. */
    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = item == null ? null : Item.idOf(item);
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128405_("Count", count);
        if (tag != null) {
            out.m_128365_("tag", tag.m_6426_());
        }
        return out;
    }

    /** isEmpty */
    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    /** getItem: AIR for an empty stack. */
    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    /** is(Item) */
    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    /** is(TagKey): whether the item is in the item tag. */
    public boolean m_204117_(TagKey<Item> tagKey) {
        if (m_41619_()) {
            return false;
        }
        ResourceLocation id = Item.idOf(item);
        return id != null && standin.Tags.isIn(tagKey, id);
    }

    /** getCount: 0 for an empty stack. */
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    /** setCount */
    public void m_41764_(int newCount) {
        if (this == f_41583_) {
            return;
        }
        this.count = newCount;
    }

    /** grow */
    public void m_41769_(int amount) {
        m_41764_(count + amount);
    }

    /** shrink */
    public void m_41774_(int amount) {
        m_41764_(count - amount);
    }

    /** copy */
    public ItemStack m_41777_() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) {
            copy.tag = tag.m_6426_();
        }
        return copy;
    }

    /** copyWithCount */
    public ItemStack m_255036_(int newCount) {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = m_41777_();
        copy.m_41764_(newCount);
        return copy;
    }

    /** split: takes up to amount items off this stack into a new one. */
    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, m_41613_());
        ItemStack part = m_255036_(taken);
        m_41774_(taken);
        return part;
    }

    /** getMaxStackSize */
    public int m_41741_() {
        return m_41720_().m_41459_();
    }

    /** For the host: more than one may share a slot (stack size above 1 and no damage). */
    public boolean isStackable() {
        return m_41741_() > 1 && (!m_41763_() || m_41773_() == 0);
    }

    /** isDamageableItem: the item has durability and the stack is not Unbreakable. */
    public boolean m_41763_() {
        if (m_41619_() || item.maxDamage <= 0) {
            return false;
        }
        return tag == null || !tag.m_128471_("Unbreakable");
    }

    /** getMaxDamage */
    public int m_41776_() {
        return m_41720_().maxDamage;
    }

    /** getDamageValue: the "Damage" tag entry. */
    public int m_41773_() {
        return tag == null ? 0 : Math.max(0, tag.m_128451_("Damage"));
    }

    /** setDamageValue */
    public void m_41721_(int damage) {
        m_41784_().m_128405_("Damage", Math.max(0, damage));
    }

    /**
     * hurtAndBreak: adds damage (each point may be skipped by Unbreaking, 1 in level+1 chance to
     * land); when the damage reaches the maximum the stack is used up and onBroken runs.
     */
    public <T extends LivingEntity> void m_41622_(int amount, T entity, Consumer<T> onBroken) {
        if (!m_41763_() || amount <= 0) {
            return;
        }
        if (entity instanceof net.minecraft.world.entity.player.Player player && player.m_150110_().f_35937_) {
            return;
        }
        int unbreaking = net.minecraft.world.item.enchantment.EnchantmentHelper.m_44843_(
                net.minecraft.world.item.enchantment.Enchantments.f_44986_, this);
        int applied = 0;
        for (int i = 0; i < amount; i++) {
            if (unbreaking <= 0 || entity.m_217043_().m_188503_(unbreaking + 1) == 0) {
                applied++;
            }
        }
        if (applied <= 0) {
            return;
        }
        int damage = m_41773_() + applied;
        m_41721_(damage);
        if (damage >= m_41776_()) {
            onBroken.accept(entity);
            m_41774_(1);
            if (tag != null) {
                tag.m_128473_("Damage");
            }
        }
    }

    /** hasTag */
    public boolean m_41782_() {
        return !m_41619_() && tag != null;
    }

    /** getTag */
    @Nullable
    public CompoundTag m_41783_() {
        return tag;
    }

    /** getOrCreateTag */
    public CompoundTag m_41784_() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    /** getHoverName: the name of the stack (its item's name for it). */
    public Component m_41786_() {
        return m_41720_().m_7626_(this);
    }

    /** hasFoil: enchanted stacks glint. */
    public boolean m_41790_() {
        return m_41720_().isFoil(this);
    }

    /** getUseAnimation */
    public UseAnim m_41780_() {
        return m_41720_().getUseAnimation(this);
    }

    /** isCorrectToolForDrops */
    public boolean m_41735_(BlockState state) {
        return m_41720_().isCorrectToolForDrops(state);
    }

    /** getDestroySpeed */
    public float m_41691_(BlockState state) {
        return m_41720_().getDestroySpeed(this, state);
    }

    /** isSameItemSameTags: same item and equal tags (counts may differ). */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        if (a.m_41619_() || b.m_41619_()) {
            return a.m_41619_() && b.m_41619_();
        }
        return a.item == b.item && Objects.equals(a.tag, b.tag);
    }

    /** matches: same item, count and tags (two empties match). */
    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a.m_41619_() && b.m_41619_()) {
            return true;
        }
        return !a.m_41619_() && !b.m_41619_() && a.m_41613_() == b.m_41613_() && m_150942_(a, b);
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
