/*
 * Declares each entity type the mod adds and hooks them into Forge through one deferred register.
 * Each builder runs inside a supplier, so the types are built only when the registry event fires,
 * and the RegistryObject fields can be read with get() only after that. register attaches both the
 * register and the attribute listener to the mod bus. The attribute step reads RECRUIT, which
 * works because the attribute creation event fires after registration.
 */
package com.nortavex.registry;

import com.nortavex.entity.AnimalPenMarkerEntity;
import com.nortavex.entity.BallistaEntity;
import com.nortavex.entity.CannonEntity;
import com.nortavex.entity.FarmMarkerEntity;
import com.nortavex.entity.FishingAreaMarkerEntity;
import com.nortavex.entity.GenericWorkAreaMarkerEntity;
import com.nortavex.entity.LumberAreaMarkerEntity;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitFishingBobberEntity;
import com.nortavex.entity.TrebuchetEntity;
import com.nortavex.entity.projectile.SiegeProjectileEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModEntities {
    private ModEntities() {}

    /**
     * ENTITIES must stay declared above the fields that call ENTITIES.register. Static fields
     * initialize in source order, so a later declaration would still be null when they run.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "nortavex");

    /**
     * The recruit is the only type here in MobCategory.CREATURE and the only one given attributes
     * in createAttributes; all the others are MISC.
     */
    public static final RegistryObject<EntityType<RecruitEntity>> RECRUIT = ENTITIES.register("recruit",
            () -> EntityType.Builder.m_20704_(RecruitEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.95F)
                    .m_20702_(10)
                    .m_20712_("nortavex:recruit"));

    /**
     * The three siege weapons share one chain and differ only in the numbers passed: each gives 1
     * to m_20717_ and 12 or 14 to m_20702_.
     */
    public static final RegistryObject<EntityType<BallistaEntity>> BALLISTA = ENTITIES.register("ballista",
            () -> EntityType.Builder.m_20704_(BallistaEntity::new, MobCategory.MISC)
                    .m_20699_(2.6F, 1.8F)
                    .m_20698_()
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_("nortavex:ballista"));

    public static final RegistryObject<EntityType<TrebuchetEntity>> TREBUCHET = ENTITIES.register("trebuchet",
            () -> EntityType.Builder.m_20704_(TrebuchetEntity::new, MobCategory.MISC)
                    .m_20699_(3.2F, 4.65F)
                    .m_20698_()
                    .m_20702_(14)
                    .m_20717_(1)
                    .m_20712_("nortavex:trebuchet"));

    public static final RegistryObject<EntityType<CannonEntity>> CANNON = ENTITIES.register("cannon",
            () -> EntityType.Builder.m_20704_(CannonEntity::new, MobCategory.MISC)
                    .m_20699_(2.05F, 1.7F)
                    .m_20698_()
                    .m_20702_(14)
                    .m_20717_(1)
                    .m_20712_("nortavex:cannon"));

    /**
     * The projectile and the fishing bobber add m_20716_, which no other type here calls.
     */
    public static final RegistryObject<EntityType<SiegeProjectileEntity>> SIEGE_PROJECTILE = ENTITIES.register("siege_projectile",
            () -> EntityType.Builder.m_20704_(SiegeProjectileEntity::new, MobCategory.MISC)
                    .m_20699_(0.45F, 0.45F)
                    .m_20716_()
                    .m_20698_()
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_("nortavex:siege_projectile"));

    public static final RegistryObject<EntityType<RecruitFishingBobberEntity>> RECRUIT_FISHING_BOBBER = ENTITIES.register("recruit_fishing_bobber",
            () -> EntityType.Builder.m_20704_(RecruitFishingBobberEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20716_()
                    .m_20698_()
                    .m_20702_(10)
                    .m_20717_(1)
                    .m_20712_("nortavex:recruit_fishing_bobber"));

    /**
     * The five marker types pass 20 to m_20717_ where the weapons and projectiles pass 1. Among
     * themselves they differ only in the second m_20699_ value.
     */
    public static final RegistryObject<EntityType<FarmMarkerEntity>> FARM_MARKER = ENTITIES.register("farm_marker",
            () -> EntityType.Builder.m_20704_(FarmMarkerEntity::new, MobCategory.MISC)
                    .m_20699_(0.65F, 1.35F)
                    .m_20698_()
                    .m_20702_(10)
                    .m_20717_(20)
                    .m_20712_("nortavex:farm_marker"));

    public static final RegistryObject<EntityType<AnimalPenMarkerEntity>> ANIMAL_PEN_MARKER = ENTITIES.register("animal_pen_marker",
            () -> EntityType.Builder.m_20704_(AnimalPenMarkerEntity::new, MobCategory.MISC)
                    .m_20699_(0.65F, 1.1F)
                    .m_20698_()
                    .m_20702_(10)
                    .m_20717_(20)
                    .m_20712_("nortavex:animal_pen_marker"));

    public static final RegistryObject<EntityType<LumberAreaMarkerEntity>> LUMBER_AREA_MARKER = ENTITIES.register("lumber_area_marker",
            () -> EntityType.Builder.m_20704_(LumberAreaMarkerEntity::new, MobCategory.MISC)
                    .m_20699_(0.65F, 1.2F)
                    .m_20698_()
                    .m_20702_(10)
                    .m_20717_(20)
                    .m_20712_("nortavex:lumber_area_marker"));

    public static final RegistryObject<EntityType<FishingAreaMarkerEntity>> FISHING_AREA_MARKER = ENTITIES.register("fishing_area_marker",
            () -> EntityType.Builder.m_20704_(FishingAreaMarkerEntity::new, MobCategory.MISC)
                    .m_20699_(0.65F, 1.2F)
                    .m_20698_()
                    .m_20702_(10)
                    .m_20717_(20)
                    .m_20712_("nortavex:fishing_area_marker"));

    public static final RegistryObject<EntityType<GenericWorkAreaMarkerEntity>> GENERIC_WORK_AREA_MARKER = ENTITIES.register("generic_work_area_marker",
            () -> EntityType.Builder.m_20704_(GenericWorkAreaMarkerEntity::new, MobCategory.MISC)
                    .m_20699_(0.65F, 1.2F)
                    .m_20698_()
                    .m_20702_(10)
                    .m_20717_(20)
                    .m_20712_("nortavex:generic_work_area_marker"));

    /**
     * Call this with the mod event bus during mod construction, before registry events fire;
     * otherwise no entity type here is registered and every get() fails.
     */
    public static void register(final IEventBus modEventBus) {
        ENTITIES.register(modEventBus);
        modEventBus.addListener(ModEntities::createAttributes);
    }

    /**
     * Builds the recruit's attribute set from what Villager.m_35503_() returns, sets four
     * attributes to 2.0, 4.0, 0.0 and 32.0, and finishes the set with m_22265_(). Any attribute
     * added later must go before that final call.
     */
    private static void createAttributes(EntityAttributeCreationEvent event) {
        event.put(RECRUIT.get(), Villager.m_35503_()
                .m_22268_(Attributes.f_22281_, 2.0)
                .m_22268_(Attributes.f_22283_, 4.0)
                .m_22268_(Attributes.f_22282_, 0.0)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22265_());
    }
}
