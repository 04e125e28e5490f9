/*
 * Checks that a unit holds ticking chunk tickets in the level's forced-chunk saved data, so a Cook
 * still smelts after the player teleports 500 blocks away. ticketsOf reads the tickets filed under
 * the "nortavex" key and keeps the chunks whose ticking owners include the unit's UUID, and square
 * builds the expected window to compare against. Other tests check that the window follows a unit
 * that is moved, is released when the unit is dismissed, and is dropped after a restart with
 * keepUnitsActiveWithoutPlayers set to false.
 */
package com.nortavex.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.nortavex.HostTestBase;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.workarea.WorkAreaSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ForcedChunksSavedData;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** W20: units hold ticking chunk tickets around themselves, so they work on with no player near. */
class ChunkTicketTest extends HostTestBase {
    /**
     * Created lazily by workingCook unless a test made it first, so a soldier hired earlier
     * belongs to the same setup.
     */
    private WorkerSetup setup;
    private RecruitEntity cook;
    /**
     * Set by workingCook and read by chest(), so chest() only works after workingCook has run.
     */
    private BlockPos chestPos;

    /** A working Cook; its Kitchen has a furnace and a chest with one beef and one coal. */
    private void workingCook() {
        // Reuses an existing setup, so ticketWindowFollowsTheUnitAndIsGivenBackOnDismissal can
        // hire its soldier first.
        if (setup == null) setup = new WorkerSetup(host);
        cook = setup.hire("Cook");
        setup.deploy("Place Kitchen", WorkerSetup.AREA_TARGET);
        WorkAreaSavedData.WorkArea kitchen = setup.areas().get(0);
        setup.openManager(new BlockPos(kitchen.centerX(), 64, kitchen.centerZ()));
        setup.click("Assign Worker", "Cook (Cook)");
        host.closeScreen();
        // The furnace goes at the Kitchen's min X, min Z corner and the chest at max X on the same
        // Z row, both inside the area.
        BlockPos furnace = new BlockPos(kitchen.minX(), 64, kitchen.minZ());
        host.level().m_7731_(furnace, Blocks.f_50094_.m_49966_(), 3);
        chestPos = new BlockPos(kitchen.maxX(), 64, kitchen.minZ());
        setup.chest(chestPos, new ItemStack(Items.f_42579_, 1), new ItemStack(Items.f_42413_, 1));
        // The Work order comes last, after the furnace and stocked chest exist, so the first work
        // pass finds them.
        setup.order(cook, "Work");
    }

    /** The ticking chunks the mod holds tickets for on behalf of this unit. */
    private Set<ChunkPos> ticketsOf(UUID unit) {
        // The saved data may not exist when no chunk was ever forced; the null check then yields
        // an empty set.
        ForcedChunksSavedData data = host.level().m_8895_().m_164858_(ForcedChunksSavedData::m_151483_, "chunks");
        Set<ChunkPos> chunks = new HashSet<>();
        if (data == null) return chunks;
        // With no tickets under the mod's key, getOrDefault gives an empty map and the set stays
        // empty.
        for (Map.Entry<Long, ForcedChunksSavedData.Owners> entry : data.entityTickets().getOrDefault("nortavex", Map.of()).entrySet()) {
            // Only ticking owners count, and the map key is the chunk packed into a long, unpacked
            // by the ChunkPos constructor.
            if (entry.getValue().ticking.contains(unit)) chunks.add(new ChunkPos(entry.getKey()));
        }
        return chunks;
    }

    /**
     * Builds a (2r+1) by (2r+1) square: radius 2 gives 25 chunks, radius 1 gives 9.
     */
    private static Set<ChunkPos> square(ChunkPos center, int radius) {
        Set<ChunkPos> chunks = new HashSet<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) chunks.add(new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz));
        }
        return chunks;
    }

    private Container chest() {
        return (Container) host.level().m_7702_(chestPos);
    }

    private void goFarAway() {
        // x 500.5 lies in chunk 31, well outside the Cook's window, so only the unit's own tickets
        // can keep it working; one tick applies the move.
        host.player().m_6021_(500.5D, 64.0D, 0.5D);
        host.tick();
    }

    @Test
    void cookWorksOnWhileThePlayerIsFarAway() {
        workingCook();
        UUID id = cook.m_20148_();
        // Checked before the player leaves: exactly the 5 x 5 window around the Cook's own chunk.
        assertEquals(square(cook.m_146902_(), 2), ticketsOf(id));

        goFarAway();
        assertTrue(setup.tickUntil(() -> WorkerSetup.count(chest(), Items.f_42580_) == 1, 700), "smelted and stored with nobody near");
    }

    @Test
    void ticketWindowFollowsTheUnitAndIsGivenBackOnDismissal() {
        setup = new WorkerSetup(host);
        RecruitEntity soldier = setup.hire("Recruit");
        // x and z 40.5 fall in chunk 2 (40.5 / 16 = 2.53), so the expected window spans chunks 1
        // to 3 on both axes.
        soldier.m_6021_(40.5D, 64.0D, 40.5D);
        // Stay keeps the soldier where it was placed, so its window is predictable.
        setup.order(soldier, "Stay");
        workingCook();
        // A combatant keeps 3 x 3 chunks, a worker 5 x 5.
        assertEquals(square(new ChunkPos(2, 2), 1), ticketsOf(soldier.m_20148_()));
        assertEquals(square(cook.m_146902_(), 2), ticketsOf(cook.m_20148_()));

        // Sent elsewhere, its window moves along within ten ticks.
        soldier.m_6021_(-40.5D, 64.0D, 40.5D);
        // Twelve ticks, two more than the ten the window is expected to need.
        host.tick(12);
        // x -40.5 gives -2.53, which floors to chunk -3; z stays in chunk 2.
        assertEquals(square(new ChunkPos(-3, 2), 1), ticketsOf(soldier.m_20148_()));

        // The UUID is kept before dismissal so the tickets can still be looked up once the Cook is
        // gone.
        UUID id = cook.m_20148_();
        // Standing 1.5 blocks beside the Cook puts it in reach for the interaction.
        host.player().m_6021_(cook.m_20185_() + 1.5D, cook.m_20186_(), cook.m_20189_());
        host.interact(cook);
        host.tick();
        host.clickWidget("");
        host.clickWidget("Dismiss Worker");
        // The second "Dismiss" click confirms; one tick later all of the Cook's tickets must be
        // gone.
        host.clickWidget("Dismiss");
        host.tick();
        assertEquals(Set.of(), ticketsOf(id));
    }

    @Test
    void withPersistentActivitySwitchedOffTheSavedTicketsAreDroppedAndTheCookWaits() throws IOException {
        workingCook();
        UUID id = cook.m_20148_();
        goFarAway();
        // The server config is read from the world directory, the file the reload reads again.
        Path config = host.worldDir().resolve("serverconfig/nortavex-server.toml");
        // The host is stopped before the file is edited, so the reload starts from the changed
        // setting.
        host.stop();
        String toml = Files.readString(config);
        // Confirms the default was written as true, so the replace below really changes the value.
        assertTrue(toml.contains("keepUnitsActiveWithoutPlayers = true"));
        Files.writeString(config, toml.replace("keepUnitsActiveWithoutPlayers = true", "keepUnitsActiveWithoutPlayers = false"));

        host.reload();
        // After the reload with the option off, no saved ticket for the Cook survives.
        assertEquals(Set.of(), ticketsOf(id));
        RecruitEntity idle = (RecruitEntity) host.level().m_8791_(id);
        // This counter must stay the same if the entity is never ticked, which the 300 ticks below
        // test.
        int age = idle.f_19797_;
        host.tick(300);
        assertEquals(age, idle.f_19797_, "nothing near it ticks");
        // Nothing was smelted while the Cook waited.
        assertEquals(0, WorkerSetup.count(chest(), Items.f_42580_));
    }
}
