/*
 * Checks the two server config files in the world's serverconfig folder. The first test parses
 * their default values, closes the world, edits two values, reopens it and checks that spawned
 * recruits and the perf log follow the new values. The second test edits the archer section and
 * the combat power ratio, then checks the rank values, the corrected emerald cost written back to
 * the file and the recruits' capped health. Every edit sits between host.stop() and host.reload(),
 * so the files are only changed while the world is closed.
 */
package com.nortavex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.nortavex.HostTestBase;
import com.nortavex.diagnostic.LogLines;
import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitEntity;

import org.junit.jupiter.api.Test;

import standin.TomlConfig;

/** M2: both SERVER config files are written with their defaults; edited values are read back and act. */
class ServerConfigFilesTest extends HostTestBase {
    private Path serverToml() {
        return host.worldDir().resolve("serverconfig/nortavex-server.toml");
    }

    private Path unitMatrixToml() {
        return host.worldDir().resolve("serverconfig/nortavex-unit-matrix.toml");
    }

    @Test
    void defaultsAreWrittenAndEditedValuesChangeTheGame() throws IOException {
        // TomlConfig.parse gives flattened "section.key" entries with whole numbers as Long and
        // decimals as Double, which is why 200L and 120.0D are compared rather than int or float
        // values.
        Map<String, Object> server = TomlConfig.parse(Files.readString(serverToml()));
        assertEquals(true, server.get("performance_debug.enabled"));
        assertEquals(200L, server.get("performance_debug.intervalTicks"));
        assertEquals(20L, server.get("factions.creationEmeraldCost"));
        assertEquals(120.0D, server.get("combat_power.powerRatioVsCeiling"));
        Map<String, Object> matrix = TomlConfig.parse(Files.readString(unitMatrixToml()));
        assertEquals(16.8D, matrix.get("recruit.baseHealth"));
        assertEquals(16.0D, matrix.get("captain.commandAuraRadius"));
        assertEquals(8L, matrix.get("archer.emeraldCost"));

        // The admin edits both files while the world is closed, then opens it again.
        host.stop();
        edit(unitMatrixToml(), "recruit", "baseHealth", "20.0");
        edit(serverToml(), "performance_debug", "intervalTicks", "20");
        host.reload();
        // Reading the file back after the reload shows the edited 20.0 was kept and not
        // overwritten with the default 16.8.
        assertEquals(20.0D, TomlConfig.parse(Files.readString(unitMatrixToml())).get("recruit.baseHealth"));

        host.command("/spawnrec");
        // With intervalTicks at 20, the 25 ticks run here hold exactly one finished summary
        // window, so one "window=1" line is expected; at the default 200 there would be none.
        List<String> log = LogLines.during(() -> host.tick(25));
        for (net.minecraft.world.entity.Entity entity : host.level().m_8583_()) {
            if (entity instanceof RecruitEntity recruit) {
                assertEquals(20.0F, recruit.m_21233_());
            }
        }
        // Summaries now come every 20 ticks instead of every 200.
        assertEquals(1, LogLines.with(log, "[Perf][Server] window=1 ").size());
    }

    @Test
    void rankSectionsAreReadForTheirOwnRankAndOutOfRangeValuesAreCorrected() throws IOException {
        host.stop();
        // BOWMAN's values live in the [archer] section.
        edit(unitMatrixToml(), "archer", "requiredLevel", "3");
        edit(unitMatrixToml(), "archer", "emeraldCost", "9999");
        edit(serverToml(), "combat_power", "powerRatioVsCeiling", "50.0");
        host.reload();
        // Only BOWMAN takes the edited level from the archer section; CROSSBOWMAN still reports 2,
        // so the section does not spill over onto the other ranged rank.
        assertEquals(3, RecruitCombatClass.BOWMAN.requiredLevel());
        assertEquals(2, RecruitCombatClass.CROSSBOWMAN.requiredLevel());
        // The edited 9999 is out of range and comes back as 4096, both from the rank and in the
        // rewritten file.
        assertEquals(4096, RecruitCombatClass.BOWMAN.emeraldCost());
        assertEquals(4096L, TomlConfig.parse(Files.readString(unitMatrixToml())).get("archer.emeraldCost"));
        // The combat ceiling is 50% of the player reference: 10 HP, below the recruit's 16.8.
        host.command("/spawnrec");
        host.tick();
        for (net.minecraft.world.entity.Entity entity : host.level().m_8583_()) {
            if (entity instanceof RecruitEntity recruit) {
                assertEquals(10.0F, recruit.m_21233_());
            }
        }
    }

    /** Sets key = value inside [section] of a TOML file, as a person editing it would. */
    static void edit(Path file, String section, String key, String value) throws IOException {
        List<String> lines = new ArrayList<>(Files.readAllLines(file));
        String current = "";
        boolean done = false;
        // Tracks the latest [section] header while scanning, so a "key =" line only matches inside
        // the wanted section; the trailing " =" keeps a longer key with the same prefix from
        // matching, and each match is rewritten with a tab indent.
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.startsWith("[")) {
                current = line.substring(1, line.indexOf(']'));
            } else if (current.equals(section) && line.startsWith(key + " =")) {
                lines.set(i, "\t" + key + " = " + value);
                done = true;
            }
        }
        assertTrue(done, key + " in [" + section + "] of " + file);
        Files.write(file, lines);
    }
}
