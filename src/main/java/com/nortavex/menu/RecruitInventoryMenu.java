/*
 * Builds the container menu for a recruit's inventory. It lays out the recruit's storage grid, six
 * equipment slots, the player inventory and two extra player hand slots, in that fixed order,
 * which the shift-click index ranges depend on. On the client the menu is rebuilt from a buffer
 * that names the recruit entity and a capped list of groups. Equipment slots do not hold their own
 * items: a small container adapter reads and writes the recruit's worn gear directly, so changes
 * made in the menu reach the entity at once.
 */
package com.nortavex.menu;

import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

public class RecruitInventoryMenu extends AbstractContainerMenu {
    public static final int VFH_PROTECTED_PATCH_REVISION = 86;

    /**
     * A selectable group; id 0 is the built-in "Unassigned" entry, and decoded groups with a
     * non-positive id are dropped.
     */
    public record GroupOption(int id, String name) {
    }

    private final RecruitEntity recruit;
    private final Container equipmentContainer;
    private final List<GroupOption> availableGroups;

    /**
     * Client-side entry point: the buffer must carry the recruit's entity id, then a group count,
     * then an id and name per group, in that order.
     */
    public RecruitInventoryMenu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        this(containerId, playerInventory, decodePayload(playerInventory.f_35978_, buffer));
    }

    private RecruitInventoryMenu(int containerId, Inventory playerInventory, MenuPayload payload) {
        this(containerId, playerInventory, payload.recruit(), payload.groups());
    }

    /**
     * Used when no group list is known, so the menu offers only "Unassigned".
     */
    public RecruitInventoryMenu(int containerId, Inventory playerInventory, RecruitEntity recruit) {
        this(containerId, playerInventory, recruit, List.of(new GroupOption(0, "Unassigned")));
    }

    public RecruitInventoryMenu(int containerId, Inventory playerInventory, RecruitEntity recruit,
                                List<GroupOption> availableGroups) {
        super(ModMenus.RECRUIT_INVENTORY.get(), containerId);
        this.recruit = recruit;
        this.equipmentContainer = new RecruitEquipmentContainer(recruit);
        this.availableGroups = List.copyOf(availableGroups);

        int storageColumns = recruit.getWorkerInventoryColumns();
        int storageRows = recruit.getWorkerInventoryRows();
        // Storage slots are added first, so storage indices in the menu match the recruit's
        // storage indices; e.g. with 4 columns, col 2 of row 1 is index 6 at x 153, y 44.
        for (int row = 0; row < storageRows; row++) {
            for (int col = 0; col < storageColumns; col++) {
                int index = col + row * storageColumns;
                this.m_38897_(new SlotItemHandler(recruit.getStorage(), index, 117 + col * 18, 26 + row * 18));
            }
        }

        // Equipment occupies menu indices directly after storage, in the same head-to-offhand
        // order as the container's slot map.
        this.m_38897_(new EquipmentSlotSlot(equipmentContainer, 0, 8, 26, EquipmentSlot.HEAD));
        this.m_38897_(new EquipmentSlotSlot(equipmentContainer, 1, 8, 44, EquipmentSlot.CHEST));
        this.m_38897_(new EquipmentSlotSlot(equipmentContainer, 2, 8, 62, EquipmentSlot.LEGS));
        this.m_38897_(new EquipmentSlotSlot(equipmentContainer, 3, 8, 80, EquipmentSlot.FEET));
        this.m_38897_(new RecruitHandSlot(equipmentContainer, 4, 27, 99, recruit, EquipmentSlot.MAINHAND));
        this.m_38897_(new RecruitHandSlot(equipmentContainer, 5, 45, 99, recruit, EquipmentSlot.OFFHAND));

        // The courier layout pushes the player inventory 12 pixels lower.
        int playerInvY = recruit.getRecruitProfession() == RecruitProfession.COURIER ? 152 : 140;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9 to 35 form the three main rows; the hotbar follows at
                // indices 0 to 8, 58 pixels below the first row.
                this.m_38897_(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, playerInvY + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(playerInventory, col, 8 + col * 18, playerInvY + 58));
        }

        // Extra player slots for the selected hotbar item and the offhand, shown beside the menu.
        int handSlotY = recruit.getRecruitProfession() == RecruitProfession.COURIER ? 190 : 178;
        // The first slot's inventory index is read once here, so it stays bound to that index for
        // the menu's lifetime.
        this.m_38897_(new Slot(playerInventory, playerInventory.f_35977_, -20, handSlotY));
        this.m_38897_(new Slot(playerInventory, 40, -20, handSlotY + 20));
    }

    private record MenuPayload(RecruitEntity recruit, List<GroupOption> groups) {
    }

    private static MenuPayload decodePayload(Player player, FriendlyByteBuf buffer) {
        RecruitEntity recruit = findRecruit(player, buffer.m_130242_());
        // Clamps the group count to 0 through 32, so a negative count reads no groups and a larger
        // one reads only 32 entries.
        int groupCount = Math.max(0, Math.min(buffer.m_130242_(), 32));
        List<GroupOption> groups = new ArrayList<>();
        groups.add(new GroupOption(0, "Unassigned"));
        for (int i = 0; i < groupCount; i++) {
            int id = buffer.m_130242_();
            // Names longer than 32 characters are rejected by the read call rather than truncated.
            String name = buffer.m_130136_(32);
            if (id > 0) {
                groups.add(new GroupOption(id, name));
            }
        }
        return new MenuPayload(recruit, List.copyOf(groups));
    }

    /**
     * Throws instead of returning null, so menu creation fails when the id does not resolve to a
     * loaded recruit.
     */
    private static RecruitEntity findRecruit(Player player, int id) {
        Entity entity = player.m_9236_().m_6815_(id);
        if (entity instanceof RecruitEntity recruit) {
            return recruit;
        }
        throw new IllegalStateException("Recruit entity " + id + " not found on client");
    }

    public RecruitEntity getRecruit() {
        return recruit;
    }

    public List<GroupOption> getAvailableGroups() {
        return availableGroups;
    }

    @Override
    public boolean m_6875_(Player player) {
        // All three checks must pass: the recruit is alive, owned by this player and within the
        // 64.0 distance bound.
        return recruit.m_6084_()
                && recruit.isOwnedBy(player)
                && player.m_20280_(recruit) <= 64.0;
    }

    /**
     * Shift-click routing: armor goes to its empty matching armor slot first; player items otherwise go to
     * recruit storage, recruit storage and equipment go to the player inventory (excluding the two extra
     * hand slots at the end).
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        ItemStack result = ItemStack.f_41583_;
        if (index < 0 || index >= this.f_38839_.size()) {
            return result;
        }

        Slot slot = this.f_38839_.get(index);
        if (slot == null || !slot.m_6657_()) {
            return result;
        }

        ItemStack stack = slot.m_7993_();
        // The copy is taken before merging because the merge shrinks the live stack; the copy is
        // what the caller gets back.
        result = stack.m_41777_();

        // These ranges assume the storage slot count equals columns times rows from the
        // constructor; e.g. 9 storage slots gives storage 0 to 8, equipment 9 to 14 and player
        // slots from 15.
        int recruitStorageStart = 0;
        int recruitStorageEnd = recruit.getStorage().getSlots();
        int recruitEquipmentStart = recruitStorageEnd;
        int recruitEquipmentEnd = recruitEquipmentStart + 6;
        int playerStart = recruitEquipmentEnd;

        boolean moved;
        if (index >= playerStart) {
            int armorSlot = recruitArmorMenuSlot(stack);
            // Armor is diverted to its slot only when that slot is empty, since each equipment
            // slot holds one item; otherwise it falls through to the normal target.
            if (armorSlot >= 0 && !this.f_38839_.get(armorSlot).m_6657_()) {
                moved = this.m_38903_(stack, armorSlot, armorSlot + 1, false);
            } else {
                moved = this.m_38903_(stack, recruitStorageStart, recruitStorageEnd, false);
            }
        } else if (index < recruitStorageEnd) {
            int armorSlot = recruitArmorMenuSlot(stack);
            if (armorSlot >= 0 && !this.f_38839_.get(armorSlot).m_6657_()) {
                moved = this.m_38903_(stack, armorSlot, armorSlot + 1, false);
            } else {
                // The last two menu slots, the extra hand slots, are excluded from the target
                // range, and the true flag fills from the end of the range.
                moved = this.m_38903_(stack, playerStart, this.f_38839_.size() - 2, true);
            }
        } else if (index < recruitEquipmentEnd) {
            moved = this.m_38903_(stack, playerStart, this.f_38839_.size() - 2, true);
        } else {
            moved = false;
        }

        if (!moved) {
            return ItemStack.f_41583_;
        }

        // A fully moved stack empties the source slot; a partly moved one keeps the remainder and
        // only signals the change.
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return result;
    }

    /**
     * Maps an armor item to its menu index; with 9 storage slots a chest piece gives 10. Non-armor
     * and armor for other equipment slots give -1.
     */
    private int recruitArmorMenuSlot(ItemStack stack) {
        if (stack.m_41720_() instanceof ArmorItem armor) {
            int base = recruit.getStorage().getSlots();
            return switch (armor.m_40402_()) {
                case HEAD -> base;
                case CHEST -> base + 1;
                case LEGS -> base + 2;
                case FEET -> base + 3;
                default -> -1;
            };
        }
        return -1;
    }

    /**
     * Accepts only armor made for the one equipment slot it represents, one item at a time.
     */
    private static final class EquipmentSlotSlot extends Slot {
        private final EquipmentSlot equipmentSlot;

        private EquipmentSlotSlot(Container container, int index, int x, int y, EquipmentSlot equipmentSlot) {
            super(container, index, x, y);
            this.equipmentSlot = equipmentSlot;
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            return stack.m_41720_() instanceof ArmorItem armor && armor.m_40402_() == equipmentSlot;
        }

        @Override
        public int m_6641_() {
            return 1;
        }
    }

    /**
     * Defers the accept rule to the recruit, so which combat items fit each hand is decided by the
     * entity.
     */
    private static final class RecruitHandSlot extends Slot {
        private final RecruitEntity recruit;
        private final EquipmentSlot equipmentSlot;

        private RecruitHandSlot(Container container, int index, int x, int y, RecruitEntity recruit,
                                EquipmentSlot equipmentSlot) {
            super(container, index, x, y);
            this.recruit = recruit;
            this.equipmentSlot = equipmentSlot;
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            return recruit.mayEquipCombatItem(equipmentSlot, stack);
        }

        @Override
        public int m_6641_() {
            return 1;
        }
    }

    /**
     * Backs the six equipment slots with the recruit's own equipment instead of the container's
     * internal storage; the map's order must match the slot indices used in the menu.
     */
    private static final class RecruitEquipmentContainer extends SimpleContainer {
        private final RecruitEntity recruit;
        private static final EquipmentSlot[] MAP = {
                EquipmentSlot.HEAD,
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.FEET,
                EquipmentSlot.MAINHAND,
                EquipmentSlot.OFFHAND
        };

        private RecruitEquipmentContainer(RecruitEntity recruit) {
            super(6);
            this.recruit = recruit;
        }

        @Override
        public ItemStack m_8020_(int index) {
            return recruit.m_6844_(MAP[index]);
        }

        @Override
        public void m_6836_(int index, ItemStack stack) {
            recruit.m_8061_(MAP[index], stack);
            // After a change to either hand (indices 4 and 5), and only when the level's f_46443_
            // flag is false, the recruit re-applies its combat equipment restrictions.
            if (!recruit.m_9236_().f_46443_ && (index == 4 || index == 5)) {
                recruit.enforceCombatEquipmentRestrictions();
            }
            this.m_6596_();
        }

        @Override
        public ItemStack m_7407_(int index, int count) {
            ItemStack current = this.m_8020_(index);
            if (current.m_41619_()) {
                return ItemStack.f_41583_;
            }
            // Splits from the live stack, then writes it back through the setter so the recruit
            // and the hand restrictions see the reduced stack.
            ItemStack removed = current.m_41620_(count);
            this.m_6836_(index, current);
            return removed;
        }

        @Override
        public ItemStack m_8016_(int index) {
            // Returns the stack as it was and clears the equipment slot through the same setter.
            ItemStack current = this.m_8020_(index);
            this.m_6836_(index, ItemStack.f_41583_);
            return current;
        }
    }
}
