package com.nortavex.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import com.nortavex.HostTestBase;
import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.registry.ModEntities;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/**
 * C2: with magistuarmory present (its stand-in, in a run of its own) ranked-up recruits get its
 * kit items and its armour decorations are drawn on recruits; without it, neither.
 */
class MagistuarmoryCompatTest extends HostTestBase {
    /** The item id a decorated armour piece names in the stand-in mod's decoration tag. */
    static final String SURCOAT = "magistuarmory:surcoat";

    @TempDir
    Path separateWorld;

    @Test
    void rankUpKitsAndArmourDecorationsComeFromMagistuarmoryWhenPresent() throws Throwable {
        SeparateRun.run(Map.of("standin.mods", "magistuarmory"), MagistuarmoryCompatTest.class, "withEpicKnights", separateWorld);
    }

    static void withEpicKnights(Path dir) {
        Host host = Host.open(dir.resolve("world"));
        try {
            assertTrue(ModList.get().isLoaded("magistuarmory"));
            Horse horse = horse(host, -4.5, 2.5);
            Horse ownArmouredHorse = horse(host, 4.5, -6.5);
            ownArmouredHorse.m_141942_(401).m_142104_(new ItemStack(Items.f_42651_));
            RecruitEntity lineBreaker = footman(host, 2.5, 0.5);
            RecruitEntity knight = footman(host, -2.5, 0.5);
            RecruitEntity secondKnight = footman(host, 2.5, -6.5);
            rankUp(host, lineBreaker, RecruitCombatClass.LINE_BREAKER_BERSERKER);
            rankUp(host, knight, RecruitCombatClass.KNIGHT);
            rankUp(host, secondKnight, RecruitCombatClass.KNIGHT);

            assertEquals(new ResourceLocation("magistuarmory", "diamond_flamebladedsword"),
                    ForgeRegistries.ITEMS.getKey(lineBreaker.m_21205_().m_41720_()));
            assertSame(horse, knight.m_20202_());
            assertEquals(new ResourceLocation("magistuarmory", "chainmail_horse_armor"),
                    ForgeRegistries.ITEMS.getKey(horse.m_141942_(401).m_142196_().m_41720_()));
            // Horse armour the player put on is kept, not replaced by the rank's kit.
            assertSame(ownArmouredHorse, secondKnight.m_20202_());
            assertSame(Items.f_42651_, ownArmouredHorse.m_141942_(401).m_142196_().m_41720_());

            assertEquals(0, decorationVertices(host, lineBreaker, false));
            assertTrue(decorationVertices(host, lineBreaker, true) > 0, "the decorated chestplate's decoration is drawn");
        } finally {
            host.stop();
        }
    }

    @Test
    void withoutMagistuarmoryThereIsNoDecorationLayerAndItsKitItemsAreSkipped() {
        assertFalse(ModList.get().isLoaded("magistuarmory"));
        host.player().m_150109_().m_36054_(new ItemStack(Items.f_42616_, 64));
        Horse horse = horse(host, -4.5, 2.5);
        RecruitEntity lineBreaker = footman(host, 2.5, 0.5);
        RecruitEntity knight = footman(host, -2.5, 0.5);
        rankUp(host, lineBreaker, RecruitCombatClass.LINE_BREAKER_BERSERKER);
        rankUp(host, knight, RecruitCombatClass.KNIGHT);
        assertSame(RecruitCombatClass.LINE_BREAKER_BERSERKER, lineBreaker.getRecruitCombatClass());
        assertTrue(lineBreaker.m_21205_().m_41619_());
        assertSame(horse, knight.m_20202_());
        assertTrue(horse.m_141942_(401).m_142196_().m_41619_());
        assertEquals(0, decorationVertices(host, lineBreaker, true));
    }

    static Horse horse(Host host, double x, double z) {
        Horse horse = EntityType.f_20457_.m_20615_(host.level());
        horse.m_7678_(x, 64.0D, z, 0.0F, 0.0F);
        host.level().m_7967_(horse);
        return horse;
    }

    /** A footman at its level cap, ready to rank up. */
    static RecruitEntity footman(Host host, double x, double z) {
        RecruitEntity recruit = ModEntities.RECRUIT.get().m_20615_(host.level());
        recruit.m_7678_(x, 64.0D, z, 0.0F, 0.0F);
        recruit.setOwnerUUID(host.player().m_20148_());
        recruit.setRecruitProfession(RecruitProfession.GUARD);
        recruit.adminConfigureSpawnedCombatUnit(RecruitCombatClass.FOOTMAN, true, false);
        recruit.setRecruitOrder(RecruitOrder.STAY);
        host.level().m_7967_(recruit);
        return recruit;
    }

    /** Inventory screen, Rank Up, the new class: the player pays emeralds (and a saddle for a knight). */
    static void rankUp(Host host, RecruitEntity recruit, RecruitCombatClass target) {
        host.player().m_150109_().m_36054_(new ItemStack(Items.f_42616_, 64));
        host.player().m_150109_().m_36054_(new ItemStack(Items.f_42450_, 1));
        host.player().m_6021_(recruit.m_20185_(), 64.0D, recruit.m_20189_() - 2.0D);
        host.tick();
        host.interact(recruit);
        host.tick();
        assertTrue(host.clickWidget("Rank Up"));
        assertTrue(host.clickWidget(target.displayName()));
        host.tick(2);
        host.closeScreen();
        assertSame(target, recruit.getRecruitCombatClass());
    }

    /**
     * Puts an iron chestplate (decorated with a surcoat or not) on the recruit, renders a frame with
     * the player looking at it and counts what was drawn in the armour render type with the
     * recruit's own texture, which only the decoration layer uses.
     */
    static int decorationVertices(Host host, RecruitEntity recruit, boolean decorated) {
        ItemStack chest = new ItemStack(Items.f_42465_);
        if (decorated) {
            chest.m_41784_().m_128359_("ArmorDecoration", SURCOAT);
        }
        recruit.m_8061_(EquipmentSlot.CHEST, chest);
        host.player().m_7678_(recruit.m_20185_(), 64.0D, recruit.m_20189_() - 4.0D, 0.0F, 10.0F);
        host.tick(2);
        return host.minecraft().renderFrame().vertexCounts().entrySet().stream()
                .filter(e -> e.getKey().name().equals("armor_cutout_no_cull")
                        && String.valueOf(e.getKey()).contains("nortavex:textures/entity/recruit/"))
                .mapToInt(Map.Entry::getValue).sum();
    }
}
