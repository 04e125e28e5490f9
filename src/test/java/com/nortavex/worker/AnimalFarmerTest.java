/*
 * Tests a hired Animal Farmer working its pen through WorkerSetup: hire, place the pen with a
 * storage chest, assign the worker and set options in the manager. Each test then builds the scene
 * directly in the level (fences, a gate, animals, chest contents) and orders the farmer to work.
 * Progress is awaited with tickUntil and a tick limit, and the failure message is built from the
 * current world state and the farmer's head chat, so a timeout shows how far the job got. Animals
 * are counted inside the pen's renderBounds box.
 */
package com.nortavex.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortavex.HostTestBase;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.workarea.AnimalPenConfigSavedData;
import com.nortavex.workarea.WorkAreaSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.projectile.ThrownEgg;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.Test;

/** W13: a hired Animal Farmer works its Animal Pen: slaughter, breed, milk, shear, and eggs. */
class AnimalFarmerTest extends HostTestBase {
    /**
     * Opens the manager at the block above the pen's center and assigns the hired farmer, so the
     * caller can go on clicking options on the same open screen.
     */
    private WorkAreaSavedData.WorkArea setUpPen(WorkerSetup setup, ItemStack... chestItems) {
        WorkAreaSavedData.WorkArea pen = setup.deployWithStorage("Place Animal Pen", "Animal Farmer", chestItems);
        setup.openManager(new BlockPos(pen.centerX(), 64, pen.centerZ()));
        setup.click("Assign Worker", "Animal Farmer");
        return pen;
    }

    /**
     * Offsets are taken from the middle of the pen's center block (+0.5), at y 64, on top of the
     * ground.
     */
    private <T extends Animal> T animal(EntityType<T> type, WorkAreaSavedData.WorkArea pen, double dx, double dz) {
        T animal = type.m_20615_(host.level());
        animal.m_7678_(pen.centerX() + 0.5D + dx, 64.0D, pen.centerZ() + 0.5D + dz, 0.0F, 0.0F);
        host.level().m_7967_(animal);
        return animal;
    }

    /**
     * Counts only the animals inside the pen's renderBounds box that pass the Animal::m_6084_
     * filter.
     */
    private <T extends Animal> List<T> inPen(Class<T> type, WorkAreaSavedData.WorkArea pen) {
        return host.level().m_6443_(type, pen.renderBounds(), Animal::m_6084_);
    }

    @Test
    void animalFarmerGoesThroughTheGateToSlaughterBreedAndMilk() {
        WorkerSetup setup = new WorkerSetup(host);
        RecruitEntity farmer = setup.hire("Animal Farmer");
        // The chest starts with 8 of one item and one each of two others.
        WorkAreaSavedData.WorkArea pen = setUpPen(setup, new ItemStack(Items.f_42405_, 8), new ItemStack(Items.f_42446_),
                new ItemStack(Items.f_42386_));
        setup.click("Slaughter", "Milk");
        host.closeScreen();
        AnimalPenConfigSavedData.Config config = AnimalPenConfigSavedData.get(host.server()).getOrCreate(host.player().m_20148_(), pen.id());
        // Only Slaughter and Milk were clicked, yet breed is also true, so breeding is already on
        // in a new pen config.
        assertTrue(config.breed() && config.slaughter() && config.product());

        // A fenced pen with one gate on the side facing the storage; two cows and a stray pig inside.
        for (int x = pen.minX(); x <= pen.maxX(); x++) {
            for (int z = pen.minZ(); z <= pen.maxZ(); z++) {
                if (x == pen.minX() || x == pen.maxX() || z == pen.minZ() || z == pen.maxZ()) {
                    host.level().m_7731_(new BlockPos(x, 64, z), Blocks.OAK_FENCE.m_49966_(), 3);
                }
            }
        }
        // The gate replaces the fence at the center of the minZ side.
        BlockPos gatePos = new BlockPos(pen.centerX(), 64, pen.minZ());
        host.level().m_7731_(gatePos, Blocks.OAK_FENCE_GATE.m_49966_(), 3);
        animal(EntityType.f_20557_, pen, -1.5D, 0.0D);
        animal(EntityType.f_20557_, pen, 1.5D, 0.0D);
        // Only the pig is kept, because its end is one of the wait conditions.
        Pig pig = animal(EntityType.f_20510_, pen, 0.0D, 2.0D);

        setup.order(farmer, "Work");
        // The gate is seen open (the farmer passing) and then shut again behind it.
        boolean[] gate = {false, false};
        assertTrue(setup.tickUntil(() -> {
            boolean open = host.level().m_8055_(gatePos).m_61143_(BlockStateProperties.f_61446_);
            gate[1] |= gate[0] && !open;
            gate[0] |= open;
            // Done when the pig is gone, some cow in the pen passes Animal::m_6162_, the farmer
            // carries exactly one of item f_42455_, and the gate has opened and closed, all within
            // 1000 ticks.
            return !pig.m_6084_() && inPen(Cow.class, pen).stream().anyMatch(Animal::m_6162_)
                    && WorkerSetup.carried(farmer, Items.f_42455_) == 1 && gate[1];
        }, 1000), () -> "pig " + pig.m_6084_() + " cows " + inPen(Cow.class, pen).size() + " gate " + gate[0] + gate[1]
                + " says " + farmer.getHeadChatText());
        // Two cows were placed, so a third means one was bred.
        assertEquals(3, inPen(Cow.class, pen).size());
        // Nothing got out while the gate stood open.
        assertEquals(3, host.level().m_45976_(Cow.class, pen.renderBounds().m_82400_(16)).size());
    }

    @Test
    void animalFarmerShearsWhenGivenShearsAndHatchesOnlyAsManyEggsAsThePenHolds() {
        WorkerSetup setup = new WorkerSetup(host);
        RecruitEntity farmer = setup.hire("Animal Farmer");
        WorkAreaSavedData.WorkArea pen = setUpPen(setup);
        // Switches the pen from cow to sheep and enables shearing.
        setup.click("Animal: Cow", "Sheep", "Shear");
        // Each "-" sits just before the current "Max Animal: N" label, so the 8 clicks step 10
        // down to 2.
        for (int i = 0; i < 8; i++) setup.clickBefore("-", "Max Animal: " + (10 - i));
        host.closeScreen();
        assertEquals(2, AnimalPenConfigSavedData.get(host.server()).getOrCreate(host.player().m_20148_(), pen.id()).maxAnimals());
        Sheep sheep = animal(EntityType.f_20520_, pen, 1.0D, 1.0D);
        animal(EntityType.f_20555_, pen, -2.0D, -2.0D);

        setup.order(farmer, "Work");
        // The farmer first reports that it cannot shear; then an item goes into chest slot 0.
        assertTrue(setup.saysWithin(farmer, "They won't survive if I grab their wool.", 300));
        setup.chest().m_6836_(0, new ItemStack(Items.f_42574_));
        // Waits until the sheep passes m_29875_ and the farmer carries item f_41870_.
        assertTrue(setup.tickUntil(() -> sheep.m_29875_() && WorkerSetup.carried(farmer, Items.f_41870_) > 0, 600),
                () -> "says " + farmer.getHeadChatText());
        // The player fills its bag: it unloads, the wool with it.
        setup.hand(farmer, null, WorkerSetup.stacks(Items.f_42454_, 9, 0));
        // The wool has arrived once the chest holds some of that item.
        assertTrue(setup.tickUntil(() -> WorkerSetup.count(setup.chest(), Items.f_41870_) > 0, 600),
                () -> "says " + farmer.getHeadChatText());

        // Now a chicken pen with room for two: one chicken, and the farmer is handed four eggs.
        setup.openManager(new BlockPos(pen.centerX(), 64, pen.centerZ()));
        setup.click("Animal: Sheep", "Chicken");
        host.closeScreen();
        // With a cap of 2 and one chicken, the pen has room for exactly one more.
        setup.hand(farmer, null, new ItemStack(Items.f_42521_, 4));
        assertTrue(setup.tickUntil(() -> inPen(Chicken.class, pen).size() == 2, 600),
                () -> "chickens " + inPen(Chicken.class, pen).size() + " eggs " + WorkerSetup.carried(farmer, Items.f_42521_));
        // 200 more ticks show that no further eggs are thrown once the pen is full.
        host.tick(200);
        // Exactly one egg was thrown and hatched one chick; the pen is full, so no more fly.
        assertEquals(2, inPen(Chicken.class, pen).size());
        assertEquals(1, inPen(Chicken.class, pen).stream().filter(Animal::m_6162_).count());
        // Four eggs handed, one thrown: 4 - 1 = 3 still carried.
        assertEquals(3, WorkerSetup.carried(farmer, Items.f_42521_));
        // No thrown egg is left within 8 blocks of the pen.
        assertTrue(host.level().m_45976_(ThrownEgg.class, pen.renderBounds().m_82400_(8)).isEmpty());
    }
}
