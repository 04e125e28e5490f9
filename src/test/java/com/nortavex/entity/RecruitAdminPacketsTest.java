/*
 * Sends four packets straight to their server handlers, as the network would deliver them from the
 * client, then reads the recruits' level, experience, group and formation to see whether each
 * handler acted or refused. Recruits come from OwnedRecruitTestBase, and each test creates one
 * attack-panel group for the host player through RecruitGroupSavedData. The first test runs
 * accepted requests in order, so the max-level check compares against a level the XP packet has
 * already raised. The second test names foreign, distant and worker recruits and bad ids, and
 * checks that nothing changes.
 */
package com.nortavex.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nortavex.group.RecruitGroupIcon;
import com.nortavex.group.RecruitGroupSavedData;
import com.nortavex.network.AdminAddRecruitExperiencePacket;
import com.nortavex.network.AdminMaxRecruitLevelPacket;
import com.nortavex.network.AssignRecruitGroupPacket;
import com.nortavex.network.GroupFormationPacket;

import org.junit.jupiter.api.Test;

/** R16: the admin packets nothing in the mod sends, delivered as the network would from the client. */
class RecruitAdminPacketsTest extends OwnedRecruitTestBase {
    /**
     * Looked up from the running server on each call, so the test reads the same saved data the
     * packet handlers change.
     */
    private RecruitGroupSavedData groups() {
        return RecruitGroupSavedData.get(host.server());
    }

    @Test
    void adminPacketsActWhenReceived() {
        RecruitEntity guard = spawnRecruit(RecruitProfession.GUARD, 2.5D, 0.5D);
        guard.adminConfigureSpawnedCombatUnit(RecruitCombatClass.FOOTMAN, false, false);
        RecruitEntity archer = spawnRecruit(RecruitProfession.GUARD, 3.5D, 2.5D);
        // The group is created directly in the store. Its returned id is what the assign and
        // formation packets name.
        int squad = groups().createGroup(host.player().m_20148_(), "Squad", RecruitGroupIcon.SWORD,
                RecruitGroupSavedData.GroupPanel.ATTACK).id();

        // Worked case: 45 XP ends at level 3 with 15 carried over, so 30 of it went into the
        // level-ups.
        send(new AdminAddRecruitExperiencePacket(guard.m_19879_(), 45));
        assertEquals(3, guard.getRecruitLevel(), "level 2 takes 30 XP to leave");
        assertEquals(15, guard.getRecruitExperience());

        // This packet's handler is expected to do nothing, so the level stays at the 3 reached
        // above.
        send(new AdminMaxRecruitLevelPacket(guard.m_19879_()));
        assertEquals(3, guard.getRecruitLevel(), "its handler queues no work: nothing changes");

        // Both recruits are GUARDs, so the attack group accepts them.
        send(new AssignRecruitGroupPacket(guard.m_19879_(), squad));
        send(new AssignRecruitGroupPacket(archer.m_19879_(), squad));
        assertEquals(squad, guard.getRecruitGroupId());
        assertEquals(squad, archer.getRecruitGroupId());

        // Formations are sent as enum ordinals, and the group's formation is set on every member.
        send(new GroupFormationPacket(squad, RecruitFormation.LINE.ordinal()));
        assertEquals(RecruitFormation.LINE, guard.getFormation());
        assertEquals(RecruitFormation.LINE, archer.getFormation());
        // Sending NONE's ordinal cancels the formation, resets the members and reports on the
        // action bar.
        send(new GroupFormationPacket(squad, RecruitFormation.NONE.ordinal()));
        assertEquals("[action bar] Formation cancelled.", lastMessage());
        assertEquals(RecruitFormation.NONE, guard.getFormation());
    }

    @Test
    void adminPacketsRefuseWhatTheyMustNot() {
        // A worker, a recruit owned by someone else, and a guard at x=12.5 set up the refusal
        // cases.
        RecruitEntity farmer = spawnRecruit(RecruitProfession.FARMER, 2.5D, 0.5D);
        RecruitEntity foreign = spawnForeignRecruit(-2.5D, 0.5D);
        RecruitEntity far = spawnRecruit(RecruitProfession.GUARD, 12.5D, 0.5D);
        int squad = groups().createGroup(host.player().m_20148_(), "Squad", RecruitGroupIcon.SWORD,
                RecruitGroupSavedData.GroupPanel.ATTACK).id();

        // None of these grants may land: wrong owner, too far away, and a negative amount.
        send(new AdminAddRecruitExperiencePacket(foreign.m_19879_(), 45));
        send(new AdminAddRecruitExperiencePacket(far.m_19879_(), 45));
        send(new AdminAddRecruitExperiencePacket(farmer.m_19879_(), -45));
        assertEquals(1, foreign.getRecruitLevel());
        assertEquals(1, far.getRecruitLevel());
        // The negative grant leaves experience at 0; it does not go below.
        assertEquals(0, farmer.getRecruitExperience());

        send(new AssignRecruitGroupPacket(farmer.m_19879_(), squad));
        send(new AssignRecruitGroupPacket(foreign.m_19879_(), squad));
        // squad + 7 names a group nobody created, and -1 names no group; both leave the recruit
        // ungrouped.
        send(new AssignRecruitGroupPacket(far.m_19879_(), squad + 7));
        send(new AssignRecruitGroupPacket(far.m_19879_(), -1));
        assertEquals(0, farmer.getRecruitGroupId(), "a combat group takes no worker");
        assertEquals(0, foreign.getRecruitGroupId());
        assertEquals(0, far.getRecruitGroupId(), "no such group");
        // The same far recruit is accepted here, so group assignment allows more distance than the
        // XP packet did.
        send(new AssignRecruitGroupPacket(far.m_19879_(), squad));
        assertEquals(squad, far.getRecruitGroupId(), "groups are assigned from farther away than skills");

        // An ordinal past the end of RecruitFormation is read as NONE instead of failing.
        send(new GroupFormationPacket(squad, RecruitFormation.values().length + 3));
        assertEquals(RecruitFormation.NONE, far.getFormation(), "an unknown formation reads as none");
        // Group id -5 matches no group, so the LINE request reaches no recruit.
        send(new GroupFormationPacket(-5, RecruitFormation.LINE.ordinal()));
        assertEquals(RecruitFormation.NONE, far.getFormation());
    }
}
