package com.nortavex.faction;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.nortavex.HostTestBase;
import com.nortavex.client.screen.FactionCreationScreen;
import com.nortavex.client.screen.FactionHubScreen;
import com.nortavex.entity.RecruitEntity;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeEach;

import standin.ClientHost;
import standin.PlayerMessages;

/**
 * The faction jobs' inputs as the player gives them: the . key, clicks on the faction screens
 * (by label, or at the place a row or popup is drawn), typing, slot clicks.
 */
abstract class FactionHostTest extends HostTestBase {
    static final String FACTION_KEY = "key.nortavex.faction_menu";
    static final String OVERWORLD = "minecraft:overworld";

    @BeforeEach
    void forgetMessages() {
        PlayerMessages.clear();
    }

    FactionSavedData data() {
        return FactionSavedData.get(host.server());
    }

    FactionSavedData.Faction ownFaction() {
        return data().getFactionForPlayer(host.player().m_20148_());
    }

    Screen screen() {
        return host.minecraft().f_91080_;
    }

    /** The text the open screen drew in the last frame. */
    List<String> screenText() {
        return host.minecraft().lastFrame().screen().shownText();
    }

    /** The tooltips the open screen draws with the mouse at this point. */
    List<List<String>> tooltipsAt(double x, double y) {
        ClientHost.moveMouse(x, y);
        return host.minecraft().renderFrame().screen().tooltips();
    }

    List<String> actionBar() {
        return PlayerMessages.actionBar();
    }

    List<String> chat() {
        return PlayerMessages.chat();
    }

    void give(Item item, int count) {
        host.player().m_150109_().m_36054_(new ItemStack(item, count));
        host.tick();
    }

    int count(Item item) {
        return host.player().m_150109_().m_18947_(item);
    }

    List<RecruitEntity> recruits() {
        List<RecruitEntity> found = new ArrayList<>();
        for (Entity entity : host.level().m_8583_()) {
            if (entity instanceof RecruitEntity recruit) {
                found.add(recruit);
            }
        }
        return found;
    }

    /** Screen origin of a centred panel of this size on the open screen. */
    int[] origin(int width, int height) {
        return new int[] {(screen().f_96543_ - width) / 2, (screen().f_96544_ - height) / 2};
    }

    void click(double x, double y) {
        ClientHost.clickAt(x, y, 0);
        host.tick();
    }

    void rightClick(double x, double y) {
        ClientHost.clickAt(x, y, 1);
        host.tick();
    }

    /** Clicks a labelled widget; false when it did not take the click (inactive). */
    boolean clickButton(String label) {
        boolean taken = host.clickWidget(label);
        host.tick();
        return taken;
    }

    /** Replaces the text of an edit box (Backspace over what it holds, then types). */
    void retype(String boxLabel, String text) {
        host.typeInto(boxLabel, "");
        for (int i = 0; i < 40; i++) {
            ClientHost.typeKeyCode(259);
        }
        host.typeInto(boxLabel, text);
        host.tick();
    }

    /** The . key: the faction hub (or what the server answers with). */
    Screen pressFactionKey() {
        host.tapKey(FACTION_KEY);
        host.tick();
        return screen();
    }

    /** Shift-clicks the first inventory slot of the open container screen holding this item. */
    void shiftClickSlotWith(Item item) {
        var menu = ((AbstractContainerScreen<?>) screen()).menu();
        for (int i = 1; i < menu.f_38839_.size(); i++) {
            if (menu.f_38839_.get(i).m_7993_().m_150930_(item)) {
                ClientHost.clickSlot(i, true);
                host.tick();
                return;
            }
        }
        throw new AssertionError("No slot holds " + item);
    }

    /** F2 up to the Create click: . key, Create Faction, the name, the banner into its slot. */
    void fillCreationScreen(String name) {
        assertInstanceOf(FactionHubScreen.class, pressFactionKey());
        clickButton("Create Faction");
        assertInstanceOf(FactionCreationScreen.class, screen());
        retype("Faction Name", name);
        shiftClickSlotWith(Items.f_42660_);
    }

    /** Gives the creation cost and a banner, then creates the faction through the screens. */
    FactionSavedData.Faction createOwnFaction(String name) {
        give(Items.f_42616_, 20);
        give(Items.f_42660_, 1);
        fillCreationScreen(name);
        clickButton("Create");
        return ownFaction();
    }

    /** Escape until no screen is open (popups and menus close first). */
    void closeAllScreens() {
        for (int i = 0; i < 5 && screen() != null; i++) {
            host.closeScreen();
            host.tick();
        }
    }

    /** Opens the own-faction view afresh: . key, then Faction. */
    void openOwnView() {
        closeAllScreens();
        pressFactionKey();
        clickButton("Faction");
    }

    /** Another player's faction (that player has no client here: set up in the saved data). */
    FactionSavedData.Faction otherFaction(UUID owner, String name, int color) {
        return data().createFaction(owner, name, color, color, new ItemStack(Items.f_42660_), 50);
    }

    // ---- the own-faction view (236x396): member rows, their menu, the popups ----

    /** Right-clicks member row i and clicks entry 0 Expel, 1 Grant Access or 2 Invite Player of its menu. */
    void memberMenu(int row, int entry) {
        int[] o = origin(236, 396);
        int x = o[0] + 33;
        int y = o[1] + 147 + row * 27;
        rightClick(x, y);
        int menuX = Math.max(o[0] + 4, Math.min(o[0] + 144, x + 4));
        int menuY = Math.max(o[1] + 24, Math.min(o[1] + 330, y + 2));
        click(menuX + 10, menuY + 11 + entry * 18);
    }

    /** Grant Access popup: ticks row 0 Expel Member or row 1 Conquer / Diplomacy. */
    void accessToggle(int row) {
        int[] o = origin(174, 116);
        click(o[0] + 20, o[1] + 57 + row * 19);
    }

    void accessSave() {
        int[] o = origin(174, 116);
        click(o[0] + 40, o[1] + 100);
    }

    /** Permission popup: ticks row 0..3 (Break/Place, Restricted Allies, Worker, Army Sharing). */
    void permissionToggle(int row) {
        int[] o = origin(220, 154);
        click(o[0] + 20, o[1] + 38 + row * 20);
    }

    void permissionSave() {
        int[] o = origin(220, 154);
        click(o[0] + 67, o[1] + 135);
    }

    void inviteSelect(int row) {
        int[] o = origin(210, 246);
        click(o[0] + 40, o[1] + 70 + row * 24);
    }

    void inviteConfirm() {
        int[] o = origin(210, 246);
        click(o[0] + 50, o[1] + 228);
    }

    // ---- the faction list (236x356) ----

    void listRow(int row) {
        int[] o = origin(236, 356);
        click(o[0] + 40, o[1] + 65 + row * 36);
    }

    // ---- the diplomacy screen (300x360) ----

    /** Diplomacy tab: clicks the relation tile (FRIENDLY, NEUTRAL, WAR) of faction row i. */
    void relationTile(int row, FactionRelation relation) {
        int[] o = origin(300, 360);
        int tiles = o[0] + 14 + 267 - 76;
        click(tiles + relation.ordinal() * 24 + 10, o[1] + 93 + row * 36);
    }

    /** Conquer tab (default zoom): the screen point of the chunk this far from the view centre. */
    double[] mapChunk(int dx, int dz) {
        int[] o = origin(300, 360);
        return new double[] {o[0] + 150 + dx * 25, o[1] + 184 + dz * 25};
    }

    /** Conquer tab: right-clicks a chunk (relative to the view centre) to open its territory menu. */
    void openChunkMenu(int dx, int dz) {
        int[] o = origin(300, 360);
        click(o[0] + 150, o[1] + 10); // a click beside the map closes an open menu
        double[] at = mapChunk(dx, dz);
        rightClick(at[0], at[1]);
    }
}
