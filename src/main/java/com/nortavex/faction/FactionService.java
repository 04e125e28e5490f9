/*
 * Server-side faction logic over FactionSavedData. It builds the per-player faction snapshot
 * packet and keeps each recruit's unit colour and membership in step with the saved factions. It
 * also decides alliance, war, command and block-protection questions between entities. An entity
 * is first mapped to a faction through combatRepresentative, so a mounted horse counts as its
 * rider, and the saved relation between the two faction ids then decides the answer. Emerald
 * helpers take, return and price faction upgrades from ServerConfig values; all state lives in
 * FactionSavedData, fetched from the server on each call.
 */
package com.nortavex.faction;

import com.mojang.authlib.GameProfile;
import com.nortavex.NortaVex;
import com.nortavex.config.ServerConfig;
import com.nortavex.diagnostic.PerformanceDebug;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.network.FactionDataPacket;
import com.nortavex.network.ModNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.network.PacketDistributor;

public final class FactionService {
    private FactionService() {
    }

    /**
     * Records new discoveries around the player and picks the map center: their faction's
     * territory center if it has territory, else the player's chunk. It then sends one entry per
     * faction and logs timing and sizes. A DIPLOMACY target gives a compact snapshot that skips
     * the loaded-recruit resync.
     */
    public static void sendSnapshot(ServerPlayer player, FactionDataPacket.OpenTarget openTarget) {
        long perfStartNs = System.nanoTime();
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        FactionSavedData data = FactionSavedData.get(server);
        boolean compactDiplomacySnapshot = openTarget == FactionDataPacket.OpenTarget.DIPLOMACY;
        if (!compactDiplomacySnapshot) {
            syncLoadedRecruitMembers(server, data);
        }
        FactionSavedData.Faction own = data.getFactionForPlayer(player.m_20148_());
        String playerDimension = player.m_9236_().m_46472_().m_135782_().toString();
        ChunkPos playerChunk = player.m_146902_();
        int discoveryRadius = ServerConfig.FACTION_MAP_DISCOVERY_RADIUS_CHUNKS.get();
        // Discovery runs before the remembered chunks are read, so chunks around the player's
        // current position are already in this packet when the map dimension is their own.
        data.discoverAround(player.m_20148_(), playerDimension, playerChunk.f_45578_, playerChunk.f_45579_, discoveryRadius);
        String mapDimension = own != null && own.hasTerritory() ? own.territoryDimension() : playerDimension;
        int mapCenterX = own != null && own.hasTerritory() ? own.territoryCenterX() : playerChunk.f_45578_;
        int mapCenterZ = own != null && own.hasTerritory() ? own.territoryCenterZ() : playerChunk.f_45579_;
        List<FactionTerritoryChunk> rememberedChunks = data.discoveredChunksInDimension(player.m_20148_(), mapDimension);
        List<FactionTerritoryChunk> discoverySource;
        if (rememberedChunks.size() > 16384) {
            // Too many remembered chunks: send only those closest to the map center.
            discoverySource = rememberedChunks.stream()
                    .sorted(Comparator.comparingLong(chunk -> {
                        // Coordinates widen to long before subtracting so squared distances cannot
                        // overflow int; e.g. dx = 3, dz = 4 gives key 25, and with ordering all
                        // that matters no square root is taken.
                        long dx = (long) chunk.x() - mapCenterX;
                        long dz = (long) chunk.z() - mapCenterZ;
                        return dx * dx + dz * dz;
                    }))
                    .limit(16384)
                    .toList();
        } else {
            discoverySource = rememberedChunks;
        }
        List<FactionDataPacket.DiscoveryChunkEntry> discoveredChunks = discoverySource.stream()
                .map(chunk -> new FactionDataPacket.DiscoveryChunkEntry(chunk.dimension(), chunk.x(), chunk.z()))
                .toList();
        List<FactionDataPacket.Entry> entries = new ArrayList<>();
        for (FactionSavedData.Faction faction : data.getFactions()) {
            // In a DIPLOMACY snapshot only the player's own faction carries members, and none do
            // if the player is factionless; other targets list members for every faction.
            List<FactionDataPacket.MemberEntry> members = compactDiplomacySnapshot && (own == null || !faction.id().equals(own.id())) ? List.of() : buildMembers(server, faction);
            // Territory is sorted by dimension, then x, then z, so the order does not depend on
            // the saved set's iteration order.
            List<FactionDataPacket.TerritoryChunkEntry> territory = faction.territoryChunks().stream()
                    .sorted(Comparator.comparing(FactionTerritoryChunk::dimension)
                            .thenComparingInt(FactionTerritoryChunk::x)
                            .thenComparingInt(FactionTerritoryChunk::z))
                    .map(chunk -> new FactionDataPacket.TerritoryChunkEntry(chunk.dimension(), chunk.x(), chunk.z()))
                    .toList();
            // Relation is NEUTRAL for every faction when the player has none; manage and access
            // flags are evaluated for the receiving player.
            entries.add(new FactionDataPacket.Entry(
                    faction.id(),
                    faction.ownerId(),
                    resolvePlayerName(server, faction.ownerId()),
                    faction.name(),
                    faction.color(),
                    faction.unitColor(),
                    faction.banner(),
                    faction.populationCount(),
                    faction.memberLimit(),
                    faction.canManage(player.m_20148_()),
                    faction.canFactionAccess(player.m_20148_()),
                    own == null ? FactionRelation.NEUTRAL : data.getRelation(own.id(), faction.id()),
                    faction.blockProtectionEnabled(),
                    faction.restrictedAllies(),
                    faction.workerSharing(),
                    faction.armySharing(),
                    faction.territoryDimension(),
                    faction.territoryCenterX(),
                    faction.territoryCenterZ(),
                    faction.territoryExpansionCount(),
                    territory,
                    members));
        }
        // The upgrade cost gets the same floor of 10 used by memberUpgradeEmeraldCost and
        // creationEmeraldCost, so the client shows the price the server charges.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new FactionDataPacket(
                openTarget,
                own == null ? null : own.id(),
                List.copyOf(entries),
                Math.max(10, ServerConfig.FACTION_MEMBER_UPGRADE_EMERALD_COST.get()),
                ServerConfig.FACTION_MEMBER_UPGRADE_SIZE.get(),
                ServerConfig.FACTION_MAX_MEMBER_LIMIT.get(),
                ServerConfig.FACTION_TERRITORY_CLAIM_EMERALD_COST.get(),
                ServerConfig.FACTION_TERRITORY_REQUIRED_NPCS.get(),
                ServerConfig.FACTION_TERRITORY_EXPANSION_BASE_COST.get(),
                ServerConfig.FACTION_TERRITORY_MAX_EXPANSIONS.get(),
                discoveryRadius,
                List.copyOf(discoveredChunks)));
        int territoryCount = 0;
        int memberCount = 0;
        for (FactionDataPacket.Entry entry : entries) {
            territoryCount += entry.territoryChunks().size();
            memberCount += entry.members().size();
        }
        PerformanceDebug.logFactionSnapshot(player.m_36316_().getName(), openTarget, System.nanoTime() - perfStartNs,
                entries.size(), territoryCount, discoveredChunks.size(), memberCount);
    }

    /**
     * Walks every entity of every loaded level. Recruits without an owner, whose owner has no
     * faction, or who are excluded get colour -1 and are not registered; the rest take their
     * faction's unit colour and are registered or updated. Unloaded recruits keep whatever
     * FactionSavedData last stored.
     */
    public static void syncLoadedRecruitMembers(MinecraftServer server, FactionSavedData data) {
        if (server == null || data == null) {
            return;
        }
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!(entity instanceof RecruitEntity recruit) || !recruit.m_6084_()) {
                    continue;
                }
                UUID ownerId = recruit.getOwnerUUID();
                if (ownerId == null) {
                    recruit.setFactionUnitColor(-1);
                    continue;
                }
                FactionSavedData.Faction faction = data.getFactionForPlayer(ownerId);
                if (faction == null || faction.isUnitExcluded(recruit.m_20148_())) {
                    recruit.setFactionUnitColor(-1);
                    continue;
                }
                recruit.setFactionUnitColor(faction.unitColor());
                data.registerOrUpdateUnit(faction.id(), recruit.m_20148_(), ownerId, recruit.m_7755_().getString(),
                        recruit.getRecruitLevel(), recruit.getRecruitRoleDisplayName());
            }
        }
    }

    /**
     * Single-recruit form of the bulk sync, except that an ownerless recruit returns early and
     * keeps its current colour rather than being reset to -1.
     */
    public static void registerRecruit(MinecraftServer server, RecruitEntity recruit) {
        if (server == null || recruit == null || recruit.getOwnerUUID() == null) {
            return;
        }
        FactionSavedData data = FactionSavedData.get(server);
        FactionSavedData.Faction faction = data.getFactionForPlayer(recruit.getOwnerUUID());
        if (faction == null || faction.isUnitExcluded(recruit.m_20148_())) {
            recruit.setFactionUnitColor(-1);
            return;
        }
        recruit.setFactionUnitColor(faction.unitColor());
        data.registerOrUpdateUnit(faction.id(), recruit.m_20148_(), recruit.getOwnerUUID(), recruit.m_7755_().getString(),
                recruit.getRecruitLevel(), recruit.getRecruitRoleDisplayName());
    }

    /**
     * Resyncs loaded recruits first so the population includes units registered by that pass; 0
     * without a server or faction.
     */
    public static int populationForPlayerFaction(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return 0;
        }
        FactionSavedData data = FactionSavedData.get(player.m_20194_());
        syncLoadedRecruitMembers(player.m_20194_(), data);
        FactionSavedData.Faction faction = data.getFactionForPlayer(player.m_20148_());
        return faction == null ? 0 : faction.populationCount();
    }

    /**
     * Players resolve by their own id; recruits by unit registration, then by owner. Other ownable
     * entities resolve by owner, and anything else gives null.
     */
    public static FactionSavedData.Faction factionForEntity(MinecraftServer server, LivingEntity entity) {
        if (server == null || entity == null) {
            return null;
        }
        entity = combatRepresentative(entity);
        FactionSavedData data = FactionSavedData.get(server);
        if (entity instanceof Player player) {
            return data.getFactionForPlayer(player.m_20148_());
        }
        if (entity instanceof RecruitEntity recruit) {
            FactionSavedData.Faction direct = data.getFactionForUnit(recruit.m_20148_());
            if (direct != null) {
                return direct;
            }
            UUID ownerId = recruit.getOwnerUUID();
            return ownerId == null ? null : data.getFactionForPlayer(ownerId);
        }
        if (entity instanceof OwnableEntity owned && owned.m_21805_() != null) {
            return data.getFactionForPlayer(owned.m_21805_());
        }
        return null;
    }

    /**
     * The first entity in a ServerLevel supplies the server; null when neither is.
     */
    private static MinecraftServer serverFor(LivingEntity first, LivingEntity second) {
        if (first != null && first.m_9236_() instanceof ServerLevel level) {
            return level.m_7654_();
        }
        if (second != null && second.m_9236_() instanceof ServerLevel level) {
            return level.m_7654_();
        }
        return null;
    }

    /**
     * Same faction, or a FRIENDLY relation read from the first entity's faction; false if either
     * side is factionless.
     */
    public static boolean areFactionAllies(LivingEntity first, LivingEntity second) {
        if (first == null || second == null) {
            return false;
        }
        MinecraftServer server = serverFor(first, second);
        if (server == null) {
            return false;
        }
        FactionSavedData.Faction a = factionForEntity(server, first);
        FactionSavedData.Faction b = factionForEntity(server, second);
        if (a == null || b == null) {
            return false;
        }
        if (a.id().equals(b.id())) {
            return true;
        }
        return a.relationTo(b.id()) == FactionRelation.FRIENDLY;
    }

    /**
     * Broader than areFactionAllies: the same entity after rider mapping, faction allies, the
     * m_7307_ check in either direction, or a shared owner id all count. For example, a player and
     * their own recruit match by owner even with no faction.
     */
    public static boolean areCombatAllies(LivingEntity first, LivingEntity second) {
        if (first == null || second == null) {
            return false;
        }
        first = combatRepresentative(first);
        second = combatRepresentative(second);
        if (first == second) {
            return true;
        }
        if (areFactionAllies(first, second)) {
            return true;
        }
        if (first.m_7307_(second) || second.m_7307_(first)) {
            return true;
        }
        UUID firstOwner = combatOwnerId(first);
        UUID secondOwner = combatOwnerId(second);
        return firstOwner != null && firstOwner.equals(secondOwner);
    }

    /**
     * A non-null first owner is required by the caller, so two ownerless entities never match.
     */
    private static UUID combatOwnerId(LivingEntity entity) {
        entity = combatRepresentative(entity);
        if (entity instanceof Player player) {
            return player.m_20148_();
        }
        if (entity instanceof RecruitEntity recruit) {
            return recruit.getOwnerUUID();
        }
        if (entity instanceof OwnableEntity owned) {
            return owned.m_21805_();
        }
        return null;
    }

    // A ridden horse is treated as its living rider.
    static LivingEntity combatRepresentative(LivingEntity entity) {
        // The controlling passenger is preferred, the first passenger is the fallback, and each
        // must pass m_6084_ and actually ride this horse; otherwise the horse stands for itself.
        if (entity instanceof AbstractHorse horse) {
            LivingEntity controller = horse.m_6688_();
            if (controller != null && controller.m_6084_() && controller.m_20202_() == horse) {
                return controller;
            }
            if (horse.m_146895_() instanceof LivingEntity rider && rider.m_6084_() && rider.m_20202_() == horse) {
                return rider;
            }
        }
        return entity;
    }

    /**
     * Needs two distinct factions with WAR read from the first one's side.
     */
    public static boolean areFactionsAtWar(LivingEntity first, LivingEntity second) {
        if (first == null || second == null) {
            return false;
        }
        MinecraftServer server = serverFor(first, second);
        if (server == null) {
            return false;
        }
        FactionSavedData.Faction a = factionForEntity(server, first);
        FactionSavedData.Faction b = factionForEntity(server, second);
        return a != null && b != null && !a.id().equals(b.id()) && a.relationTo(b.id()) == FactionRelation.WAR;
    }

    /**
     * Owners may always command their recruit. Otherwise the recruit's faction comes from its unit
     * registration or, failing that, its owner, and must be the commander's own or FRIENDLY to it.
     * Even within one faction, the matching sharing flag is required: armySharing for combat
     * professions, workerSharing for the rest.
     */
    public static boolean canCommandRecruit(ServerPlayer commander, RecruitEntity recruit) {
        if (commander == null || recruit == null || !recruit.m_6084_()) {
            return false;
        }
        if (recruit.isOwnedBy(commander)) {
            return true;
        }
        MinecraftServer server = commander.m_20194_();
        if (server == null) {
            return false;
        }
        FactionSavedData data = FactionSavedData.get(server);
        FactionSavedData.Faction commanderFaction = data.getFactionForPlayer(commander.m_20148_());
        FactionSavedData.Faction recruitFaction = data.getFactionForUnit(recruit.m_20148_());
        if (recruitFaction == null && recruit.getOwnerUUID() != null) {
            recruitFaction = data.getFactionForPlayer(recruit.getOwnerUUID());
        }
        if (commanderFaction == null || recruitFaction == null) {
            return false;
        }
        boolean allied = commanderFaction.id().equals(recruitFaction.id())
                || commanderFaction.relationTo(recruitFaction.id()) == FactionRelation.FRIENDLY;
        if (!allied) {
            return false;
        }
        return recruit.getRecruitProfession().isCombat() ? recruitFaction.armySharing() : recruitFaction.workerSharing();
    }

    /**
     * Unclaimed or unprotected land is open to anyone, even a null actor; protected land admits
     * its own faction, and friendly factions only when restrictedAllies is off.
     */
    public static boolean canModifyTerritory(MinecraftServer server, LivingEntity actor, FactionSavedData.Faction territoryFaction) {
        if (territoryFaction == null || !territoryFaction.blockProtectionEnabled()) {
            return true;
        }
        if (server == null || actor == null) {
            return false;
        }
        FactionSavedData.Faction actorFaction = factionForEntity(server, actor);
        if (actorFaction == null) {
            return false;
        }
        if (actorFaction.id().equals(territoryFaction.id())) {
            return true;
        }
        return !territoryFaction.restrictedAllies() && actorFaction.relationTo(territoryFaction.id()) == FactionRelation.FRIENDLY;
    }

    public static boolean canModifyBlock(ServerLevel level, LivingEntity actor, BlockPos pos) {
        if (level == null || actor == null || pos == null) {
            return false;
        }
        FactionSavedData data = FactionSavedData.get(level.m_7654_());
        // Shifting right by 4 turns block coordinates into chunk coordinates and floors negatives:
        // x = -1 gives chunk -1, x = 31 gives chunk 1.
        FactionSavedData.Faction territory = data.getTerritoryOwner(level.m_46472_().m_135782_().toString(), pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        return territory == null || !territory.blockProtectionEnabled() || canModifyTerritory(level.m_7654_(), actor, territory);
    }

    /**
     * Players come first, owner on top and the rest by resolved name ignoring case, then units by
     * name. A player's title comes from the first permission held, checked in the order owner,
     * edit-permissions, access; units carry level and profession and no permissions.
     */
    private static List<FactionDataPacket.MemberEntry> buildMembers(MinecraftServer server, FactionSavedData.Faction faction) {
        List<FactionDataPacket.MemberEntry> result = new ArrayList<>();
        List<UUID> playerIds = new ArrayList<>(faction.members());
        playerIds.sort((a, b) -> {
            if (a.equals(faction.ownerId())) return -1;
            if (b.equals(faction.ownerId())) return 1;
            return resolvePlayerName(server, a).compareToIgnoreCase(resolvePlayerName(server, b));
        });
        for (UUID playerId : playerIds) {
            ServerPlayer online = server.m_6846_().m_11259_(playerId);
            String title;
            if (faction.isOwner(playerId)) {
                title = "Emperor";
            } else if (faction.canEditPermissions(playerId)) {
                title = "King";
            } else if (faction.canFactionAccess(playerId)) {
                title = "Duke";
            } else {
                title = "Member";
            }
            // Offline players get -1 in the level slot.
            result.add(new FactionDataPacket.MemberEntry(playerId, resolvePlayerName(server, playerId),
                    online == null ? -1 : online.f_36078_, title, true, faction.canManage(playerId), faction.canFactionAccess(playerId)));
        }
        List<FactionSavedData.UnitMember> units = new ArrayList<>(faction.units());
        units.sort(Comparator.comparing(FactionSavedData.UnitMember::name, String.CASE_INSENSITIVE_ORDER));
        for (FactionSavedData.UnitMember unit : units) {
            result.add(new FactionDataPacket.MemberEntry(unit.id(), unit.name(), unit.level(), unit.profession(), false, false, false));
        }
        return List.copyOf(result);
    }

    /**
     * Falls back from the online list to the profile cache to a shortened UUID; a null server or
     * id gives "Unknown".
     */
    public static String resolvePlayerName(MinecraftServer server, UUID playerId) {
        if (server == null || playerId == null) {
            return "Unknown";
        }
        ServerPlayer online = server.m_6846_().m_11259_(playerId);
        if (online != null) {
            return online.m_36316_().getName();
        }
        GameProfileCache cache = server.m_129927_();
        if (cache != null) {
            return cache.m_11002_(playerId).map(GameProfile::getName).orElse(shortUuid(playerId));
        }
        return shortUuid(playerId);
    }

    private static String shortUuid(UUID id) {
        String text = id.toString();
        // A UUID string is 36 characters, so this keeps its first eight hex digits.
        return text.length() <= 8 ? text : text.substring(0, 8);
    }

    public static int emeraldCount(ServerPlayer player) {
        return player.m_150109_().m_18947_(Items.f_42616_);
    }

    /**
     * A non-positive amount, or a set f_35937_ flag, succeeds without taking anything. The total
     * is checked first, so a player short of the amount loses nothing, and then stacks are drained
     * in slot order. E.g. stacks of 5 and 64 paying 20 leave 0 and 49.
     */
    public static boolean consumeEmeralds(ServerPlayer player, int amount) {
        if (amount <= 0 || player.m_150110_().f_35937_) {
            return true;
        }
        Inventory inventory = player.m_150109_();
        if (inventory.m_18947_(Items.f_42616_) < amount) {
            return false;
        }
        int remaining = amount;
        for (int i = 0; i < inventory.m_6643_() && remaining > 0; i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_150930_(Items.f_42616_)) {
                int remove = Math.min(remaining, stack.m_41613_());
                stack.m_41774_(remove);
                remaining -= remove;
                inventory.m_6596_();
            }
        }
        return remaining == 0;
    }

    /**
     * Returns the amount in stacks of at most 64, e.g. 150 becomes 64, 64 and 22; it is skipped
     * under the same flag that makes consumeEmeralds free.
     */
    public static void refundEmeralds(ServerPlayer player, int amount) {
        if (player == null || amount <= 0 || player.m_150110_().f_35937_) {
            return;
        }
        int remaining = amount;
        while (remaining > 0) {
            int give = Math.min(64, remaining);
            player.m_150109_().m_150079_(new ItemStack(Items.f_42616_, give));
            remaining -= give;
        }
    }

    /**
     * Base fee plus the member upgrades needed to go from the starting limit of 50 to
     * requestedLimit, rounded up to whole steps; upgrade k costs populationBase + k times
     * increment, with no 4096 cap. E.g. base 100, step 10, populationBase 20, increment 5 and a
     * limit of 75 give 3 upgrades costing 20 + 25 + 30 = 75, total 175.
     */
    public static int creationEmeraldCost(int requestedLimit) {
        int createBase = Math.max(0, ServerConfig.FACTION_CREATE_EMERALD_COST.get());
        int step = Math.max(1, ServerConfig.FACTION_MEMBER_UPGRADE_SIZE.get());
        int extra = Math.max(0, requestedLimit - 50);
        int upgrades = (extra + step - 1) / step;
        int populationBase = Math.max(10, ServerConfig.FACTION_MEMBER_UPGRADE_EMERALD_COST.get());
        int increment = Math.max(0, ServerConfig.FACTION_MEMBER_UPGRADE_EMERALD_INCREMENT.get());
        // Sum of the arithmetic series of upgrade costs.
        long populationCost = upgrades * (2L * populationBase + (long) (upgrades - 1) * increment) / 2L;
        // The sum is computed in long and clamped to Integer.MAX_VALUE so large config values
        // cannot wrap negative.
        return (int) Math.min(Integer.MAX_VALUE, createBase + Math.max(0L, populationCost));
    }

    /**
     * A null faction is priced at the starting limit of 50.
     */
    public static int memberUpgradeEmeraldCost(FactionSavedData.Faction faction) {
        int currentLimit = faction == null ? 50 : faction.memberLimit();
        return memberUpgradeEmeraldCost(currentLimit);
    }

    /**
     * Each full step above 50 adds one increment, capped at 4096. E.g. base 20, increment 5, step
     * 10 and limit 75 give 25 / 10 = 2 steps, so the cost is 30.
     */
    public static int memberUpgradeEmeraldCost(int currentLimit) {
        int base = Math.max(10, ServerConfig.FACTION_MEMBER_UPGRADE_EMERALD_COST.get());
        int increment = Math.max(0, ServerConfig.FACTION_MEMBER_UPGRADE_EMERALD_INCREMENT.get());
        int step = Math.max(1, ServerConfig.FACTION_MEMBER_UPGRADE_SIZE.get());
        int completed = Math.max(0, currentLimit - 50) / step;
        long cost = base + (long) completed * increment;
        return (int) Math.min(4096, Math.max(0, cost));
    }

    /**
     * The cost grows linearly with expansions already bought, e.g. base 64 after 2 expansions
     * costs 192.
     */
    public static int territoryExpansionEmeraldCost(FactionSavedData.Faction faction) {
        int base = Math.max(0, ServerConfig.FACTION_TERRITORY_EXPANSION_BASE_COST.get());
        int alreadyExpanded = faction == null ? 0 : Math.max(0, faction.territoryExpansionCount());
        return base * (alreadyExpanded + 1);
    }

    /**
     * Logs at debug level only, with a [Faction] prefix; args go to the logger unchanged.
     */
    public static void log(String message, Object... args) {
        if (NortaVex.LOGGER.isDebugEnabled()) {
            NortaVex.LOGGER.debug("[Faction] " + message, args);
        }
    }
}
