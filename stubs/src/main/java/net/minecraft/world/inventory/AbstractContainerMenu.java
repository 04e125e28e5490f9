// Stand-in for Minecraft 1.20.1: net.minecraft.world.inventory.AbstractContainerMenu, only what the mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A menu: slots over containers, data slots, the stack on the cursor, and the slot-click rules.
 * The server menu pushes its state to the client menu opened with it (see linkClientMenu).
 */
public abstract class AbstractContainerMenu {
    /** slots */
    public final List<Slot> f_38839_ = new ArrayList<>();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    @Nullable
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.f_41583_;
    @Nullable
    private AbstractContainerMenu clientMenu;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
    }

    /** For the host: the menu type (picks the screen). */
    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("This menu was made without a menu type");
        }
        return menuType;
    }

    /** addSlot */
    protected Slot m_38897_(Slot slot) {
        slot.index = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    /** addDataSlot */
    protected DataSlot m_38895_(DataSlot dataSlot) {
        dataSlots.add(dataSlot);
        return dataSlot;
    }

    /** For the host: the stack on the cursor. */
    public ItemStack getCarried() {
        return carried;
    }

    /** quickMoveStack: shift-click on a slot; returns what moved, EMPTY when nothing did. */
    public abstract ItemStack m_7648_(Player player, int index);

    /** stillValid: whether the menu may stay open for the player. */
    public abstract boolean m_6875_(Player player);

    /** removed: the menu closes; the cursor stack goes back to the player. */
    public void m_6877_(Player player) {
        if (!carried.m_41619_()) {
            ItemStack stack = carried;
            carried = ItemStack.f_41583_;
            if (player.m_6084_()) {
                player.m_150109_().m_150079_(stack);
            } else {
                player.m_36176_(stack, false);
            }
        }
    }

    /** clearContainer: gives every stack of the container back to the player (drops if dead). */
    protected void m_150411_(Player player, Container container) {
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8016_(i);
            if (stack.m_41619_()) {
                continue;
            }
            if (player.m_6084_()) {
                player.m_150109_().m_150079_(stack);
            } else {
                player.m_36176_(stack, false);
            }
        }
    }

    /** broadcastChanges: pushes slots, cursor and data slots to the linked client menu. */
    public void m_38946_() {
        if (clientMenu != null) {
            clientMenu.copyFrom(this);
        }
    }

    /** For the host (NetworkHooks.openScreen): the client menu opened for this server menu. */
    public void linkClientMenu(@Nullable AbstractContainerMenu menu) {
        this.clientMenu = menu;
    }

    /** For the host: makes this menu show the source menu's slot contents, cursor and data. */
    public void copyFrom(AbstractContainerMenu source) {
        int count = Math.min(f_38839_.size(), source.f_38839_.size());
        for (int i = 0; i < count; i++) {
            ItemStack theirs = source.f_38839_.get(i).m_7993_();
            Slot mine = f_38839_.get(i);
            if (!ItemStack.m_41728_(mine.m_7993_(), theirs)) {
                mine.m_5852_(theirs.m_41777_());
            }
        }
        carried = source.carried.m_41777_();
        int data = Math.min(dataSlots.size(), source.dataSlots.size());
        for (int i = 0; i < data; i++) {
            dataSlots.get(i).m_6422_(source.dataSlots.get(i).m_6501_());
        }
    }

    /**
     * moveItemStackTo: moves the stack into slots [start, end) (from the end if reverse), first
     * topping up equal stacks, then into the first empty slot that accepts it. The stack is
     * shrunk in place; true if anything moved.
     */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            int i = reverse ? end - 1 : start;
            while (!stack.m_41619_() && (reverse ? i >= start : i < end)) {
                Slot slot = f_38839_.get(i);
                ItemStack target = slot.m_7993_();
                if (!target.m_41619_() && ItemStack.m_150942_(stack, target)) {
                    int total = target.m_41613_() + stack.m_41613_();
                    int max = slot.getMaxStackSize(target);
                    if (total <= max) {
                        stack.m_41764_(0);
                        target.m_41764_(total);
                        slot.m_6654_();
                        moved = true;
                    } else if (target.m_41613_() < max) {
                        stack.m_41774_(max - target.m_41613_());
                        target.m_41764_(max);
                        slot.m_6654_();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.m_41619_()) {
            int i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = f_38839_.get(i);
                if (!slot.m_6657_() && slot.m_5857_(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.m_5852_(stack.m_41620_(Math.min(stack.m_41613_(), max)));
                    slot.m_6654_();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }

    /**
     * For the host: a click on a slot (slotId -999 = outside the window). PICKUP: button 0 left,
     * 1 right; QUICK_MOVE: shift-click; SWAP: button = hotbar index (0-8) or 40 (offhand);
     * THROW: button 0 one item, 1 the whole stack.
     */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        switch (clickType) {
            case PICKUP -> clickPickup(slotId, button, player);
            case QUICK_MOVE -> clickQuickMove(slotId, player);
            case SWAP -> clickSwap(slotId, button, player);
            case THROW -> clickThrow(slotId, button, player);
            default -> {
            }
        }
    }

    private void clickPickup(int slotId, int button, Player player) {
        if (slotId == -999) {
            if (!carried.m_41619_()) {
                player.m_36176_(button == 0 ? carried : carried.m_41620_(1), true);
                if (button == 0) {
                    carried = ItemStack.f_41583_;
                }
            }
            return;
        }
        if (slotId < 0 || slotId >= f_38839_.size()) {
            return;
        }
        Slot slot = f_38839_.get(slotId);
        ItemStack inSlot = slot.m_7993_();
        if (inSlot.m_41619_()) {
            if (!carried.m_41619_() && slot.m_5857_(carried)) {
                int amount = button == 0 ? carried.m_41613_() : 1;
                amount = Math.min(amount, slot.getMaxStackSize(carried));
                slot.m_5852_(carried.m_41620_(amount));
            }
        } else if (slot.mayPickup(player)) {
            if (carried.m_41619_()) {
                int amount = button == 0 ? inSlot.m_41613_() : (inSlot.m_41613_() + 1) / 2;
                ItemStack taken = slot.remove(Math.min(amount, inSlot.m_41741_()));
                carried = taken;
                slot.onTake(player, taken);
            } else if (slot.m_5857_(carried)) {
                if (ItemStack.m_150942_(inSlot, carried)) {
                    int room = slot.getMaxStackSize(carried) - inSlot.m_41613_();
                    int amount = Math.min(room, button == 0 ? carried.m_41613_() : 1);
                    if (amount > 0) {
                        inSlot.m_41769_(amount);
                        carried.m_41774_(amount);
                        slot.m_6654_();
                    }
                } else if (carried.m_41613_() <= slot.getMaxStackSize(carried)) {
                    ItemStack old = inSlot;
                    slot.m_5852_(carried);
                    carried = old;
                }
            } else if (ItemStack.m_150942_(inSlot, carried)) {
                // Output-only slot: take as much as the cursor can hold.
                if (inSlot.m_41613_() + carried.m_41613_() <= carried.m_41741_()) {
                    ItemStack taken = slot.remove(inSlot.m_41613_());
                    carried.m_41769_(taken.m_41613_());
                    slot.onTake(player, taken);
                }
            }
        }
        if (carried.m_41619_()) {
            carried = ItemStack.f_41583_;
        }
        slot.m_6654_();
    }

    private void clickQuickMove(int slotId, Player player) {
        if (slotId < 0 || slotId >= f_38839_.size()) {
            return;
        }
        Slot slot = f_38839_.get(slotId);
        if (!slot.mayPickup(player)) {
            return;
        }
        ItemStack moved = m_7648_(player, slotId);
        while (!moved.m_41619_() && slot.m_7993_().m_150930_(moved.m_41720_())) {
            moved = m_7648_(player, slotId);
        }
    }

    private void clickSwap(int slotId, int button, Player player) {
        if (slotId < 0 || slotId >= f_38839_.size() || !((button >= 0 && button < 9) || button == 40)) {
            return;
        }
        Inventory inventory = player.m_150109_();
        Slot slot = f_38839_.get(slotId);
        ItemStack fromInventory = inventory.m_8020_(button);
        ItemStack inSlot = slot.m_7993_();
        if (fromInventory.m_41619_() && inSlot.m_41619_()) {
            return;
        }
        if (fromInventory.m_41619_()) {
            if (slot.mayPickup(player)) {
                inventory.m_6836_(button, inSlot);
                slot.m_5852_(ItemStack.f_41583_);
                slot.onTake(player, inSlot);
            }
        } else if (inSlot.m_41619_()) {
            if (slot.m_5857_(fromInventory)) {
                int max = slot.getMaxStackSize(fromInventory);
                if (fromInventory.m_41613_() > max) {
                    slot.m_5852_(fromInventory.m_41620_(max));
                } else {
                    inventory.m_6836_(button, ItemStack.f_41583_);
                    slot.m_5852_(fromInventory);
                }
            }
        } else if (slot.mayPickup(player) && slot.m_5857_(fromInventory)
                && fromInventory.m_41613_() <= slot.getMaxStackSize(fromInventory)) {
            slot.m_5852_(fromInventory);
            inventory.m_6836_(button, inSlot);
            slot.onTake(player, inSlot);
        }
    }

    private void clickThrow(int slotId, int button, Player player) {
        if (!carried.m_41619_() || slotId < 0 || slotId >= f_38839_.size()) {
            return;
        }
        Slot slot = f_38839_.get(slotId);
        if (!slot.m_6657_() || !slot.mayPickup(player)) {
            return;
        }
        ItemStack thrown = slot.remove(button == 0 ? 1 : slot.m_7993_().m_41613_());
        slot.onTake(player, thrown);
        player.m_36176_(thrown, true);
    }
}
