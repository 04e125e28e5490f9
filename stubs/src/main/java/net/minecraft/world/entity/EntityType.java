// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.EntityType, only what the mod calls.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.ThrownEgg;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;
import standin.HostRegistry;

/**
 * Each constant is made by Builder and passed to HostRegistry.ENTITY_TYPES under a "minecraft:"
 * id. Every build also files the type in BY_ID, where byId looks it up when saves are loaded.
 * create calls the factory given to Builder.
 */
public class EntityType<T extends Entity> {
    /** Every type built so far, by its id ("minecraft:cow", "nortavex:recruit"); used to load saved entities. */
    private static final Map<String, EntityType<?>> BY_ID = new LinkedHashMap<>();

    public static final EntityType<Player> f_20532_ = register("player", Builder.<Player>m_20704_((type, level) -> null, MobCategory.MISC)
            .m_20699_(0.6F, 1.8F).m_20716_());
    public static final EntityType<ItemEntity> f_20461_ = register("item", Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC)
            .m_20699_(0.25F, 0.25F));
    public static final EntityType<Arrow> f_20548_ = register("arrow", Builder.<Arrow>m_20704_(Arrow::new, MobCategory.MISC)
            .m_20699_(0.5F, 0.5F));
    public static final EntityType<ThrownEgg> f_20483_ = register("egg", Builder.<ThrownEgg>m_20704_(ThrownEgg::new, MobCategory.MISC)
            .m_20699_(0.25F, 0.25F));
    public static final EntityType<Boat> f_20552_ = register("boat", Builder.<Boat>m_20704_(Boat::new, MobCategory.MISC)
            .m_20699_(1.375F, 0.5625F));
    public static final EntityType<Villager> f_20492_ = register("villager", Builder.<Villager>m_20704_(Villager::new, MobCategory.MISC)
            .m_20699_(0.6F, 1.95F));
    public static final EntityType<Horse> f_20457_ = register("horse", Builder.<Horse>m_20704_(Horse::new, MobCategory.CREATURE)
            .m_20699_(1.3964844F, 1.6F));
    public static final EntityType<Camel> f_243976_ = register("camel", Builder.<Camel>m_20704_(Camel::new, MobCategory.CREATURE)
            .m_20699_(1.7F, 2.375F));
    public static final EntityType<Chicken> f_20555_ = register("chicken", Builder.<Chicken>m_20704_(Chicken::new, MobCategory.CREATURE)
            .m_20699_(0.4F, 0.7F));
    public static final EntityType<Cow> f_20557_ = register("cow", Builder.<Cow>m_20704_(Cow::new, MobCategory.CREATURE)
            .m_20699_(0.9F, 1.4F));
    public static final EntityType<Pig> f_20510_ = register("pig", Builder.<Pig>m_20704_(Pig::new, MobCategory.CREATURE)
            .m_20699_(0.9F, 0.9F));
    public static final EntityType<Sheep> f_20520_ = register("sheep", Builder.<Sheep>m_20704_(Sheep::new, MobCategory.CREATURE)
            .m_20699_(0.9F, 1.3F));
    public static final EntityType<Rabbit> f_20517_ = register("rabbit", Builder.<Rabbit>m_20704_(Rabbit::new, MobCategory.CREATURE)
            .m_20699_(0.4F, 0.5F));
    public static final EntityType<Goat> f_147035_ = register("goat", Builder.<Goat>m_20704_(Goat::new, MobCategory.CREATURE)
            .m_20699_(0.9F, 1.3F));
    public static final EntityType<IronGolem> f_20460_ = register("iron_golem", Builder.<IronGolem>m_20704_(IronGolem::new, MobCategory.MISC)
            .m_20699_(1.4F, 2.7F));
    public static final EntityType<Creeper> f_20558_ = register("creeper", Builder.<Creeper>m_20704_(Creeper::new, MobCategory.MONSTER)
            .m_20699_(0.6F, 1.7F));
    public static final EntityType<EnderMan> f_20566_ = register("enderman", Builder.<EnderMan>m_20704_(EnderMan::new, MobCategory.MONSTER)
            .m_20699_(0.6F, 2.9F));

    private static <T extends Entity> EntityType<T> register(String path, Builder<T> builder) {
        return HostRegistry.ENTITY_TYPES.register(path, builder.m_20712_("minecraft:" + path));
    }

    private final EntityFactory<T> factory;
    final float width;
    final float height;
    private final boolean serialize;
    private final String id;

    EntityType(EntityFactory<T> factory, float width, float height, boolean serialize, String id) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.serialize = serialize;
        this.id = id;
    }

    /** create(level): a new entity of this type, not yet added to the level. */
    public T m_20615_(Level level) {
        return this.factory.m_20721_(this, level);
    }

    /** getDescriptionId: "entity.<namespace>.<path>". */
    public String m_20675_() {
        // Taken from the id passed to build, not from a registry key as in Minecraft:
        // "minecraft:iron_golem" gives "entity.minecraft.iron_golem", and an id with no colon is
        // put under minecraft.
        int colon = this.id.indexOf(':');
        String ns = colon < 0 ? "minecraft" : this.id.substring(0, colon);
        String path = colon < 0 ? this.id : this.id.substring(colon + 1);
        return "entity." + ns + "." + path.replace('/', '.');
    }

    /** Host: the id this type was built with. */
    public String id() {
        return this.id;
    }

    /** Host: whether entities of this type are written into the world save. */
    public boolean canSerialize() {
        return this.serialize;
    }

    /** Host: the type built with this id, for loading saved entities. */
    public static Optional<EntityType<?>> byId(String id) {
        return Optional.ofNullable(BY_ID.get(id));
    }

    @Override
    public String toString() {
        return this.id;
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6F;
        private float height = 1.8F;
        private boolean serialize = true;

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        /** of */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            // The category is ignored, so no type keeps a MobCategory, while Minecraft's builder
            // stores it on the type.
            return new Builder<>(factory);
        }

        /** sized */
        public Builder<T> m_20699_(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** noSummon: not used by the stand-in. */
        public Builder<T> m_20698_() {
            return this;
        }

        /** noSave */
        public Builder<T> m_20716_() {
            this.serialize = false;
            return this;
        }

        /** clientTrackingRange: not used by the stand-in. */
        public Builder<T> m_20702_(int range) {
            return this;
        }

        /** updateInterval: not used by the stand-in. */
        public Builder<T> m_20717_(int interval) {
            return this;
        }

        /** build(id) */
        public EntityType<T> m_20712_(String id) {
            EntityType<T> type = new EntityType<>(this.factory, this.width, this.height, this.serialize, id);
            BY_ID.put(id, type);
            return type;
        }
    }

    /**
     * create(type, level). The type parameter is raw so that a constructor reference to an entity
     * class with several constructors (FarmMarkerEntity::new) still lets Builder.of infer T.
     */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @SuppressWarnings("rawtypes")
        T m_20721_(EntityType type, Level level);
    }
}
