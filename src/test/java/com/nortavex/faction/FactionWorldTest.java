/*
 * Checks what faction membership and territory change in the running world: the HUD on entering
 * claimed chunks, refused breaking and placing, blocked hits between allies, the faction colour on
 * recruits and names, golems kept out, and health bars over nearby living entities. Tests move and
 * damage players and entities directly, tick the host, then read either server state or the last
 * client frame the host recorded. boblandWithTerritory is the shared fixture: a 5x5 claim centred
 * on chunk 10,0, covering chunks 8 to 12 on x and -2 to 2 on z.
 */
package com.nortavex.faction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.nortavex.entity.RecruitEntity;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import standin.ClientFrame;

/**
 * F12 territory HUD, F13 break/place protection, F14 no friendly fire, F15 recruits as members in
 * the unit colour, F16 no iron golems, F17 health bars.
 */
class FactionWorldTest extends FactionHostTest {
    private void walkTo(ServerPlayer player, double x, double z) {
        // The two ticks after each move let the server and the next recorded frame catch up before
        // a test reads them.
        player.m_6021_(x, player.m_20186_(), z);
        host.tick(2);
    }

    private BlockPos groundUnder(ServerPlayer player) {
        return player.m_20183_().m_7495_();
    }

    private List<String> hudText() {
        // The HUD text of the last recorded frame, which reflects a change only after a tick.
        return host.minecraft().lastFrame().hud().shownText();
    }

    private FactionSavedData.Faction boblandWithTerritory(UUID bob) {
        FactionSavedData.Faction bobland = otherFaction(bob, "Bobland", 0x3AB3DA);
        // Centred on chunk 10,0, the claim covers block x 128 (chunk 8) to 207 (chunk 12).
        assertTrue(data().createTerritory(bobland.id(), bob, OVERWORLD, 10, 0));
        return bobland;
    }

    @Test
    void territoryHudShowsOnEnteringAClaimedChunk() {
        boblandWithTerritory(UUID.randomUUID());
        host.tick(2);
        // The player starts outside Bobland's chunks, so its name is not shown.
        assertFalse(hudText().contains("Bobland"));

        // Block x 128.5 lies in chunk 8, the lowest claimed chunk on x.
        walkTo(host.player(), 8 * 16 + 0.5, 8.5);
        List<GuiGraphics.DrawnText> shown = host.minecraft().lastFrame().hud().texts().stream()
                .filter(text -> text.text().equals("Bobland")).toList();
        assertEquals(2, shown.size(), "the name in the bar and the large entry title");
        // The drawn colour is Bobland's 0x3AB3DA with a full alpha byte.
        assertEquals(0xFF3AB3DA, shown.get(0).color());

        host.tick(240);
        assertEquals(1, hudText().stream().filter("Bobland"::equals).count(), "the title fades; the bar stays");

        // x 112.5 is in chunk 7, just outside; the next walk to 192.5 is in chunk 12, the other
        // edge, and counts as a new entry.
        walkTo(host.player(), 7 * 16 + 0.5, 8.5);
        assertFalse(hudText().contains("Bobland"));
        walkTo(host.player(), 12 * 16 + 0.5, 8.5);
        assertEquals(2, hudText().stream().filter("Bobland"::equals).count(), "entering again shows the title again");
    }

    @Test
    void territoryHudFollowsARenameWhileInside() {
        FactionSavedData.Faction alpha = createOwnFaction("Alpha");
        data().createTerritory(alpha.id(), host.player().m_20148_(), OVERWORLD, 0, 0);
        // Alpha's square covers chunks -2 to 2; stepping out to chunk 3 and back makes the entry
        // that shows the HUD.
        walkTo(host.player(), 3 * 16 + 0.5, 0.5);
        walkTo(host.player(), 0.5, 0.5);
        assertTrue(hudText().contains("Alpha"));

        clickButton("Manage");
        // The rename through Manage happens while Dev stands inside, with no fresh entry into the
        // chunk.
        retype("Faction Name", "Redmark");
        clickButton("Save");
        assertTrue(hudText().contains("Redmark"));
        assertFalse(hudText().contains("Alpha"));
    }

    @Test
    void othersCannotBreakOrPlaceInProtectedTerritory() {
        FactionSavedData.Faction bobland = boblandWithTerritory(UUID.randomUUID());
        give(Items.f_42594_, 4);
        walkTo(host.player(), 10 * 16 + 0.5, 8.5);
        BlockPos ground = groundUnder(host.player());
        // A second spot near the ground block, used for the placement attempts.
        BlockPos beside = ground.m_7918_(2, 0, 0);

        assertFalse(host.breakBlock(ground));
        assertTrue(host.level().m_8055_(ground).m_60713_(Blocks.f_50440_));
        assertEquals(List.of("Protected territory: Bobland"), actionBar());
        host.useItemOn(beside, Direction.UP);
        assertTrue(host.level().m_8055_(beside.m_7494_()).m_60795_());
        // All 4 items are still held, so the refused placement used nothing.
        assertEquals(4, count(Items.f_42594_));

        // Allies may build unless the territory restricts allies.
        FactionSavedData.Faction alpha = createOwnFaction("Alpha");
        // Dev's new faction Alpha sets Friendly toward Bobland, which lets Dev build while Bobland
        // does not restrict allies.
        data().setRelation(alpha.id(), host.player().m_20148_(), bobland.id(), FactionRelation.FRIENDLY);
        host.useItemOn(beside, Direction.UP);
        assertTrue(host.level().m_8055_(beside.m_7494_()).m_60713_(Blocks.f_50652_));
        // The four flags follow the permission popup's order; with protection and restricted
        // allies both on, the friendly player is refused again.
        data().updateFactionPermissions(bobland.id(), bobland.ownerId(), true, true, false, false);
        assertFalse(host.breakBlock(beside.m_7494_()));

        // With protection off, anyone may.
        data().updateFactionPermissions(bobland.id(), bobland.ownerId(), false, true, false, false);
        // Setting War too shows that, with protection off, even an enemy may break blocks.
        data().setRelation(alpha.id(), host.player().m_20148_(), bobland.id(), FactionRelation.WAR);
        assertTrue(host.breakBlock(beside.m_7494_()));
        assertTrue(host.breakBlock(ground));
    }

    @Test
    void alliesCannotHurtEachOther() {
        ServerPlayer bob = host.logInOther("Bob");
        FactionSavedData.Faction bobland = otherFaction(bob.m_20148_(), "Bobland", 0x3AB3DA);
        FactionSavedData.Faction alpha = createOwnFaction("Alpha");
        // createOwnFaction leaves the faction screen open; closing it lets the attacks reach the
        // world.
        host.closeScreen();
        host.command("/spawnrec");
        RecruitEntity ownRecruit = recruits().get(0);
        host.tick(20);
        host.attack(ownRecruit);
        assertEquals(ownRecruit.m_21233_(), ownRecruit.m_21223_(), "own recruits take no hit");

        // Bob is placed 1.5 along x from Dev so the attack reaches him.
        walkTo(bob, host.player().m_20185_() + 1.5, host.player().m_20189_());
        data().setRelation(alpha.id(), host.player().m_20148_(), bobland.id(), FactionRelation.FRIENDLY);
        host.tick(20);
        host.attack(bob);
        // 20.0 is Bob's health before any hit, so an unchanged value means the hit was blocked.
        assertEquals(20.0F, bob.m_21223_(), "a friendly faction's player takes no hit");

        data().setRelation(alpha.id(), host.player().m_20148_(), bobland.id(), FactionRelation.NEUTRAL);
        host.tick(20);
        host.attack(bob);
        // Under Neutral the same attack lands, so the earlier misses came from the relation, not
        // from range.
        assertTrue(bob.m_21223_() < 20.0F);
    }

    @Test
    void recruitsCountAsMembersAndWearTheUnitColour() {
        host.command("/spawnrec");
        RecruitEntity named = recruits().get(0);
        // Hector is the name worldTextColor looks up in the frames below.
        named.m_6593_(Component.m_237113_("Hector"));
        named.m_20340_(true);
        host.tick();
        RenderType uniform = RenderType.m_110473_(new net.minecraft.resources.ResourceLocation(
                "nortavex", "textures/entity/recruit/recruit_uniform.png"));
        ClientFrame before = host.minecraft().lastFrame();
        // With no faction, the uniform is tinted 0xB768705A and the name drawn opaque white.
        assertEquals(Set.of(0xB768705A), before.vertexColors().get(uniform), "no faction: the plain uniform");
        assertEquals(0xFFFFFFFF, before.worldTextColor("Hector"));

        FactionSavedData.Faction alpha = createOwnFaction("Alpha");
        // The ten recruits spawned earlier are listed as members once the faction is created,
        // Hector among them.
        assertTrue(screenText().containsAll(List.of("Population: 11 / 50", "Players: 1", "NPCs: 10", "Hector")));
        assertEquals(10, alpha.unitMemberCount());
        host.closeScreen();
        host.tick();
        ClientFrame after = host.minecraft().lastFrame();
        // Uniform tint and name colour share the low 24 bits FED83D; only the alpha byte differs,
        // B7 on the uniform and FF on the text.
        assertEquals(Set.of(0xB7FED83D), after.vertexColors().get(uniform));
        assertEquals(0xFFFED83D, after.worldTextColor("Hector"));
        // Seen from behind (F5), the player's own name under its bar has the faction colour too.
        host.minecraft().f_91066_.m_92157_(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
        host.tick();
        assertEquals(0xFFFED83D, host.minecraft().lastFrame().worldTextColor("Dev"));

        // Killing Hector removes a unit, 10 to 9, and the shown population falls from 11 to 10.
        named.m_6469_(host.level().m_269111_().m_269341_(), 1000.0F);
        host.tick();
        assertEquals(9, alpha.unitMemberCount());
        openOwnView();
        assertTrue(screenText().contains("Population: 10 / 50"));
    }

    @Test
    void ironGolemsAreKeptOut() {
        IronGolem golem = EntityType.f_20460_.m_20615_(host.level());
        golem.m_7678_(3.5D, host.player().m_20186_(), 0.5D, 0.0F, 0.0F);
        // The level refuses the golem, and none is found among the entities after a tick.
        assertFalse(host.level().m_7967_(golem));
        host.tick();
        for (var entity : host.level().m_8583_()) {
            assertFalse(entity instanceof IronGolem);
        }
    }

    @Test
    void healthBarsFloatOverNearbyLivingEntities() {
        Cow near = EntityType.f_20557_.m_20615_(host.level());
        near.m_7678_(0.5D, host.player().m_20186_(), 4.5D, 0.0F, 0.0F);
        Cow far = EntityType.f_20557_.m_20615_(host.level());
        // The far cow is about 40 blocks from the player and the near one about 4, so only the
        // near one gets a bar.
        far.m_7678_(0.5D, host.player().m_20186_(), 40.5D, 0.0F, 0.0F);
        host.level().m_7967_(near);
        host.level().m_7967_(far);
        host.tick();
        // A full bar is drawn as 12 spaces; the list holds the background bar, the health bar and
        // the name, in that order.
        String full = " ".repeat(12);
        assertEquals(List.of(full, full, near.m_5446_().getString()), host.minecraft().lastFrame().worldText(),
                "one bar (background and health) and the name below it, for the near cow only");

        near.m_6469_(host.level().m_269111_().m_269341_(), near.m_21233_() * 0.4F);
        host.tick();
        // After the hit the background keeps 12 spaces while the health bar drops to 8.
        assertEquals(List.of(full, " ".repeat(8), near.m_5446_().getString()), host.minecraft().lastFrame().worldText());

        near.m_6469_(host.level().m_269111_().m_269341_(), 1000.0F);
        host.tick();
        // A dead cow draws nothing at all.
        assertEquals(List.of(), host.minecraft().lastFrame().worldText());
    }
}
