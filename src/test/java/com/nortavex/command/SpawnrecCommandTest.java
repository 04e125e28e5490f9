/*
 * Runs /spawnrec as the logged-in player and checks the placement, ownership, orders and gear of
 * the recruits it makes. It then drops the player to level 1 and checks that /spawnrec and
 * /superuser are both refused with no side effects. Recruits are found with a 64-block box grown
 * around the player.
 */
package com.nortavex.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.nortavex.HostTestBase;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.RecruitProfession;

import net.minecraft.world.item.BowItem;

import org.junit.jupiter.api.Test;

import standin.PlayerMessages;

/** A1: /spawnrec puts ten recruits of the player's in a ring around them; only operators may run it. */
class SpawnrecCommandTest extends HostTestBase {
    private List<RecruitEntity> recruits() {
        return host.level().m_6443_(RecruitEntity.class, host.player().m_20191_().m_82400_(64.0D), r -> true);
    }

    private String lastMessage() {
        return PlayerMessages.last().text();
    }

    @Test
    void spawnrecSpawnsTenRecruitsInARing() {
        host.player().m_6034_(10.5D, 64.0D, -4.5D);
        // host.command returns the command's result, 10 here and 0 when refused.
        assertEquals(10, host.command("/spawnrec"));
        assertEquals("Spawned 10 test Recruits.", lastMessage());
        // The recruits are searched for only after one tick.
        host.tick();
        List<RecruitEntity> ring = recruits();
        assertEquals(10, ring.size());
        Set<Long> angles = new TreeSet<>();
        for (RecruitEntity recruit : ring) {
            double dx = recruit.m_20185_() - 10.5D;
            double dz = recruit.m_20189_() + 4.5D;
            // Each recruit must lie 3.25 blocks (within 0.05) from the centre at x 10.5, z -4.5;
            // dz adds 4.5 because the centre's z is negative.
            assertEquals(3.25D, Math.sqrt(dx * dx + dz * dz), 0.05D);
            // Sorts the angle into ten 36-degree sectors: atan2 gives -180 to 180 degrees, +360
            // and % 360 map it to 0 to 359, and /36 gives 0 to 9. For example, -90 becomes 270,
            // which is sector 7.
            angles.add(Math.round(Math.toDegrees(Math.atan2(dz, dx)) + 360.0D) % 360 / 36);
            assertTrue(recruit.isOwnedBy(host.player()));
            assertEquals(RecruitProfession.GUARD, recruit.getRecruitProfession());
            assertEquals(RecruitOrder.FOLLOW, recruit.getRecruitOrder());
            assertEquals(0, recruit.getRecruitGroupId());
            assertEquals(recruit.m_21233_(), recruit.m_21223_());
            assertTrue(recruit.m_21205_().m_41720_() instanceof BowItem, "the hire kit");
        }
        // Ten distinct sectors means no two recruits share a slice, so the ring is spread evenly.
        assertEquals(10, angles.size(), "one every 36 degrees");
    }

    @Test
    void onlyOperatorsOfLevelTwoMayRunTheAdminCommands() {
        host.setPermissionLevel(1);
        // Level 1 is below the required 2, so both commands return 0 and reply as if no such
        // command existed.
        assertEquals(0, host.command("/spawnrec"));
        assertEquals("No command you may run matches: spawnrec", lastMessage());
        assertEquals(0, host.command("/superuser"));
        assertEquals("No command you may run matches: superuser", lastMessage());
        host.tick(2);
        // Two ticks later there are still no recruits, and f_91080_ is null, so /superuser opened
        // no panel.
        assertTrue(recruits().isEmpty());
        assertEquals(null, host.minecraft().f_91080_);
    }
}
