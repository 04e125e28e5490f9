// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.player.Inventory, only what the mod calls.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * The player's inventory: 36 main slots (0-8 the hotbar), 4 armour slots (36-39, feet to head) and
 * the offhand (40), as one container.
 */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    /** items */
    public final List<ItemStack> f_35974_ = Arrays.asList(filled(INVENTORY_SIZE));
    /** armor */
    public final List<ItemStack> f_35975_ = Arrays.asList(filled(4));
    /** offhand */
    public final List<ItemStack> f_35976_ = Arrays.asList(filled(1));
    /** selected: the hotbar slot in the main hand. */
    public int f_35977_;
    /** player */
    public final Player f_35978_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    private static ItemStack[] filled(int size) {
        ItemStack[] stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.f_41583_);
        return stacks;
    }

    private List<List<ItemStack>> compartments() {
        return List.of(this.f_35974_, this.f_35975_, this.f_35976_);
    }

    /** getSelected: the main-hand stack. */
    public ItemStack m_36056_() {
        return this.f_35977_ >= 0 && this.f_35977_ < 9 ? this.f_35974_.get(this.f_35977_) : ItemStack.f_41583_;
    }

    /** add: puts as much of the stack as fits (the stack shrinks); true if any of it went in. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        int before = stack.m_41613_();
        ItemStack selected = this.m_36056_();
        if (!selected.m_41619_() && ItemStack.m_150942_(selected, stack)) {
            this.merge(selected, stack);
        }
        ItemStack offhand = this.f_35976_.get(0);
        if (!stack.m_41619_() && !offhand.m_41619_() && ItemStack.m_150942_(offhand, stack)) {
            this.merge(offhand, stack);
        }
        for (int i = 0; i < this.f_35974_.size() && !stack.m_41619_(); i++) {
            ItemStack held = this.f_35974_.get(i);
            if (!held.m_41619_() && ItemStack.m_150942_(held, stack)) {
                this.merge(held, stack);
            }
        }
        // Free main slots are filled front to back, hotbar first. Minecraft does the same but also
        // sets a short pop animation time on each stack it places, which is left out here.
        for (int i = 0; i < this.f_35974_.size() && !stack.m_41619_(); i++) {
            if (this.f_35974_.get(i).m_41619_()) {
                int moved = Math.min(stack.m_41613_(), stack.m_41741_());
                this.f_35974_.set(i, stack.m_255036_(moved));
                stack.m_41774_(moved);
            }
        }
        if (this.f_35978_.m_150110_().f_35937_ && !stack.m_41619_()) {
            stack.m_41764_(0);
        }
        return stack.m_41613_() < before;
    }

    private void merge(ItemStack into, ItemStack from) {
        int room = Math.min(into.m_41741_(), this.m_6893_()) - into.m_41613_();
        int moved = Math.min(room, from.m_41613_());
        if (moved > 0) {
            into.m_41769_(moved);
            from.m_41774_(moved);
        }
    }

    /** placeItemBackInInventory: what does not fit is dropped at the player's feet. */
    public void m_150079_(ItemStack stack) {
        this.m_36054_(stack);
        if (!stack.m_41619_()) {
            this.f_35978_.m_36176_(stack.m_41777_(), false);
            stack.m_41764_(0);
        }
    }

    /** dropAll: everything falls on the ground (on death). */
    public void m_36071_() {
        for (List<ItemStack> compartment : this.compartments()) {
            for (int i = 0; i < compartment.size(); i++) {
                ItemStack stack = compartment.get(i);
                if (!stack.m_41619_()) {
                    this.f_35978_.m_36176_(stack, true);
                    compartment.set(i, ItemStack.f_41583_);
                }
            }
        }
    }

    @Override
    public int m_6643_() {
        return this.f_35974_.size() + this.f_35975_.size() + this.f_35976_.size();
    }

    private List<ItemStack> compartmentOf(int index) {
        for (List<ItemStack> compartment : this.compartments()) {
            if (index < compartment.size()) {
                return compartment;
            }
            index -= compartment.size();
        }
        return null;
    }

    private int indexIn(int index) {
        for (List<ItemStack> compartment : this.compartments()) {
            if (index < compartment.size()) {
                return index;
            }
            index -= compartment.size();
        }
        return -1;
    }

    @Override
    public ItemStack m_8020_(int index) {
        List<ItemStack> compartment = this.compartmentOf(index);
        return compartment == null ? ItemStack.f_41583_ : compartment.get(this.indexIn(index));
    }

    @Override
    public ItemStack m_7407_(int index, int count) {
        List<ItemStack> compartment = this.compartmentOf(index);
        if (compartment == null) {
            return ItemStack.f_41583_;
        }
        int i = this.indexIn(index);
        ItemStack stack = compartment.get(i);
        if (stack.m_41619_() || count <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack taken = stack.m_41620_(count);
        if (stack.m_41619_()) {
            compartment.set(i, ItemStack.f_41583_);
        }
        return taken;
    }

    @Override
    public ItemStack m_8016_(int index) {
        List<ItemStack> compartment = this.compartmentOf(index);
        if (compartment == null) {
            return ItemStack.f_41583_;
        }
        int i = this.indexIn(index);
        ItemStack stack = compartment.get(i);
        compartment.set(i, ItemStack.f_41583_);
        return stack;
    }

    @Override
    public void m_6836_(int index, ItemStack stack) {
        List<ItemStack> compartment = this.compartmentOf(index);
        if (compartment != null) {
            compartment.set(this.indexIn(index), stack);
        }
    }

    /**
     * Does nothing here, whereas Minecraft's Inventory bumps a change counter on each call.
     */
    @Override
    public void m_6596_() {
    }

    /** clearContent */
    public void m_6211_() {
        for (List<ItemStack> compartment : this.compartments()) {
            for (int i = 0; i < compartment.size(); i++) {
                compartment.set(i, ItemStack.f_41583_);
            }
        }
    }

    /** save: every non-empty slot with its index. */
    public ListTag m_36026_(ListTag list) {
        for (int i = 0; i < this.m_6643_(); i++) {
            ItemStack stack = this.m_8020_(i);
            if (!stack.m_41619_()) {
                CompoundTag tag = stack.m_41739_(new CompoundTag());
                // The flat container index is written as an int. Minecraft writes a byte and
                // numbers armour from 100 and the offhand from 150, so saves in the two layouts
                // cannot be read by each other.
                tag.m_128405_("Slot", i);
                list.add(tag);
            }
        }
        return list;
    }

    /** load */
    public void m_36035_(ListTag list) {
        this.m_6211_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            this.m_6836_(tag.m_128451_("Slot"), ItemStack.m_41712_(tag));
        }
    }
}
