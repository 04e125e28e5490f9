/*
 * A slotless menu that carries a villager's entity id and up to eight recruit group options, for
 * hiring that villager into a group. Options arrive as varint id, name of at most 32 characters
 * and panel ordinal; invalid entries are read but dropped. The menu stays valid only while the
 * villager is alive and near the player.
 */
package com.nortavex.menu;

import com.nortavex.group.RecruitGroupSavedData;
import com.nortavex.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class HireVillagerMenu extends AbstractContainerMenu {
    private final int villagerId;
    private final List<GroupOption> groups;

    public record GroupOption(int id, String name, int panelOrdinal) {
        public boolean compatibleWith(boolean combat) {
            // A LEGACY panel takes either kind. Otherwise combat recruits need ATTACK and others
            // need WORKER. Ordinals are compared, so both ends must share the enum's order.
            if (panelOrdinal == RecruitGroupSavedData.GroupPanel.LEGACY.ordinal()) {
                return true;
            }
            return combat
                    ? panelOrdinal == RecruitGroupSavedData.GroupPanel.ATTACK.ordinal()
                    : panelOrdinal == RecruitGroupSavedData.GroupPanel.WORKER.ordinal();
        }
    }

    public HireVillagerMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
        this(containerId, inventory, buffer.m_130242_(), readGroups(buffer));
    }

    public HireVillagerMenu(int containerId, Inventory inventory, int villagerId) {
        this(containerId, inventory, villagerId, List.of());
    }

    public HireVillagerMenu(int containerId, Inventory inventory, int villagerId, List<GroupOption> groups) {
        super(ModMenus.HIRE_VILLAGER.get(), containerId);
        this.villagerId = villagerId;
        // List.copyOf gives an unmodifiable list and throws on null elements.
        this.groups = List.copyOf(groups);
    }

    public int getVillagerId() {
        return villagerId;
    }

    public List<GroupOption> getGroups() {
        return groups;
    }

    private static List<GroupOption> readGroups(FriendlyByteBuf buffer) {
        // The count is clamped to 0 through 8. Each entry is fully read before filtering so the
        // buffer stays aligned, and entries with an id of 0 or less or a blank name are skipped.
        int count = Math.max(0, Math.min(buffer.m_130242_(), 8));
        List<GroupOption> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int id = buffer.m_130242_();
            String name = buffer.m_130136_(32);
            int panelOrdinal = buffer.m_130242_();
            if (id > 0 && !name.isBlank()) {
                result.add(new GroupOption(id, name, panelOrdinal));
            }
        }
        return List.copyOf(result);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // There are no slots, so shift-clicking never moves anything.
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        Entity entity = player.m_9236_().m_6815_(this.villagerId);
        // The entity is looked up by id in the player's level each time. Validity needs a Villager
        // for which m_6084_ is true and whose m_20280_ value is at most 64.
        return entity instanceof Villager villager && villager.m_6084_() && player.m_20280_(villager) <= 64.0;
    }
}
