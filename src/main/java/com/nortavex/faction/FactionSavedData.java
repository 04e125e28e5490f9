/*
 * Keeps every faction, with its players, registered units, relations and claimed chunks, along
 * with each player's remembered discovered chunks, in one SavedData object that get returns and
 * m_7176_ writes. Faction and UnitMember hold the state. The outer methods do each permission
 * check and each change, and call m_77762_ when something changed. Three hash maps resolve a
 * chunk, player or unit back to its Faction. Mutators keep them in step with the faction sets, and
 * load rebuilds them once every faction has been read, so lookups stay correct only if all changes
 * go through these methods. Relations are kept symmetric: each change writes both sides, and load
 * mirrors them.
 */
package com.nortavex.faction;

import com.nortavex.config.ServerConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Mutators report a refused request by returning false, null or ItemStack.f_41583_ instead of
 * throwing, so callers must check the result before telling a player that something happened.
 */
public final class FactionSavedData extends SavedData {
    /**
     * Acts as a floor as well as a default: the constructor and setMemberLimit both raise any
     * smaller value to 50, and load uses it when a saved faction has no MemberLimit entry.
     */
    public static final int DEFAULT_MEMBER_LIMIT = 50;

    /**
     * get passes this name together with load and the constructor, so it decides which stored
     * entry the factions are read from and written to.
     */
    private static final String DATA_NAME = "nortavex_factions";

    /**
     * A non-player member of a faction. ownerId is the player it belongs to, and removeMember
     * drops every unit whose owner leaves. The text fields are cleaned on every write and are
     * never blank: name is at most 48 characters, profession at most 32, and level is at least 1.
     */
    public static final class UnitMember {
        private final UUID id;
        private final UUID ownerId;
        private String name;
        private int level;
        private String profession;

        /**
         * Private, so only load and registerOrUpdateUnit create units. For example, a null name
         * and level 0 give a unit named "Recruit" at level 1.
         */
        private UnitMember(UUID id, UUID ownerId, String name, int level, String profession) {
            this.id = id;
            this.ownerId = ownerId;
            this.name = sanitizeMemberText(name, "Recruit", 48);
            this.level = Math.max(1, level);
            this.profession = sanitizeMemberText(profession, "Recruit", 32);
        }

        public UUID id() {
            return id;
        }

        public UUID ownerId() {
            return ownerId;
        }

        public String name() {
            return name;
        }

        public int level() {
            return level;
        }

        public String profession() {
            return profession;
        }

        /**
         * Cleans the inputs the same way the constructor does and compares the cleaned values, so
         * "  Miner " against a stored "Miner" is no change. The fields are always assigned, and
         * the return value tells registerOrUpdateUnit whether to call m_77762_.
         */
        private boolean update(String newName, int newLevel, String newProfession) {
            String safeName = sanitizeMemberText(newName, "Recruit", 48);
            String safeProfession = sanitizeMemberText(newProfession, "Recruit", 32);
            int safeLevel = Math.max(1, newLevel);
            boolean changed = !this.name.equals(safeName)
                    || this.level != safeLevel
                    || !this.profession.equals(safeProfession);
            this.name = safeName;
            this.level = safeLevel;
            this.profession = safeProfession;
            return changed;
        }
    }

    /**
     * Mutable per-faction state. Only the outer class changes its collections, reading and writing
     * the private fields directly. The constructor sets up the rank rules that the rest of the
     * code relies on: the owner is always a member, a manager and an access member; managers are a
     * subset of members; and every manager has faction access. The LinkedHashSet and LinkedHashMap
     * fields keep insertion order, which is the order m_7176_ writes them.
     */
    public static final class Faction {
        private final UUID id;
        private final UUID ownerId;
        private String name;
        private int color;
        private int unitColor;
        private ItemStack banner;
        /**
         * Caps players and units together (see populationCount). joinFaction checks it;
         * registerOrUpdateUnit does not.
         */
        private int memberLimit;
        private final LinkedHashSet<UUID> members;
        private final LinkedHashSet<UUID> managers;
        /**
         * Players who may set relations and expand territory, since setRelation and
         * expandTerritory test canFactionAccess. toggleManager adds a promoted manager here, and
         * toggleFactionAccess removes the manager rank of anyone who loses access.
         */
        private final LinkedHashSet<UUID> factionAccessMembers;
        private final LinkedHashMap<UUID, UnitMember> units;
        /**
         * Units taken out by removeMember's unit path. registerOrUpdateUnit refuses them until
         * unregisterUnitEverywhere runs with clearExclusion true.
         */
        private final LinkedHashSet<UUID> excludedUnits;
        /**
         * Holds only non-neutral entries. A missing key reads as NEUTRAL through relationTo, and
         * setRelation deletes entries instead of storing NEUTRAL.
         */
        private final LinkedHashMap<UUID, FactionRelation> relations;
        /**
         * The dimension, center and expansion count describe the first 5x5 claim made by
         * createTerritory. territoryExpansionCount counts the single chunks added later by
         * expandTerritory, not the 25 chunks of the first claim.
         */
        private String territoryDimension;
        private int territoryCenterX;
        private int territoryCenterZ;
        private int territoryExpansionCount;
        private final LinkedHashSet<FactionTerritoryChunk> territoryChunks;
        private boolean blockProtectionEnabled;
        private boolean restrictedAllies;
        private boolean workerSharing;
        private boolean armySharing;

        /**
         * Copies every incoming collection, so the immutable Set.of and Map.of values from
         * createFaction become editable. The order of steps matters: managers are filtered to
         * members before the owner is added, and access members are filtered to members before all
         * managers are added. For example, managers {A, X} with X not a member become {A, owner}.
         * Colors keep only their low 24 bits, so 0xFF112233 becomes 0x112233, and any relation to
         * its own id is dropped.
         */
        private Faction(UUID id, UUID ownerId, String name, int color, int unitColor, ItemStack banner,
                        int memberLimit, Set<UUID> members, Set<UUID> managers, Set<UUID> factionAccessMembers,
                        Map<UUID, UnitMember> units, Set<UUID> excluded, Map<UUID, FactionRelation> relations,
                        String territoryDimension, int territoryCenterX, int territoryCenterZ,
                        int territoryExpansionCount, Set<FactionTerritoryChunk> territoryChunks,
                        boolean blockProtectionEnabled, boolean restrictedAllies,
                        boolean workerSharing, boolean armySharing) {
            this.id = id;
            this.ownerId = ownerId;
            this.name = sanitizeName(name);
            this.color = color & 0xFFFFFF;
            this.unitColor = unitColor & 0xFFFFFF;
            this.banner = banner == null ? ItemStack.f_41583_ : banner.m_41777_();
            this.memberLimit = Math.max(DEFAULT_MEMBER_LIMIT, memberLimit);
            this.members = new LinkedHashSet<>(members);
            this.members.add(ownerId);
            this.managers = new LinkedHashSet<>(managers);
            this.managers.retainAll(this.members);
            this.managers.add(ownerId);
            this.factionAccessMembers = new LinkedHashSet<>(factionAccessMembers);
            this.factionAccessMembers.retainAll(this.members);
            this.factionAccessMembers.addAll(this.managers);
            this.factionAccessMembers.add(ownerId);
            this.units = new LinkedHashMap<>(units);
            this.excludedUnits = new LinkedHashSet<>(excluded);
            this.relations = new LinkedHashMap<>(relations);
            this.relations.remove(id);
            this.territoryDimension = territoryDimension == null ? "" : territoryDimension;
            this.territoryCenterX = territoryCenterX;
            this.territoryCenterZ = territoryCenterZ;
            this.territoryExpansionCount = Math.max(0, territoryExpansionCount);
            this.territoryChunks = new LinkedHashSet<>(territoryChunks);
            this.blockProtectionEnabled = blockProtectionEnabled;
            this.restrictedAllies = restrictedAllies;
            this.workerSharing = workerSharing;
            this.armySharing = armySharing;
            // A faction with no chunks has its dimension and expansion count reset, so loaded data
            // without chunks cannot leave a stale dimension that canExpandTerritory would compare
            // against. The center values are kept as given.
            if (this.territoryChunks.isEmpty()) {
                this.territoryDimension = "";
                this.territoryExpansionCount = 0;
            }
        }

        public UUID id() {
            return id;
        }

        public UUID ownerId() {
            return ownerId;
        }

        public String name() {
            return name;
        }

        public int color() {
            return color;
        }

        public int unitColor() {
            return unitColor;
        }

        public ItemStack banner() {
            return banner.m_41777_();
        }

        public int memberLimit() {
            return memberLimit;
        }

        public int playerMemberCount() {
            return members.size();
        }

        public int unitMemberCount() {
            return units.size();
        }

        /**
         * Players and registered units both count toward the member limit.
         */
        public int populationCount() {
            return members.size() + units.size();
        }

        /**
         * Set.copyOf returns an unmodifiable set whose iteration order is not the insertion order.
         * Callers that need the saved order cannot get it through these getters.
         */
        public Set<UUID> members() {
            return Set.copyOf(members);
        }

        public Set<UUID> managers() {
            return Set.copyOf(managers);
        }

        public Set<UUID> factionAccessMembers() {
            return Set.copyOf(factionAccessMembers);
        }

        /**
         * List.copyOf keeps the registration order of units, unlike the set getters above.
         */
        public List<UnitMember> units() {
            return List.copyOf(units.values());
        }

        public boolean contains(UUID playerId) {
            return members.contains(playerId);
        }

        public boolean isOwner(UUID playerId) {
            return ownerId.equals(playerId);
        }

        /**
         * The owner is always in managers, so the owner always passes.
         */
        public boolean canRemoveMembers(UUID playerId) {
            return playerId != null && managers.contains(playerId);
        }

        public boolean canFactionAccess(UUID playerId) {
            return playerId != null && factionAccessMembers.contains(playerId);
        }

        /**
         * The owner always passes. Any other player must be both a manager and an access member.
         * The constructor and the toggles keep managers inside the access set, so in practice this
         * matches canRemoveMembers for non-owners.
         */
        public boolean canEditPermissions(UUID playerId) {
            return playerId != null && (isOwner(playerId) || (canRemoveMembers(playerId) && canFactionAccess(playerId)));
        }

        public boolean canManage(UUID playerId) {
            return canRemoveMembers(playerId);
        }

        public boolean hasUnit(UUID unitId) {
            return units.containsKey(unitId);
        }

        public boolean isUnitExcluded(UUID unitId) {
            return excludedUnits.contains(unitId);
        }

        public boolean hasTerritory() {
            return !territoryChunks.isEmpty();
        }

        public String territoryDimension() {
            return territoryDimension;
        }

        public int territoryCenterX() {
            return territoryCenterX;
        }

        public int territoryCenterZ() {
            return territoryCenterZ;
        }

        public int territoryExpansionCount() {
            return territoryExpansionCount;
        }

        public Set<FactionTerritoryChunk> territoryChunks() {
            return Set.copyOf(territoryChunks);
        }

        public boolean blockProtectionEnabled() {
            return blockProtectionEnabled;
        }

        public boolean restrictedAllies() {
            return restrictedAllies;
        }

        public boolean workerSharing() {
            return workerSharing;
        }

        public boolean armySharing() {
            return armySharing;
        }

        /**
         * A null id gives NEUTRAL, the faction's own id gives FRIENDLY, and any faction without a
         * stored entry gives NEUTRAL.
         */
        public FactionRelation relationTo(UUID otherFactionId) {
            if (otherFactionId == null) return FactionRelation.NEUTRAL;
            if (id.equals(otherFactionId)) return FactionRelation.FRIENDLY;
            return relations.getOrDefault(otherFactionId, FactionRelation.NEUTRAL);
        }

        /**
         * The private setters apply the same clamps as the constructor, so a faction's values stay
         * valid after edits made through the outer methods.
         */
        private void setMemberLimit(int value) {
            this.memberLimit = Math.max(DEFAULT_MEMBER_LIMIT, value);
        }

        private void setName(String value) {
            this.name = sanitizeName(value);
        }

        private void setColor(int value) {
            this.color = value & 0xFFFFFF;
        }

        private void setUnitColor(int value) {
            this.unitColor = value & 0xFFFFFF;
        }

        private void setBanner(ItemStack value) {
            this.banner = value == null ? ItemStack.f_41583_ : value.m_41777_();
        }
    }

    /**
     * Kept in creation or load order. getFaction scans this list linearly, and getFactions returns
     * a sorted copy without reordering it.
     */
    private final List<Faction> factions = new ArrayList<>();
    /**
     * Per player, in insertion order, so trimDiscoveryMemory drops the earliest discovered chunks
     * first.
     */
    private final LinkedHashMap<UUID, LinkedHashSet<FactionTerritoryChunk>> discoveredChunks = new LinkedHashMap<>();
    /**
     * The three index maps are not saved. load rebuilds them after reading, and each mutator
     * updates the entries it affects.
     */
    private final HashMap<FactionTerritoryChunk, Faction> territoryOwnerIndex = new HashMap<>();
    private final HashMap<UUID, Faction> playerFactionIndex = new HashMap<>();
    private final HashMap<UUID, Faction> unitFactionIndex = new HashMap<>();

    /**
     * Returns the instance stored under DATA_NAME in the storage reached from the server. It is
     * built by load when saved data exists and by the no-argument constructor otherwise.
     */
    public static FactionSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                FactionSavedData::load,
                FactionSavedData::new,
                DATA_NAME
        );
    }

    /**
     * Sorts a snapshot by name, ignoring case, and returns the unmodifiable list from
     * Stream.toList, so the stored list order does not change.
     */
    public List<Faction> getFactions() {
        return factions.stream()
                .sorted(Comparator.comparing(Faction::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Matches seven fixed names after trimming and lowercasing, so " Test Faction Bravo " matches.
     * load skips any faction for which this returns true.
     */
    private static boolean isLegacyGeneratedTestFaction(String name) {
        if (name == null) return false;
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("test faction")
                || normalized.equals("test faction alpha")
                || normalized.equals("test faction alpha test")
                || normalized.equals("test faction bravo")
                || normalized.equals("test faction bravo test")
                || normalized.equals("test faction charlie")
                || normalized.equals("test faction charlie test");
    }

    /**
     * A linear search by id. A null id, or an id with no faction, returns null.
     */
    public Faction getFaction(UUID factionId) {
        if (factionId == null) return null;
        for (Faction faction : factions) {
            if (faction.id().equals(factionId)) {
                return faction;
            }
        }
        return null;
    }

    public Faction getFactionForPlayer(UUID playerId) {
        return playerId == null ? null : playerFactionIndex.get(playerId);
    }

    public Faction getFactionForUnit(UUID unitId) {
        return unitId == null ? null : unitFactionIndex.get(unitId);
    }

    /**
     * A null or blank dimension returns null without building a key, so a chunk can only be owned
     * in a named dimension.
     */
    public Faction getTerritoryOwner(String dimension, int chunkX, int chunkZ) {
        if (dimension == null || dimension.isBlank()) return null;
        return territoryOwnerIndex.get(new FactionTerritoryChunk(dimension, chunkX, chunkZ));
    }

    /**
     * When two factions list the same chunk, the one later in the list ends up as the owner in the
     * index.
     */
    private void rebuildTerritoryOwnerIndex() {
        territoryOwnerIndex.clear();
        for (Faction faction : factions) {
            for (FactionTerritoryChunk chunk : faction.territoryChunks) {
                territoryOwnerIndex.put(chunk, faction);
            }
        }
    }

    /**
     * As with territory, a player or unit stored in two factions maps to whichever faction comes
     * later in the list.
     */
    private void rebuildMembershipIndexes() {
        playerFactionIndex.clear();
        unitFactionIndex.clear();
        for (Faction faction : factions) {
            for (UUID playerId : faction.members) {
                playerFactionIndex.put(playerId, faction);
            }
            for (UUID unitId : faction.units.keySet()) {
                unitFactionIndex.put(unitId, faction);
            }
        }
    }

    /**
     * Answers from the first faction's stored view. An unknown first faction gives NEUTRAL even if
     * the second faction has an entry for it.
     */
    public FactionRelation getRelation(UUID firstFactionId, UUID secondFactionId) {
        if (firstFactionId == null || secondFactionId == null) return FactionRelation.NEUTRAL;
        if (firstFactionId.equals(secondFactionId)) return FactionRelation.FRIENDLY;
        Faction first = getFaction(firstFactionId);
        return first == null ? FactionRelation.NEUTRAL : first.relationTo(secondFactionId);
    }

    /**
     * Adds every chunk in the (2r+1)x(2r+1) square around the center. With radius 1 around (0,0),
     * that is the 9 chunks from -1 to 1 on both axes. A negative radius becomes 0, which adds only
     * the center. Trimming and m_77762_ happen only when at least one chunk was new.
     */
    public boolean discoverAround(UUID playerId, String dimension, int centerX, int centerZ, int radiusChunks) {
        if (playerId == null || dimension == null || dimension.isBlank()) return false;
        int radius = Math.max(0, radiusChunks);
        LinkedHashSet<FactionTerritoryChunk> discovered = discoveredChunks.computeIfAbsent(playerId, ignored -> new LinkedHashSet<>());
        boolean changed = false;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) <= radius) {
                    changed |= discovered.add(new FactionTerritoryChunk(dimension, centerX + dx, centerZ + dz));
                }
            }
        }
        if (changed) {
            trimDiscoveryMemory(discovered);
            m_77762_();
        }
        return changed;
    }

    /**
     * The limit is the configured value, but never below 1024. Removal starts at the front of the
     * set, so with a limit of 1024 and 1030 entries the 6 earliest entries go. Adding a chunk that
     * is already present does not move it, so a chunk seen again long after it was first found can
     * still be among the oldest and be dropped.
     */
    private static void trimDiscoveryMemory(LinkedHashSet<FactionTerritoryChunk> discovered) {
        if (discovered == null || discovered.isEmpty()) return;
        int maxRemembered = Math.max(1024, ServerConfig.FACTION_MAP_MAX_REMEMBERED_CHUNKS.get());
        if (discovered.size() <= maxRemembered) return;
        Iterator<FactionTerritoryChunk> iterator = discovered.iterator();
        while (discovered.size() > maxRemembered && iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * A player with no discovery set gets false for every chunk.
     */
    public boolean isChunkDiscovered(UUID playerId, String dimension, int chunkX, int chunkZ) {
        LinkedHashSet<FactionTerritoryChunk> discovered = discoveredChunks.get(playerId);
        return discovered != null && discovered.contains(new FactionTerritoryChunk(dimension, chunkX, chunkZ));
    }

    /**
     * Requires every chunk of the square. Radius 2 checks 25 chunks and stops at the first missing
     * one. A negative radius skips the loops and returns true.
     */
    public boolean isAreaDiscovered(UUID playerId, String dimension, int centerX, int centerZ, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (!isChunkDiscovered(playerId, dimension, centerX + dx, centerZ + dz)) return false;
            }
        }
        return true;
    }

    /**
     * Filters the player's set to one dimension and keeps the discovery order. A missing player or
     * a blank dimension gives an empty list.
     */
    public List<FactionTerritoryChunk> discoveredChunksInDimension(UUID playerId, String dimension) {
        LinkedHashSet<FactionTerritoryChunk> discovered = discoveredChunks.get(playerId);
        if (discovered == null || discovered.isEmpty() || dimension == null || dimension.isBlank()) return List.of();
        List<FactionTerritoryChunk> result = new ArrayList<>();
        for (FactionTerritoryChunk chunk : discovered) {
            if (chunk.dimension().equals(dimension)) result.add(chunk);
        }
        return List.copyOf(result);
    }

    /**
     * Keeps chunks within a square of the given radius in the given dimension. Center (10,10) with
     * radius 3 keeps x and z from 7 to 13. A null dimension matches nothing, so it gives an empty
     * list.
     */
    public List<FactionTerritoryChunk> discoveredChunksNear(UUID playerId, String dimension, int centerX, int centerZ, int radius) {
        LinkedHashSet<FactionTerritoryChunk> discovered = discoveredChunks.get(playerId);
        if (discovered == null || discovered.isEmpty()) return List.of();
        List<FactionTerritoryChunk> result = new ArrayList<>();
        for (FactionTerritoryChunk chunk : discovered) {
            if (!chunk.dimension().equals(dimension)) continue;
            if (Math.abs(chunk.x() - centerX) > radius || Math.abs(chunk.z() - centerZ) > radius) continue;
            result.add(chunk);
        }
        return List.copyOf(result);
    }

    public boolean nameExists(String requestedName) {
        return nameExistsExcept(requestedName, null);
    }

    /**
     * Both sides are compared after sanitizing and lowercasing with Locale.ROOT, so "  IRON  "
     * clashes with a stored "iron". A blank key never clashes. ignoredFactionId lets a faction
     * being renamed keep its own name.
     */
    private boolean nameExistsExcept(String requestedName, UUID ignoredFactionId) {
        String key = sanitizeName(requestedName).toLowerCase(Locale.ROOT);
        if (key.isBlank()) return false;
        for (Faction faction : factions) {
            if (ignoredFactionId != null && ignoredFactionId.equals(faction.id())) continue;
            if (faction.name().toLowerCase(Locale.ROOT).equals(key)) return true;
        }
        return false;
    }

    /**
     * The unit color defaults to the faction color.
     */
    public Faction createFaction(UUID ownerId, String requestedName, int color, ItemStack banner, int memberLimit) {
        return createFaction(ownerId, requestedName, color, color, banner, memberLimit);
    }

    /**
     * Refuses a null owner, a null banner or one for which m_41619_ is true, an owner who already
     * belongs to a faction, and a name that is blank after cleaning or already taken. A new
     * faction has block protection on, the other three flags off, and no territory. Only the
     * player index is updated, because a new faction has no units.
     */
    public Faction createFaction(UUID ownerId, String requestedName, int color, int unitColor, ItemStack banner, int memberLimit) {
        if (ownerId == null || banner == null || banner.m_41619_()) return null;
        if (getFactionForPlayer(ownerId) != null) return null;
        String name = sanitizeName(requestedName);
        if (name.isBlank() || nameExists(name)) return null;
        Faction faction = new Faction(
                UUID.randomUUID(),
                ownerId,
                name,
                color,
                unitColor,
                banner,
                memberLimit,
                Set.of(ownerId),
                Set.of(ownerId),
                Set.of(ownerId),
                Map.of(),
                Set.of(),
                Map.of(),
                "",
                0,
                0,
                0,
                Set.of(),
                true,
                false,
                false,
                false
        );
        factions.add(faction);
        playerFactionIndex.put(ownerId, faction);
        m_77762_();
        return faction;
    }

    /**
     * Refuses players who are already in any faction. Capacity counts units too: with a limit of
     * 50, 40 players and 10 units already make the faction full.
     */
    public boolean joinFaction(UUID factionId, UUID playerId) {
        if (factionId == null || playerId == null || getFactionForPlayer(playerId) != null) return false;
        Faction faction = getFaction(factionId);
        if (faction == null || faction.populationCount() >= faction.memberLimit()) return false;
        if (!faction.members.add(playerId)) return false;
        playerFactionIndex.put(playerId, faction);
        m_77762_();
        return true;
    }

    /**
     * Only the owner may do this. After cleaning, the name must be 3 to 32 characters, a stricter
     * rule than createFaction, which only rejects a blank name. The faction may keep its current
     * name because nameExistsExcept skips it.
     */
    public boolean updateFactionIdentity(UUID factionId, UUID requesterId, String requestedName, int color, int unitColor) {
        Faction faction = getFaction(factionId);
        if (faction == null || !faction.isOwner(requesterId)) return false;
        String name = sanitizeName(requestedName);
        if (name.length() < 3 || nameExistsExcept(name, factionId)) return false;
        faction.setName(name);
        faction.setColor(color);
        faction.setUnitColor(unitColor);
        m_77762_();
        return true;
    }

    /**
     * Returns the banner that was replaced. On refusal it returns ItemStack.f_41583_ and stores
     * nothing.
     */
    public ItemStack replaceBanner(UUID factionId, UUID requesterId, ItemStack newBanner) {
        Faction faction = getFaction(factionId);
        if (faction == null || !faction.isOwner(requesterId) || newBanner == null || newBanner.m_41619_()) {
            return ItemStack.f_41583_;
        }
        ItemStack old = faction.banner();
        faction.setBanner(newBanner);
        m_77762_();
        return old;
    }

    /**
     * Raises the limit by amount, but not above maximum. A limit of 50, amount 20 and maximum 60
     * gives 60. A later call with the limit already at 60 returns false without change.
     */
    public boolean increaseMemberLimit(UUID factionId, UUID requesterId, int amount, int maximum) {
        if (amount <= 0) return false;
        Faction faction = getFaction(factionId);
        if (faction == null || !faction.isOwner(requesterId)) return false;
        if (faction.memberLimit() >= maximum) return false;
        int next = Math.min(maximum, faction.memberLimit() + amount);
        if (next <= faction.memberLimit()) return false;
        faction.setMemberLimit(next);
        m_77762_();
        return true;
    }

    /**
     * Only the owner can toggle, and not for itself; the target must be a member. Promotion also
     * grants faction access, which keeps managers inside the access set. Demotion leaves access in
     * place.
     */
    public boolean toggleManager(UUID factionId, UUID requesterId, UUID memberId) {
        Faction faction = getFaction(factionId);
        if (faction == null || !faction.isOwner(requesterId) || memberId == null || faction.isOwner(memberId)) return false;
        if (!faction.contains(memberId)) return false;
        if (faction.managers.remove(memberId)) {
            m_77762_();
            return true;
        }
        faction.managers.add(memberId);
        faction.factionAccessMembers.add(memberId);
        m_77762_();
        return true;
    }

    public boolean toggleFactionAccess(UUID factionId, UUID requesterId, UUID memberId) {
        Faction faction = getFaction(factionId);
        if (faction == null || !faction.isOwner(requesterId) || memberId == null || faction.isOwner(memberId)) return false;
        if (!faction.contains(memberId)) return false;
        // Granting access does not make the member a manager.
        if (faction.factionAccessMembers.remove(memberId)) {
            // Manager rank requires faction access, so removing access also removes manager rank.
            faction.managers.remove(memberId);
            m_77762_();
            return true;
        }
        faction.factionAccessMembers.add(memberId);
        m_77762_();
        return true;
    }

    /**
     * All four flags are overwritten together, so callers must pass the current value of any flag
     * they do not mean to change. m_77762_ runs even if nothing differs.
     */
    public boolean updateFactionPermissions(UUID factionId, UUID requesterId, boolean blockProtectionEnabled,
                                            boolean restrictedAllies, boolean workerSharing, boolean armySharing) {
        Faction faction = getFaction(factionId);
        if (faction == null || !faction.canEditPermissions(requesterId)) return false;
        faction.blockProtectionEnabled = blockProtectionEnabled;
        faction.restrictedAllies = restrictedAllies;
        faction.workerSharing = workerSharing;
        faction.armySharing = armySharing;
        m_77762_();
        return true;
    }

    /**
     * memberId may be a player or a unit, and it is tried as a player first. A manager may remove
     * anyone except the owner. Removing a player also removes their ranks and every unit they own,
     * without excluding those units, so they can be registered again if the player rejoins.
     */
    public boolean removeMember(UUID factionId, UUID requesterId, UUID memberId) {
        Faction faction = getFaction(factionId);
        if (faction == null || !faction.canRemoveMembers(requesterId) || memberId == null || faction.isOwner(memberId)) return false;

        if (faction.members.remove(memberId)) {
            faction.managers.remove(memberId);
            faction.factionAccessMembers.remove(memberId);
            playerFactionIndex.remove(memberId);
            // The unit ids are collected before removeIf runs, because after it runs they can no
            // longer be found to clean out of unitFactionIndex.
            List<UUID> removedUnits = faction.units.entrySet().stream()
                    .filter(entry -> entry.getValue().ownerId().equals(memberId))
                    .map(Map.Entry::getKey)
                    .toList();
            faction.units.entrySet().removeIf(entry -> entry.getValue().ownerId().equals(memberId));
            for (UUID unitId : removedUnits) {
                unitFactionIndex.remove(unitId);
            }
            m_77762_();
            return true;
        }

        // A unit removed directly is added to excludedUnits, so registerOrUpdateUnit will not add
        // it back.
        if (faction.units.remove(memberId) != null) {
            unitFactionIndex.remove(memberId);
            faction.excludedUnits.add(memberId);
            m_77762_();
            return true;
        }
        return false;
    }

    /**
     * The owner must currently be a member, and excluded units are refused. An existing unit is
     * updated in place. The index entry is written again on every call, which corrects a stale
     * mapping. Returns true only for a new unit or a real change, and does not check the member
     * limit.
     */
    public boolean registerOrUpdateUnit(UUID factionId, UUID unitId, UUID ownerId, String name, int level, String profession) {
        Faction faction = getFaction(factionId);
        if (faction == null || unitId == null || ownerId == null || !faction.contains(ownerId)) return false;
        if (faction.excludedUnits.contains(unitId)) return false;
        UnitMember current = faction.units.get(unitId);
        if (current == null) {
            faction.units.put(unitId, new UnitMember(unitId, ownerId, name, level, profession));
            unitFactionIndex.put(unitId, faction);
            m_77762_();
            return true;
        }
        unitFactionIndex.put(unitId, faction);
        if (current.update(name, level, profession)) {
            m_77762_();
            return true;
        }
        return false;
    }

    /**
     * Scans every faction, not just the indexed one. Removing the index entry alone does not count
     * as a change, because the index is not saved. With clearExclusion true, any ban from
     * removeMember is lifted as well.
     */
    public void unregisterUnitEverywhere(UUID unitId, boolean clearExclusion) {
        if (unitId == null) return;
        boolean changed = false;
        unitFactionIndex.remove(unitId);
        for (Faction faction : factions) {
            changed |= faction.units.remove(unitId) != null;
            if (clearExclusion) changed |= faction.excludedUnits.remove(unitId);
        }
        if (changed) m_77762_();
    }

    /**
     * The requester needs faction access only in the first faction. The value is written to both
     * sides, so B's view of A always follows A's last change. A null relation counts as NEUTRAL,
     * which deletes both entries. A faction cannot set a relation with itself.
     */
    public boolean setRelation(UUID factionId, UUID requesterId, UUID otherFactionId, FactionRelation relation) {
        Faction faction = getFaction(factionId);
        Faction other = getFaction(otherFactionId);
        if (faction == null || other == null || faction.id().equals(other.id()) || !faction.canFactionAccess(requesterId)) return false;
        FactionRelation safe = relation == null ? FactionRelation.NEUTRAL : relation;
        if (safe == FactionRelation.NEUTRAL) {
            faction.relations.remove(other.id());
            other.relations.remove(faction.id());
        } else {
            faction.relations.put(other.id(), safe);
            other.relations.put(faction.id(), safe);
        }
        m_77762_();
        return true;
    }

    /**
     * Only the owner may claim, and only once until deleteTerritory. The 25 chunks are collected
     * first and the claim stops at the first chunk already owned, so either nothing changes or all
     * 25 are claimed. Center (10,-4) claims x 8 to 12 and z -6 to -2.
     */
    public boolean createTerritory(UUID factionId, UUID requesterId, String dimension, int centerX, int centerZ) {
        Faction faction = getFaction(factionId);
        if (faction == null || !faction.isOwner(requesterId) || faction.hasTerritory() || dimension == null || dimension.isBlank()) {
            return false;
        }

        LinkedHashSet<FactionTerritoryChunk> initial = new LinkedHashSet<>();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int x = centerX + dx;
                int z = centerZ + dz;
                if (getTerritoryOwner(dimension, x, z) != null) return false;
                initial.add(new FactionTerritoryChunk(dimension, x, z));
            }
        }

        faction.territoryDimension = dimension;
        faction.territoryCenterX = centerX;
        faction.territoryCenterZ = centerZ;
        faction.territoryExpansionCount = 0;
        faction.territoryChunks.addAll(initial);
        for (FactionTerritoryChunk chunk : initial) {
            territoryOwnerIndex.put(chunk, faction);
        }
        m_77762_();
        return true;
    }

    /**
     * Checks only geometry and limits, not who is asking; expandTerritory adds the permission
     * check. The layer of a chunk is its Chebyshev distance from the center, and the first claim
     * covers layers 0 to 2. The expansion cap applies to the count of added chunks.
     */
    public boolean canExpandTerritory(Faction faction, String dimension, int chunkX, int chunkZ, int maximumExpansions) {
        if (faction == null || !faction.hasTerritory() || maximumExpansions <= 0
                || faction.territoryExpansionCount >= maximumExpansions
                || !faction.territoryDimension.equals(dimension)) {
            return false;
        }
        if (getTerritoryOwner(dimension, chunkX, chunkZ) != null) return false;

        int dx = Math.abs(chunkX - faction.territoryCenterX);
        int dz = Math.abs(chunkZ - faction.territoryCenterZ);
        int targetLayer = Math.max(dx, dz);

        // Chunks inside the initial 5x5 claim are never expansion targets. A new outer layer may only
        // start once the inner square is complete, and every new chunk must touch the existing claim.
        if (targetLayer < 2) return false;

        // maximumOwnedLayer never returns less than 1. With only the first claim it returns 2.
        int currentLayer = maximumOwnedLayer(faction);
        if (targetLayer > currentLayer + 1) return false;
        if (targetLayer > currentLayer && !squareComplete(faction, currentLayer)) return false;

        // Only an edge neighbour counts, not a diagonal one. With center (0,0) and only the first
        // claim, (3,0) qualifies through (2,0) and (4,0) is rejected as two layers out. The corner
        // (3,3) has neighbours (2,3) and (3,2), both in layer 3, so it can only be added after one
        // of them.
        return faction.territoryChunks.contains(new FactionTerritoryChunk(dimension, chunkX + 1, chunkZ))
                || faction.territoryChunks.contains(new FactionTerritoryChunk(dimension, chunkX - 1, chunkZ))
                || faction.territoryChunks.contains(new FactionTerritoryChunk(dimension, chunkX, chunkZ + 1))
                || faction.territoryChunks.contains(new FactionTerritoryChunk(dimension, chunkX, chunkZ - 1));
    }

    /**
     * Any access member may expand, not only the owner. Each successful call adds exactly one
     * chunk and uses up one expansion.
     */
    public boolean expandTerritory(UUID factionId, UUID requesterId, String dimension, int chunkX, int chunkZ, int maximumExpansions) {
        Faction faction = getFaction(factionId);
        if (faction == null || !faction.canFactionAccess(requesterId)
                || !canExpandTerritory(faction, dimension, chunkX, chunkZ, maximumExpansions)) {
            return false;
        }

        FactionTerritoryChunk added = new FactionTerritoryChunk(dimension, chunkX, chunkZ);
        faction.territoryChunks.add(added);
        territoryOwnerIndex.put(added, faction);
        faction.territoryExpansionCount++;
        m_77762_();
        return true;
    }

    /**
     * Only the owner may delete. Index entries are removed by walking the chunk set before it is
     * cleared; reversing the two steps would leave stale owners in territoryOwnerIndex.
     */
    public boolean deleteTerritory(UUID factionId, UUID requesterId) {
        Faction faction = getFaction(factionId);
        if (faction == null || !faction.isOwner(requesterId) || !faction.hasTerritory()) return false;
        for (FactionTerritoryChunk chunk : faction.territoryChunks) {
            territoryOwnerIndex.remove(chunk);
        }
        faction.territoryChunks.clear();
        faction.territoryDimension = "";
        faction.territoryCenterX = 0;
        faction.territoryCenterZ = 0;
        faction.territoryExpansionCount = 0;
        m_77762_();
        return true;
    }

    /**
     * Starts at 1 and ignores chunks outside the territory dimension, so it returns the outermost
     * owned layer, but never less than 1.
     */
    private static int maximumOwnedLayer(Faction faction) {
        int max = 1;
        for (FactionTerritoryChunk chunk : faction.territoryChunks) {
            if (!faction.territoryDimension.equals(chunk.dimension())) continue;
            int dx = Math.abs(chunk.x() - faction.territoryCenterX);
            int dz = Math.abs(chunk.z() - faction.territoryCenterZ);
            max = Math.max(max, Math.max(dx, dz));
        }
        return max;
    }

    /**
     * Checks the whole (2r+1)x(2r+1) square in the territory dimension, not just its outer ring.
     * Radius 3 checks 49 chunks, and radius 0 or less counts as complete.
     */
    private static boolean squareComplete(Faction faction, int radius) {
        if (radius <= 0) return true;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                FactionTerritoryChunk chunk = new FactionTerritoryChunk(
                        faction.territoryDimension,
                        faction.territoryCenterX + dx,
                        faction.territoryCenterZ + dz
                );
                if (!faction.territoryChunks.contains(chunk)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only the owner may disband. Index entries are cleared using the removed faction's own sets,
     * which frees its players to create or join another faction. Relations that other factions
     * hold toward it are also removed.
     */
    public boolean disbandFaction(UUID factionId, UUID requesterId) {
        Faction faction = getFaction(factionId);
        if (faction == null || !faction.isOwner(requesterId)) return false;
        boolean removed = factions.remove(faction);
        if (removed) {
            for (FactionTerritoryChunk chunk : faction.territoryChunks) {
                territoryOwnerIndex.remove(chunk);
            }
            for (UUID playerId : faction.members) {
                playerFactionIndex.remove(playerId);
            }
            for (UUID unitId : faction.units.keySet()) {
                unitFactionIndex.remove(unitId);
            }
            for (Faction other : factions) {
                other.relations.remove(faction.id());
            }
            m_77762_();
        }
        return removed;
    }

    /**
     * Builds a new instance from the saved tag. A faction entry is skipped if it has no Id or
     * Owner, has a blank Name, or has a name matched by isLegacyGeneratedTestFaction. Skipping a
     * matched name sets migratedLegacyTestFactions, which is what later leads to the m_77762_
     * call.
     */
    public static FactionSavedData load(CompoundTag tag) {
        FactionSavedData data = new FactionSavedData();
        boolean migratedLegacyTestFactions = false;
        ListTag list = tag.m_128437_("Factions", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag factionTag = list.m_128728_(i);
            if (!factionTag.m_128403_("Id") || !factionTag.m_128403_("Owner")) continue;

            UUID id = factionTag.m_128342_("Id");
            UUID owner = factionTag.m_128342_("Owner");
            String name = factionTag.m_128461_("Name");
            if (name.isBlank()) continue;

            if (isLegacyGeneratedTestFaction(name)) {
                migratedLegacyTestFactions = true;
                continue;
            }

            // Each number is read only when the key is present with the expected type. Otherwise
            // color falls back to 0xFFFFFF, unit color to the faction color, and the limit to
            // DEFAULT_MEMBER_LIMIT.
            int color = factionTag.m_128425_("Color", 3) ? factionTag.m_128451_("Color") : 0xFFFFFF;
            int unitColor = factionTag.m_128425_("UnitColor", 3) ? factionTag.m_128451_("UnitColor") : color;
            int limit = factionTag.m_128425_("MemberLimit", 3) ? factionTag.m_128451_("MemberLimit") : DEFAULT_MEMBER_LIMIT;
            ItemStack banner = factionTag.m_128425_("Banner", 10)
                    ? ItemStack.m_41712_(factionTag.m_128469_("Banner"))
                    : ItemStack.f_41583_;

            // The owner is added to all three rank sets here, and the constructor enforces the
            // same rules again.
            LinkedHashSet<UUID> members = readUuidSet(factionTag, "Members");
            members.add(owner);
            LinkedHashSet<UUID> managers = readUuidSet(factionTag, "Managers");
            managers.add(owner);
            LinkedHashSet<UUID> factionAccess = readUuidSet(factionTag, "FactionAccessMembers");
            factionAccess.add(owner);
            LinkedHashSet<UUID> excluded = readUuidSet(factionTag, "ExcludedUnits");
            LinkedHashMap<UUID, UnitMember> units = new LinkedHashMap<>();
            ListTag unitTags = factionTag.m_128437_("Units", 10);
            for (int j = 0; j < unitTags.size(); j++) {
                CompoundTag unitTag = unitTags.m_128728_(j);
                if (!unitTag.m_128403_("Id") || !unitTag.m_128403_("Owner")) continue;
                UUID unitId = unitTag.m_128342_("Id");
                // A unit without a Level gets 1, and a blank name or profession becomes "Recruit"
                // through UnitMember. When an Id appears twice, the later entry replaces the
                // earlier one.
                units.put(unitId, new UnitMember(
                        unitId,
                        unitTag.m_128342_("Owner"),
                        unitTag.m_128461_("Name"),
                        unitTag.m_128425_("Level", 3) ? unitTag.m_128451_("Level") : 1,
                        unitTag.m_128461_("Profession")
                ));
            }
            LinkedHashMap<UUID, FactionRelation> relations = new LinkedHashMap<>();
            ListTag relationTags = factionTag.m_128437_("Relations", 10);
            for (int j = 0; j < relationTags.size(); j++) {
                CompoundTag relationTag = relationTags.m_128728_(j);
                if (!relationTag.m_128403_("Faction")) continue;
                // Relations are stored by ordinal (see m_7176_), so reordering the FactionRelation
                // constants would change what saved data means. NEUTRAL entries are not kept.
                FactionRelation relation = FactionRelation.byOrdinal(relationTag.m_128451_("Relation"));
                if (relation != FactionRelation.NEUTRAL) {
                    relations.put(relationTag.m_128342_("Faction"), relation);
                }
            }
            String territoryDimension = factionTag.m_128461_("TerritoryDimension");
            int territoryCenterX = factionTag.m_128451_("TerritoryCenterX");
            int territoryCenterZ = factionTag.m_128451_("TerritoryCenterZ");
            // A negative expansion count is read as 0, and chunks with a blank dimension are
            // dropped.
            int territoryExpansionCount = Math.max(0, factionTag.m_128451_("TerritoryExpansionCount"));
            LinkedHashSet<FactionTerritoryChunk> territoryChunks = new LinkedHashSet<>();
            ListTag territoryTags = factionTag.m_128437_("TerritoryChunks", 10);
            for (int j = 0; j < territoryTags.size(); j++) {
                CompoundTag territoryTag = territoryTags.m_128728_(j);
                String dimension = territoryTag.m_128461_("Dimension");
                if (!dimension.isBlank()) {
                    territoryChunks.add(new FactionTerritoryChunk(dimension, territoryTag.m_128451_("X"), territoryTag.m_128451_("Z")));
                }
            }
            // m_7176_ always writes PermissionsInitialized as true. A faction tag without it gets
            // block protection on, whatever BlockProtectionEnabled says. The other three flags
            // read as false when missing.
            boolean permissionsInitialized = factionTag.m_128471_("PermissionsInitialized");
            boolean blockProtectionEnabled = !permissionsInitialized || factionTag.m_128471_("BlockProtectionEnabled");
            boolean restrictedAllies = factionTag.m_128471_("RestrictedAllies");
            boolean workerSharing = factionTag.m_128471_("WorkerSharing");
            boolean armySharing = factionTag.m_128471_("ArmySharing");
            data.factions.add(new Faction(id, owner, name, color, unitColor, banner, limit, members, managers, factionAccess, units, excluded, relations, territoryDimension, territoryCenterX, territoryCenterZ, territoryExpansionCount, territoryChunks, blockProtectionEnabled, restrictedAllies, workerSharing, armySharing));
        }

        ListTag discoveryPlayers = tag.m_128437_("Discoveries", 10);
        for (int i = 0; i < discoveryPlayers.size(); i++) {
            CompoundTag playerTag = discoveryPlayers.m_128728_(i);
            if (!playerTag.m_128403_("Player")) continue;
            UUID playerId = playerTag.m_128342_("Player");
            LinkedHashSet<FactionTerritoryChunk> discovered = new LinkedHashSet<>();
            ListTag chunkTags = playerTag.m_128437_("Chunks", 10);
            for (int j = 0; j < chunkTags.size(); j++) {
                CompoundTag chunkTag = chunkTags.m_128728_(j);
                String dimension = chunkTag.m_128461_("Dimension");
                if (!dimension.isBlank()) {
                    discovered.add(new FactionTerritoryChunk(dimension, chunkTag.m_128451_("X"), chunkTag.m_128451_("Z")));
                }
            }
            // Each player's remembered chunks are trimmed to the current limit while loading, and
            // players left with no chunks are not stored.
            trimDiscoveryMemory(discovered);
            if (!discovered.isEmpty()) {
                data.discoveredChunks.put(playerId, discovered);
            }
        }

        // Drop relations pointing at missing factions, then mirror every relation onto the other side.
        for (Faction faction : data.factions) {
            // Relations pointing at a missing faction, or at the faction itself, are removed. The
            // result is folded into the same flag, so this cleanup also leads to m_77762_.
            boolean removedStaleRelation = faction.relations.entrySet().removeIf(entry -> {
                Faction other = data.getFaction(entry.getKey());
                return other == null || other.id().equals(faction.id());
            });
            migratedLegacyTestFactions |= removedStaleRelation;
        }
        for (Faction faction : data.factions) {
            // Iterates over a copy of the entries while writing into other factions' maps. If A
            // lists B as FRIENDLY and B lists A with another value, A's loop writes FRIENDLY into
            // B first, and B's loop then copies it back, so the faction earlier in the list
            // decides. A relation stored on one side only becomes two-sided.
            for (Map.Entry<UUID, FactionRelation> relation : new ArrayList<>(faction.relations.entrySet())) {
                Faction other = data.getFaction(relation.getKey());
                if (other == null || other.id().equals(faction.id())) continue;
                other.relations.put(faction.id(), relation.getValue());
            }
        }
        // The indexes are built only after every faction has been added, so the last-wins rule
        // from the rebuild methods applies across the whole saved list.
        data.rebuildTerritoryOwnerIndex();
        data.rebuildMembershipIndexes();
        // m_77762_ is called only when something was dropped during loading, so loading unchanged
        // data leaves the instance unmarked.
        if (migratedLegacyTestFactions) {
            data.m_77762_();
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Faction faction : factions) {
            CompoundTag factionTag = new CompoundTag();
            factionTag.m_128362_("Id", faction.id());
            factionTag.m_128362_("Owner", faction.ownerId());
            factionTag.m_128359_("Name", faction.name());
            factionTag.m_128405_("Color", faction.color());
            factionTag.m_128405_("UnitColor", faction.unitColor());
            factionTag.m_128405_("MemberLimit", faction.memberLimit());
            factionTag.m_128365_("Banner", faction.banner().m_41739_(new CompoundTag()));
            factionTag.m_128365_("Members", writeUuidSet(faction.members));
            factionTag.m_128365_("Managers", writeUuidSet(faction.managers));
            factionTag.m_128365_("FactionAccessMembers", writeUuidSet(faction.factionAccessMembers));
            factionTag.m_128365_("ExcludedUnits", writeUuidSet(faction.excludedUnits));
            ListTag units = new ListTag();
            for (UnitMember unit : faction.units.values()) {
                CompoundTag unitTag = new CompoundTag();
                unitTag.m_128362_("Id", unit.id());
                unitTag.m_128362_("Owner", unit.ownerId());
                unitTag.m_128359_("Name", unit.name());
                unitTag.m_128405_("Level", unit.level());
                unitTag.m_128359_("Profession", unit.profession());
                units.add(unitTag);
            }
            factionTag.m_128365_("Units", units);
            ListTag relationTags = new ListTag();
            for (Map.Entry<UUID, FactionRelation> relation : faction.relations.entrySet()) {
                // NEUTRAL entries are skipped, matching load, which never keeps them.
                if (relation.getValue() == FactionRelation.NEUTRAL) continue;
                CompoundTag relationTag = new CompoundTag();
                relationTag.m_128362_("Faction", relation.getKey());
                relationTag.m_128405_("Relation", relation.getValue().ordinal());
                relationTags.add(relationTag);
            }
            factionTag.m_128365_("Relations", relationTags);
            factionTag.m_128359_("TerritoryDimension", faction.territoryDimension);
            factionTag.m_128405_("TerritoryCenterX", faction.territoryCenterX);
            factionTag.m_128405_("TerritoryCenterZ", faction.territoryCenterZ);
            factionTag.m_128405_("TerritoryExpansionCount", faction.territoryExpansionCount);
            // Written as true so load trusts BlockProtectionEnabled instead of switching it on by
            // default.
            factionTag.m_128379_("PermissionsInitialized", true);
            factionTag.m_128379_("BlockProtectionEnabled", faction.blockProtectionEnabled);
            factionTag.m_128379_("RestrictedAllies", faction.restrictedAllies);
            factionTag.m_128379_("WorkerSharing", faction.workerSharing);
            factionTag.m_128379_("ArmySharing", faction.armySharing);
            ListTag territoryTags = new ListTag();
            for (FactionTerritoryChunk chunk : faction.territoryChunks) {
                CompoundTag territoryTag = new CompoundTag();
                territoryTag.m_128359_("Dimension", chunk.dimension());
                territoryTag.m_128405_("X", chunk.x());
                territoryTag.m_128405_("Z", chunk.z());
                territoryTags.add(territoryTag);
            }
            factionTag.m_128365_("TerritoryChunks", territoryTags);
            list.add(factionTag);
        }
        tag.m_128365_("Factions", list);

        ListTag discoveryPlayers = new ListTag();
        for (Map.Entry<UUID, LinkedHashSet<FactionTerritoryChunk>> entry : discoveredChunks.entrySet()) {
            // Players with an empty discovery set are left out, and load drops empty sets as well.
            if (entry.getValue().isEmpty()) continue;
            CompoundTag playerTag = new CompoundTag();
            playerTag.m_128362_("Player", entry.getKey());
            ListTag chunkTags = new ListTag();
            for (FactionTerritoryChunk chunk : entry.getValue()) {
                CompoundTag chunkTag = new CompoundTag();
                chunkTag.m_128359_("Dimension", chunk.dimension());
                chunkTag.m_128405_("X", chunk.x());
                chunkTag.m_128405_("Z", chunk.z());
                chunkTags.add(chunkTag);
            }
            playerTag.m_128365_("Chunks", chunkTags);
            discoveryPlayers.add(playerTag);
        }
        tag.m_128365_("Discoveries", discoveryPlayers);
        return tag;
    }

    /**
     * Reads a list of compound entries, each with an Id. Entries without an Id are skipped, and
     * repeated ids collapse into one. A missing key gives an empty set.
     */
    private static LinkedHashSet<UUID> readUuidSet(CompoundTag parent, String key) {
        LinkedHashSet<UUID> ids = new LinkedHashSet<>();
        ListTag list = parent.m_128437_(key, 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag item = list.m_128728_(i);
            if (item.m_128403_("Id")) {
                ids.add(item.m_128342_("Id"));
            }
        }
        return ids;
    }

    /**
     * Writes each id as its own compound under "Id", the format readUuidSet expects.
     */
    private static ListTag writeUuidSet(Set<UUID> ids) {
        ListTag list = new ListTag();
        for (UUID id : ids) {
            CompoundTag item = new CompoundTag();
            item.m_128362_("Id", id);
            list.add(item);
        }
        return list;
    }

    /**
     * Removes control characters, trims, then cuts the result to 32 characters. Because the cut
     * happens after trimming, a long name whose 32nd character is a space keeps a trailing space.
     * A null or all-control input returns an empty string, which callers treat as invalid.
     */
    public static String sanitizeName(String value) {
        String cleaned = value == null ? "" : value.replaceAll("[\\p{Cntrl}]", "").trim();
        if (cleaned.length() > 32) cleaned = cleaned.substring(0, 32);
        return cleaned;
    }

    /**
     * Cleans the text the same way as sanitizeName. A blank result becomes the fallback before the
     * length cut, so the result is never blank as long as the fallback is not blank.
     */
    private static String sanitizeMemberText(String value, String fallback, int maxLength) {
        String cleaned = value == null ? "" : value.replaceAll("[\\p{Cntrl}]", "").trim();
        if (cleaned.isBlank()) cleaned = fallback;
        if (cleaned.length() > maxLength) cleaned = cleaned.substring(0, maxLength);
        return cleaned;
    }
}
