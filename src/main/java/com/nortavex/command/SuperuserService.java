/*
 * Server-side operations behind the admin panel: opening it with a sorted faction list,
 * remembering each admin's chosen faction in persistent data, spawning configured combat units for
 * a faction, giving items, and forcing one diplomacy relation on every faction pair. Each public
 * method first checks the player's level-2 permission and returns a neutral result (nothing sent,
 * false or 0) when it fails. The stored selection is shared state: selectFaction and spawn write
 * it, and openPanel reads it and repairs it when stale. Spawned units are also registered as
 * faction units in FactionSavedData.
 */
package com.nortavex.command;

import com.mojang.logging.LogUtils;
import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.faction.FactionRelation;
import com.nortavex.faction.FactionSavedData;
import com.nortavex.faction.FactionService;
import com.nortavex.network.ModNetwork;
import com.nortavex.network.SuperuserPanelDataPacket;
import com.nortavex.registry.ModEntities;
import com.nortavex.util.RecruitLoadoutHelper;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;

public final class SuperuserService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Persistent-data key holding the selected faction id as a UUID string; the key is removed
     * entirely when there is no selection.
     */
    private static final String SELECTED_FACTION_KEY = "NortaVexSuperuserFaction";
    /**
     * Requested spawn counts are clamped into 1..MAX_SPAWN_COUNT, so 0 becomes 1 and 250 becomes
     * 100.
     */
    private static final int MAX_SPAWN_COUNT = 100;

    private SuperuserService() {
    }

    public static void openPanel(ServerPlayer player) {
        if (player == null || !player.m_20310_(2)) return;
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        FactionSavedData data = FactionSavedData.get(server);
        // Loaded recruit membership is synced into the saved data before the faction list for the
        // packet is built.
        FactionService.syncLoadedRecruitMembers(server, data);

        // Sorted by name ignoring case, so "alpha" comes before "Beta"; the first entry is the
        // fallback selection below.
        List<SuperuserPanelDataPacket.FactionEntry> factions = data.getFactions().stream()
                .sorted(Comparator.comparing(FactionSavedData.Faction::name, String.CASE_INSENSITIVE_ORDER))
                .map(faction -> new SuperuserPanelDataPacket.FactionEntry(faction.id(), faction.name()))
                .toList();

        UUID selected = readSelectedFaction(player);
        // A stored id that is missing, unparsable or names a deleted faction falls back to the
        // first sorted faction, or to null when none exist, and the fallback is written back so
        // the stored key stays consistent.
        if (selected == null || data.getFaction(selected) == null) {
            selected = factions.isEmpty() ? null : factions.get(0).id();
            writeSelectedFaction(player, selected);
        }

        UUID selectedFinal = selected;
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new SuperuserPanelDataPacket(selectedFinal, List.copyOf(factions)));
        LOGGER.debug("[RecruitAdmin][SUPERUSER-OPEN] admin={} factions={} selectedFaction={}",
                player.m_36316_().getName(), factions.size(), selectedFinal);
    }

    /**
     * Returns false and leaves the stored selection untouched when the id is null or no longer
     * names a faction.
     */
    public static boolean selectFaction(ServerPlayer player, UUID factionId) {
        if (player == null || !player.m_20310_(2) || factionId == null) return false;
        if (player.m_20194_() == null) return false;
        FactionSavedData data = FactionSavedData.get(player.m_20194_());
        FactionSavedData.Faction faction = data.getFaction(factionId);
        if (faction == null) return false;
        writeSelectedFaction(player, factionId);
        LOGGER.debug("[RecruitAdmin][SUPERUSER-FACTION] admin={} faction={} id={}",
                player.m_36316_().getName(), faction.name(), faction.id());
        return true;
    }

    public static int spawn(ServerPlayer player,
                            UUID factionId,
                            RecruitCombatClass combatClass,
                            int requestedCount,
                            boolean maxLevel,
                            boolean autoAdvancement) {
        if (player == null || !player.m_20310_(2) || player.m_20194_() == null || combatClass == null) return 0;
        FactionSavedData data = FactionSavedData.get(player.m_20194_());
        FactionSavedData.Faction faction = data.getFaction(factionId);
        // A vanished faction is reported to the admin and nothing spawns, with 0 returned.
        if (faction == null) {
            player.m_5661_(Component.m_237113_("Selected faction no longer exists."), true);
            return 0;
        }

        // Spawning for a faction also makes it the panel's current selection.
        writeSelectedFaction(player, factionId);
        int count = Mth.m_14045_(requestedCount, 1, MAX_SPAWN_COUNT);
        ServerLevel level = player.m_284548_();
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            RecruitEntity recruit = ModEntities.RECRUIT.get().m_20615_(level);
            if (recruit == null) continue;

            // Position depends on both the index and the clamped count, so the last ring is spaced
            // by how many units it actually holds.
            SpawnPos pos = spawnPosition(player, i, count);
            recruit.m_7678_(pos.x(), player.m_20186_(), pos.z(), pos.yaw(), 0.0F);
            // Units belong to the faction's owner, not to the admin running the command.
            recruit.setOwnerUUID(faction.ownerId());
            recruit.setRecruitProfession(RecruitProfession.GUARD);
            recruit.adminConfigureSpawnedCombatUnit(combatClass, maxLevel, autoAdvancement);
            recruit.rollInitialBowEffectiveRange();
            recruit.setRecruitGroupId(0);
            recruit.setRecruitOrder(RecruitOrder.FOLLOW);
            recruit.setFactionUnitColor(faction.unitColor());
            // The general granted loadout is removed before the class loadout is added, and
            // equipment restrictions are enforced only after both loadout changes.
            RecruitLoadoutHelper.removeGrantedLoadout(recruit);
            RecruitLoadoutHelper.grantLoadout(recruit, combatClass);
            recruit.enforceCombatEquipmentRestrictions();
            recruit.m_21153_(recruit.m_21233_());
            recruit.m_21530_();

            if (level.m_7967_(recruit)) {
                spawned++;
                // Only units the level accepts are registered with the faction, using the name,
                // level and role read after configuration.
                data.registerOrUpdateUnit(faction.id(),
                        recruit.m_20148_(),
                        faction.ownerId(),
                        recruit.m_7755_().getString(),
                        recruit.getRecruitLevel(),
                        recruit.getRecruitRoleDisplayName());
                // A horse is spawned only for classes that require a mount, and only once the
                // rider is already in the world.
                if (combatClass.requiresMount()) {
                    spawnAndMountHorse(level, recruit, pos.x(), player.m_20186_(), pos.z(), pos.yaw());
                }
                LOGGER.debug("[RecruitAdmin][SUPERUSER-SPAWN] admin={} faction={} recruit={} class={} level={} maxLevel={} autoAdvancement={} pos={}",
                        player.m_36316_().getName(),
                        faction.name(),
                        recruit.m_20148_(),
                        combatClass,
                        recruit.getRecruitLevel(),
                        maxLevel,
                        autoAdvancement,
                        recruit.m_20183_());
            }
        }

        // One unit gives "Spawned 1 <class> for <faction>."; any other count, including 0, adds "
        // units", as in "Spawned 3 <class> units for <faction>."
        player.m_5661_(Component.m_237113_("Spawned " + spawned + " " + combatClass.displayName()
                + (spawned == 1 ? "" : " units") + " for " + faction.name() + "."), false);
        LOGGER.info("[RecruitAdmin][SUPERUSER-SPAWN-SUMMARY] admin={} faction={} class={} requested={} spawned={} maxLevel={} autoAdvancement={}",
                player.m_36316_().getName(),
                faction.name(),
                combatClass,
                count,
                spawned,
                maxLevel,
                autoAdvancement);
        return spawned;
    }

    /**
     * Counts below 1 become 1, and the items go out in chunks capped by item.m_41459_(); with a
     * cap of 64, a request of 150 becomes stacks of 64, 64 and 22. The total includes dropped
     * items, because amount is read before the stack is handed to the inventory.
     */
    public static int giveItem(ServerPlayer player, Item item, int requestedCount) {
        if (player == null || !player.m_20310_(2) || item == null) return 0;
        int count = Math.max(1, requestedCount);
        int delivered = 0;
        for (int remaining = count; remaining > 0; ) {
            ItemStack stack = new ItemStack(item, Math.min(remaining, item.m_41459_()));
            int amount = stack.m_41613_();
            player.m_150109_().m_36054_(stack);
            // Whatever did not fit into the inventory is dropped at the player's feet
            if (!stack.m_41619_()) {
                player.m_36176_(stack, false);
            }
            delivered += amount;
            remaining -= amount;
        }
        // The display name comes from a fresh single-item stack, independent of the chunks already
        // handed out.
        player.m_5661_(Component.m_237113_("Given " + delivered + " x "
                + new ItemStack(item).m_41786_().getString() + "."), false);
        LOGGER.info("[RecruitAdmin][SUPERUSER-GIVE] admin={} item={} count={}",
                player.m_36316_().getName(), item, delivered);
        return delivered;
    }

    /**
     * Visits each unordered pair once (j starts after i), so 4 factions make 6 calls; a null
     * relation becomes NEUTRAL. changedPairs counts only calls where setRelation returns true, so
     * it can be lower than the number of pairs.
     */
    public static int setAllDiplomacy(ServerPlayer player, FactionRelation relation) {
        if (player == null || !player.m_20310_(2) || player.m_20194_() == null) return 0;
        FactionSavedData data = FactionSavedData.get(player.m_20194_());
        List<FactionSavedData.Faction> factions = data.getFactions();
        FactionRelation safeRelation = relation == null ? FactionRelation.NEUTRAL : relation;
        int changedPairs = 0;
        for (int i = 0; i < factions.size(); i++) {
            FactionSavedData.Faction a = factions.get(i);
            for (int j = i + 1; j < factions.size(); j++) {
                FactionSavedData.Faction b = factions.get(j);
                // Each request is made with faction a's id and a's owner id, targeting b.
                if (data.setRelation(a.id(), a.ownerId(), b.id(), safeRelation)) {
                    changedPairs++;
                }
            }
        }
        player.m_5661_(Component.m_237113_("Set all Faction diplomacy to "
                + safeRelation.displayName() + " (" + changedPairs + " pairs)."), false);
        LOGGER.info("[RecruitAdmin][SUPERUSER-DIPLOMACY] admin={} relation={} factionPairs={}",
                player.m_36316_().getName(), safeRelation, changedPairs);
        return changedPairs;
    }

    // Arranges units in concentric rings of up to 12, each ring wider than the previous
    private static SpawnPos spawnPosition(ServerPlayer player, int index, int total) {
        // Example with total 30: index 25 falls in ring 2, slot 1. That ring holds 30 - 24 = 6
        // units, so the angle is 60 degrees and the radius is 3.5 + 2 * 2.25 = 8.0; full rings use
        // 12 slots, 30 degrees apart.
        int perRing = 12;
        int ring = index / perRing;
        int slot = index % perRing;
        // The max(1, ...) keeps the angle divisor from ever reaching zero.
        int slotsThisRing = Math.min(perRing, Math.max(1, total - ring * perRing));
        double radius = 3.5D + ring * 2.25D;
        double angle = (Math.PI * 2.0D * slot) / slotsThisRing;
        double x = player.m_20185_() + Math.cos(angle) * radius;
        double z = player.m_20189_() + Math.sin(angle) * radius;
        float yaw = Mth.m_14177_((float) Math.toDegrees(angle) + 90.0F);
        return new SpawnPos(x, z, yaw);
    }

    private static void spawnAndMountHorse(ServerLevel level,
                                           RecruitEntity recruit,
                                           double x,
                                           double y,
                                           double z,
                                           float yaw) {
        Horse horse = EntityType.f_20457_.m_20615_(level);
        if (horse == null) return;
        // The horse sits 0.8 off the rider on both x and z with the same facing, and the recruit
        // is mounted only if the level accepts the horse.
        horse.m_7678_(x + 0.8D, y, z + 0.8D, yaw, 0.0F);
        horse.m_30651_(true);
        horse.m_5853_(SoundSource.NEUTRAL);
        horse.m_21530_();
        if (level.m_7967_(horse)) {
            recruit.mountCombatHorse(horse);
        }
    }

    private static UUID readSelectedFaction(ServerPlayer player) {
        if (player == null) return null;
        String raw = player.getPersistentData().m_128461_(SELECTED_FACTION_KEY);
        // Blank or unparsable stored values yield null, which openPanel treats as no selection.
        if (raw == null || raw.isBlank()) return null;
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static void writeSelectedFaction(ServerPlayer player, UUID factionId) {
        if (player == null) return;
        // A null id removes the key rather than storing a placeholder string.
        if (factionId == null) {
            player.getPersistentData().m_128473_(SELECTED_FACTION_KEY);
        } else {
            player.getPersistentData().m_128359_(SELECTED_FACTION_KEY, factionId.toString());
        }
    }

    /**
     * Horizontal spawn spot and facing only; height is taken from the player at each call site.
     */
    private record SpawnPos(double x, double z, float yaw) {
    }
}
