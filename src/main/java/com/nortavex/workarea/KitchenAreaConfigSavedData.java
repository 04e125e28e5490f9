/*
 * Stores two kitchen flags per owner and area as world saved data under DATA_NAME, using the
 * owner-to-area map layout of the pen settings. get shares one instance per server. getOrCreate,
 * put and remove edit the map and call m_77762_ when it changes. m_7176_ writes the
 * Owners/Kitchens layout that load reads back.
 */
package com.nortavex.workarea;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public class KitchenAreaConfigSavedData extends SavedData {
    private static final String DATA_NAME = "nortavex_kitchen_area_configs";

    /**
     * remove drops an owner when its last kitchen goes, and load skips owners with no usable
     * kitchens, so inner maps are not left empty.
     */
    private final Map<UUID, Map<Integer, Config>> configs = new HashMap<>();

    /**
     * The record is immutable: the with methods return a copy with one flag changed, and that copy
     * must be put back to be saved.
     */
    public record Config(boolean feedVillager, boolean wanderFood) {
        public Config withFeedVillager(boolean nextFeedVillager) {
            return new Config(nextFeedVillager, wanderFood);
        }

        public Config withWanderFood(boolean nextWanderFood) {
            return new Config(feedVillager, nextWanderFood);
        }
    }

    /**
     * A new kitchen starts with both flags off.
     */
    public static Config defaultConfig() {
        return new Config(false, false);
    }

    public static KitchenAreaConfigSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                KitchenAreaConfigSavedData::load,
                KitchenAreaConfigSavedData::new,
                DATA_NAME
        );
    }

    /**
     * When the area has no entry, both flags off are stored and m_77762_ is called, so a first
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
     * Overwrites any existing entry for the area and always calls m_77762_.
     */
    public void put(UUID ownerUuid, int areaId, Config config) {
        configs.computeIfAbsent(ownerUuid, ignored -> new HashMap<>()).put(areaId, config);
        m_77762_();
    }

    /**
     * A missing owner or area is a no-op with no save call.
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
     * Owner tags for which m_128403_("Owner") is false are skipped, as are kitchens whose AreaId
     * is 0 or negative. Both flags are read directly with m_128471_, with no key check like the
     * one the pen data uses for Breed.
     */
    public static KitchenAreaConfigSavedData load(CompoundTag tag) {
        KitchenAreaConfigSavedData data = new KitchenAreaConfigSavedData();
        ListTag owners = tag.m_128437_("Owners", 10);
        for (int i = 0; i < owners.size(); i++) {
            CompoundTag ownerTag = owners.m_128728_(i);
            if (!ownerTag.m_128403_("Owner")) {
                continue;
            }
            UUID ownerUuid = ownerTag.m_128342_("Owner");
            Map<Integer, Config> ownerConfigs = new HashMap<>();
            ListTag entries = ownerTag.m_128437_("Kitchens", 10);
            for (int j = 0; j < entries.size(); j++) {
                CompoundTag entry = entries.m_128728_(j);
                int areaId = entry.m_128451_("AreaId");
                if (areaId <= 0) {
                    continue;
                }
                ownerConfigs.put(areaId, new Config(
                        entry.m_128471_("FeedVillager"),
                        entry.m_128471_("WanderFood")
                ));
            }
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
            for (Map.Entry<Integer, Config> areaEntry : ownerEntry.getValue().entrySet()) {
                CompoundTag entry = new CompoundTag();
                entry.m_128405_("AreaId", areaEntry.getKey());
                entry.m_128379_("FeedVillager", areaEntry.getValue().feedVillager());
                entry.m_128379_("WanderFood", areaEntry.getValue().wanderFood());
                entries.add(entry);
            }
            ownerTag.m_128365_("Kitchens", entries);
            owners.add(ownerTag);
        }
        tag.m_128365_("Owners", owners);
        return tag;
    }
}
