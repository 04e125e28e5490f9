/*
 * Keeps animal pen settings as world saved data, in a map from owner UUID to area id to an
 * immutable Config. get fetches or creates the one instance stored under DATA_NAME, building it
 * with load or the no-argument constructor. getOrCreate, put and remove edit the map and call
 * m_77762_ when it changes. m_7176_ writes the same Owners/Pens layout that load reads. The animal
 * limit is clamped inside Config and again against the server config's optimizer cap.
 */
package com.nortavex.workarea;

import com.nortavex.config.ServerConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public class AnimalPenConfigSavedData extends SavedData {
    public static final int VFH_PROTECTED_PATCH_REVISION = 84;

    /**
     * These are the bounds of the per-pen animal limit; Config clamps every stored or requested
     * value into 1 to 64.
     */
    public static final int DEFAULT_MAX_ANIMALS = 10;
    public static final int MIN_MAX_ANIMALS = 1;
    public static final int MAX_MAX_ANIMALS = 64;

    private static final String DATA_NAME = "nortavex_animal_pen_configs";
    /**
     * load leaves out owners with no usable pens, and remove drops an owner when its last pen
     * goes, so inner maps are not left empty.
     */
    private final Map<UUID, Map<Integer, Config>> configs = new HashMap<>();

    public record Config(String selectedAnimalId, int maxAnimals, boolean breed, boolean slaughter, boolean product) {
        /**
         * Every construction path passes through here, including the with methods and load. A null
         * or blank animal id becomes COW's id, and maxAnimals is clamped, so 0 becomes 1 and 100
         * becomes 64. The id is not checked against AnimalPenAnimalType.
         */
        public Config {
            selectedAnimalId = selectedAnimalId == null || selectedAnimalId.isBlank()
                    ? AnimalPenAnimalType.COW.id()
                    : selectedAnimalId;
            maxAnimals = Math.max(MIN_MAX_ANIMALS, Math.min(MAX_MAX_ANIMALS, maxAnimals));
        }

        /**
         * Each with method builds a new record with one field replaced, so the clamping runs
         * again. The caller must put the result back for it to be saved.
         */
        public Config withAnimal(String nextAnimalId) {
            return new Config(nextAnimalId, maxAnimals, breed, slaughter, product);
        }

        public Config withMaxAnimals(int nextMaxAnimals) {
            return new Config(selectedAnimalId, nextMaxAnimals, breed, slaughter, product);
        }

        public Config withBreed(boolean nextBreed) {
            return new Config(selectedAnimalId, maxAnimals, nextBreed, slaughter, product);
        }

        public Config withSlaughter(boolean nextSlaughter) {
            return new Config(selectedAnimalId, maxAnimals, breed, nextSlaughter, product);
        }

        public Config withProduct(boolean nextProduct) {
            return new Config(selectedAnimalId, maxAnimals, breed, slaughter, nextProduct);
        }
    }

    /**
     * A new pen selects cows and allows up to 10 animals, with breeding on and slaughter and
     * product off.
     */
    public static Config defaultConfig() {
        return new Config(AnimalPenAnimalType.COW.id(), DEFAULT_MAX_ANIMALS, true, false, false);
    }

    /**
     * With the sync option off, the cap is MAX_MAX_ANIMALS. With it on, the configured optimizer
     * limit is clamped into 1 to 64.
     */
    public static int optimizerMaxAnimals() {
        if (!ServerConfig.ANIMAL_PEN_LIMIT_SYNC_WITH_OPTIMIZER.get()) {
            return MAX_MAX_ANIMALS;
        }
        return Math.max(MIN_MAX_ANIMALS, Math.min(MAX_MAX_ANIMALS, ServerConfig.ANIMAL_PEN_OPTIMIZER_MAX_ANIMALS.get()));
    }

    /**
     * Returns the lower of the pen's own limit and the optimizer cap, and never less than 1. For
     * example, a pen set to 20 with a cap of 12 gives 12, and a null config gives the cap itself.
     */
    public static int effectiveMaxAnimals(Config config) {
        if (config == null) {
            return optimizerMaxAnimals();
        }
        return Math.max(MIN_MAX_ANIMALS, Math.min(config.maxAnimals(), optimizerMaxAnimals()));
    }

    /**
     * Resolved through m_129783_'s data storage by DATA_NAME, so callers on one server share a
     * single instance.
     */
    public static AnimalPenConfigSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                AnimalPenConfigSavedData::load,
                AnimalPenConfigSavedData::new,
                DATA_NAME
        );
    }

    /**
     * When the area has no entry, defaultConfig is stored and m_77762_ is called, so a first
     * lookup also creates saved state.
     */
    public Config getOrCreate(UUID ownerUuid, int areaId) {
        Map<Integer, Config> ownerConfigs = configs.computeIfAbsent(ownerUuid, ignored -> new HashMap<>());
        Config config = ownerConfigs.get(areaId);
        if (config == null) {
            config = defaultConfig();
            ownerConfigs.put(areaId, config);
            m_77762_();
        }
        return config;
    }

    /**
     * Replaces any existing entry for the area and always calls m_77762_, even when the value is
     * unchanged.
     */
    public void put(UUID ownerUuid, int areaId, Config config) {
        configs.computeIfAbsent(ownerUuid, ignored -> new HashMap<>()).put(areaId, config);
        m_77762_();
    }

    /**
     * A missing owner or area is a no-op, and m_77762_ is called only when an entry was actually
     * removed.
     */
    public void remove(UUID ownerUuid, int areaId) {
        Map<Integer, Config> ownerConfigs = configs.get(ownerUuid);
        if (ownerConfigs == null) {
            return;
        }
        if (ownerConfigs.remove(areaId) != null) {
            if (ownerConfigs.isEmpty()) {
                configs.remove(ownerUuid);
            }
            m_77762_();
        }
    }

    /**
     * Owner tags for which m_128403_("Owner") is false are skipped. Pens whose AreaId is 0 or
     * negative are skipped too.
     */
    public static AnimalPenConfigSavedData load(CompoundTag tag) {
        AnimalPenConfigSavedData data = new AnimalPenConfigSavedData();
        ListTag owners = tag.m_128437_("Owners", 10);
        for (int i = 0; i < owners.size(); i++) {
            CompoundTag ownerTag = owners.m_128728_(i);
            if (!ownerTag.m_128403_("Owner")) {
                continue;
            }
            UUID ownerUuid = ownerTag.m_128342_("Owner");
            Map<Integer, Config> ownerConfigs = new HashMap<>();
            ListTag entries = ownerTag.m_128437_("Pens", 10);
            for (int j = 0; j < entries.size(); j++) {
                CompoundTag entry = entries.m_128728_(j);
                int areaId = entry.m_128451_("AreaId");
                if (areaId <= 0) {
                    continue;
                }
                // When m_128441_ finds no MaxAnimals key, the limit is 10, and when it finds no
                // Breed key, breeding is on, matching defaultConfig. The record constructor then
                // clamps the limit.
                ownerConfigs.put(areaId, new Config(
                        entry.m_128461_("Animal"),
                        entry.m_128441_("MaxAnimals") ? entry.m_128451_("MaxAnimals") : DEFAULT_MAX_ANIMALS,
                        !entry.m_128441_("Breed") || entry.m_128471_("Breed"),
                        entry.m_128471_("Slaughter"),
                        entry.m_128471_("Product")
                ));
            }
            // An owner whose pens were all skipped is not added.
            if (!ownerConfigs.isEmpty()) {
                data.configs.put(ownerUuid, ownerConfigs);
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag owners = new ListTag();
        for (Map.Entry<UUID, Map<Integer, Config>> ownerEntry : configs.entrySet()) {
            CompoundTag ownerTag = new CompoundTag();
            ownerTag.m_128362_("Owner", ownerEntry.getKey());

            ListTag entries = new ListTag();
            for (Map.Entry<Integer, Config> configEntry : ownerEntry.getValue().entrySet()) {
                Config config = configEntry.getValue();
                CompoundTag entry = new CompoundTag();
                entry.m_128405_("AreaId", configEntry.getKey());
                entry.m_128359_("Animal", config.selectedAnimalId());
                entry.m_128405_("MaxAnimals", config.maxAnimals());
                entry.m_128379_("Breed", config.breed());
                entry.m_128379_("Slaughter", config.slaughter());
                entry.m_128379_("Product", config.product());
                entries.add(entry);
            }
            ownerTag.m_128365_("Pens", entries);
            owners.add(ownerTag);
        }
        tag.m_128365_("Owners", owners);
        return tag;
    }
}
