/*
 * Keeps every player's recruit groups on the server, keyed by owner UUID, together with a
 * per-owner counter for the next group id, and writes both into world save data. Callers fetch the
 * instance through get, then query or change groups; each change that is made calls m_77762_, and
 * load and m_7176_ turn the two maps into NBT and back. Group id 0 is never stored and is read as
 * the unassigned slot. Player-made groups are capped at MAX_GROUPS_PER_PLAYER, and all groups,
 * system-managed command groups included, at MAX_TOTAL_GROUPS_PER_PLAYER.
 */
package com.nortavex.group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-side persistent recruit-group storage. Group ids are scoped per player.
 */
public class RecruitGroupSavedData extends SavedData {
    /**
     * Read by ProtectedPatchGuard.verify, which requires at least 74 here, so this value passes
     * exactly.
     */
    public static final int VFH_PROTECTED_PATCH_REVISION = 74;
    /**
     * Limit on groups a player creates; system-managed command groups are not counted against it.
     */
    public static final int MAX_GROUPS_PER_PLAYER = 8;
    /**
     * Hard cap on all of one owner's groups, system-managed ones included.
     */
    public static final int MAX_TOTAL_GROUPS_PER_PLAYER = 24;
    private static final String DATA_NAME = "nortavex_recruit_groups";

    /** Independent management pools. Legacy groups accept both combat and worker assignments. */
    public enum GroupPanel {
        /**
         * Saved as ordinal(), so reordering these constants changes what existing saves load as.
         */
        ATTACK,
        WORKER,
        LEGACY;

        /**
         * Unknown ordinals from saved data map to LEGACY, the panel that accepts both assignment
         * kinds.
         */
        public static GroupPanel byOrdinal(int ordinal) {
            GroupPanel[] values = values();
            return ordinal < 0 || ordinal >= values.length ? LEGACY : values[ordinal];
        }
    }

    /**
     * Immutable entry; a changed name or icon is stored as a new record that replaces the old one
     * in the owner's list.
     */
    public record RecruitGroup(int id, String name, RecruitGroupIcon icon, boolean systemManaged, GroupPanel panel) {
        /**
         * Normalizes every instance, including ones built by load, so the name is cleaned and icon
         * and panel are never null; m_7176_ relies on that when it calls ordinal() on both.
         */
        public RecruitGroup {
            name = sanitizeName(name);
            icon = icon == null ? RecruitGroupIcon.GENERIC : icon;
            panel = panel == null ? GroupPanel.LEGACY : panel;
        }

        /** True for groups in the worker panel. */
        public boolean workerGroup() { return panel == GroupPanel.WORKER; }
    }

    /**
     * Per-owner group lists, kept sorted by id after every insert and on load; an owner's entry
     * stays in the map even when deletes leave it empty.
     */
    private final Map<UUID, List<RecruitGroup>> groupsByOwner = new HashMap<>();
    /**
     * Next id to hand out per owner; it only grows, so ids freed by deleteGroup are not handed out
     * again.
     */
    private final Map<UUID, Integer> nextIdByOwner = new HashMap<>();

    public static RecruitGroupSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                RecruitGroupSavedData::load,
                RecruitGroupSavedData::new,
                DATA_NAME);
    }

    public List<RecruitGroup> getGroups(UUID owner) {
        List<RecruitGroup> groups = groupsByOwner.get(owner);
        // Returns an immutable copy, so callers cannot change the stored list and later edits do
        // not show through; an unknown or empty owner gets the shared empty list.
        if (groups == null || groups.isEmpty()) return Collections.emptyList();
        return List.copyOf(groups);
    }

    public boolean groupExists(UUID owner, int groupId) {
        // Id 0 is the unassigned slot and counts as existing for any owner.
        if (groupId == 0) return true;
        List<RecruitGroup> groups = groupsByOwner.get(owner);
        if (groups == null) return false;
        for (RecruitGroup group : groups) if (group.id() == groupId) return true;
        return false;
    }

    /**
     * Physical recruits keep a single groupId. Attack-panel groups accept combat assignments; worker-panel
     * groups accept worker roles; legacy groups accept both.
     */
    public boolean groupAcceptsCombat(UUID owner, int groupId, boolean combat) {
        // Id 0 accepts either kind; an unknown owner or id accepts neither, so a deleted group
        // rejects new assignments.
        if (groupId == 0) return true;
        List<RecruitGroup> groups = groupsByOwner.get(owner);
        if (groups == null) return false;
        for (RecruitGroup group : groups) {
            if (group.id() != groupId) continue;
            if (group.panel() == GroupPanel.LEGACY) return true;
            // Example: a WORKER group asked with combat=true yields false; with combat=false it
            // yields true.
            return combat ? group.panel() == GroupPanel.ATTACK : group.panel() == GroupPanel.WORKER;
        }
        return false;
    }

    public String getGroupName(UUID owner, int groupId) {
        // The same fallback label is used for id 0, an unknown owner and an id with no matching
        // group.
        if (groupId == 0) return "Unassigned";
        List<RecruitGroup> groups = groupsByOwner.get(owner);
        if (groups == null) return "Unassigned";
        for (RecruitGroup group : groups) if (group.id() == groupId) return group.name();
        return "Unassigned";
    }

    public RecruitGroupIcon getGroupIcon(UUID owner, int groupId) {
        // No id-0 check is needed: stored ids are at least 1, so id 0 falls through to GENERIC.
        List<RecruitGroup> groups = groupsByOwner.get(owner);
        if (groups == null) return RecruitGroupIcon.GENERIC;
        for (RecruitGroup group : groups) if (group.id() == groupId) return group.icon();
        return RecruitGroupIcon.GENERIC;
    }

    public boolean isSystemManagedGroup(UUID owner, int groupId) {
        // A null owner is turned away before the map lookup; ids of 0 and below are never
        // system-managed.
        if (owner == null || groupId <= 0) return false;
        List<RecruitGroup> groups = groupsByOwner.get(owner);
        if (groups == null) return false;
        for (RecruitGroup group : groups) if (group.id() == groupId) return group.systemManaged();
        return false;
    }

    public RecruitGroup createGroup(UUID owner, String requestedName, RecruitGroupIcon icon, GroupPanel panel) {
        List<RecruitGroup> groups = groupsByOwner.computeIfAbsent(owner, ignored -> new ArrayList<>());
        // Only player-created groups count toward MAX_GROUPS_PER_PLAYER. Example: 8 player groups
        // plus 3 command groups fail the first test though the total is only 11 of 24.
        long playerCreated = groups.stream().filter(group -> !group.systemManaged()).count();
        if (playerCreated >= MAX_GROUPS_PER_PLAYER || groups.size() >= MAX_TOTAL_GROUPS_PER_PLAYER) return null;
        // The stored counter wins over the highest id plus one, and Math.max keeps ids at 1 or
        // above. Example: ids {1,2} with counter 4 (group 3 was deleted) give id 4, and the
        // counter becomes 5.
        int id = Math.max(1, nextIdByOwner.getOrDefault(owner, inferNextId(groups)));
        while (containsId(groups, id)) id++;
        nextIdByOwner.put(owner, id + 1);
        String name = sanitizeName(requestedName);
        // A name that is empty after cleaning becomes "Group <id>", e.g. "Group 4".
        if (name.isBlank()) name = "Group " + id;
        // A null panel means ATTACK here, unlike the record constructor, which turns null into
        // LEGACY.
        RecruitGroup created = new RecruitGroup(id, name, icon, false, panel == null ? GroupPanel.ATTACK : panel);
        groups.add(created);
        groups.sort((a, b) -> Integer.compare(a.id(), b.id()));
        m_77762_();
        return created;
    }

    /** Creates a system-managed group for an internal troop command; it does not count toward the player quota. */
    public RecruitGroup createCommandGroup(UUID owner, String requestedName) {
        List<RecruitGroup> groups = groupsByOwner.computeIfAbsent(owner, ignored -> new ArrayList<>());
        // Only the total cap applies, so command groups can still be added after the player quota
        // is full, up to 24 groups in all.
        if (groups.size() >= MAX_TOTAL_GROUPS_PER_PLAYER) return null;
        int id = Math.max(1, nextIdByOwner.getOrDefault(owner, inferNextId(groups)));
        while (containsId(groups, id)) id++;
        nextIdByOwner.put(owner, id + 1);
        String name = sanitizeName(requestedName);
        // Blank names fall back to "Commander <id>"; command groups are always BANNER, ATTACK and
        // system-managed, whatever the caller passes.
        if (name.isBlank()) name = "Commander " + id;
        RecruitGroup created = new RecruitGroup(id, name, RecruitGroupIcon.BANNER, true, GroupPanel.ATTACK);
        groups.add(created);
        groups.sort((a, b) -> Integer.compare(a.id(), b.id()));
        m_77762_();
        return created;
    }

    public boolean updateGroup(UUID owner, int groupId, String requestedName, RecruitGroupIcon icon) {
        // Ids of 0 or below cannot be edited; system-managed groups can, since only the id is
        // checked.
        if (groupId <= 0) return false;
        List<RecruitGroup> groups = groupsByOwner.get(owner);
        if (groups == null) return false;
        for (int i = 0; i < groups.size(); i++) {
            RecruitGroup current = groups.get(i);
            if (current.id() != groupId) continue;
            String name = sanitizeName(requestedName);
            // A blank or null name and a null icon keep the current values, so a caller can change
            // just one of them.
            if (name.isBlank()) name = current.name();
            RecruitGroupIcon resolvedIcon = icon == null ? current.icon() : icon;
            // Nothing changed: reports success without replacing the record or calling m_77762_.
            if (current.name().equals(name) && current.icon() == resolvedIcon) return true;
            // systemManaged and panel are carried over, so only name and icon are editable.
            groups.set(i, new RecruitGroup(groupId, name, resolvedIcon, current.systemManaged(), current.panel()));
            m_77762_();
            return true;
        }
        return false;
    }

    public boolean deleteGroup(UUID owner, int groupId) {
        if (groupId <= 0) return false;
        List<RecruitGroup> groups = groupsByOwner.get(owner);
        if (groups == null) return false;
        // System-managed groups are removed too; the id counter is left alone, so the freed id is
        // not reused.
        boolean removed = groups.removeIf(group -> group.id() == groupId);
        if (removed) m_77762_();
        return removed;
    }

    private static String sanitizeName(String value) {
        // \p{Cntrl} removes ASCII control characters anywhere in the string before trimming; null
        // becomes the empty string.
        String cleaned = value == null ? "" : value.replaceAll("[\\p{Cntrl}]", "").trim();
        // Keeps at most 32 chars, e.g. a 40-char name keeps its first 32.
        if (cleaned.length() > 32) cleaned = cleaned.substring(0, 32);
        return cleaned;
    }

    /**
     * Highest id plus one, which is 1 for an empty list.
     */
    private static int inferNextId(List<RecruitGroup> groups) {
        int max = 0;
        for (RecruitGroup group : groups) max = Math.max(max, group.id());
        return max + 1;
    }

    private static boolean containsId(List<RecruitGroup> groups, int id) {
        for (RecruitGroup group : groups) if (group.id() == id) return true;
        return false;
    }

    public static RecruitGroupSavedData load(CompoundTag tag) {
        RecruitGroupSavedData data = new RecruitGroupSavedData();
        ListTag owners = tag.m_128437_("Owners", 10);
        for (int i = 0; i < owners.size(); i++) {
            CompoundTag ownerTag = owners.m_128728_(i);
            // Owner entries without an "Owner" UUID are skipped whole, groups included.
            if (!ownerTag.m_128403_("Owner")) continue;
            UUID owner = ownerTag.m_128342_("Owner");
            List<RecruitGroup> groups = new ArrayList<>();
            ListTag groupTags = ownerTag.m_128437_("Groups", 10);
            for (int j = 0; j < groupTags.size(); j++) {
                CompoundTag groupTag = groupTags.m_128728_(j);
                int id = groupTag.m_128451_("Id");
                String name = groupTag.m_128461_("Name");
                // Entries with a non-positive id or a blank name are dropped, which keeps id 0
                // free for the unassigned slot.
                if (id <= 0 || name.isBlank()) continue;
                // Icon and Panel ordinals are read only when present as the expected tag type;
                // byOrdinal turns out-of-range values into GENERIC or LEGACY.
                RecruitGroupIcon icon = groupTag.m_128425_("Icon", 3)
                        ? RecruitGroupIcon.byOrdinal(groupTag.m_128451_("Icon")) : RecruitGroupIcon.GENERIC;
                boolean systemManaged = groupTag.m_128425_("SystemManaged", 1)
                        && groupTag.m_128471_("SystemManaged");
                // Without a Panel entry, system-managed groups become ATTACK, matching
                // createCommandGroup, and player groups become LEGACY so they accept both kinds of
                // assignment.
                GroupPanel panel = groupTag.m_128425_("Panel", 3)
                        ? GroupPanel.byOrdinal(groupTag.m_128451_("Panel"))
                        : systemManaged ? GroupPanel.ATTACK : GroupPanel.LEGACY; // entries saved without a panel
                groups.add(new RecruitGroup(id, name, icon, systemManaged, panel));
            }
            groups.sort((a, b) -> Integer.compare(a.id(), b.id()));
            // If an owner appears twice, the later entry replaces both its groups and its counter.
            data.groupsByOwner.put(owner, groups);
            int inferred = inferNextId(groups);
            int savedNext = ownerTag.m_128425_("NextId", 3) ? ownerTag.m_128451_("NextId") : inferred;
            // The counter never drops below the highest loaded id plus one. Example: saved NextId
            // 2 with groups {1,5} gives 6; saved 9 with the same groups keeps 9.
            data.nextIdByOwner.put(owner, Math.max(inferred, savedNext));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag owners = new ListTag();
        // Owners whose lists are empty are still written, with an empty Groups list.
        for (Map.Entry<UUID, List<RecruitGroup>> entry : groupsByOwner.entrySet()) {
            CompoundTag ownerTag = new CompoundTag();
            ownerTag.m_128362_("Owner", entry.getKey());
            // NextId is written even for owners with no counter yet, falling back to the highest
            // id plus one, and is never below 1.
            ownerTag.m_128405_("NextId", Math.max(1, nextIdByOwner.getOrDefault(entry.getKey(), inferNextId(entry.getValue()))));
            ListTag groups = new ListTag();
            for (RecruitGroup group : entry.getValue()) {
                CompoundTag groupTag = new CompoundTag();
                groupTag.m_128405_("Id", group.id());
                groupTag.m_128359_("Name", group.name());
                // Icon and Panel are stored by ordinal, so the enum declaration order is part of
                // the save format.
                groupTag.m_128405_("Icon", group.icon().ordinal());
                groupTag.m_128405_("Panel", group.panel().ordinal());
                // SystemManaged is written only when true; load treats a missing entry as false.
                if (group.systemManaged()) groupTag.m_128379_("SystemManaged", true);
                groups.add(groupTag);
            }
            ownerTag.m_128365_("Groups", groups);
            owners.add(ownerTag);
        }
        tag.m_128365_("Owners", owners);
        return tag;
    }
}
