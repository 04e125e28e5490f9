/*
 * Keeps, per owner UUID and positive area id, an upkeep-area rule saying which recruit combat
 * classes and which positive group ids are allowed, held as server-wide saved data. get fetches
 * the shared instance, getOrCreate, put and remove edit the nested map, and each real change calls
 * m_77762_. Config values are immutable, so an edit goes through withRank or withGroup and the
 * result is handed back to put. load and m_7176_ convert the map to and from an Owners list of
 * tags.
 */
package com.nortavex.workarea;

import com.nortavex.entity.RecruitCombatClass;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public class UpkeepAreaConfigSavedData extends SavedData {
    private static final String DATA_NAME = "nortavex_upkeep_area_configs";
    /**
     * Maps owner to area id to config; remove drops an owner key once its last area is gone.
     */
    private final Map<UUID, Map<Integer, Config>> configs = new HashMap<>();
    public static final Set<RecruitCombatClass> SUPPORTED_RANKS = Set.copyOf(EnumSet.allOf(RecruitCombatClass.class));

    public record Config(Set<RecruitCombatClass> allowedRanks, Set<Integer> allowedGroups) {
        /**
         * Null sets become empty and other sets are copied into immutable ones, so later changes
         * to the caller's set do not reach the config.
         */
        public Config {
            allowedRanks = allowedRanks == null ? Set.of() : Set.copyOf(allowedRanks);
            allowedGroups = allowedGroups == null ? Set.of() : Set.copyOf(allowedGroups);
        }

        public boolean allows(RecruitCombatClass rank) {
            return rank != null && allowedRanks.contains(rank);
        }

        /**
         * A rank match alone is enough; otherwise the group must be positive and listed, so group
         * 0 or -1 never grants access by group.
         */
        public boolean allows(RecruitCombatClass rank, int groupId) {
            return allows(rank) || groupId > 0 && allowedGroups.contains(groupId);
        }

        public Config withRank(RecruitCombatClass rank, boolean allowed) {
            // EnumSet.copyOf rejects an empty collection that is not an EnumSet, and Set.copyOf
            // results are not EnumSets, so the empty case starts from noneOf instead.
            EnumSet<RecruitCombatClass> next = allowedRanks.isEmpty()
                    ? EnumSet.noneOf(RecruitCombatClass.class)
                    : EnumSet.copyOf(allowedRanks);
            if (allowed) next.add(rank);
            else next.remove(rank);
            next.retainAll(SUPPORTED_RANKS);
            return new Config(next, allowedGroups);
        }

        public Config withGroup(int groupId, boolean allowed) {
            // Non-positive group ids leave the set unchanged, matching the load rule that drops
            // them.
            HashSet<Integer> next = new HashSet<>(allowedGroups);
            if (groupId > 0) {
                if (allowed) next.add(groupId);
                else next.remove(groupId);
            }
            return new Config(allowedRanks, next);
        }
    }

    public static Config defaultConfig() {
        return new Config(Set.of(), Set.of());
    }

    /**
     * Returns the instance stored under DATA_NAME, built by load from the saved tag or by the
     * no-argument constructor when none exists yet.
     */
    public static UpkeepAreaConfigSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(UpkeepAreaConfigSavedData::load, UpkeepAreaConfigSavedData::new, DATA_NAME);
    }

    /**
     * A missing entry gets an empty default config, which is stored at once and marked changed, so
     * repeated calls return the same stored value.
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

    public void put(UUID owner, int areaId, Config config) {
        configs.computeIfAbsent(owner, ignored -> new HashMap<>()).put(areaId, config);
        m_77762_();
    }

    public void remove(UUID owner, int areaId) {
        Map<Integer, Config> ownerConfigs = configs.get(owner);
        if (ownerConfigs == null) return;
        // Only an actual removal marks the data changed.
        if (ownerConfigs.remove(areaId) != null) {
            if (ownerConfigs.isEmpty()) configs.remove(owner);
            m_77762_();
        }
    }

    public static UpkeepAreaConfigSavedData load(CompoundTag tag) {
        UpkeepAreaConfigSavedData data = new UpkeepAreaConfigSavedData();
        ListTag owners = tag.m_128437_("Owners", 10);
        for (int i = 0; i < owners.size(); i++) {
            CompoundTag ownerTag = owners.m_128728_(i);
            // Owner entries without a UUID are skipped.
            if (!ownerTag.m_128403_("Owner")) continue;
            UUID owner = ownerTag.m_128342_("Owner");
            Map<Integer, Config> map = new HashMap<>();
            ListTag entries = ownerTag.m_128437_("UpkeepAreas", 10);
            for (int j = 0; j < entries.size(); j++) {
                CompoundTag entry = entries.m_128728_(j);
                int areaId = entry.m_128451_("AreaId");
                // Non-positive area ids are dropped on load.
                if (areaId <= 0) continue;
                EnumSet<RecruitCombatClass> allowed = EnumSet.noneOf(RecruitCombatClass.class);
                // Ranks are stored by ordinal, so reordering RecruitCombatClass changes which
                // ranks saved data allows; ordinals outside the enum are ignored.
                for (int ordinal : entry.m_128465_("AllowedRanks")) {
                    RecruitCombatClass[] ranks = RecruitCombatClass.values();
                    if (ordinal >= 0 && ordinal < ranks.length) allowed.add(ranks[ordinal]);
                }
                HashSet<Integer> allowedGroups = new HashSet<>();
                for (int groupId : entry.m_128465_("AllowedGroups")) if (groupId > 0) allowedGroups.add(groupId);
                map.put(areaId, new Config(allowed, allowedGroups));
            }
            // Owners left with no valid areas are not kept.
            if (!map.isEmpty()) data.configs.put(owner, map);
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
                // Rank ordinals are written in set order, while groups are sorted, so {7, 2} saves
                // as [2, 7].
                entry.m_128385_("AllowedRanks", configEntry.getValue().allowedRanks().stream()
                        .mapToInt(Enum::ordinal)
                        .toArray());
                entry.m_128385_("AllowedGroups", configEntry.getValue().allowedGroups().stream()
                        .mapToInt(Integer::intValue)
                        .sorted()
                        .toArray());
                entries.add(entry);
            }
            ownerTag.m_128365_("UpkeepAreas", entries);
            owners.add(ownerTag);
        }
        tag.m_128365_("Owners", owners);
        return tag;
    }
}
