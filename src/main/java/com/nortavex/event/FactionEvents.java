/*
 * Wires server-side Forge events into the faction system. Recruits are registered with
 * FactionService when they join a level, removed from FactionSavedData when they die, and have
 * their per-recruit helper state cleared on death or leave; iron golems are refused entry. On each
 * player tick the player's chunk is recorded, and when it changes, map discovery runs and a
 * territory-presence packet is sent if the owning faction differs from the one last sent. Block
 * breaks and placements inside protected territory are cancelled for actors that FactionService
 * rejects. When DISABLE_FRIENDLY_FIRE is on, attacks between combat allies are cancelled.
 * Per-player caches live in static maps and are cleared on logout.
 */
package com.nortavex.event;

import com.mojang.logging.LogUtils;
import com.nortavex.config.ServerConfig;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.ai.RecruitBoatController;
import com.nortavex.entity.ai.RecruitUpkeepGoal;
import com.nortavex.faction.FactionSavedData;
import com.nortavex.faction.FactionService;
import com.nortavex.network.FactionTerritoryPresencePacket;
import com.nortavex.network.ModNetwork;
import com.nortavex.util.RecruitMountSafety;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "nortavex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FactionEvents {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Last chunk and dimension seen for each player UUID; onPlayerTick compares against it so that
     * discovery and presence sync run only when the chunk changes.
     */
    private static final Map<UUID, DiscoveryPosition> LAST_DISCOVERY_POSITION = new HashMap<>();
    /**
     * Owning faction id last sent to each player; no entry means the last packet said the player
     * was outside any territory.
     */
    private static final Map<UUID, UUID> LAST_TERRITORY_FACTION = new HashMap<>();
    /**
     * Players sent at least one presence packet since login, needed because a missing
     * LAST_TERRITORY_FACTION entry alone cannot tell "never sent" apart from "sent outside".
     */
    private static final Set<UUID> TERRITORY_PRESENCE_INITIALIZED = new HashSet<>();
    /**
     * Value of the player's level time counter (m_46467_) when the last protection message went
     * out, used to throttle notifyTerritoryProtected.
     */
    private static final Map<UUID, Long> LAST_PROTECTION_MESSAGE_TICK = new HashMap<>();
    /**
     * Keyed by the packed attacker/victim entity-id pair built in shouldLogFriendlyCancel; logout
     * does not clear it, only the size-based pruning does.
     */
    private static final Map<Long, Long> LAST_FRIENDLY_CANCEL_LOG_TICK = new HashMap<>();
    private static final long FRIENDLY_CANCEL_LOG_COOLDOWN_TICKS = 40L;

    private FactionEvents() {
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return;
        }

        // Once past the first check, every iron golem is cancelled however it was spawned, so none
        // can enter a level.
        if (event.getEntity() instanceof IronGolem) {
            event.setCanceled(true);
            return;
        }

        if (event.getEntity() instanceof RecruitEntity recruit
                && event.getLevel() instanceof ServerLevel serverLevel) {
            // This runs on every join, including when a recruit is reloaded with its chunk, so
            // registerRecruit is reached again and again for the same recruit over its life.
            FactionService.registerRecruit(serverLevel.m_7654_(), recruit);
        }
    }

    @SubscribeEvent
    public static void onRecruitDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof RecruitEntity recruit
                && recruit.m_9236_() instanceof ServerLevel serverLevel) {
            FactionSavedData data = FactionSavedData.get(serverLevel.m_7654_());
            // Death removes the unit from faction data everywhere, while a plain leave
            // (onEntityLeave) only drops helper state, so an unloaded recruit keeps its
            // registration.
            data.unregisterUnitEverywhere(recruit.m_20148_(), true);
            releaseTransientRecruitState(recruit.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        if (event.getEntity() instanceof RecruitEntity recruit) {
            releaseTransientRecruitState(recruit.m_20148_());
        }
    }

    /**
     * Shared by the death and leave handlers so that RecruitBoatController, RecruitMountSafety and
     * RecruitUpkeepGoal each drop their entries for this UUID; a dying recruit can pass through
     * here from both handlers.
     */
    private static void releaseTransientRecruitState(UUID recruitId) {
        RecruitBoatController.forgetRecruit(recruitId);
        RecruitMountSafety.forgetRecruit(recruitId);
        RecruitUpkeepGoal.forgetRecruit(recruitId);
    }

    /**
     * Each tick costs one map put and an equals check. Discovery and presence sync run only when
     * the chunk or dimension differs from the last tick: walking within chunk (3,5) does nothing,
     * while stepping into (4,5) discovers around (4,5).
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        String dimension = player.m_9236_().m_46472_().m_135782_().toString();
        ChunkPos chunk = player.m_146902_();
        DiscoveryPosition now = new DiscoveryPosition(dimension, chunk.f_45578_, chunk.f_45579_);
        // put returns the prior position, which is null on the first tick after login; null never
        // equals now, so the first tick always triggers discovery and a sync.
        DiscoveryPosition previous = LAST_DISCOVERY_POSITION.put(player.m_20148_(), now);
        if (now.equals(previous)) {
            return;
        }

        FactionSavedData data = FactionSavedData.get(player.m_20194_());
        int radius = ServerConfig.FACTION_MAP_DISCOVERY_RADIUS_CHUNKS.get();
        data.discoverAround(player.m_20148_(), dimension, chunk.f_45578_, chunk.f_45579_, radius);
        // This call is unforced, so a packet goes out only if the new chunk's owner differs from
        // the cached one or the player was never initialized.
        syncTerritoryPresence(player, data, false);
    }

    /**
     * Forced resend of the current presence to every online player; a null server does nothing.
     */
    public static void syncAllTerritoryPresence(MinecraftServer server) {
        if (server == null) {
            return;
        }

        FactionSavedData data = FactionSavedData.get(server);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            syncTerritoryPresence(player, data, true);
        }
    }

    public static void syncTerritoryPresence(ServerPlayer player, boolean force) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        syncTerritoryPresence(player, FactionSavedData.get(player.m_20194_()), force);
    }

    /**
     * Finds the faction that owns the player's current chunk and compares its id with the cached
     * one. It then sends either an outside() packet or one carrying the owner's id, name, color
     * and banner.
     */
    private static void syncTerritoryPresence(ServerPlayer player, FactionSavedData data, boolean force) {
        String dimension = player.m_9236_().m_46472_().m_135782_().toString();
        ChunkPos chunk = player.m_146902_();
        FactionSavedData.Faction owner = data.getTerritoryOwner(dimension, chunk.f_45578_, chunk.f_45579_);
        UUID playerId = player.m_20148_();
        UUID currentId = owner == null ? null : owner.id();
        boolean initialized = TERRITORY_PRESENCE_INITIALIZED.contains(playerId);
        UUID previousId = LAST_TERRITORY_FACTION.get(playerId);
        // Skips only when the call is unforced, the player is initialized and the owner id is
        // unchanged. Objects.equals treats two nulls as equal, so staying outside territory sends
        // nothing after the first packet.
        if (!force && initialized && Objects.equals(previousId, currentId)) {
            return;
        }

        // The caches are updated before the send, so the next unforced call compares against what
        // is about to be sent.
        TERRITORY_PRESENCE_INITIALIZED.add(playerId);
        if (currentId == null) {
            LAST_TERRITORY_FACTION.remove(playerId);
        } else {
            LAST_TERRITORY_FACTION.put(playerId, currentId);
        }

        FactionTerritoryPresencePacket packet = owner == null
                ? FactionTerritoryPresencePacket.outside()
                : new FactionTerritoryPresencePacket(true, owner.id(), owner.name(), owner.color(), owner.banner());
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * Clearing the four per-player caches means the next login starts uninitialized and gets a
     * fresh discovery pass and presence packet.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        LAST_DISCOVERY_POSITION.remove(id);
        LAST_TERRITORY_FACTION.remove(id);
        TERRITORY_PRESENCE_INITIALIZED.remove(id);
        LAST_PROTECTION_MESSAGE_TICK.remove(id);
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer player = event.getPlayer() instanceof ServerPlayer serverPlayer ? serverPlayer : null;
        if (player == null) {
            return;
        }

        FactionSavedData.Faction protectedBy = blockedTerritory(level, event.getPos(), player);
        if (protectedBy == null) {
            return;
        }

        event.setCanceled(true);
        notifyTerritoryProtected(player, protectedBy);
    }

    /**
     * Unlike breaking, any LivingEntity placer is checked, so non-player entities are blocked as
     * well; only players receive the message.
     */
    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!(event.getEntity() instanceof LivingEntity actor)) {
            return;
        }

        FactionSavedData.Faction protectedBy = blockedTerritory(level, event.getPos(), actor);
        if (protectedBy == null) {
            return;
        }

        event.setCanceled(true);
        if (actor instanceof ServerPlayer player) {
            notifyTerritoryProtected(player, protectedBy);
        }
    }

    /**
     * Returns the faction whose protection stops this actor, or null when the action is allowed.
     * Null arguments, unclaimed chunks, factions with block protection off and actors accepted by
     * FactionService.canModifyTerritory all yield null.
     */
    private static FactionSavedData.Faction blockedTerritory(ServerLevel level, BlockPos pos, LivingEntity actor) {
        if (level == null || pos == null || actor == null) {
            return null;
        }

        FactionSavedData data = FactionSavedData.get(level.m_7654_());
        String dimension = level.m_46472_().m_135782_().toString();
        // Shifting block coordinates right by 4 gives chunk coordinates, rounding toward negative
        // infinity: x=31 gives 1 and x=-1 gives -1.
        FactionSavedData.Faction territory = data.getTerritoryOwner(
                dimension,
                pos.m_123341_() >> 4,
                pos.m_123343_() >> 4
        );
        if (territory == null || !territory.blockProtectionEnabled()) {
            return null;
        }

        return FactionService.canModifyTerritory(level.m_7654_(), actor, territory) ? null : territory;
    }

    /**
     * Throttles the notice per player: with a stored value of 100, a call at 115 stays silent,
     * while one at 120 is sent and stored.
     */
    private static void notifyTerritoryProtected(ServerPlayer player, FactionSavedData.Faction faction) {
        long now = player.m_9236_().m_46467_();
        Long previous = LAST_PROTECTION_MESSAGE_TICK.get(player.m_20148_());
        if (previous != null && now - previous < 20L) {
            return;
        }
        LAST_PROTECTION_MESSAGE_TICK.put(player.m_20148_(), now);
        player.m_5661_(Component.m_237113_("Protected territory: " + faction.name()), true);
    }

    /**
     * Highest priority lets the cancel happen before other listeners see the attack; the
     * LivingHurtEvent handler below repeats the same ally check.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFactionFriendlyAttack(LivingAttackEvent event) {
        if (!ServerConfig.DISABLE_FRIENDLY_FIRE.get()) {
            return;
        }

        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_) {
            return;
        }

        LivingEntity attacker = resolveLivingAttacker(event.getSource().m_7639_(), event.getSource().m_7640_());
        // Self-inflicted damage and sources without a resolvable living attacker are left alone.
        if (attacker == null || attacker == victim) {
            return;
        }
        if (!FactionService.areCombatAllies(attacker, victim)) {
            return;
        }

        event.setCanceled(true);
        if (shouldLogFriendlyCancel(attacker, victim)) {
            LOGGER.debug("[Faction][FRIENDLY-ATTACK-CANCEL] attacker={}#{} victim={}#{} | pre-hurt=true",
                    attacker.m_6095_().m_20675_(), attacker.m_19879_(),
                    victim.m_6095_().m_20675_(), victim.m_19879_());
        }
    }

    private static boolean shouldLogFriendlyCancel(LivingEntity attacker, LivingEntity victim) {
        // Packs the ordered id pair into one long, with the attacker in the high 32 bits and the
        // victim in the low 32. The mask stops a negative victim id from sign-extending over the
        // attacker bits. Attacker 5 and victim 9 give 0x0000000500000009, which is distinct from
        // the pair (9, 5).
        long key = (((long) attacker.m_19879_()) << 32) ^ (((long) victim.m_19879_()) & 0xFFFFFFFFL);
        long now = attacker.m_9236_().m_46467_();
        Long previous = LAST_FRIENDLY_CANCEL_LOG_TICK.get(key);
        // Logs when the pair is new or when at least 40 units of the attacker level's counter have
        // passed since its last log.
        if (previous != null && (now - previous) < FRIENDLY_CANCEL_LOG_COOLDOWN_TICKS) {
            return false;
        }
        LAST_FRIENDLY_CANCEL_LOG_TICK.put(key, now);
        // Above 4096 entries, those older than 1200 (40 × 30) are dropped; the entry just written
        // survives because its age is zero.
        if (LAST_FRIENDLY_CANCEL_LOG_TICK.size() > 4096) {
            LAST_FRIENDLY_CANCEL_LOG_TICK.entrySet()
                    .removeIf(entry -> now - entry.getValue() > (FRIENDLY_CANCEL_LOG_COOLDOWN_TICKS * 30L));
        }
        return true;
    }

    /**
     * Performs the same checks as onFactionFriendlyAttack at the hurt stage, but its debug log is
     * not throttled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFactionFriendlyFire(LivingHurtEvent event) {
        if (!ServerConfig.DISABLE_FRIENDLY_FIRE.get()) {
            return;
        }

        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_) {
            return;
        }

        LivingEntity attacker = resolveLivingAttacker(event.getSource().m_7639_(), event.getSource().m_7640_());
        if (attacker == null || attacker == victim) {
            return;
        }
        if (FactionService.areCombatAllies(attacker, victim)) {
            event.setCanceled(true);
            LOGGER.debug("[Faction][FRIENDLY-FIRE-CANCEL] attacker={}#{} victim={}#{}",
                    attacker.m_6095_().m_20675_(), attacker.m_19879_(),
                    victim.m_6095_().m_20675_(), victim.m_19879_());
        }
    }

    /**
     * Prefers the causing entity, or its living m_19749_ owner when it is a projectile, then tries
     * the direct entity the same two ways. Returns null when none of the four yields a
     * LivingEntity.
     */
    private static LivingEntity resolveLivingAttacker(Entity causing, Entity direct) {
        if (causing instanceof LivingEntity living) {
            return living;
        }
        if (causing instanceof Projectile projectile && projectile.m_19749_() instanceof LivingEntity owner) {
            return owner;
        }
        if (direct instanceof LivingEntity directLiving) {
            return directLiving;
        }
        if (direct instanceof Projectile directProjectile && directProjectile.m_19749_() instanceof LivingEntity directOwner) {
            return directOwner;
        }
        return null;
    }

    /**
     * Record equality covers the dimension as well as the chunk, so the same chunk coordinates in
     * another dimension count as a move.
     */
    private record DiscoveryPosition(String dimension, int chunkX, int chunkZ) {
    }
}
