/*
 * Records, per owner and area, which recruit professions may use a storage area, as server saved
 * data. Access is opt-in: the default Config allows nothing, and only professions in
 * SUPPORTED_PROFESSIONS can be stored. get, getOrCreate, put and remove follow the same
 * owner-then-area map pattern as the other area config stores. load rewrites saves that lack the
 * OptInAccessV2 flag, so an area allowing every supported profession becomes one allowing none,
 * and the save override always writes that flag.
 */
package com.nortavex.workarea;

import com.nortavex.entity.RecruitProfession;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public class StorageAreaConfigSavedData extends SavedData {
    private static final String DATA_NAME = "nortavex_storage_area_configs";
    /**
     * Immutable; load and withProfession both filter against it, so professions outside these
     * seven never reach a Config.
     */
    public static final Set<RecruitProfession> SUPPORTED_PROFESSIONS = Set.copyOf(EnumSet.of(
            RecruitProfession.FARMER,
            RecruitProfession.ANIMAL_FARMER,
            RecruitProfession.LUMBERJACK,
            RecruitProfession.MINER,
            RecruitProfession.FISHERMAN,
            RecruitProfession.COOK,
            RecruitProfession.COURIER));

    private final Map<UUID, Map<Integer, Config>> configs = new HashMap<>();

    public static Config defaultConfig() {
        // Empty set, so allows returns false for every profession.
        return new Config(Set.of());
    }

    public static StorageAreaConfigSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                StorageAreaConfigSavedData::load,
                StorageAreaConfigSavedData::new,
                DATA_NAME);
    }

    /**
     * Creates and persists the empty default on first lookup for an area.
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
     * Config copies its set on construction, so later changes to the caller's set do not reach the
     * stored record.
     */
    public void put(UUID owner, int areaId, Config config) {
        configs.computeIfAbsent(owner, ignored -> new HashMap<>()).put(areaId, config);
        m_77762_();
    }

    /**
     * The owner map is dropped once its last area is removed, and nothing is marked dirty when no
     * entry was removed.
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
     * Profession ordinals not in SUPPORTED_PROFESSIONS are dropped, entries with an AreaId of zero
     * or below are skipped, and owners with no kept areas are left out.
     */
    public static StorageAreaConfigSavedData load(CompoundTag tag) {
        StorageAreaConfigSavedData data = new StorageAreaConfigSavedData();
        // True when the flag is absent or false; such saves get the all-enabled rewrite below.
        boolean migrateOldAllEnabledDefault = !tag.m_128471_("OptInAccessV2");
        ListTag owners = tag.m_128437_("Owners", 10);
        for (int i = 0; i < owners.size(); i++) {
            CompoundTag ownerTag = owners.m_128728_(i);
            if (!ownerTag.m_128403_("Owner")) {
                continue;
            }
            UUID owner = ownerTag.m_128342_("Owner");
            Map<Integer, Config> map = new HashMap<>();
            ListTag entries = ownerTag.m_128437_("StorageAreas", 10);
            for (int j = 0; j < entries.size(); j++) {
                CompoundTag entry = entries.m_128728_(j);
                int areaId = entry.m_128451_("AreaId");
                if (areaId > 0) {
                    EnumSet<RecruitProfession> allowed = EnumSet.noneOf(RecruitProfession.class);
                    int[] ordinals = entry.m_128465_("AllowedProfessions");
                    for (int ordinal : ordinals) {
                        RecruitProfession profession = RecruitProfession.byOrdinal(ordinal);
                        if (SUPPORTED_PROFESSIONS.contains(profession)) {
                            allowed.add(profession);
                        }
                    }
                    // An entry listing all seven supported professions is cleared, while one
                    // listing six is kept as is.
                    if (migrateOldAllEnabledDefault && allowed.containsAll(SUPPORTED_PROFESSIONS)
                            && allowed.size() == SUPPORTED_PROFESSIONS.size()) {
                        allowed.clear();
                    }
                    map.put(areaId, new Config(allowed));
                }
            }
            if (!map.isEmpty()) {
                data.configs.put(owner, map);
            }
        }
        // Marking dirty forces a save, which writes OptInAccessV2 and stops the rewrite from
        // running again on the next load.
        if (migrateOldAllEnabledDefault) {
            data.m_77762_();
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
                CompoundTag entry = new CompoundTag();
                entry.m_128405_("AreaId", configEntry.getKey());
                // Professions are stored as enum ordinals, so the stored values depend on the
                // declaration order of RecruitProfession.
                entry.m_128385_("AllowedProfessions", configEntry.getValue().allowedProfessions().stream()
                        .mapToInt(Enum::ordinal)
                        .toArray());
                entries.add(entry);
            }
            ownerTag.m_128365_("StorageAreas", entries);
            owners.add(ownerTag);
        }
        tag.m_128365_("Owners", owners);
        tag.m_128379_("OptInAccessV2", true);
        return tag;
    }

    public record Config(Set<RecruitProfession> allowedProfessions) {
        public Config {
            // Null becomes empty and any other set is copied into an immutable one.
            allowedProfessions = allowedProfessions == null ? Set.of() : Set.copyOf(allowedProfessions);
        }

        /**
         * A null profession never matches.
         */
        public boolean allows(RecruitProfession profession) {
            return profession != null && allowedProfessions.contains(profession);
        }

        public Config withProfession(RecruitProfession profession, boolean allowed) {
            // EnumSet.copyOf rejects an empty collection that is not itself an EnumSet, so an
            // empty set starts from noneOf instead.
            EnumSet<RecruitProfession> next = allowedProfessions.isEmpty()
                    ? EnumSet.noneOf(RecruitProfession.class)
                    : EnumSet.copyOf(allowedProfessions);
            if (allowed) {
                next.add(profession);
            } else {
                next.remove(profession);
            }
            // Adding an unsupported profession has no effect, because retainAll strips it again.
            next.retainAll(SUPPORTED_PROFESSIONS);
            return new Config(next);
        }
    }
}
