/*
 * Checks a Courier's trade routines from its Trade Setup screen through to emeralds banked in
 * Storage. hireCourierBesideAFarmer builds the world: a Storage Area open to the Courier with 40
 * wheat and a level 1 farmer nearby. addWheatRoutine opens the screen and adds a wheat routine;
 * the list and the All box are drawn rather than widgets, so clickDrawn finds a text in the last
 * frame and clicks beside it. The tests cover one daily trade, the warning when the daily amount
 * is below one trade, the count resetting the next morning, All lifting the limit, and X deleting
 * a routine.
 */
package com.nortavex.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortavex.HostTestBase;
import com.nortavex.client.screen.CourierTradeConfigScreen;
import com.nortavex.entity.RecruitEntity;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import standin.ClientHost;

/** W16: a hired Courier trades the routine set on its Trade Setup screen and banks the emeralds. */
class CourierTradeTest extends HostTestBase {
    private WorkerSetup setup;
    private RecruitEntity courier;
    /**
     * The Storage chest holding the wheat, where the emeralds must also be banked.
     */
    private Container chest;

    /** A Courier, a Storage Area open to it with 40 wheat, and a farmer villager (buys 20 wheat for 1 emerald). */
    private void hireCourierBesideAFarmer() {
        setup = new WorkerSetup(host);
        courier = setup.hire("Courier");
        setup.deploy("Place Storage", WorkerSetup.STORAGE_TARGET);
        setup.openManager(WorkerSetup.CHEST);
        setup.click("Courier");
        host.closeScreen();
        chest = setup.chest(WorkerSetup.CHEST, new ItemStack(Items.f_42405_, 40));
        Villager farmer = EntityType.f_20492_.m_20615_(host.level());
        // A level 1 farmer, which the setup comment says buys 20 wheat for 1 emerald; this fixes
        // the routine's default amount.
        farmer.m_34375_(new VillagerData(VillagerType.f_35821_, VillagerProfession.f_35590_, 1));
        farmer.m_7678_(8.5D, 64.0D, 6.5D, 0.0F, 0.0F);
        host.level().m_7967_(farmer);
    }

    /** Right-click the Courier, Trade Setup, + Add new, and pick wheat (held by the player) from the item list. */
    private void addWheatRoutine() {
        // The player holds wheat so that wheat is offered in the item list.
        host.player().m_150109_().m_36054_(new ItemStack(Items.f_42405_, 1));
        // Standing 1.5 blocks beside the Courier brings it within reach before the interaction.
        host.player().m_6021_(courier.m_20185_() + 1.5D, courier.m_20186_(), courier.m_20189_());
        host.tick();
        host.interact(courier);
        host.tick();
        host.clickWidget("Trade Setup");
        // Fails here if the button opened some other screen, before the widget clicks that follow.
        assertInstanceOf(CourierTradeConfigScreen.class, host.minecraft().f_91080_);
        host.clickWidget("+ Add new");
        host.clickWidget("Select item");
        host.tick();
        // Clicks two pixels below the text's drawn origin so the click lands on the entry.
        clickDrawn("Wheat", 0, 2);
        host.tick(2);
    }

    /** Clicks where the screen drew this text (the item list and the All box are drawn, not widgets). */
    private void clickDrawn(String text, int dx, int dy) {
        List<GuiGraphics.DrawnText> drawn = host.minecraft().lastFrame().screen().texts();
        // If the text was not drawn, the failure message lists every drawn text.
        GuiGraphics.DrawnText at = drawn.stream().filter(t -> t.text().equals(text)).findFirst().orElseThrow(() -> new AssertionError(drawn.toString()));
        // Button 0 is the left mouse button.
        ClientHost.clickAt(at.x() + dx, at.y() + dy, 0);
    }

    private List<String> labels() {
        // Labels of the current screen's child widgets in their order, compared as a whole list.
        return host.minecraft().f_91080_.children().stream().map(w -> w.m_6035_().getString()).toList();
    }

    /**
     * Two closes, each followed by a tick: the Trade Setup screen and then the Courier screen
     * under it.
     */
    private void closeAll() {
        host.closeScreen();
        host.tick();
        host.closeScreen();
        host.tick();
    }

    @Test
    void courierFetchesWheatTradesItAndBanksTheEmerald() {
        hireCourierBesideAFarmer();
        addWheatRoutine();
        // The amount defaults to what the nearby buyer asks for one trade.
        assertEquals(List.of("Wheat", "-", "20", "+", "+5", "+10", "X", "+ Add new"), labels());
        assertEquals(List.of(new RecruitEntity.CourierTradeRoutine(Items.f_42405_, 20, 0, false)), courier.getCourierTradeRoutines());
        closeAll();

        setup.order(courier, "Work");
        // Up to 500 ticks for one full trade: fetch 20 wheat, trade, and store the emerald.
        assertTrue(setup.tickUntil(() -> WorkerSetup.count(chest, Items.f_42616_) == 1, 500));
        // 40 minus the 20 traded leaves 20 in the chest.
        assertEquals(20, WorkerSetup.count(chest, Items.f_42405_));
        assertEquals(0, WorkerSetup.carried(courier, Items.f_42405_) + WorkerSetup.carried(courier, Items.f_42616_));
        // Progress counts the 20 sold today against the daily amount.
        assertEquals(20, courier.getCourierTradeRoutines().get(0).progress());
    }

    @Test
    void courierSaysWhenBuyersNeedMoreThanItMaySellToday() {
        hireCourierBesideAFarmer();
        addWheatRoutine();
        // Each "-" lowers the amount by one: five clicks take 20 to 15.
        for (int i = 0; i < 5; i++) {
            host.clickWidget("-");
        }
        host.tick();
        assertEquals(15, courier.getCourierTradeRoutines().get(0).amount());
        closeAll();

        setup.order(courier, "Work");
        // 15 is below the 20 a single trade needs, so it waits and says why within 100 ticks.
        assertTrue(setup.saysWithin(courier, "Buyers need 20 Wheat; only 15 allowed today. Waiting for tomorrow.", 100));
        host.tick(100);
        // All 40 wheat remain: it does not fetch for a trade it may not make.
        assertEquals(40, WorkerSetup.count(chest, Items.f_42405_), "nothing is fetched for a trade it may not make");
    }

    @Test
    void dailyAmountHoldsUntilTheNextDayAllTradesEverythingAndXDeletes() {
        hireCourierBesideAFarmer();
        addWheatRoutine();
        closeAll();
        setup.order(courier, "Work");
        assertTrue(setup.tickUntil(() -> WorkerSetup.count(chest, Items.f_42616_) == 1, 500));
        // Another 200 ticks with no second emerald show the daily amount held.
        host.tick(200);
        assertEquals(20, WorkerSetup.count(chest, Items.f_42405_), "today's 20 are sold");

        // The next morning the count starts again.
        host.level().setDayTime(24000L + 1000L);
        // The second trade uses up the remaining 20 wheat.
        assertTrue(setup.tickUntil(() -> WorkerSetup.count(chest, Items.f_42616_) == 2, 500));
        assertEquals(0, WorkerSetup.count(chest, Items.f_42405_));

        // "All" lifts the daily amount: 40 more wheat go the same day.
        chest.m_6836_(5, new ItemStack(Items.f_42405_, 40));
        host.interact(courier);
        host.tick();
        host.clickWidget("Trade Setup");
        host.tick();
        // The All box is drawn left of its label, hence the -10 offset.
        clickDrawn("All", -10, 2);
        host.tick();
        assertTrue(courier.getCourierTradeRoutines().get(0).tradeAll());
        closeAll();
        // Two more trades on the same day take the count from 2 to 4 emeralds.
        assertTrue(setup.tickUntil(() -> WorkerSetup.count(chest, Items.f_42616_) == 4, 600));

        host.interact(courier);
        host.tick();
        host.clickWidget("Trade Setup");
        host.clickWidget("X");
        host.tick();
        assertEquals(List.of(), courier.getCourierTradeRoutines());
        closeAll();
        // The deletion is announced in the Courier's speech within 20 ticks.
        assertTrue(setup.saysWithin(courier, "Trade routine deleted.", 20));
    }
}
