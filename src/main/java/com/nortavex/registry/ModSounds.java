/*
 * Declares the mod's voice sound events and registers them through one deferred register. Each
 * field calls the private register(String), which uses its path as both the registry name and the
 * sound location, so the path must match the sound's key in the mod's sound definitions.
 * register(IEventBus) then attaches the register to the mod bus.
 */
package com.nortavex.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModSounds {
    public static final int VFH_PROTECTED_PATCH_REVISION = 110;

    private ModSounds() {}

    /**
     * SOUND_EVENTS must stay above the sound fields. They call register during static
     * initialization in source order and would otherwise find it null.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "nortavex");

    /**
     * Paths are dotted names. "voice.worker" gives the registry name and sound location
     * nortavex:voice.worker.
     */
    public static final RegistryObject<SoundEvent> VOICE_WORKER = register("voice.worker");
    /**
     * Each path must be unique, since DeferredRegister rejects a second entry with the same name.
     */
    public static final RegistryObject<SoundEvent> VOICE_WORKER_INTERACT = register("voice.worker.interact");
    public static final RegistryObject<SoundEvent> VOICE_MELEE_CHARGE = register("voice.melee.charge");
    public static final RegistryObject<SoundEvent> VOICE_MELEE_HOLD_MY_POSITION = register("voice.melee.hold_my_position");
    public static final RegistryObject<SoundEvent> VOICE_MELEE_INTERACT = register("voice.melee.interact");
    public static final RegistryObject<SoundEvent> VOICE_RANGE_CHARGE = register("voice.range.charge");
    public static final RegistryObject<SoundEvent> VOICE_RANGE_HOLD_MY_POSITION = register("voice.range.hold_my_position");
    public static final RegistryObject<SoundEvent> VOICE_RANGE_INTERACT = register("voice.range.interact");
    public static final RegistryObject<SoundEvent> VOICE_COMMANDER_CHARGE = register("voice.commander.charge");
    public static final RegistryObject<SoundEvent> VOICE_RANK_ARCHER_CROSSBOW = register("voice.rank.archer_crossbow");
    public static final RegistryObject<SoundEvent> VOICE_RANK_FOOTMAN = register("voice.rank.footman");
    public static final RegistryObject<SoundEvent> VOICE_RANK_LONGBOW = register("voice.rank.longbow");
    public static final RegistryObject<SoundEvent> VOICE_RANK_VANGUARD_LINEBREAKER = register("voice.rank.vanguard_linebreaker");
    public static final RegistryObject<SoundEvent> VOICE_RANK_COMMANDER_CAPTAIN = register("voice.rank.commander_captain");
    public static final RegistryObject<SoundEvent> VOICE_RANK_GENERAL_ADMIRAL = register("voice.rank.general_admiral");
    public static final RegistryObject<SoundEvent> VOICE_RECRUITED_RECRUIT = register("voice.recruited.recruit");
    public static final RegistryObject<SoundEvent> VOICE_RECRUITED_WORKER = register("voice.recruited.worker");
    public static final RegistryObject<SoundEvent> VOICE_FORMATION = register("voice.formation");
    public static final RegistryObject<SoundEvent> VOICE_VILLAGER = register("voice.villager");
    public static final RegistryObject<SoundEvent> VOICE_VILLAGER_AHHHHHHHHH = register("voice.villager.ahhhhhhhhh");
    public static final RegistryObject<SoundEvent> VOICE_VILLAGER_CHA_CHING = register("voice.villager.cha_ching");
    public static final RegistryObject<SoundEvent> VOICE_VILLAGER_HELLO = register("voice.villager.hello");
    public static final RegistryObject<SoundEvent> VOICE_VILLAGER_HOW_ARE_YOU_SWEETIE = register("voice.villager.how_are_you_sweetie");
    public static final RegistryObject<SoundEvent> VOICE_VILLAGER_I_GO_THEN = register("voice.villager.i_go_then");
    public static final RegistryObject<SoundEvent> VOICE_VILLAGER_NO_ONE_ELSE_AVAILABLE = register("voice.villager.no_one_else_available");
    public static final RegistryObject<SoundEvent> VOICE_VILLAGER_OH_OK = register("voice.villager.oh_ok");
    public static final RegistryObject<SoundEvent> VOICE_VILLAGER_READY_TO_WORK = register("voice.villager.ready_to_work");
    public static final RegistryObject<SoundEvent> VOICE_VILLAGER_THATS_IT_IM_DEAD = register("voice.villager.thats_it_im_dead");
    public static final RegistryObject<SoundEvent> VOICE_VILLAGER_WHATS_THE_PLAN = register("voice.villager.whats_the_plan");
    public static final RegistryObject<SoundEvent> VOICE_VILLAGER_WHAT = register("voice.villager.what");
    public static final RegistryObject<SoundEvent> VOICE_VILLAGER_YOU_REQUIRE_MY_ASSISTANCE = register("voice.villager.you_require_my_assistance");
    /**
     * voice.charge and voice.hold_my_position are separate entries from the melee, range and
     * commander variants above, because each full path is its own name.
     */
    public static final RegistryObject<SoundEvent> VOICE_CHARGE = register("voice.charge");
    public static final RegistryObject<SoundEvent> VOICE_HOLD_MY_POSITION = register("voice.hold_my_position");

    /**
     * The lambda captures path, so each supplier builds its own sound event when the registry
     * event fires, not when the field is set. m_262824_ is given nortavex:<path>; for example,
     * voice.villager.hello becomes nortavex:voice.villager.hello.
     */
    private static RegistryObject<SoundEvent> register(final String path) {
        return SOUND_EVENTS.register(path, () -> SoundEvent.m_262824_(new ResourceLocation("nortavex", path)));
    }

    /**
     * The two register methods are told apart by parameter type. This one must be given the mod
     * event bus during mod construction, before registry events fire.
     */
    public static void register(final IEventBus modEventBus) {
        SOUND_EVENTS.register(modEventBus);
    }
}
