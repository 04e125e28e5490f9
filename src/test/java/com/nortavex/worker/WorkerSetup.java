package com.nortavex.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.nortavex.entity.RecruitEntity;
import com.nortavex.workarea.WorkAreaSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import standin.ClientHost;
import standin.Host;

/**
 * The player's side of a worker job: hire a villager into a profession, place a work area and a
 * Storage Area from the R menu, set them up on their marker screens, hand items over, order Work.
 */
final class WorkerSetup {
    /** Where the R menu places the job's area (the player looks down at it facing south). */
    static final BlockPos AREA_TARGET = new BlockPos(0, 63, 4);
    /** The Storage Area's target; the area spans x -3..0, z -8..-4. */
    static final BlockPos STORAGE_TARGET = new BlockPos(0, 63, -8);
    static final BlockPos CHEST = new BlockPos(-1, 64, -6);

    private final Host host;

    WorkerSetup(Host host) {
        this.host = host;
    }

    /** Right-clicks a new unemployed villager and hires it into the profession (by its label). */
    RecruitEntity hire(String profession) {
        Villager villager = EntityType.f_20492_.m_20615_(host.level());
        villager.m_7678_(2.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        host.level().m_7967_(villager);
        host.player().m_150109_().m_36054_(new ItemStack(Items.f_42616_, 10));
        host.player().m_6021_(1.0D, 64.0D, 0.5D);
        host.tick();
        host.interact(villager);
        host.tick();
        // The selector shows the last profession chosen (it persists between hires).
        host.clickWidget(host.minecraft().f_91080_.children().stream()
                .map(widget -> widget.m_6035_().getString())
                .filter(label -> label.endsWith("  ▼") && !label.startsWith("Group:")).findFirst().orElseThrow());
        host.clickWidget(profession);
        host.clickWidget("Hire");
        host.tick();
        List<RecruitEntity> hired = host.level().m_45976_(RecruitEntity.class, new AABB(1, 60, -1, 4, 70, 2));
        assertEquals(1, hired.size(), () -> "hired: " + host.messages());
        return hired.get(0);
    }

    /** Stands on the block, looks straight down facing south, holds R and clicks the place button. */
    void deploy(String button, BlockPos target) {
        host.player().m_7678_(target.m_123341_() + 0.5D, target.m_123342_() + 1.0D, target.m_123343_() + 0.5D, 0.0F, 90.0F);
        host.tick();
        host.pressKey("key.nortavex.group_management");
        host.tick(2);
        host.clickWidget("Worker");
        host.tick();
        host.clickWidget(button);
        host.tick();
        host.releaseKey("key.nortavex.group_management");
        host.tick();
    }

    /** The job's area from the R menu, and a Storage Area with a chest that lets this profession in. */
    WorkAreaSavedData.WorkArea deployWithStorage(String button, String storageLabel, ItemStack... chestItems) {
        return deployWithStorage(button, AREA_TARGET, storageLabel, chestItems);
    }

    WorkAreaSavedData.WorkArea deployWithStorage(String button, BlockPos target, String storageLabel, ItemStack... chestItems) {
        deploy(button, target);
        deploy("Place Storage", STORAGE_TARGET);
        openManager(CHEST);
        host.clickWidget(storageLabel);
        host.closeScreen();
        chest(CHEST, chestItems);
        return areas().get(0);
    }

    List<WorkAreaSavedData.WorkArea> areas() {
        return WorkAreaSavedData.get(host.server()).getAreas(host.player().m_20148_(), "minecraft:overworld");
    }

    /** Shift + right-clicks the nearest work-area marker (opens its manager screen). */
    void openManager(BlockPos near) {
        Entity marker = host.level().m_6249_(null, new AABB(near).m_82400_(8.0D),
                e -> e.getClass().getSimpleName().endsWith("MarkerEntity")).stream()
                .min((a, b) -> Double.compare(a.m_20238_(net.minecraft.world.phys.Vec3.m_82512_(near)), b.m_20238_(net.minecraft.world.phys.Vec3.m_82512_(near))))
                .orElseThrow();
        host.player().m_6021_(marker.m_20185_() + 1.5D, marker.m_20186_(), marker.m_20189_());
        host.tick();
        host.interact(marker, true);
        host.tick();
    }

    /** Clicks through a manager screen: each label in turn, a tick between (the screen follows the server). */
    void click(String... labels) {
        for (String label : labels) {
            host.clickWidget(label);
            host.tick();
        }
    }

    /** Clicks the widget labelled {@code label} that comes right before the one labelled {@code next}. */
    void clickBefore(String label, String next) {
        List<? extends net.minecraft.client.gui.components.AbstractWidget> widgets = host.minecraft().f_91080_.children();
        for (int i = 1; i < widgets.size(); i++) {
            if (widgets.get(i).m_6035_().getString().equals(next) && widgets.get(i - 1).m_6035_().getString().equals(label)) {
                net.minecraft.client.gui.components.AbstractWidget widget = widgets.get(i - 1);
                ClientHost.clickAt(widget.m_252754_() + widget.m_5711_() / 2.0D, widget.m_252907_() + widget.m_93694_() / 2.0D, 0);
                host.tick();
                return;
            }
        }
        throw new IllegalArgumentException("No '" + label + "' before '" + next + "'");
    }

    /** Right-clicks the recruit and presses an order button on its screen. */
    void order(RecruitEntity recruit, String order) {
        host.player().m_6021_(recruit.m_20185_() + 1.5D, recruit.m_20186_(), recruit.m_20189_());
        host.tick();
        host.interact(recruit);
        host.tick();
        host.clickWidget(order);
        host.tick();
        host.closeScreen();
        host.tick();
    }

    /**
     * Opens the recruit's inventory, puts the tool in its main-hand slot (picked up and dropped
     * there), and shift-clicks the stacks from the player's inventory into its storage.
     */
    void hand(RecruitEntity recruit, ItemStack tool, ItemStack... stacks) {
        host.player().m_6021_(recruit.m_20185_() + 1.5D, recruit.m_20186_(), recruit.m_20189_());
        host.tick();
        host.interact(recruit);
        host.tick();
        int playerStart = recruit.getStorage().getSlots() + 6;
        if (tool != null) {
            host.player().m_150109_().m_6836_(35, tool);
            ClientHost.clickSlot(playerStart + 26, false);
            ClientHost.clickSlot(recruit.getStorage().getSlots() + 4, false);
        }
        for (int i = 0; i < stacks.length; i++) {
            host.player().m_150109_().m_6836_(9 + i, stacks[i]);
            ClientHost.clickSlot(playerStart + i, true);
        }
        host.closeScreen();
        host.tick();
    }

    /** Full stacks of an item, and one stack short by {@code room}. */
    static ItemStack[] stacks(Item item, int count, int room) {
        ItemStack[] stacks = new ItemStack[count];
        for (int i = 0; i < count; i++) {
            stacks[i] = new ItemStack(item, i == count - 1 ? 64 - room : 64);
        }
        return stacks;
    }

    Container chest(BlockPos pos, ItemStack... items) {
        host.level().m_7731_(pos, Blocks.f_50087_.m_49966_(), 3);
        Container chest = (Container) host.level().m_7702_(pos);
        for (int i = 0; i < items.length; i++) {
            chest.m_6836_(i, items[i]);
        }
        return chest;
    }

    Container chest() {
        return (Container) host.level().m_7702_(CHEST);
    }

    static int total(Container container) {
        int n = 0;
        for (int i = 0; i < container.m_6643_(); i++) n += container.m_8020_(i).m_41613_();
        return n;
    }

    static int count(Container container, Item item) {
        int n = 0;
        for (int i = 0; i < container.m_6643_(); i++) {
            if (container.m_8020_(i).m_150930_(item)) n += container.m_8020_(i).m_41613_();
        }
        return n;
    }

    /** What the recruit carries of an item (its worker inventory and both hands). */
    static int carried(RecruitEntity recruit, Item item) {
        int n = recruit.m_21205_().m_150930_(item) ? recruit.m_21205_().m_41613_() : 0;
        n += recruit.m_21206_().m_150930_(item) ? recruit.m_21206_().m_41613_() : 0;
        for (int i = 0; i < recruit.getStorage().getSlots(); i++) {
            if (recruit.getStorage().getStackInSlot(i).m_150930_(item)) n += recruit.getStorage().getStackInSlot(i).m_41613_();
        }
        return n;
    }

    /**
     * Ticks until the client's view of the recruit carries the line as its head chat (the text its
     * renderer draws in the bubble), at most maxTicks; whether it did.
     */
    boolean saysWithin(RecruitEntity recruit, String line, int maxTicks) {
        for (int i = 0; i < maxTicks; i++) {
            host.tick();
            if (host.clientLevel().m_6815_(recruit.m_19879_()) instanceof RecruitEntity seen
                    && seen.hasVisibleHeadChat() && seen.getHeadChatText().equals(line)) {
                return true;
            }
        }
        return false;
    }

    /** Ticks until the condition holds, at most maxTicks; whether it did. */
    boolean tickUntil(java.util.function.BooleanSupplier done, int maxTicks) {
        for (int i = 0; i < maxTicks; i += 10) {
            if (done.getAsBoolean()) {
                return true;
            }
            host.tick(10);
        }
        return done.getAsBoolean();
    }
}
