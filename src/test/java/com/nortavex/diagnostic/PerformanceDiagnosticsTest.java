/*
 * Checks the performance and combat diagnostics through the log: each test captures standard error
 * with LogLines.during while the host ticks, then filters lines by their bracketed tag. One test
 * places recruits at set distances and checks the per-tier counts. One rewrites the server config
 * to small radii with the world closed, reloads, and checks that a dormant follower stays still
 * until optimization is switched off. One runs through SeparateRun with the mod's logger set to
 * debug, because the CombatBalance lines are only written at that level.
 */
package com.nortavex.diagnostic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.nortavex.HostTestBase;
import com.nortavex.compat.SeparateRun;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.registry.ModEntities;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** D1: the [Perf] summaries, the distance tiers of DistantUnitOptimizer and the [CombatBalance] lines. */
class PerformanceDiagnosticsTest extends HostTestBase {
    @TempDir
    Path separateWorld;

    @Test
    void perfSummariesCountRecruitsByDistanceTier() {
        host.command("/spawnrec");
        List<RecruitEntity> recruits = recruits(host);
        // Two are sent off to stand guard 100 and 150 blocks away.
        recruits.get(0).m_6021_(100.5D, 64.0D, 0.5D);
        recruits.get(1).m_6021_(150.5D, 64.0D, 0.5D);
        recruits.get(0).setRecruitOrder(com.nortavex.entity.RecruitOrder.STAY);
        recruits.get(1).setRecruitOrder(com.nortavex.entity.RecruitOrder.STAY);
        List<String> log = LogLines.during(() -> {
            // 200 ticks are the default intervalTicks and close one summary window; the faction
            // menu key press that follows is what the FactionSnapshot check below expects a line
            // for.
            host.tick(200);
            host.tapKey("key.nortavex.faction_menu");
            host.tick(2);
        });
        List<String> server = LogLines.with(log, "[Perf][Server] window=1 ");
        assertEquals(1, server.size(), String.join("\n", log));
        assertTrue(server.get(0).contains(" players=1 ") && server.get(0).contains(" entities=11 recruits=10 siege=0 "), server.get(0));
        for (String kind : new String[] {"TargetCache", "Tickets", "Chunks", "Entities", "Items", "Pickup", "EggCap", "EntityDelta", "EntityAge"}) {
            assertEquals(1, LogLines.with(log, "[Perf][" + kind + "] window=1 ").size(), kind);
        }
        // Within 64 blocks of the player: full AI; up to 128 reduced; up to 256 distant (persistent
        // units never go dormant by default).
        String vfh = LogLines.with(log, "[Perf][VFH] window=1 ").get(0);
        // Worked split: the recruit at 100 falls in the reduced tier (64 to 128), the one at 150
        // falls in the distant tier (128 to 256) and the other eight are full; 8 full plus 1
        // reduced gives the activeArmy of 9.
        assertTrue(vfh.contains(" recruits=10 fullAI=8 reducedAI=1 distantAI=1 dormantAI=0 activeArmy=9 "), vfh);
        assertEquals(1, LogLines.with(log, "[Perf][FactionSnapshot] player=Dev target=HUB ").size());
    }

    @Test
    void dormantUnitsSkipTheirAiUntilOptimizationIsSwitchedOff() throws IOException {
        Path config = host.worldDir().resolve("serverconfig/nortavex-server.toml");
        host.stop();
        // This edit ignores sections, so each key is set wherever it appears in the file.
        edit(config, "keepUnitsActiveWithoutPlayers", "false");
        edit(config, "fullAiRadius", "16");
        edit(config, "reducedAiRadius", "32");
        edit(config, "dormantAiRadius", "64");
        // With intervalTicks at 40, the 40 ticks run below close exactly one window, which is the
        // one the VFH line check reads.
        edit(config, "intervalTicks", "40");
        host.reload();
        RecruitEntity near = follower(host, 20.5D);
        RecruitEntity far = follower(host, 100.5D);
        List<String> log = LogLines.during(() -> host.tick(40));
        // The dormant follower does not take a step toward its owner; the nearer one walks.
        assertEquals(100.5D, far.m_20185_(), 1.0E-6);
        assertTrue(near.m_20185_() < 19.0D, "the distant-tier follower walks: " + near.m_20182_());
        String vfh = LogLines.with(log, "[Perf][VFH] window=1 ").get(0);
        assertTrue(vfh.contains(" recruits=2 ") && vfh.contains(" distantAI=0 dormantAI=1 activeArmy=1 "), vfh);
        assertFalse(vfh.contains(" skippedCommand=0 "), vfh);

        host.stop();
        edit(config, "enableDistantUnitOptimization", "false");
        host.reload();
        // After the reload the follower is found again among the level's recruits by its x above
        // 90, rather than reusing the reference taken before the world was stopped.
        far = recruits(host).stream().filter(r -> r.m_20185_() > 90.0D).findFirst().orElseThrow();
        host.tick(40);
        assertTrue(far.m_20185_() < 99.0D, "with optimization off every follower walks: " + far.m_20182_());
    }

    @Test
    void combatBalanceDebugLinesTellDamageDealtAndTaken() throws Throwable {
        // The lines are logged at debug level: a run started with that logger set to debug.
        SeparateRun.run(Map.of("org.slf4j.simpleLogger.log.com.nortavex.NortaVex", "debug"),
                PerformanceDiagnosticsTest.class, "combat", separateWorld);
    }

    /**
     * Runs inside the separate loader, so it opens its own Host in the temporary folder and stops
     * it in finally, which ends that game even when an assertion fails.
     */
    static void combat(Path dir) {
        Host host = Host.open(dir.resolve("world"));
        try {
            host.command("/spawnrec");
            Entity creeper = EntityType.f_20558_.m_20615_(host.level());
            creeper.m_7678_(10.5D, 64.0D, 0.5D, 0.0F, 0.0F);
            host.level().m_7967_(creeper);
            // Unlike the spawned recruits, this one gets no owner, and it is the one the player
            // hits after the 100 ticks of shooting.
            RecruitEntity stranger = ModEntities.RECRUIT.get().m_20615_(host.level());
            stranger.m_7678_(-1.5D, 64.0D, 0.5D, 0.0F, 0.0F);
            host.level().m_7967_(stranger);
            List<String> log = LogLines.during(() -> {
                host.tick(100);
                host.attack(stranger);
            });
            // Recruits armed with bows shoot the creeper; a recruit hit by the player tells it took damage.
            assertTrue(LogLines.with(log, "[CombatBalance][DAMAGE-DEALT] ").stream()
                    .anyMatch(line -> line.contains(" class=RECRUIT attackType=PROJECTILE target=entity.minecraft.creeper#"
                            + creeper.m_19879_() + " ") && line.contains(" direct=entity.minecraft.arrow#")), String.join("\n", log));
            // Exactly one DAMAGE-TAKEN line must name this recruit by its UUID with the player as
            // the direct attacker.
            assertEquals(1, LogLines.with(log, "[CombatBalance][DAMAGE-TAKEN] recruit=" + stranger.m_20148_()
                    + " class=RECRUIT attackType=DIRECT attacker=entity.minecraft.player#").size());
        } finally {
            host.stop();
        }
    }

    /**
     * Owned GUARD followers at the same height and z, so only x differs between the two followers
     * of the dormancy test.
     */
    static RecruitEntity follower(Host host, double x) {
        RecruitEntity recruit = ModEntities.RECRUIT.get().m_20615_(host.level());
        recruit.m_7678_(x, 64.0D, 0.5D, 0.0F, 0.0F);
        recruit.setOwnerUUID(host.player().m_20148_());
        recruit.setRecruitProfession(com.nortavex.entity.RecruitProfession.GUARD);
        recruit.setRecruitOrder(com.nortavex.entity.RecruitOrder.FOLLOW);
        host.level().m_7967_(recruit);
        return recruit;
    }

    /**
     * Collects every loaded RecruitEntity in the level's iteration order, which decides which two
     * recruits the first test moves out.
     */
    static List<RecruitEntity> recruits(Host host) {
        List<RecruitEntity> recruits = new ArrayList<>();
        for (Entity entity : host.level().m_8583_()) {
            if (entity instanceof RecruitEntity recruit) {
                recruits.add(recruit);
            }
        }
        return recruits;
    }

    /** Sets a key of the server config file (each of these keys is unique in it). */
    static void edit(Path file, String key, String value) throws IOException {
        // Unlike the sectioned edit of the config test, every line whose trimmed text starts with
        // "key =" is rewritten, and the assert fails the test when no line matched.
        List<String> lines = new ArrayList<>(java.nio.file.Files.readAllLines(file));
        boolean done = false;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).trim().startsWith(key + " =")) {
                lines.set(i, "\t" + key + " = " + value);
                done = true;
            }
        }
        assertTrue(done, key);
        java.nio.file.Files.write(file, lines);
    }
}
