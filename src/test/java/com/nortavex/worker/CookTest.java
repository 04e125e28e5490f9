/*
 * Drives a hired Cook through its Kitchen. hireCookWithKitchen hires the Cook, places a Kitchen,
 * assigns the Cook on the manager screen with any extra options clicked, and reads the area again;
 * furnace() sets a furnace at the Kitchen's min corner and villager() spawns villagers. Each test
 * stocks a chest, orders Work and ticks until an outcome appears or a tick limit runs out. The
 * tests cover smelting into the Kitchen chest, baking and serving visiting villagers under Feed
 * Villager, splitting raw food over two furnaces, fetching from Storage when the Kitchen has no
 * stock, and the message for a full bag.
 */
package com.nortavex.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortavex.HostTestBase;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.workarea.WorkAreaSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;

import org.junit.jupiter.api.Test;

/** W15: a hired Cook smelts in its Kitchen and feeds the villagers that come to it. */
class CookTest extends HostTestBase {
    private WorkerSetup setup;
    private RecruitEntity cook;
    /**
     * Set by hireCookWithKitchen; every helper below places blocks relative to its corners, so
     * that method must run first.
     */
    private WorkAreaSavedData.WorkArea kitchen;

    /** Hires a Cook, places a Kitchen from the R menu and assigns it (clicking any options too). */
    private void hireCookWithKitchen(String... options) {
        setup = new WorkerSetup(host);
        cook = setup.hire("Cook");
        setup.deploy("Place Kitchen", WorkerSetup.AREA_TARGET);
        kitchen = setup.areas().get(0);
        setup.openManager(new BlockPos(kitchen.centerX(), 64, kitchen.centerZ()));
        setup.click("Assign Worker", "Cook (Cook)");
        setup.click(options);
        host.closeScreen();
        // Fetched again after the clicks so the tests see the area after assignment and options;
        // the first fetch only located the centre for the manager screen.
        kitchen = setup.areas().get(0);
    }

    private BlockPos furnace() {
        BlockPos pos = new BlockPos(kitchen.minX(), 64, kitchen.minZ());
        // Block update flag 3 notifies neighbours and clients, so the block entity is ready for
        // the Cook to find.
        host.level().m_7731_(pos, Blocks.f_50094_.m_49966_(), 3);
        return pos;
    }

    private Villager villager(double x, double z) {
        // A plain villager is created and then added to the level; it takes part only once it has
        // been added.
        Villager villager = EntityType.f_20492_.m_20615_(host.level());
        villager.m_7678_(x, 64.0D, z, 0.0F, 0.0F);
        host.level().m_7967_(villager);
        return villager;
    }

    @Test
    void cookSmeltsKitchenRawFoodAndStoresTheCookedFood() {
        hireCookWithKitchen();
        assertTrue(kitchen.allowsWorker(cook.m_20148_()));
        BlockPos furnace = furnace();
        // The chest sits at max X, min Z, opposite the furnace on the same row, holding one beef
        // and one coal.
        Container chest = setup.chest(new BlockPos(kitchen.maxX(), 64, kitchen.minZ()),
                new ItemStack(Items.f_42579_, 1), new ItemStack(Items.f_42413_, 1));

        setup.order(cook, "Work");
        // At most 700 ticks for walking, loading, smelting and storing exactly one cooked result.
        assertTrue(setup.tickUntil(() -> WorkerSetup.count(chest, Items.f_42580_) == 1, 700));
        assertEquals(0, WorkerSetup.count(chest, Items.f_42579_));
        assertEquals(0, WorkerSetup.count(chest, Items.f_42413_), "the coal went into the furnace");
        Container oven = (Container) host.level().m_7702_(furnace);
        // Input slot 0 and result slot 2 are both empty, so the Cook took the output back out of
        // the furnace.
        assertTrue(oven.m_8020_(0).m_41619_() && oven.m_8020_(2).m_41619_());
        // The result is in the chest, not left in the Cook's bag.
        assertEquals(0, WorkerSetup.carried(cook, Items.f_42580_));
    }

    @Test
    void cookBakesKitchenWheatAndFeedsAVisitingVillager() {
        hireCookWithKitchen("Feed Villager");
        // Nine wheat in the Kitchen chest, which the Cook must bake before it can serve anything.
        Container chest = setup.chest(new BlockPos(kitchen.maxX(), 64, kitchen.minZ()), new ItemStack(Items.f_42405_, 9));
        Villager villager = villager(8.5D, 12.5D);
        // Spawned mirrored at x -8.5 and given three loaves at once, so it counts as already fed.
        Villager fed = villager(-8.5D, 12.5D);
        fed.m_35311_().m_19173_(new ItemStack(Items.f_42406_, 3));

        setup.order(cook, "Work");
        // Waits up to 500 ticks for the villager's breeding-food check to pass.
        assertTrue(setup.tickUntil(villager::m_35506_, 500), "the villager got its breeding food");
        // Nine wheat made three loaves, all of which the villager got: 12 food points.
        assertEquals(3, WorkerSetup.count(villager.m_35311_(), Items.f_42406_));
        // Chest is empty of both wheat and loaves: everything went to the one villager.
        assertEquals(0, WorkerSetup.count(chest, Items.f_42405_) + WorkerSetup.count(chest, Items.f_42406_));
        // The villager must end within the Kitchen bounds grown by one block, showing it walked
        // over to be served.
        assertTrue(kitchen.renderBounds().m_82400_(1.0D).m_82390_(villager.m_20182_()), "it came to the Kitchen: " + villager.m_20182_());
        // The villager that already had its food was left where it was.
        assertEquals(3, WorkerSetup.count(fed.m_35311_(), Items.f_42406_));
        // A two-block margin still leaves the fed villager out, so it was never drawn to the
        // Kitchen.
        assertFalse(kitchen.renderBounds().m_82400_(2.0D).m_82390_(fed.m_20182_()));
        // The Cook (a villager too) never feeds itself.
        assertEquals(0, WorkerSetup.count(cook.m_35311_(), Items.f_42406_));
    }

    @Test
    void withoutFeedVillagerNoHungryVillagerIsInvitedOrServed() {
        hireCookWithKitchen();
        Container chest = setup.chest(new BlockPos(kitchen.maxX(), 64, kitchen.minZ()), new ItemStack(Items.f_42406_, 6));
        Villager hungry = villager(8.5D, 12.5D);
        setup.order(cook, "Work");
        host.tick(100);
        // After 100 ticks the hungry villager still has no entry for this memory type, so no
        // invitation was made.
        assertFalse(hungry.m_6274_().m_21874_(MemoryModuleType.f_26370_));
        // Six loaves untouched; the food was there, only the option was off.
        assertEquals(6, WorkerSetup.count(chest, Items.f_42406_), "the option is off: nobody is served");
    }

    @Test
    void rawFoodIsSharedOverTheFurnacesAndPotatoesAreKeptForVillagers() {
        hireCookWithKitchen("Feed Villager");
        BlockPos first = furnace();
        // The second furnace is at min X, max Z, so the two sit at opposite ends of one Kitchen
        // edge.
        BlockPos second = new BlockPos(kitchen.minX(), 64, kitchen.maxZ());
        host.level().m_7731_(second, Blocks.f_50094_.m_49966_(), 3);
        // Four raw beef, five potatoes and two coal, one coal for each furnace.
        Container chest = setup.chest(new BlockPos(kitchen.maxX(), 64, kitchen.minZ()), new ItemStack(Items.f_42579_, 4),
                new ItemStack(Items.f_42620_, 5), new ItemStack(Items.f_42413_, 2));
        AbstractFurnaceBlockEntity a = (AbstractFurnaceBlockEntity) host.level().m_7702_(first);
        AbstractFurnaceBlockEntity b = (AbstractFurnaceBlockEntity) host.level().m_7702_(second);

        setup.order(cook, "Work");
        // Both furnaces must be burning within 300 ticks, proving each got fuel.
        assertTrue(setup.tickUntil(() -> a.isLit() && b.isLit(), 300), "both furnaces lit, a coal each");
        // Input plus result over both furnaces is four, so all the beef was loaded and none is
        // still carried.
        assertEquals(4, a.m_8020_(0).m_41613_() + b.m_8020_(0).m_41613_() + a.m_8020_(2).m_41613_() + b.m_8020_(2).m_41613_());
        // Furnace a holds two in input or result, so b holds the other two: an even 2 and 2 split.
        assertEquals(2, a.m_8020_(0).m_41613_() + a.m_8020_(2).m_41613_(), "two beef each");
        // Five potatoes are less than the twelve food points a villager needs: none is cooked.
        assertEquals(5, WorkerSetup.count(chest, Items.f_42620_));
    }

    @Test
    void withoutKitchenStockTheCookFetchesFromStorageAndNeverBurnsSaplings() {
        hireCookWithKitchen();
        furnace();
        // With no Kitchen stock, a Storage Area is placed and opened to the Cook by clicking its
        // name on the chest manager.
        setup.deploy("Place Storage", WorkerSetup.STORAGE_TARGET);
        setup.openManager(WorkerSetup.CHEST);
        setup.click("Cook");
        host.closeScreen();
        // Storage holds eight saplings, one beef and one coal; only the coal may be burned.
        Container storage = setup.chest(WorkerSetup.CHEST, new ItemStack(Items.f_42799_, 8), new ItemStack(Items.f_42579_, 1),
                new ItemStack(Items.f_42413_, 1));

        setup.order(cook, "Work");
        // The Kitchen has no chest: the cooked beef goes back to Storage.
        assertTrue(setup.tickUntil(() -> WorkerSetup.count(storage, Items.f_42580_) == 1, 800));
        assertEquals(8, WorkerSetup.count(storage, Items.f_42799_), "saplings are no Cook fuel");
        // The coal is neither in Storage nor in the bag, so it was burned in the furnace.
        assertEquals(0, WorkerSetup.count(storage, Items.f_42413_) + WorkerSetup.carried(cook, Items.f_42413_));
        assertEquals(0, WorkerSetup.carried(cook, Items.f_42799_));
    }

    @Test
    void cookWithABagFullOfFoodAndNowhereToPutItSaysStorageIsFull() {
        hireCookWithKitchen();
        furnace();
        // Nothing in hand and a stack of the cooked item in every bag slot, leaving it no room and
        // nowhere to put food.
        setup.hand(cook, null, WorkerSetup.stacks(Items.f_42580_, cook.getStorage().getSlots(), 0));
        setup.order(cook, "Work");
        // The full-bag line must appear within 200 ticks of the Work order.
        assertTrue(setup.saysWithin(cook, "Storage is full. Cant carry this forever.", 200));
    }
}
