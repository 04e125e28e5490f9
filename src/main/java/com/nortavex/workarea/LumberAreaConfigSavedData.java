/*
 * Keeps per-owner, per-area lumber settings as server saved data, where each owner UUID maps area
 * ids to an immutable Config of three flags. Callers fetch the shared instance with get and read
 * settings through getOrCreate, which stores and persists the default on first use. A changed
 * setting is persisted by passing a with* copy back to put. load and the save override share one
 * NBT layout: an Owners list whose entries hold an Owner UUID and a LumberAreas list, and each
 * change flags the data dirty so the server writes it out.
 */
package com.nortavex.workarea;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public class LumberAreaConfigSavedData extends SavedData {
    private static final String DATA_NAME = "nortavex_lumber_area_configs";
    /**
     * Outer key is the owner, inner key the area id; remove drops an owner's inner map once it is
     * empty, so a save never writes an owner with no areas.
     */
    private final Map<UUID, Map<Integer, Config>> configs = new HashMap<>();

    public static Config defaultConfig() {
        // Replant on, leaf shearing and stripped logs off; load applies the same values when keys
        // are missing.
        return new Config(true, false, false);
    }

    public static LumberAreaConfigSavedData get(MinecraftServer server) {
        // Returns the instance stored under DATA_NAME in the server's level data storage, building
        // it with load when a save exists and with the empty constructor otherwise.
        return server.m_129783_().m_8895_().m_164861_(
                LumberAreaConfigSavedData::load,
                LumberAreaConfigSavedData::new,
                DATA_NAME);
    }

    /**
     * Never returns null: a missing area gets the default stored and the data marked dirty, so the
     * default becomes persistent, while an existing entry is returned without marking anything.
     */
    public Config getOrCreate(UUID owner, int areaId) {
        Map<Integer, Config> ownerConfigs = configs.computeIfAbsent(owner, ignored -> new HashMap<>());
        Config config = ownerConfigs.get(areaId);
        if (config == null) {
            config = defaultConfig();
            ownerConfigs.put(areaId, config);
            m_77762_();
        }
        return config;
    }

    /**
     * Config is immutable, so a with* copy only takes effect once passed here; this overwrites any
     * previous entry for the area.
     */
    public void put(UUID owner, int areaId, Config config) {
        configs.computeIfAbsent(owner, ignored -> new HashMap<>()).put(areaId, config);
        m_77762_();
    }

    /**
     * An unknown owner or area does nothing and leaves the data unmarked.
     */
    public void remove(UUID owner, int areaId) {
        Map<Integer, Config> ownerConfigs = configs.get(owner);
        if (ownerConfigs == null) {
            return;
        }
        if (ownerConfigs.remove(areaId) != null) {
            if (ownerConfigs.isEmpty()) {
                configs.remove(owner);
            }
            m_77762_();
        }
    }

    /**
     * Owner compounds without an Owner UUID are ignored, entries whose AreaId is zero or below are
     * skipped, and an owner is kept only if at least one area survived.
     */
    public static LumberAreaConfigSavedData load(CompoundTag tag) {
        LumberAreaConfigSavedData data = new LumberAreaConfigSavedData();
        ListTag owners = tag.m_128437_("Owners", 10);
        for (int i = 0; i < owners.size(); i++) {
            CompoundTag ownerTag = owners.m_128728_(i);
            if (!ownerTag.m_128403_("Owner")) {
                continue;
            }
            UUID owner = ownerTag.m_128342_("Owner");
            Map<Integer, Config> map = new HashMap<>();
            ListTag entries = ownerTag.m_128437_("LumberAreas", 10);
            for (int j = 0; j < entries.size(); j++) {
                CompoundTag entry = entries.m_128728_(j);
                int areaId = entry.m_128451_("AreaId");
                if (areaId > 0) {
                    // A missing Replant key reads as true to match defaultConfig, while missing
                    // ShearLeaves or StrippedLog keys read as false.
                    map.put(areaId, new Config(
                            !entry.m_128441_("Replant") || entry.m_128471_("Replant"),
                            entry.m_128471_("ShearLeaves"),
                            entry.m_128471_("StrippedLog")));
                }
            }
            if (!map.isEmpty()) {
                data.configs.put(owner, map);
            }
        }
        return data;
    }

    /**
     * Writes the layout load reads back, one Owners compound per owner with its LumberAreas
     * entries, storing every flag explicitly so no default is needed on reload.
     */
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
                entry.m_128379_("Replant", config.replant());
                entry.m_128379_("ShearLeaves", config.shearLeaves());
                entry.m_128379_("StrippedLog", config.strippedLog());
                entries.add(entry);
            }
            ownerTag.m_128365_("LumberAreas", entries);
            owners.add(ownerTag);
        }
        tag.m_128365_("Owners", owners);
        return tag;
    }

    /**
     * Immutable flags; each with* method returns a copy with one flag changed and leaves the
     * stored instance untouched.
     */
    public record Config(boolean replant, boolean shearLeaves, boolean strippedLog) {
        public Config withReplant(boolean value) {
            return new Config(value, shearLeaves, strippedLog);
        }

        public Config withShearLeaves(boolean value) {
            return new Config(replant, value, strippedLog);
        }

        public Config withStrippedLog(boolean value) {
            return new Config(replant, shearLeaves, value);
        }
    }
}
