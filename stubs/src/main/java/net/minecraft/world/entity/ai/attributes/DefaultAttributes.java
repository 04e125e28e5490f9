// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.attributes.DefaultAttributes, only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;

/** Attribute sets by entity type: vanilla ones here, mod ones from EntityAttributeCreationEvent (put by the loader). */
public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        // Only these thirteen types get their own set here, while Minecraft's table covers every
        // vanilla living entity type and cannot be changed after it is built.
        SUPPLIERS.put(EntityType.f_20532_, Player.m_36340_().m_22265_());
        SUPPLIERS.put(EntityType.f_20492_, Villager.m_35503_().m_22265_());
        SUPPLIERS.put(EntityType.f_20457_, AbstractHorse.m_30627_().m_22265_());
        SUPPLIERS.put(EntityType.f_243976_, Camel.m_247035_().m_22265_());
        SUPPLIERS.put(EntityType.f_20555_, Chicken.m_28263_().m_22265_());
        SUPPLIERS.put(EntityType.f_20557_, Cow.m_28307_().m_22265_());
        SUPPLIERS.put(EntityType.f_20510_, Pig.m_29503_().m_22265_());
        SUPPLIERS.put(EntityType.f_20520_, Sheep.m_29873_().m_22265_());
        SUPPLIERS.put(EntityType.f_20517_, Rabbit.m_29717_().m_22265_());
        SUPPLIERS.put(EntityType.f_147035_, Goat.m_149388_().m_22265_());
        SUPPLIERS.put(EntityType.f_20460_, IronGolem.m_28883_().m_22265_());
        SUPPLIERS.put(EntityType.f_20558_, Creeper.m_32318_().m_22265_());
        SUPPLIERS.put(EntityType.f_20566_, EnderMan.m_32545_().m_22265_());
    }

    private DefaultAttributes() {
    }

    /** getSupplier */
    public static AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        // For a type with no entry, this stub builds a fresh LivingEntity base set on each call,
        // but Minecraft's lookup has no such fallback and returns null.
        return supplier != null ? supplier : LivingEntity.m_21183_().m_22265_();
    }

    /** hasSupplier */
    public static boolean m_22301_(EntityType<?> type) {
        return SUPPLIERS.containsKey(type);
    }

    /** Host: the attribute set of a mod type (from EntityAttributeCreationEvent, via EntityHost.putAttributes). */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
