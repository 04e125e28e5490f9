/*
 * Turns recruit orders, tactical commands, interactions, rank changes and hiring into voice lines
 * played at a recruit's position. Each public entry point picks a RegistryObject from ModSounds,
 * through a soundFor overload or its own switch, and hands it to play, which makes every level
 * call. A null sound means the event has no voice line, so nothing plays. Group variants keep only
 * recruits that pass m_6084_, fail m_213877_ and, for orders and tactics, have a sound; one of
 * them is then chosen to speak, so a group produces a single line. combatVoiceRole splits combat
 * recruits into melee and ranged voices by combat class.
 */
package com.nortavex.sound;

import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.RecruitTacticalCommand;
import com.nortavex.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.registries.RegistryObject;

public final class RecruitOrderVoiceService {
    public static final int VFH_PROTECTED_PATCH_REVISION = 94;
    /**
     * Volume and pitch are passed unchanged to every voice call in play.
     */
    private static final float VOICE_VOLUME = 1.0F;
    private static final float VOICE_PITCH = 1.0F;

    private RecruitOrderVoiceService() {
    }

    /**
     * Orders that soundFor maps to null stay silent, which covers every order other than WORK and
     * HOLD_POSITION.
     */
    public static void playOrderAcknowledgement(RecruitEntity recruit, RecruitOrder order) {
        RegistryObject<SoundEvent> sound = soundFor(recruit, order);
        if (sound != null) {
            play(recruit, sound);
        }
    }

    public static void playTacticalAcknowledgement(RecruitEntity recruit, RecruitTacticalCommand command) {
        RegistryObject<SoundEvent> sound = soundFor(recruit, command);
        if (sound != null) {
            play(recruit, sound);
        }
    }

    /**
     * Only recruits for which soundFor yields a sound can be picked, so a WORK order sent to a
     * mixed group is voiced by a worker and never by a combat unit.
     */
    public static void playGroupOrderAcknowledgement(List<RecruitEntity> recruits, RecruitOrder order) {
        playRandomEligibleSpeaker(recruits, recruit -> soundFor(recruit, order));
    }

    public static void playGroupTacticalAcknowledgement(List<RecruitEntity> recruits, RecruitTacticalCommand command) {
        playRandomEligibleSpeaker(recruits, recruit -> soundFor(recruit, command));
    }

    /**
     * Eligibility here is combat profession rather than a non-null sound, because the same
     * VOICE_FORMATION line is used for every combat unit.
     */
    public static void playGroupFormationAcknowledgement(List<RecruitEntity> recruits) {
        if (recruits == null || recruits.isEmpty()) {
            return;
        }
        List<RecruitEntity> combatUnits = new ArrayList<>();
        for (RecruitEntity recruit : recruits) {
            if (recruit != null && recruit.m_6084_() && !recruit.m_213877_() && recruit.getRecruitProfession().isCombat()) {
                combatUnits.add(recruit);
            }
        }
        if (!combatUnits.isEmpty()) {
            // playRandomGroupSpeaker repeats the m_6084_ and m_213877_ filter; every entry of
            // combatUnits has already passed it.
            playRandomGroupSpeaker(combatUnits, ModSounds.VOICE_FORMATION);
        }
    }

    /**
     * Workers get one line, while combat recruits split on combatVoiceRole. Unlike the group
     * paths, m_213877_ is not checked here.
     */
    public static void playInteractionAcknowledgement(RecruitEntity recruit) {
        if (recruit == null || !recruit.m_6084_()) {
            return;
        }
        if (!recruit.getRecruitProfession().isCombat()) {
            play(recruit, ModSounds.VOICE_WORKER_INTERACT);
        } else {
            play(recruit, combatVoiceRole(recruit) == CombatVoiceRole.RANGE
                    ? ModSounds.VOICE_RANGE_INTERACT
                    : ModSounds.VOICE_MELEE_INTERACT);
        }
    }

    public static void playRankUpAcknowledgement(RecruitEntity recruit, RecruitCombatClass target) {
        if (recruit == null || target == null) {
            return;
        }
        RegistryObject<SoundEvent> sound;
        // The switch expression must name every RecruitCombatClass constant. RECRUIT yields null,
        // so moving to it plays nothing. KNIGHT shares the footman line, and ENGINEER and
        // HORSE_ARCHER share the archer and crossbow line.
        sound = switch (target) {
            case RECRUIT -> null;
            case FOOTMAN, KNIGHT -> ModSounds.VOICE_RANK_FOOTMAN;
            case LONGBOWMAN -> ModSounds.VOICE_RANK_LONGBOW;
            case BOWMAN, CROSSBOWMAN, ENGINEER, HORSE_ARCHER -> ModSounds.VOICE_RANK_ARCHER_CROSSBOW;
            case VANGUARD, LINE_BREAKER_BERSERKER -> ModSounds.VOICE_RANK_VANGUARD_LINEBREAKER;
            case COMMANDER, CAPTAIN -> ModSounds.VOICE_RANK_COMMANDER_CAPTAIN;
            case GENERAL, ADMIRAL -> ModSounds.VOICE_RANK_GENERAL_ADMIRAL;
        };
        if (sound != null) {
            play(recruit, sound);
        }
    }

    /**
     * m_6084_ is not checked here; play checks it before any sound is made.
     */
    public static void playHireAcknowledgement(RecruitEntity recruit) {
        if (recruit != null) {
            play(recruit, recruit.getRecruitProfession().isCombat()
                    ? ModSounds.VOICE_RECRUITED_RECRUIT
                    : ModSounds.VOICE_RECRUITED_WORKER);
        }
    }

    /**
     * WORK voices only non-combat recruits. HOLD_POSITION voices everyone: workers get the generic
     * line and combat recruits the ranged or melee one. For example, a CROSSBOWMAN told to hold
     * gets VOICE_RANGE_HOLD_MY_POSITION.
     */
    private static RegistryObject<SoundEvent> soundFor(RecruitEntity recruit, RecruitOrder order) {
        if (recruit == null || order == null) {
            return null;
        }
        if (order == RecruitOrder.WORK) {
            return recruit.getRecruitProfession().isCombat() ? null : ModSounds.VOICE_WORKER;
        }
        if (order == RecruitOrder.HOLD_POSITION) {
            if (!recruit.getRecruitProfession().isCombat()) {
                return ModSounds.VOICE_HOLD_MY_POSITION;
            }
            return combatVoiceRole(recruit) == CombatVoiceRole.RANGE
                    ? ModSounds.VOICE_RANGE_HOLD_MY_POSITION
                    : ModSounds.VOICE_MELEE_HOLD_MY_POSITION;
        }
        return null;
    }

    /**
     * Only CHARGE given to a combat recruit is voiced. COMMANDER and GENERAL use the commander
     * line, while CAPTAIN and ADMIRAL fall through to combatVoiceRole and so get the ranged
     * charge.
     */
    private static RegistryObject<SoundEvent> soundFor(RecruitEntity recruit, RecruitTacticalCommand command) {
        if (recruit == null || command == null || command != RecruitTacticalCommand.CHARGE
                || !recruit.getRecruitProfession().isCombat()) {
            return null;
        }
        RecruitCombatClass rank = recruit.getRecruitCombatClass();
        if (rank == RecruitCombatClass.COMMANDER || rank == RecruitCombatClass.GENERAL) {
            return ModSounds.VOICE_COMMANDER_CHARGE;
        }
        return combatVoiceRole(recruit) == CombatVoiceRole.RANGE ? ModSounds.VOICE_RANGE_CHARGE : ModSounds.VOICE_MELEE_CHARGE;
    }

    /**
     * Named classes map to a fixed role, and only a plain RECRUIT consults isRangedCombatClass.
     * CAPTAIN and ADMIRAL count as ranged, COMMANDER and GENERAL as melee. A null class makes the
     * switch throw NullPointerException.
     */
    private static CombatVoiceRole combatVoiceRole(RecruitEntity recruit) {
        RecruitCombatClass rank = recruit.getRecruitCombatClass();
        return switch (rank) {
            case BOWMAN, CROSSBOWMAN, ENGINEER, LONGBOWMAN, HORSE_ARCHER, CAPTAIN, ADMIRAL -> CombatVoiceRole.RANGE;
            case FOOTMAN, KNIGHT, VANGUARD, LINE_BREAKER_BERSERKER, COMMANDER, GENERAL -> CombatVoiceRole.MELEE;
            case RECRUIT -> recruit.isRangedCombatClass() ? CombatVoiceRole.RANGE : CombatVoiceRole.MELEE;
        };
    }

    /**
     * The selector runs once per recruit to filter and once more for the chosen speaker. It must
     * therefore give the same answer for the same recruit, or the final null check silences the
     * group.
     */
    private static void playRandomEligibleSpeaker(List<RecruitEntity> recruits, SoundSelector selector) {
        if (recruits == null || recruits.isEmpty() || selector == null) {
            return;
        }
        List<RecruitEntity> eligible = new ArrayList<>();
        for (RecruitEntity recruit : recruits) {
            if (recruit != null && recruit.m_6084_() && !recruit.m_213877_() && selector.select(recruit) != null) {
                eligible.add(recruit);
            }
        }
        if (eligible.isEmpty()) {
            return;
        }
        // The index comes from the first eligible recruit's m_217043_(), with the eligible list
        // size passed to m_188503_.
        RecruitEntity speaker = eligible.get(eligible.get(0).m_217043_().m_188503_(eligible.size()));
        RegistryObject<SoundEvent> sound = selector.select(speaker);
        if (sound != null) {
            play(speaker, sound);
        }
    }

    private static void playRandomGroupSpeaker(List<RecruitEntity> recruits, RegistryObject<SoundEvent> sound) {
        if (recruits == null || recruits.isEmpty()) {
            return;
        }
        List<RecruitEntity> living = new ArrayList<>();
        for (RecruitEntity recruit : recruits) {
            if (recruit != null && recruit.m_6084_() && !recruit.m_213877_()) {
                living.add(recruit);
            }
        }
        if (living.isEmpty()) {
            return;
        }
        RecruitEntity speaker = living.get(living.get(0).m_217043_().m_188503_(living.size()));
        play(speaker, sound);
    }

    private static void play(RecruitEntity recruit, RegistryObject<SoundEvent> sound) {
        // Every voice path ends here, so these checks also cover callers that skip them. When
        // m_9236_().m_5776_() is true, nothing plays.
        if (recruit == null || sound == null || !recruit.m_6084_() || recruit.m_9236_().m_5776_()) {
            return;
        }
        // sound.get() resolves the registry entry at play time, so the RegistryObject must already
        // be registered when a voice fires.
        recruit.m_9236_().m_6263_(
                null,
                recruit.m_20185_(),
                recruit.m_20186_(),
                recruit.m_20189_(),
                sound.get(),
                SoundSource.NEUTRAL,
                VOICE_VOLUME,
                VOICE_PITCH
        );
    }

    /**
     * Lets the group helper treat the order and tactical soundFor overloads alike through a
     * lambda.
     */
    private interface SoundSelector {
        RegistryObject<SoundEvent> select(RecruitEntity recruit);
    }

    private enum CombatVoiceRole {
        MELEE,
        RANGE
    }
}
