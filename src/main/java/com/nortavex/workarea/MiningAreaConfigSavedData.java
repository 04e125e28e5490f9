/*
 * Stores per-owner, per-area mining settings as server saved data, keyed by owner UUID and then
 * area id. get fetches the shared instance, getOrCreate fills in and persists the default for
 * unseen areas, and put stores a changed Config built with its with* methods. load and the save
 * override share one NBT layout, an Owners list whose entries carry an Owner UUID and a
 * MiningAreas list. For missing keys, load supplies the same defaults as defaultConfig, and the
 * Config constructor maps any unrecognised floor block id to cobblestone.
 */
package com.nortavex.workarea;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public class MiningAreaConfigSavedData extends SavedData {
    private static final String DATA_NAME = "nortavex_mining_area_configs";
    /**
     * Inner maps are never left empty: remove drops the owner once its last area goes.
     */
    private final Map<UUID, Map<Integer, Config>> configs = new HashMap<>();

    public static Config defaultConfig() {
        // Floor filling off on cobblestone, ore mining and area preservation on, stairs off but
        // set to go down.
        return new Config(false, MiningFloorBlockType.COBBLESTONE.id(), true, true, false, true);
    }

    public static MiningAreaConfigSavedData get(MinecraftServer server) {
        // Loads the instance saved under DATA_NAME, or creates an empty one when none exists.
        return server.m_129783_().m_8895_().m_164861_(
                MiningAreaConfigSavedData::load,
                MiningAreaConfigSavedData::new,
                DATA_NAME);
    }

    /**
     * A first lookup stores the default and marks the data dirty; later lookups return the stored
     * record unchanged.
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
     * Replaces the whole record for the area, so callers build it from getOrCreate plus with*
     * calls.
     */
    public void put(UUID owner, int areaId, Config config) {
        configs.computeIfAbsent(owner, ignored -> new HashMap<>()).put(areaId, config);
        m_77762_();
    }

    /**
     * Marks dirty only when an entry was actually removed.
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
     * Skips owner compounds without an Owner UUID and entries whose AreaId is zero or below, and
     * keeps an owner only if at least one area survived.
     */
    public static MiningAreaConfigSavedData load(CompoundTag tag) {
        MiningAreaConfigSavedData data = new MiningAreaConfigSavedData();
        ListTag owners = tag.m_128437_("Owners", 10);
        for (int i = 0; i < owners.size(); i++) {
            CompoundTag ownerTag = owners.m_128728_(i);
            if (!ownerTag.m_128403_("Owner")) {
                continue;
            }
            UUID owner = ownerTag.m_128342_("Owner");
            Map<Integer, Config> map = new HashMap<>();
            ListTag entries = ownerTag.m_128437_("MiningAreas", 10);
            for (int j = 0; j < entries.size(); j++) {
                CompoundTag entry = entries.m_128728_(j);
                int areaId = entry.m_128451_("AreaId");
                if (areaId <= 0) {
                    continue;
                }
                // Missing keys follow defaultConfig: FillFloor and Stairs read false, MineOres,
                // PreserveArea and StairsDown read true, and FloorBlockId becomes cobblestone; a
                // stored but unknown id is also turned into cobblestone by the Config constructor.
                map.put(areaId, new Config(
                        entry.m_128471_("FillFloor"),
                        entry.m_128441_("FloorBlockId") ? entry.m_128461_("FloorBlockId") : MiningFloorBlockType.COBBLESTONE.id(),
                        !entry.m_128441_("MineOres") || entry.m_128471_("MineOres"),
                        !entry.m_128441_("PreserveArea") || entry.m_128471_("PreserveArea"),
                        entry.m_128441_("Stairs") && entry.m_128471_("Stairs"),
                        !entry.m_128441_("StairsDown") || entry.m_128471_("StairsDown")));
            }
            if (!map.isEmpty()) {
                data.configs.put(owner, map);
            }
        }
        return data;
    }

    /**
     * Writes every field explicitly, including the normalised floor id, so a reload reproduces
     * each record.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag owners = new ListTag();
        for (Map.Entry<UUID, Map<Integer, Config>> ownerEntry : configs.entrySet()) {
            CompoundTag ownerTag = new CompoundTag();
            ownerTag.m_128362_("Owner", ownerEntry.getKey());
            ListTag entries = new ListTag();
            for (Map.Entry<Integer, Config> configEntry : ownerEntry.getValue().entrySet()) {
                CompoundTag entry = new CompoundTag();
                entry.m_128405_("AreaId", configEntry.getKey());
                entry.m_128379_("FillFloor", configEntry.getValue().fillFloor());
                entry.m_128359_("FloorBlockId", configEntry.getValue().floorBlockId());
                entry.m_128379_("MineOres", configEntry.getValue().mineOres());
                entry.m_128379_("PreserveArea", configEntry.getValue().preserveArea());
                entry.m_128379_("Stairs", configEntry.getValue().stairs());
                entry.m_128379_("StairsDown", configEntry.getValue().stairsDown());
                entries.add(entry);
            }
            ownerTag.m_128365_("MiningAreas", entries);
            owners.add(ownerTag);
        }
        tag.m_128365_("Owners", owners);
        return tag;
    }

    public record Config(boolean fillFloor, String floorBlockId, boolean mineOres, boolean preserveArea, boolean stairs, boolean stairsDown) {
        /**
         * Runs on every construction, so floorBlockId always holds a listed id: null or an id such
         * as minecraft:glass becomes minecraft:cobblestone.
         */
        public Config {
            floorBlockId = MiningFloorBlockType.byId(floorBlockId).id();
        }

        /**
         * Each with* method returns a new record and leaves the stored one untouched; the floor id
         * passes through the same normalisation.
         */
        public Config withFillFloor(boolean value) {
            return new Config(value, floorBlockId, mineOres, preserveArea, stairs, stairsDown);
        }

        public Config withFloorBlockId(String value) {
            return new Config(fillFloor, MiningFloorBlockType.byId(value).id(), mineOres, preserveArea, stairs, stairsDown);
        }

        public Config withMineOres(boolean value) {
            return new Config(fillFloor, floorBlockId, value, preserveArea, stairs, stairsDown);
        }

        public Config withPreserveArea(boolean value) {
            return new Config(fillFloor, floorBlockId, mineOres, value, stairs, stairsDown);
        }

        public Config withStairs(boolean value) {
            return new Config(fillFloor, floorBlockId, mineOres, preserveArea, value, stairsDown);
        }

        public Config withStairsDown(boolean value) {
            return new Config(fillFloor, floorBlockId, mineOres, preserveArea, stairs, value);
        }
    }
}
