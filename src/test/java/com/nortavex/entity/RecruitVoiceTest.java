package com.nortavex.entity;

import static com.nortavex.entity.RecruitFixtures.villager;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortavex.HostTestBase;

import java.util.List;
import java.util.Set;

import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;

import org.junit.jupiter.api.Test;

/** R2: looking at or right-clicking a villager plays its voice and shows its thought bubble. */
class RecruitVoiceTest extends HostTestBase {
    private static final Set<String> THOUGHTS = Set.of("Aahhhhhhhhh!", "Cha-ching!", "Hello.", "How are you, sweetie?",
            "I go then.", "No one else available?", "Oh, okay.", "Ready to work.", "That's it, I'm dead.",
            "What's the plan?", "What?", "You require my assistance?");

    private long voices() {
        return host.level().effects().stream().filter(e -> e.startsWith("sound nortavex:voice.villager.")).count();
    }

    private List<String> bubbles() {
        return host.minecraft().lastFrame().worldText().stream().filter(THOUGHTS::contains).toList();
    }

    @Test
    void lookingAtAVillagerPlaysItsVoiceAndShowsItsThought() {
        // The player stands at the spawn facing south (+z); the villager is 3 blocks ahead.
        Villager villager = villager(host, 0.5D, 3.5D);
        host.tick(8);

        assertEquals(1, voices());
        assertTrue(host.level().effects().get(host.level().effects().size() - 1).endsWith("NEUTRAL at 0.5 64.0 3.5"));
        assertEquals(1, bubbles().size());
        // Staring on plays nothing more; the bubble fades after its 80 ticks.
        host.tick(90);
        assertEquals(1, voices());
        assertTrue(bubbles().isEmpty());
        assertTrue(villager.m_6084_());
    }

    @Test
    void voiceCooldownsAndWhoSpeaks() {
        Villager villager = villager(host, 0.5D, 3.5D);
        host.tick(8);
        assertEquals(1, voices());

        // Within 20 ticks of a voice a right-click stays quiet; after that it speaks.
        host.interact(villager);
        assertEquals(1, voices());
        host.tick(20);
        host.interact(villager);
        assertEquals(2, voices());

        // Looking away and back within 100 ticks of the last voice stays quiet.
        host.player().m_146922_(180.0F);
        host.tick(8);
        host.player().m_146922_(0.0F);
        host.tick(8);
        assertEquals(2, voices());

        // Employed villagers speak too; babies and recruits do not.
        host.player().m_146922_(180.0F);
        host.tick(20);
        Villager smith = villager(host, 2.5D, 0.5D);
        smith.m_34375_(smith.m_7141_().m_35565_(VillagerProfession.f_35590_));
        host.interact(smith);
        assertEquals(3, voices());
        host.tick(20);
        Villager baby = villager(host, -1.5D, 0.5D);
        baby.m_146762_(-24000);
        host.interact(baby);
        host.interact(RecruitFixtures.recruit(host, RecruitProfession.FARMER, 0.5D, -1.5D));
        assertEquals(3, voices());
    }
}
