package com.nortavex.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import com.nortavex.HostTestBase;
import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.network.ModNetwork;
import com.nortavex.network.RecruitCommandPacket;
import com.nortavex.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.PlayerMessages;

/**
 * C1: with smallships present (its stand-in, in a run of its own) a captain takes the helm of a
 * crewed cog and sails it across the water through SmallShipsCompat; without it, recruits row a
 * plain boat by the generic steering.
 */
class SmallShipsCompatTest extends HostTestBase {
    static final ResourceLocation COG = new ResourceLocation("smallships", "cog");

    @TempDir
    Path separateWorld;

    @Test
    void aCaptainHelmsTheCrewedCogAcrossWhenSmallShipsIsPresent() throws Throwable {
        SeparateRun.run(Map.of("standin.mods", "smallships"), SmallShipsCompatTest.class, "sailTheCog", separateWorld);
    }

    static void sailTheCog(Path dir) {
        Host host = Host.open(dir.resolve("world"));
        try {
            assertTrue(ModList.get().isLoaded("smallships"));
            Boat cog = moorBoat(host, ForgeRegistries.ENTITY_TYPES.getValue(COG));
            RecruitEntity footman = recruit(host, RecruitCombatClass.FOOTMAN, 0.5, -3.5);
            RecruitEntity captain = recruit(host, RecruitCombatClass.CAPTAIN, 2.5, 3.5);
            captain.setRecruitOrder(RecruitOrder.STAY);
            // Looking at the cog, the player opens the footman's inventory and presses Mount.
            mountByCommand(host, footman);
            assertSame(cog, footman.m_20202_());
            // The player walks to the far shore. A footman cannot helm a cog: it stays moored.
            host.player().m_6021_(36.5, 64, 0.5);
            host.tick(40);
            assertEquals(5.5D, cog.m_20185_(), 0.5D, "nobody helms a cog without a captain or admiral");
            assertSame(cog, footman.m_20202_());
            // Ordered to follow, the captain boards the cog on his own and takes its helm.
            ModNetwork.CHANNEL.sendToServer(new RecruitCommandPacket(captain.m_19879_(), RecruitOrder.FOLLOW.ordinal()));
            for (int i = 0; i < 60 && !captain.m_20159_(); i++) {
                host.tick();
            }
            assertEquals(Set.of(captain, footman), Set.copyOf(cog.m_20197_()));
            double startX = cog.m_20185_();
            host.tick(40);
            // The helm turned the cog from south to east, toward the player, and it sails under its
            // own sail state: the generic boat steering would leave a cog becalmed.
            assertEquals(-90.0F, Mth.m_14177_(cog.m_146908_()), 10.0F);
            assertTrue(cog.m_20185_() > startX + 5.0D, "the cog sailed east: " + cog.m_20182_());
            host.tick(100);
            for (RecruitEntity crew : new RecruitEntity[] {captain, footman}) {
                assertFalse(crew.m_20159_());
                assertTrue(crew.m_20185_() > 30.0D, "the crew landed on the far shore: " + crew.m_20182_());
            }
        } finally {
            host.stop();
        }
    }

    @Test
    void withoutSmallShipsAFootmanRowsAPlainBoatThatSeatsTwo() {
        assertFalse(ModList.get().isLoaded("smallships"));
        assertTrue(ForgeRegistries.ENTITY_TYPES.getValues().stream()
                .noneMatch(type -> "smallships".equals(ForgeRegistries.ENTITY_TYPES.getKey(type).m_135827_())));
        Boat boat = moorBoat(host, EntityType.f_20552_);
        RecruitEntity footman = recruit(host, RecruitCombatClass.FOOTMAN, 0.5, 3.5);
        RecruitEntity second = recruit(host, RecruitCombatClass.RECRUIT, 0.5, -3.5);
        RecruitEntity third = recruit(host, RecruitCombatClass.RECRUIT, -2.5, 0.5);
        for (RecruitEntity recruit : new RecruitEntity[] {footman, second, third}) {
            recruit.setRecruitOrder(RecruitOrder.STAY);
        }
        mountByCommand(host, footman);
        mountByCommand(host, second);
        PlayerMessages.clear();
        mountByCommand(host, third);
        assertTrue(PlayerMessages.all().stream().anyMatch(m -> m.text().equals("That mount is full.")));
        assertFalse(third.m_20159_());
        assertSame(footman, boat.m_146895_());

        ModNetwork.CHANNEL.sendToServer(new RecruitCommandPacket(footman.m_19879_(), RecruitOrder.FOLLOW.ordinal()));
        host.player().m_6021_(36.5, 64, 0.5);
        host.tick(60);
        // The first passenger helms a rowing boat whatever its rank, turning 3 degrees a tick.
        assertEquals(-90.0F, Mth.m_14177_(boat.m_146908_()), 10.0F);
        assertTrue(boat.m_20185_() > 10.0D, "the boat was rowed east: " + boat.m_20182_());
    }

    /** Water from x 3 to 30 between two shores; the boat moored afloat at its west end, facing south. */
    static Boat moorBoat(Host host, EntityType<?> type) {
        for (int x = 3; x <= 30; x++) {
            for (int z = -8; z <= 8; z++) {
                for (int y = 60; y <= 63; y++) {
                    host.level().m_7731_(new BlockPos(x, y, z), Blocks.f_49990_.m_49966_(), 3);
                }
            }
        }
        Entity boat = type.m_20615_(host.level());
        boat.m_7678_(5.5D, 63.0D, 0.5D, 0.0F, 0.0F);
        host.level().m_7967_(boat);
        host.tick(20);
        return (Boat) boat;
    }

    static RecruitEntity recruit(Host host, RecruitCombatClass combatClass, double x, double z) {
        RecruitEntity recruit = ModEntities.RECRUIT.get().m_20615_(host.level());
        recruit.m_7678_(x, 64.0D, z, 0.0F, 0.0F);
        recruit.setOwnerUUID(host.player().m_20148_());
        recruit.setRecruitProfession(RecruitProfession.GUARD);
        recruit.adminConfigureSpawnedCombatUnit(combatClass, false, false);
        recruit.setRecruitOrder(RecruitOrder.FOLLOW);
        host.level().m_7967_(recruit);
        return recruit;
    }

    /** From the shore the player looks at the moored boat, opens the recruit's inventory and clicks Mount. */
    static void mountByCommand(Host host, RecruitEntity recruit) {
        host.player().m_7678_(2.5D, 64.0D, 0.5D, -90.0F, 25.0F);
        host.tick();
        host.interact(recruit);
        host.tick();
        assertTrue(host.clickWidget("Mount"));
        host.tick(2);
        host.closeScreen();
        host.tick();
    }
}
