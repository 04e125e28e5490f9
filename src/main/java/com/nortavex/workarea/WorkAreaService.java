/*
 * Runs the server side of player-owned work areas. It deploys, moves, resizes, rotates, renames
 * and deletes the records stored in WorkAreaSavedData, keeps one marker entity at each area's
 * corner, and sends the client both the overview snapshot and each type's manager data. Handlers
 * look up the area by owner UUID and id and ignore it unless it is in the player's current
 * dimension. They then build a new immutable record, check build height, and commit through
 * replaceArea, which can refuse an overlap. After a commit they re-place markers and resend the
 * snapshot and manager data. Per-type settings live in separate config saved-data stores keyed by
 * owner and area id: getOrCreate creates them lazily and the delete paths remove them.
 */
package com.nortavex.workarea;

import com.nortavex.entity.AnimalPenMarkerEntity;
import com.nortavex.entity.FarmMarkerEntity;
import com.nortavex.entity.FishingAreaMarkerEntity;
import com.nortavex.entity.GenericWorkAreaMarkerEntity;
import com.nortavex.entity.LumberAreaMarkerEntity;
import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.group.RecruitGroupSavedData;
import com.nortavex.network.AnimalPenManagementDataPacket;
import com.nortavex.network.FarmManagementDataPacket;
import com.nortavex.network.FishingAreaManagementDataPacket;
import com.nortavex.network.GenericWorkAreaManagementDataPacket;
import com.nortavex.network.LumberAreaManagementDataPacket;
import com.nortavex.network.ModNetwork;
import com.nortavex.network.WorkAreaDataPacket;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.PacketDistributor;

/**
 * Holds static members only. Every method reads its state from the saved-data stores and the world
 * on each call, so nothing is cached between calls.
 */
public final class WorkAreaService {
    public static final int VFH_PROTECTED_PATCH_REVISION = 84;
    /**
     * Deploy reach in blocks. targetIsValid compares against its square, 12 * 12 = 144, and deploy
     * prints it truncated to the int 12 in its error message.
     */
    public static final double DEPLOY_RANGE = 12.0D;
    /**
     * setMarkerPosition adds this on top of each type's base height, so a farm marker sits 1.15 +
     * 1.0 = 2.15 above its corner block's y.
     */
    public static final double WORK_AREA_ICON_VERTICAL_OFFSET = 1.0D;
    private static final double FARM_MARKER_BASE_HEIGHT = 1.15D;
    private static final double ANIMAL_PEN_MARKER_BASE_HEIGHT = 1.00D;
    private static final double LUMBER_MARKER_BASE_HEIGHT = 1.00D;
    /**
     * The fishing marker uses the lowest base because its block is on the area's top layer (maxY),
     * not on baseY like the others, giving 0.15 + 1.0 = 1.15 above the water surface row.
     */
    private static final double FISHING_MARKER_BASE_HEIGHT = 0.15D;
    private static final double GENERIC_MARKER_BASE_HEIGHT = 1.00D;

    /**
     * Result of analyzeFishingWater for the one surface region it selects. valid means that region
     * contains a full 3 x 3 patch. The spans are the region's bounding box in x and z. Depths
     * count water blocks straight down from the surface. quality lies in 0..1, and both bonus
     * percents lie in 0..25 and are 0 when the profile is not valid.
     */
    public record FishingWaterProfile(boolean valid,
                                      int surfaceBlocks,
                                      int spanX,
                                      int spanZ,
                                      int maxDepth,
                                      double averageDepth,
                                      double quality,
                                      int speedBonusPercent,
                                      int luckBonusPercent) {
        /**
         * All-zero, invalid profile, returned when the area is not a fishing area or its top layer
         * has no water surface block at all.
         */
        public static FishingWaterProfile invalid() {
            return new FishingWaterProfile(false, 0, 0, 0, 0, 0.0D, 0.0D, 0, 0);
        }
    }

    /**
     * Never instantiated; every entry point is static.
     */
    private WorkAreaService() {
    }

    /**
     * Builds the dimension string that every handler compares with area.dimension(). deploy passes
     * this same value to createArea, so stored dimensions and these checks use one format;
     * completeMiningArea builds it the same way straight from a level.
     */
    public static String currentDimension(ServerPlayer player) {
        return player.m_9236_().m_46472_().m_135782_().toString();
    }

    /**
     * The three conditions short-circuit in order, so a null target is never dereferenced. The
     * block must pass the level's m_46805_ check, and the value m_20275_ returns for the block
     * centre (each coordinate + 0.5) must not exceed 144.
     */
    public static boolean targetIsValid(ServerPlayer player, BlockPos target) {
        return target != null
                && player.m_9236_().m_46805_(target)
                && player.m_20275_(target.m_123341_() + 0.5D, target.m_123342_() + 0.5D, target.m_123343_() + 0.5D) <= DEPLOY_RANGE * DEPLOY_RANGE;
    }

    /**
     * Rebuilds the whole list of the player's areas in the current dimension and sends it as one
     * packet. While walking the list it also repairs markers, since each ensure call spawns a
     * missing marker or drops duplicates, and it creates any missing config record, so opening the
     * overview heals state the world has lost. target is only passed through into the packet.
     */
    public static void sendSnapshot(ServerPlayer player, BlockPos target) {
        WorkAreaSavedData data = WorkAreaSavedData.get(player.m_20194_());
        List<WorkAreaDataPacket.AreaEntry> entries = new ArrayList<>();
        for (WorkAreaSavedData.WorkArea area : data.getAreas(player.m_20148_(), currentDimension(player))) {
            // FARM and FISHING get a marker check but no config record here; those two types keep
            // their settings on the area record or in the live water analysis.
            if (area.type() == WorkAreaType.FARM) {
                ensureFarmMarker(player.m_284548_(), area);
            } else if (area.type() == WorkAreaType.ANIMAL_PEN) {
                ensureAnimalPenMarker(player.m_284548_(), area);
                // getOrCreate is called only for its side effect; the returned config is
                // discarded, but a record now exists before any manager screen reads it.
                AnimalPenConfigSavedData.get(player.m_20194_()).getOrCreate(player.m_20148_(), area.id());
            } else if (area.type() == WorkAreaType.LUMBER) {
                ensureLumberAreaMarker(player.m_284548_(), area);
                LumberAreaConfigSavedData.get(player.m_20194_()).getOrCreate(player.m_20148_(), area.id());
            } else if (area.type() == WorkAreaType.FISHING) {
                ensureFishingAreaMarker(player.m_284548_(), area);
            } else if (area.type() == WorkAreaType.STORAGE
                    || area.type() == WorkAreaType.KITCHEN
                    || area.type() == WorkAreaType.HOME
                    || area.type() == WorkAreaType.MINING
                    || area.type() == WorkAreaType.UPKEEP) {
                ensureGenericWorkAreaMarker(player.m_284548_(), area);
                if (area.type() == WorkAreaType.STORAGE) {
                    StorageAreaConfigSavedData.get(player.m_20194_()).getOrCreate(player.m_20148_(), area.id());
                } else if (area.type() == WorkAreaType.KITCHEN) {
                    KitchenAreaConfigSavedData.get(player.m_20194_()).getOrCreate(player.m_20148_(), area.id());
                } else if (area.type() == WorkAreaType.MINING) {
                    MiningAreaConfigSavedData.get(player.m_20194_()).getOrCreate(player.m_20148_(), area.id());
                } else if (area.type() == WorkAreaType.UPKEEP) {
                    UpkeepAreaConfigSavedData.get(player.m_20194_()).getOrCreate(player.m_20148_(), area.id());
                }
            }
            // Stair settings default to off and downward for every type; only MINING areas read
            // their config. These defaults match the ones openGenericWorkAreaManager uses.
            boolean miningStairs = false;
            boolean miningStairsDown = true;
            if (area.type() == WorkAreaType.MINING) {
                MiningAreaConfigSavedData.Config miningConfig = MiningAreaConfigSavedData.get(player.m_20194_())
                        .getOrCreate(player.m_20148_(), area.id());
                miningStairs = miningConfig.stairs();
                miningStairsDown = miningConfig.stairsDown();
            }
            // type is sent as its enum ordinal, so client and server must agree on WorkAreaType
            // order. facing goes through m_122416_ here, while openGenericWorkAreaManager sends
            // facing().ordinal(), so a client reading both must decode each field the way it was
            // written.
            entries.add(new WorkAreaDataPacket.AreaEntry(
                    area.id(),
                    area.type().ordinal(),
                    area.name(),
                    area.centerX(),
                    area.baseY(),
                    area.centerZ(),
                    area.sizeX(),
                    area.sizeZ(),
                    area.height(),
                    area.facing().m_122416_(),
                    area.hideFrame(),
                    miningStairs,
                    miningStairsDown,
                    buildAreaDetails(player, area)));
        }
        // The packet goes to this one player only, carrying the target passed in and the Direction
        // read from the player.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new WorkAreaDataPacket(target, player.m_6350_().m_122416_(), entries));
    }

    /**
     * Does nothing on a null player or a player without a server, on an unknown area id, or on an
     * area in another dimension. No snapshot is sent when replaceArea reports false, so a rejected
     * rename leaves the client view unchanged.
     */
    public static void renameWorkArea(ServerPlayer player, int areaId, String requestedName) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        WorkAreaSavedData data = WorkAreaSavedData.get(player.m_20194_());
        WorkAreaSavedData.WorkArea area = data.findArea(player.m_20148_(), areaId);
        if (area == null || !area.dimension().equals(currentDimension(player))) {
            return;
        }

        // Gets the area type and id as well as the raw text; whatever sanitizeAreaName returns is
        // what gets stored, including for blank or oversized input.
        String name = WorkAreaSavedData.sanitizeAreaName(requestedName, area.type(), area.id());
        if (!data.replaceArea(player.m_20148_(), area.withName(name))) {
            return;
        }
        // The refresh target is the BlockPos taken from the player, not the area's position.
        sendSnapshot(player, player.m_20183_());
    }

    /**
     * Builds the manager data for the five generic types (STORAGE, KITCHEN, HOME, MINING, UPKEEP).
     * Only the part that fits the type is filled: the worker list for KITCHEN, HOME and MINING,
     * profession toggles for STORAGE, rank and group toggles for UPKEEP, flags for KITCHEN and
     * MINING. Unknown areas, other dimensions or other types get an invalid packet instead.
     */
    public static void openGenericWorkAreaManager(ServerPlayer player, int areaId) {
        WorkAreaSavedData.WorkArea area = WorkAreaSavedData.get(player.m_20194_()).findArea(player.m_20148_(), areaId);
        if (area == null
                || !area.dimension().equals(currentDimension(player))
                || !(area.type() == WorkAreaType.STORAGE
                || area.type() == WorkAreaType.KITCHEN
                || area.type() == WorkAreaType.HOME
                || area.type() == WorkAreaType.MINING
                || area.type() == WorkAreaType.UPKEEP)) {
            // The leading false marks the packet invalid so the client can drop its screen. The
            // other values are placeholders: STORAGE ordinal, empty name, the same mining defaults
            // as the locals below, a 1 x 1 x 1 size and NORTH.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new GenericWorkAreaManagementDataPacket(false, areaId, WorkAreaType.STORAGE.ordinal(), "", true, false, false,
                            false, false, MiningFloorBlockType.COBBLESTONE.id(), true, true, false, true, 1, 1, 1, Direction.NORTH.ordinal(), List.of(), List.of(), List.of()));
            return;
        }

        List<GenericWorkAreaManagementDataPacket.WorkerEntry> workers = new ArrayList<>();
        // STORAGE and UPKEEP never list workers; genericAreaAcceptsAssignedWorker also returns
        // false for both, so the scan would find nobody for them anyway.
        if (area.type() != WorkAreaType.STORAGE && area.type() != WorkAreaType.UPKEEP) {
            List<RecruitEntity> eligible = new ArrayList<>();
            // Only entities in the list from m_8583_ on the player's level are considered. A
            // recruit must pass m_6084_, be owned by this player and have a profession the type
            // accepts, so recruits absent from that list never appear.
            for (Entity entity : player.m_284548_().m_8583_()) {
                if (entity instanceof RecruitEntity recruit
                        && recruit.m_6084_()
                        && recruit.isOwnedBy(player)
                        && genericAreaAcceptsAssignedWorker(area.type(), recruit.getRecruitProfession())) {
                    eligible.add(recruit);
                }
            }
            // Sorted case-insensitively by display name, unlike the farm, animal pen, lumber and
            // fishing lists, which use plain String order.
            eligible.sort(Comparator.comparing(recruit -> recruit.m_5446_().getString(), String.CASE_INSENSITIVE_ORDER));
            for (RecruitEntity recruit : eligible) {
                // The display name passes through ChatFormatting.m_126649_. A null, blank or
                // default "Recruit" name is replaced by the profession's display name.
                String name = ChatFormatting.m_126649_(recruit.m_5446_().getString());
                if (name == null || name.isBlank() || name.equals("Recruit")) {
                    name = recruit.getRecruitProfession().displayName();
                }
                // Caps names at 24 characters: a 30-character name becomes its first 21 characters
                // plus "...", which is 24 in total.
                if (name.length() > 24) {
                    name = name.substring(0, 21) + "...";
                }
                // The assigned flag reflects only the explicit set. When allFarmers is on, that
                // set is empty (see TOGGLE_ALL_WORKERS), so every flag is false and the client
                // must rely on the all-workers flag.
                workers.add(new GenericWorkAreaManagementDataPacket.WorkerEntry(recruit.m_20148_(), name, recruit.getRecruitProfession().ordinal(), area.assignedFarmers().contains(recruit.m_20148_())));
            }
        }

        // Holds storage professions or upkeep ranks, both encoded as ProfessionEntry keyed by enum
        // ordinal; the client tells them apart by the area type.
        List<GenericWorkAreaManagementDataPacket.ProfessionEntry> professions = new ArrayList<>();
        List<GenericWorkAreaManagementDataPacket.UpkeepGroupEntry> upkeepGroups = new ArrayList<>();
        // Defaults sent for types that do not own these settings; they match the placeholders in
        // the invalid packet.
        boolean feedVillager = false;
        boolean wanderFood = false;
        boolean miningFillFloor = false;
        String miningFloorBlockId = MiningFloorBlockType.COBBLESTONE.id();
        boolean miningMineOres = true;
        boolean miningPreserveArea = true;
        boolean miningStairs = false;
        boolean miningStairsDown = true;
        if (area.type() == WorkAreaType.STORAGE) {
            StorageAreaConfigSavedData.Config config = StorageAreaConfigSavedData.get(player.m_20194_()).getOrCreate(player.m_20148_(), areaId);
            // Sorting by ordinal keeps the client order stable whatever order the supported set
            // iterates in.
            StorageAreaConfigSavedData.SUPPORTED_PROFESSIONS.stream()
                    .sorted(Comparator.comparingInt(Enum::ordinal))
                    .forEach(profession -> professions.add(new GenericWorkAreaManagementDataPacket.ProfessionEntry(profession.ordinal(), profession.displayName(), config.allows(profession))));
        } else if (area.type() == WorkAreaType.UPKEEP) {
            UpkeepAreaConfigSavedData.Config config = UpkeepAreaConfigSavedData.get(player.m_20194_())
                    .getOrCreate(player.m_20148_(), areaId);
            UpkeepAreaConfigSavedData.SUPPORTED_RANKS.stream()
                    .sorted(Comparator.comparingInt(Enum::ordinal))
                    .forEach(rank -> professions.add(new GenericWorkAreaManagementDataPacket.ProfessionEntry(rank.ordinal(), rank.displayName(), config.allows(rank))));
            // Every group of this owner is listed in ascending id order and marked allowed when
            // its id is in the upkeep config's allowedGroups.
            RecruitGroupSavedData.get(player.m_20194_()).getGroups(player.m_20148_()).stream()
                    .sorted(Comparator.comparingInt(RecruitGroupSavedData.RecruitGroup::id))
                    .forEach(group -> upkeepGroups.add(new GenericWorkAreaManagementDataPacket.UpkeepGroupEntry(group.id(), group.name(), config.allowedGroups().contains(group.id()))));
        } else if (area.type() == WorkAreaType.KITCHEN) {
            KitchenAreaConfigSavedData.Config config = KitchenAreaConfigSavedData.get(player.m_20194_()).getOrCreate(player.m_20148_(), areaId);
            feedVillager = config.feedVillager();
            wanderFood = config.wanderFood();
        } else if (area.type() == WorkAreaType.MINING) {
            MiningAreaConfigSavedData.Config config = MiningAreaConfigSavedData.get(player.m_20194_()).getOrCreate(player.m_20148_(), areaId);
            miningFillFloor = config.fillFloor();
            miningFloorBlockId = config.floorBlockId();
            miningMineOres = config.mineOres();
            miningPreserveArea = config.preserveArea();
            miningStairs = config.stairs();
            miningStairsDown = config.stairsDown();
        }

        // The fifth field is the inverse of hideFrame (frame shown), while the farm, animal pen,
        // lumber and fishing packets send hideFrame itself.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new GenericWorkAreaManagementDataPacket(
                true,
                area.id(),
                area.type().ordinal(),
                area.name(),
                !area.hideFrame(),
                area.allFarmers(),
                feedVillager,
                wanderFood,
                miningFillFloor,
                miningFloorBlockId,
                miningMineOres,
                miningPreserveArea,
                miningStairs,
                miningStairsDown,
                area.sizeX(),
                area.sizeZ(),
                area.height(),
                area.facing().ordinal(),
                List.copyOf(workers),
                List.copyOf(professions),
                List.copyOf(upkeepGroups)));
    }

    /**
     * Handles one action from the generic manager. Order: validate the area, answer REFRESH, pass
     * move, rotate, frame and destroy actions to modify, then handle type-specific actions. Config
     * toggles are saved straight away inside the switch. Geometry or assignment changes yield a
     * new record that goes through the build-height and overlap checks at the end before it is
     * stored.
     */
    public static void handleGenericWorkAreaManagementAction(ServerPlayer player,
                                                             int areaId,
                                                             GenericWorkAreaManagementAction action,
                                                             String value) {
        WorkAreaSavedData data = WorkAreaSavedData.get(player.m_20194_());
        WorkAreaSavedData.WorkArea area = data.findArea(player.m_20148_(), areaId);
        // Same gate as openGenericWorkAreaManager, but failure is silent: no packet is sent at
        // all.
        if (area == null
                || !area.dimension().equals(currentDimension(player))
                || !(area.type() == WorkAreaType.STORAGE
                || area.type() == WorkAreaType.KITCHEN
                || area.type() == WorkAreaType.HOME
                || area.type() == WorkAreaType.MINING
                || area.type() == WorkAreaType.UPKEEP)) {
            return;
        }

        // REFRESH only resends the manager data.
        if (action == GenericWorkAreaManagementAction.REFRESH) {
            openGenericWorkAreaManager(player, areaId);
            return;
        }

        // Actions that modify already handles are translated to WorkAreaAction; every other action
        // maps to null and falls through to the switch below.
        WorkAreaAction mappedAction = switch (action) {
            case MOVE_FORWARD -> WorkAreaAction.MOVE_FORWARD;
            case MOVE_BACKWARD -> WorkAreaAction.MOVE_BACKWARD;
            case MOVE_LEFT -> WorkAreaAction.MOVE_LEFT;
            case MOVE_RIGHT -> WorkAreaAction.MOVE_RIGHT;
            case ROTATE_COUNTER_CLOCKWISE -> WorkAreaAction.ROTATE_COUNTER_CLOCKWISE;
            case ROTATE_CLOCKWISE -> WorkAreaAction.ROTATE_CLOCKWISE;
            case TOGGLE_FRAME -> WorkAreaAction.TOGGLE_HIDE_FRAME;
            case DESTROY -> WorkAreaAction.DELETE;
            default -> null;
        };
        if (mappedAction != null) {
            // modify validates, stores, moves markers and sends the snapshot on its own. After a
            // DELETE the manager is not reopened, because the area is gone and only the invalid
            // packet would come back.
            modify(player, areaId, mappedAction, player.m_20183_());
            if (mappedAction != WorkAreaAction.DELETE) {
                openGenericWorkAreaManager(player, areaId);
            }
            return;
        }

        // Stays the same reference unless a case builds a new record. The check at the end relies
        // on reference identity, so config-only cases skip the area checks entirely.
        WorkAreaSavedData.WorkArea updated = area;
        switch (action) {
            // With all workers on, the toggle switches to an explicit empty set (nobody).
            // Otherwise it switches to all workers and clears the explicit set.
            case TOGGLE_ALL_WORKERS -> {
                if (area.type() == WorkAreaType.STORAGE || area.type() == WorkAreaType.UPKEEP) {
                    return;
                }
                updated = area.allFarmers()
                        ? area.withAssignments(false, Set.of())
                        : area.withAssignments(true, Set.of());
            }
            case TOGGLE_WORKER -> {
                if (area.type() == WorkAreaType.STORAGE || area.type() == WorkAreaType.UPKEEP) {
                    return;
                }
                // value carries the worker UUID as text; a malformed value returns silently
                // without resending the manager.
                UUID workerId;
                try {
                    workerId = UUID.fromString(value);
                } catch (IllegalArgumentException ignored) {
                    return;
                }
                Entity entity = player.m_284548_().m_8791_(workerId);
                boolean alreadyAssigned = area.assignedFarmers().contains(workerId);
                // By operator precedence this returns only when the entity is not currently
                // eligible and also not already assigned. Ids that are no longer loaded, alive or
                // owned can therefore still be removed, but never newly added.
                if (!(entity instanceof RecruitEntity recruit
                        && recruit.m_6084_()
                        && recruit.isOwnedBy(player)
                        && genericAreaAcceptsAssignedWorker(area.type(), recruit.getRecruitProfession()))
                        && !alreadyAssigned) {
                    return;
                }
                // With all workers on, the toggle starts from every eligible worker now loaded,
                // turning "all" into "all but one". Example: cooks A, B and C loaded with all on;
                // toggling B gives {A, B, C}, add(B) fails so B is removed, and {A, C} is stored
                // with allFarmers false.
                Set<UUID> assigned = area.allFarmers()
                        ? loadedEligibleGenericWorkerIds(player, area.type())
                        : new HashSet<>(area.assignedFarmers());
                // add returns false when the id is already present, and the remove in that branch
                // completes the toggle.
                if (!assigned.add(workerId)) {
                    assigned.remove(workerId);
                }
                updated = area.withAssignments(false, assigned);
            }
            // Only STORAGE areas accept this; value is the profession's ordinal as text.
            case TOGGLE_STORAGE_PROFESSION -> {
                if (area.type() != WorkAreaType.STORAGE) {
                    return;
                }
                int ordinal;
                try {
                    ordinal = Integer.parseInt(value);
                } catch (NumberFormatException ignored) {
                    return;
                }
                RecruitProfession profession = RecruitProfession.byOrdinal(ordinal);
                // Only professions in SUPPORTED_PROFESSIONS can be toggled, whatever ordinal the
                // client sent.
                if (!StorageAreaConfigSavedData.SUPPORTED_PROFESSIONS.contains(profession)) {
                    return;
                }
                StorageAreaConfigSavedData configData = StorageAreaConfigSavedData.get(player.m_20194_());
                StorageAreaConfigSavedData.Config config = configData.getOrCreate(player.m_20148_(), areaId);
                // Config is an immutable value: put stores a copy with the one profession flipped.
                // updated is untouched, so the end of the method only resends data.
                configData.put(player.m_20148_(), areaId, config.withProfession(profession, !config.allows(profession)));
            }
            case TOGGLE_UPKEEP_RANK -> {
                if (area.type() != WorkAreaType.UPKEEP) {
                    return;
                }
                int ordinal;
                try {
                    ordinal = Integer.parseInt(value);
                } catch (NumberFormatException ignored) {
                    return;
                }
                RecruitCombatClass[] ranks = RecruitCombatClass.values();
                // Bounds check before indexing values(): a negative ordinal or one equal to the
                // array length returns without change.
                if (ordinal < 0 || ordinal >= ranks.length) {
                    return;
                }
                RecruitCombatClass rank = ranks[ordinal];
                if (!UpkeepAreaConfigSavedData.SUPPORTED_RANKS.contains(rank)) {
                    return;
                }
                UpkeepAreaConfigSavedData configData = UpkeepAreaConfigSavedData.get(player.m_20194_());
                UpkeepAreaConfigSavedData.Config config = configData.getOrCreate(player.m_20148_(), areaId);
                configData.put(player.m_20148_(), areaId, config.withRank(rank, !config.allows(rank)));
            }
            case TOGGLE_UPKEEP_GROUP -> {
                if (area.type() != WorkAreaType.UPKEEP) {
                    return;
                }
                int groupId;
                try {
                    groupId = Integer.parseInt(value);
                } catch (NumberFormatException ignored) {
                    return;
                }
                RecruitGroupSavedData groups = RecruitGroupSavedData.get(player.m_20194_());
                // Group ids of zero or below are rejected before the lookup, as are ids this owner
                // has no group for.
                if (groupId <= 0 || !groups.groupExists(player.m_20148_(), groupId)) {
                    return;
                }
                UpkeepAreaConfigSavedData configData = UpkeepAreaConfigSavedData.get(player.m_20194_());
                UpkeepAreaConfigSavedData.Config config = configData.getOrCreate(player.m_20148_(), areaId);
                // Flips membership of the group id in the upkeep config's allowed set.
                boolean currentlyAllowed = config.allowedGroups().contains(groupId);
                configData.put(player.m_20148_(), areaId, config.withGroup(groupId, !currentlyAllowed));
            }
            case TOGGLE_FEED_VILLAGER -> {
                if (area.type() != WorkAreaType.KITCHEN) {
                    return;
                }
                KitchenAreaConfigSavedData configData = KitchenAreaConfigSavedData.get(player.m_20194_());
                KitchenAreaConfigSavedData.Config config = configData.getOrCreate(player.m_20148_(), areaId);
                configData.put(player.m_20148_(), areaId, config.withFeedVillager(!config.feedVillager()));
            }
            case TOGGLE_WANDER_FOOD -> {
                if (area.type() != WorkAreaType.KITCHEN) {
                    return;
                }
                KitchenAreaConfigSavedData configData = KitchenAreaConfigSavedData.get(player.m_20194_());
                KitchenAreaConfigSavedData.Config config = configData.getOrCreate(player.m_20148_(), areaId);
                configData.put(player.m_20148_(), areaId, config.withWanderFood(!config.wanderFood()));
            }
            // Mining length and width change one block at a time; resize then clamps each side to
            // 3..32 and keeps the marker corner in place.
            case MINING_LENGTH_MINUS -> {
                if (area.type() != WorkAreaType.MINING) {
                    return;
                }
                // Length follows the area's facing. Example: facing on the Z axis with sizeZ 8,
                // MINING_LENGTH_PLUS asks for sizeZ 9 and leaves sizeX as it is.
                updated = resizeDirectionalFromMarker(area, -1, 0);
            }
            case MINING_LENGTH_PLUS -> {
                if (area.type() != WorkAreaType.MINING) {
                    return;
                }
                updated = resizeDirectionalFromMarker(area, 1, 0);
            }
            case MINING_WIDTH_MINUS -> {
                if (area.type() != WorkAreaType.MINING) {
                    return;
                }
                updated = resizeDirectionalFromMarker(area, 0, -1);
            }
            case MINING_WIDTH_PLUS -> {
                if (area.type() != WorkAreaType.MINING) {
                    return;
                }
                updated = resizeDirectionalFromMarker(area, 0, 1);
            }
            case MINING_HEIGHT_MINUS -> {
                if (area.type() != WorkAreaType.MINING) {
                    return;
                }
                MiningAreaConfigSavedData.Config config = MiningAreaConfigSavedData.get(player.m_20194_())
                        .getOrCreate(player.m_20148_(), areaId);
                // Height is locked while stairs are on. The return sends no message and no
                // refreshed manager data.
                if (config.stairs()) {
                    return;
                }
                // resizeMiningHeight clamps to 3..8 and hands back the same reference at a limit,
                // so pressing minus at height 3 changes nothing.
                updated = resizeMiningHeight(area, area.height() - 1);
            }
            case MINING_HEIGHT_PLUS -> {
                if (area.type() != WorkAreaType.MINING) {
                    return;
                }
                MiningAreaConfigSavedData.Config config = MiningAreaConfigSavedData.get(player.m_20194_())
                        .getOrCreate(player.m_20148_(), areaId);
                if (config.stairs()) {
                    return;
                }
                updated = resizeMiningHeight(area, area.height() + 1);
            }
            case TOGGLE_MINING_FILL_FLOOR -> {
                if (area.type() != WorkAreaType.MINING) {
                    return;
                }
                MiningAreaConfigSavedData configData = MiningAreaConfigSavedData.get(player.m_20194_());
                MiningAreaConfigSavedData.Config config = configData.getOrCreate(player.m_20148_(), areaId);
                configData.put(player.m_20148_(), areaId, config.withFillFloor(!config.fillFloor()));
            }
            case SET_MINING_FLOOR_BLOCK -> {
                if (area.type() != WorkAreaType.MINING) {
                    return;
                }
                // byId resolves any string, and the id stored is the one the resolved type
                // reports, not the raw value.
                MiningFloorBlockType floorBlock = MiningFloorBlockType.byId(value);
                MiningAreaConfigSavedData configData = MiningAreaConfigSavedData.get(player.m_20194_());
                MiningAreaConfigSavedData.Config config = configData.getOrCreate(player.m_20148_(), areaId);
                configData.put(player.m_20148_(), areaId, config.withFloorBlockId(floorBlock.id()));
            }
            case TOGGLE_MINING_MINE_ORES -> {
                if (area.type() != WorkAreaType.MINING) {
                    return;
                }
                MiningAreaConfigSavedData configData = MiningAreaConfigSavedData.get(player.m_20194_());
                MiningAreaConfigSavedData.Config config = configData.getOrCreate(player.m_20148_(), areaId);
                configData.put(player.m_20148_(), areaId, config.withMineOres(!config.mineOres()));
            }
            case TOGGLE_MINING_PRESERVE_AREA -> {
                if (area.type() != WorkAreaType.MINING) {
                    return;
                }
                MiningAreaConfigSavedData configData = MiningAreaConfigSavedData.get(player.m_20194_());
                MiningAreaConfigSavedData.Config config = configData.getOrCreate(player.m_20148_(), areaId);
                configData.put(player.m_20148_(), areaId, config.withPreserveArea(!config.preserveArea()));
            }
            // Stair changes are checked against build height before they are saved; on failure the
            // old config stays, the player gets a message and the manager data is resent.
            case TOGGLE_MINING_STAIRS -> {
                if (area.type() != WorkAreaType.MINING) {
                    return;
                }
                MiningAreaConfigSavedData configData = MiningAreaConfigSavedData.get(player.m_20194_());
                MiningAreaConfigSavedData.Config config = configData.getOrCreate(player.m_20148_(), areaId);
                MiningAreaConfigSavedData.Config changed = config.withStairs(!config.stairs());
                // The check runs only when the new config has stairs on; turning stairs off always
                // succeeds.
                if (changed.stairs() && !withinMiningStairBuildHeight(player, area, changed)) {
                    player.m_5661_(Component.m_237113_("That stair direction would exceed world build height."), true);
                    openGenericWorkAreaManager(player, areaId);
                    return;
                }
                configData.put(player.m_20148_(), areaId, changed);
            }
            // Flipping the direction is checked only when stairs are on in the new config, so with
            // stairs off any direction is stored unchecked.
            case TOGGLE_MINING_STAIRS_DIRECTION -> {
                if (area.type() != WorkAreaType.MINING) {
                    return;
                }
                MiningAreaConfigSavedData configData = MiningAreaConfigSavedData.get(player.m_20194_());
                MiningAreaConfigSavedData.Config config = configData.getOrCreate(player.m_20148_(), areaId);
                MiningAreaConfigSavedData.Config changed = config.withStairsDown(!config.stairsDown());
                if (changed.stairs() && !withinMiningStairBuildHeight(player, area, changed)) {
                    player.m_5661_(Component.m_237113_("That stair direction would exceed world build height."), true);
                    openGenericWorkAreaManager(player, areaId);
                    return;
                }
                configData.put(player.m_20148_(), areaId, changed);
            }
            default -> {
            }
        }

        // Only a new record reaches this block. withinBuildHeight reads the saved mining config,
        // so the stair span is judged with the settings currently stored.
        if (updated != area) {
            // Build height is checked before replaceArea, so a refused size is never stored.
            if (!withinBuildHeight(player, updated)) {
                player.m_5661_(Component.m_237113_("That Mining Area size would exceed build height."), true);
                openGenericWorkAreaManager(player, areaId);
                return;
            }
            // A false from replaceArea is reported to the player as an overlap.
            if (!data.replaceArea(player.m_20148_(), updated)) {
                player.m_5661_(Component.m_237113_("That adjustment would overlap another work area."), true);
                openGenericWorkAreaManager(player, areaId);
                return;
            }

            // The mining marker is moved only when the centre, a size or the height changed. The
            // old marker is removed at the old corner first, so the ensure call that follows finds
            // none and spawns one at the new corner.
            if (area.type() == WorkAreaType.MINING
                    && (updated.centerX() != area.centerX()
                    || updated.centerZ() != area.centerZ()
                    || updated.sizeX() != area.sizeX()
                    || updated.sizeZ() != area.sizeZ()
                    || updated.height() != area.height())) {
                removeGenericWorkAreaMarkers(player.m_284548_(), area);
                ensureGenericWorkAreaMarker(player.m_284548_(), updated);
            }
        }

        // Both the overview and the manager are resent for every accepted action, config-only
        // toggles included.
        sendSnapshot(player, player.m_20183_());
        openGenericWorkAreaManager(player, areaId);
    }

    /**
     * Called with a mining area whose work is finished. It returns true only when the area was
     * actually deleted: the stored record must still exist as MINING in this level's dimension,
     * and its config must not have preserveArea on. completedArea is used only for its owner and
     * id; all further steps use the stored record.
     */
    public static boolean completeMiningArea(ServerLevel level, WorkAreaSavedData.WorkArea completedArea) {
        if (level == null || completedArea == null || completedArea.type() != WorkAreaType.MINING) {
            return false;
        }
        MinecraftServer server = level.m_7654_();
        WorkAreaSavedData data = WorkAreaSavedData.get(server);
        // Looks the area up again because completedArea may be an outdated copy; markers are
        // removed using the current geometry.
        WorkAreaSavedData.WorkArea current = data.findArea(completedArea.owner(), completedArea.id());
        if (current == null
                || current.type() != WorkAreaType.MINING
                || !current.dimension().equals(level.m_46472_().m_135782_().toString())) {
            return false;
        }

        MiningAreaConfigSavedData.Config config = MiningAreaConfigSavedData.get(server).getOrCreate(current.owner(), current.id());
        // A preserved mining area stays in place after completion and false is returned.
        if (config.preserveArea()) {
            return false;
        }

        // If deleteArea reports false, the markers and config are left alone and nothing is sent.
        if (!data.deleteArea(current.owner(), current.id())) {
            return false;
        }
        // Markers are removed only after the record is gone, and the config is removed after the
        // markers.
        removeGenericWorkAreaMarkers(level, current);
        MiningAreaConfigSavedData.get(server).remove(current.owner(), current.id());

        // The owner is looked up through the server's player list; when no player is found, the
        // area is still removed but nobody is notified.
        ServerPlayer owner = server.m_6846_().m_11259_(current.owner());
        if (owner != null) {
            owner.m_5661_(Component.m_237113_(current.name() + " cleared and removed."), true);
            sendSnapshot(owner, owner.m_20183_());
        }
        return true;
    }

    /**
     * Returns false for a null or non-storage area. It otherwise creates the storage config if it
     * is missing, so the default config answers for areas never configured. owner must be
     * non-null.
     */
    public static boolean storageAllowsProfession(ServerPlayer owner, WorkAreaSavedData.WorkArea storageArea, RecruitProfession profession) {
        if (storageArea == null || storageArea.type() != WorkAreaType.STORAGE) {
            return false;
        }
        return StorageAreaConfigSavedData.get(owner.m_20194_())
                .getOrCreate(owner.m_20148_(), storageArea.id())
                .allows(profession);
    }

    /**
     * Decides which professions may be assigned to a generic area: cooks for KITCHEN, miners for
     * MINING, any profession for HOME. STORAGE and UPKEEP never take assigned workers, and every
     * non-generic type falls to default false.
     */
    private static boolean genericAreaAcceptsAssignedWorker(WorkAreaType type, RecruitProfession profession) {
        return switch (type) {
            case STORAGE, UPKEEP -> false;
            case KITCHEN -> profession == RecruitProfession.COOK;
            case MINING -> profession == RecruitProfession.MINER;
            case HOME -> true;
            default -> false;
        };
    }

    /**
     * Uses the same filter as the manager's worker list but returns only UUIDs. TOGGLE_WORKER uses
     * it to expand "all workers" into an explicit set.
     */
    private static Set<UUID> loadedEligibleGenericWorkerIds(ServerPlayer player, WorkAreaType type) {
        Set<UUID> ids = new HashSet<>();
        for (Entity entity : player.m_284548_().m_8583_()) {
            if (entity instanceof RecruitEntity recruit
                    && recruit.m_6084_()
                    && recruit.isOwnedBy(player)
                    && genericAreaAcceptsAssignedWorker(type, recruit.getRecruitProfession())) {
                ids.add(recruit.m_20148_());
            }
        }
        return ids;
    }

    /**
     * Creates a new area at the targeted block. Steps: range check, fishing re-anchoring, per-type
     * height and vertical span, build-limit check, createArea, a water check on the stored fishing
     * area, then config, marker, hint message and snapshot. Each failure messages the player and
     * returns before any later step runs.
     */
    public static void deploy(ServerPlayer player, WorkAreaType type, BlockPos target) {
        if (!targetIsValid(player, target)) {
            player.m_5661_(Component.m_237113_("Point at a block within " + ((int) DEPLOY_RANGE) + " blocks before deploying a work area."), true);
            return;
        }

        // For fishing, the target's y is replaced by a nearby height whose 9 x 9 preview holds
        // valid water; x and z stay the same.
        if (type == WorkAreaType.FISHING) {
            BlockPos fishingAnchor = resolveFishingPlacementAnchor(
                    player.m_284548_(),
                    target,
                    player.m_6350_(),
                    player.m_20148_(),
                    currentDimension(player)
            );
            // null means no height within 12 above or below the target gave a valid fishing
            // preview.
            if (fishingAnchor == null) {
                player.m_5661_(Component.m_237113_("Fishing Area requires at least one connected 3 x 3 water surface inside the 9 x 9 area."), true);
                return;
            }
            target = fishingAnchor;
        }

        // maxBuild is one less than the value m_151558_ returns, so it is inclusive;
        // withinBuildHeight uses the strict form maxY < that value, which is the same limit.
        int minBuild = player.m_9236_().m_141937_();
        int maxBuild = player.m_9236_().m_151558_() - 1;
        // Fixed heights per type. Fishing height reaches down from the surface to at most 9
        // layers, at least 1, clipped at minBuild. Example: surface y 64 with minBuild -64 gives
        // min(9, 129) = 9; surface at minBuild + 3 gives 4.
        int height = switch (type) {
            case STORAGE, UPKEEP, KITCHEN -> 3;
            case MINING -> 3;
            case HOME -> 9;
            case FARM -> 3;
            case ANIMAL_PEN -> 9;
            case LUMBER -> 9;
            case FISHING -> Math.max(1, Math.min(9, target.m_123342_() - minBuild + 1));
        };
        // Vertical span per type: fishing covers [y - height + 1, y] below the target, mining
        // starts one above the target, everything else starts at the target. Examples: fishing y
        // 62 with height 9 spans 54..62; mining y 10 spans 11..13; farm y 64 spans 64..66.
        int deployMinY = type == WorkAreaType.FISHING
                ? target.m_123342_() - height + 1
                : type == WorkAreaType.MINING
                ? target.m_123342_() + 1
                : target.m_123342_();
        int deployMaxY = type == WorkAreaType.FISHING
                ? target.m_123342_()
                : type == WorkAreaType.MINING
                ? target.m_123342_() + height
                : target.m_123342_() + height - 1;
        // Rejected before any saved data is touched.
        if (deployMinY < minBuild || deployMaxY > maxBuild) {
            player.m_5661_(Component.m_237113_("The work area would be outside the world build height."), true);
            return;
        }

        WorkAreaSavedData data = WorkAreaSavedData.get(player.m_20194_());
        // The player's Direction and minBuild are passed along as well. A null result covers both
        // overlap and the per-player area limit, and the message names both.
        WorkAreaSavedData.WorkArea created = data.createArea(player.m_20148_(), type, currentDimension(player), target.m_123341_(), target.m_123342_(), target.m_123343_(), player.m_6350_(), minBuild);
        if (created == null) {
            player.m_5661_(Component.m_237113_("Unable to deploy: work areas cannot overlap, or your area limit was reached."), true);
            return;
        }

        // The stored fishing area is checked again, because createArea decides its final geometry.
        // On failure it is deleted at once so no dry fishing area persists.
        if (type == WorkAreaType.FISHING) {
            FishingWaterProfile profile = analyzeFishingWater(player.m_284548_(), created);
            if (!profile.valid()) {
                data.deleteArea(player.m_20148_(), created.id());
                player.m_5661_(Component.m_237113_("Fishing Area requires at least one connected 3 x 3 water surface inside the 9 x 9 area."), true);
                return;
            }
        }

        // Each branch creates the type's config (farm and fishing have none) before placing its
        // marker, so the marker's owner data exists from the first tick.
        if (type == WorkAreaType.FARM) {
            ensureFarmMarker(player.m_284548_(), created);
            player.m_5661_(Component.m_237113_("Farm Area deployed. Shift + Right Click the Hoe marker to configure it."), true);
        } else if (type == WorkAreaType.ANIMAL_PEN) {
            AnimalPenConfigSavedData.get(player.m_20194_()).getOrCreate(player.m_20148_(), created.id());
            ensureAnimalPenMarker(player.m_284548_(), created);
            player.m_5661_(Component.m_237113_("Animal Pen deployed. Shift + Right Click the Lead marker to configure it."), true);
        } else if (type == WorkAreaType.LUMBER) {
            LumberAreaConfigSavedData.get(player.m_20194_()).getOrCreate(player.m_20148_(), created.id());
            ensureLumberAreaMarker(player.m_284548_(), created);
            player.m_5661_(Component.m_237113_("Plantation deployed. Shift + Right Click the Axe marker to configure it."), true);
        } else if (type == WorkAreaType.FISHING) {
            ensureFishingAreaMarker(player.m_284548_(), created);
            player.m_5661_(Component.m_237113_("Fishing Area deployed. Shift + Right Click the Fishing Rod marker to configure it."), true);
        } else if (type == WorkAreaType.STORAGE
                || type == WorkAreaType.KITCHEN
                || type == WorkAreaType.HOME
                || type == WorkAreaType.MINING
                || type == WorkAreaType.UPKEEP) {
            if (type == WorkAreaType.STORAGE) {
                StorageAreaConfigSavedData.get(player.m_20194_()).getOrCreate(player.m_20148_(), created.id());
            } else if (type == WorkAreaType.KITCHEN) {
                KitchenAreaConfigSavedData.get(player.m_20194_()).getOrCreate(player.m_20148_(), created.id());
            } else if (type == WorkAreaType.MINING) {
                MiningAreaConfigSavedData.get(player.m_20194_()).getOrCreate(player.m_20148_(), created.id());
            } else if (type == WorkAreaType.UPKEEP) {
                UpkeepAreaConfigSavedData.get(player.m_20194_()).getOrCreate(player.m_20148_(), created.id());
            }
            ensureGenericWorkAreaMarker(player.m_284548_(), created);
            // The sizes in these hints are fixed text and are not read from the created area.
            String setupHint = switch (type) {
                case STORAGE -> "Storage Area deployed (4 x 5 x 3). Place Chests inside the area.";
                case UPKEEP -> "Upkeep Area deployed (4 x 5 x 3). Place reachable Chests with Food, Armor and Weapons inside, then grant Rank or Group access.";
                case KITCHEN -> "Kitchen Area deployed (5 x 5 x 3). Place a Furnace/Smoker and Chest inside the area.";
                case MINING -> "Mining Area deployed (8 x 8 x 3). Assign a Miner and allow Miner access on a Storage Area with reachable Chests.";
                case HOME -> "Home deployed. Place reachable beds inside the area.";
                default -> type.displayName() + " deployed.";
            };
            player.m_5661_(Component.m_237113_(setupHint + " Shift + Right Click its marker to manage it."), true);
        } else {
            player.m_5661_(Component.m_237113_(type.displayName() + " deployed."), true);
        }
        // The snapshot carries the target, which for fishing is the re-anchored one.
        sendSnapshot(player, target);
    }

    /**
     * Shared handler for movement, resizing, rotation, frame toggling and deletion, called from
     * the overview and from the generic manager. Here movement is relative to the area's own
     * facing. Every outcome except the build-height and overlap refusals ends with a snapshot sent
     * to targetForRefresh.
     */
    public static void modify(ServerPlayer player, int areaId, WorkAreaAction action, BlockPos targetForRefresh) {
        WorkAreaSavedData data = WorkAreaSavedData.get(player.m_20194_());
        WorkAreaSavedData.WorkArea area = data.findArea(player.m_20148_(), areaId);
        // Unknown areas and areas in another dimension return without any packet.
        if (area == null || !area.dimension().equals(currentDimension(player))) {
            return;
        }
        // On delete, markers and per-type config are removed first; farm and fishing have no
        // config to remove.
        if (action == WorkAreaAction.DELETE) {
            if (area.type() == WorkAreaType.FARM) {
                removeFarmMarkers(player.m_284548_(), area);
            } else if (area.type() == WorkAreaType.ANIMAL_PEN) {
                removeAnimalPenMarkers(player.m_284548_(), area);
                AnimalPenConfigSavedData.get(player.m_20194_()).remove(player.m_20148_(), areaId);
            } else if (area.type() == WorkAreaType.LUMBER) {
                removeLumberAreaMarkers(player.m_284548_(), area);
                LumberAreaConfigSavedData.get(player.m_20194_()).remove(player.m_20148_(), areaId);
            } else if (area.type() == WorkAreaType.FISHING) {
                removeFishingAreaMarkers(player.m_284548_(), area);
            } else if (area.type() == WorkAreaType.STORAGE
                    || area.type() == WorkAreaType.KITCHEN
                    || area.type() == WorkAreaType.HOME
                    || area.type() == WorkAreaType.MINING
                    || area.type() == WorkAreaType.UPKEEP) {
                removeGenericWorkAreaMarkers(player.m_284548_(), area);
                if (area.type() == WorkAreaType.STORAGE) {
                    StorageAreaConfigSavedData.get(player.m_20194_()).remove(player.m_20148_(), areaId);
                } else if (area.type() == WorkAreaType.KITCHEN) {
                    KitchenAreaConfigSavedData.get(player.m_20194_()).remove(player.m_20148_(), areaId);
                } else if (area.type() == WorkAreaType.MINING) {
                    MiningAreaConfigSavedData.get(player.m_20194_()).remove(player.m_20148_(), areaId);
                } else if (area.type() == WorkAreaType.UPKEEP) {
                    UpkeepAreaConfigSavedData.get(player.m_20194_()).remove(player.m_20148_(), areaId);
                }
            }
        }
        if (action == WorkAreaAction.DELETE) {
            // The snapshot is sent even if deleteArea reports false, so the client view is
            // resynced either way.
            if (data.deleteArea(player.m_20148_(), areaId)) {
                player.m_5661_(Component.m_237113_("Work area removed."), true);
            }
            sendSnapshot(player, targetForRefresh);
            return;
        }

        // Movement here is relative to the area's facing, unlike the per-type managers, which move
        // relative to the Direction read from the player.
        WorkAreaSavedData.WorkArea updated = switch (action) {
            case MOVE_FORWARD -> move(area, area.facing());
            case MOVE_BACKWARD -> move(area, area.facing().m_122424_());
            case MOVE_LEFT -> move(area, area.facing().m_122428_());
            case MOVE_RIGHT -> move(area, area.facing().m_122427_());
            // Expand and shrink step by 2 and only for expandable types; other types return the
            // same reference and count as a no-op. resize then clamps the new size.
            case EXPAND_X -> area.type().expandable() ? resize(area, area.sizeX() + 2, area.sizeZ()) : area;
            case SHRINK_X -> area.type().expandable() ? resize(area, area.sizeX() - 2, area.sizeZ()) : area;
            case EXPAND_Z -> area.type().expandable() ? resize(area, area.sizeX(), area.sizeZ() + 2) : area;
            case SHRINK_Z -> area.type().expandable() ? resize(area, area.sizeX(), area.sizeZ() - 2) : area;
            // Rotation pivots the area about its marker corner; see rotateAreaAroundMarker.
            case ROTATE_COUNTER_CLOCKWISE -> rotateAreaAroundMarker(area, area.facing().m_122428_());
            case ROTATE_CLOCKWISE -> rotateAreaAroundMarker(area, area.facing().m_122427_());
            // Even a frame toggle builds a new record, so it passes the build-height and overlap
            // checks like any other change.
            case TOGGLE_HIDE_FRAME -> area.withHideFrame(!area.hideFrame());
            case DELETE -> area;
        };
        // A no-op still resends the snapshot so the client resyncs.
        if (updated == area) {
            sendSnapshot(player, targetForRefresh);
            return;
        }
        // This failure sends only a message and no snapshot, unlike the fishing water failure
        // below.
        if (!withinBuildHeight(player, updated)) {
            player.m_5661_(Component.m_237113_("That adjustment would move the area outside build height."), true);
            return;
        }
        // Water is checked whenever the centre changes, which includes rotation, because the
        // centre swings around the fixed corner.
        if (area.type() == WorkAreaType.FISHING
                && (updated.centerX() != area.centerX() || updated.centerZ() != area.centerZ())
                && !analyzeFishingWater(player.m_284548_(), updated).valid()) {
            player.m_5661_(Component.m_237113_("Fishing Area must still contain one connected body of water at least 3 x 3."), true);
            sendSnapshot(player, targetForRefresh);
            return;
        }
        // A false from replaceArea sends only a message; the stored area and its markers stay as
        // they were.
        if (!data.replaceArea(player.m_20148_(), updated)) {
            player.m_5661_(Component.m_237113_("That adjustment would overlap another work area."), true);
            return;
        }
        // The listed types get their marker removed at the old corner and re-placed for the new
        // record, even when only the frame flag changed.
        if (area.type() == WorkAreaType.FARM) {
            removeFarmMarkers(player.m_284548_(), area);
            ensureFarmMarker(player.m_284548_(), updated);
        } else if (area.type() == WorkAreaType.ANIMAL_PEN) {
            removeAnimalPenMarkers(player.m_284548_(), area);
            ensureAnimalPenMarker(player.m_284548_(), updated);
        } else if (area.type() == WorkAreaType.LUMBER) {
            removeLumberAreaMarkers(player.m_284548_(), area);
            ensureLumberAreaMarker(player.m_284548_(), updated);
        } else if (area.type() == WorkAreaType.FISHING) {
            removeFishingAreaMarkers(player.m_284548_(), area);
            ensureFishingAreaMarker(player.m_284548_(), updated);
        } else if (area.type() == WorkAreaType.STORAGE
                || area.type() == WorkAreaType.KITCHEN
                || area.type() == WorkAreaType.HOME
                || area.type() == WorkAreaType.MINING) {
            removeGenericWorkAreaMarkers(player.m_284548_(), area);
            ensureGenericWorkAreaMarker(player.m_284548_(), updated);
        }
        sendSnapshot(player, targetForRefresh);
    }

    /**
     * Builds the farm manager data. A seed appears when the player holds at least one, or when it
     * is the currently selected seed (then with its count, possibly 0). Farmers are loaded, owned
     * FARMER recruits that pass m_6084_. Wrong areas get an invalid packet.
     */
    public static void openFarmManager(ServerPlayer player, int areaId) {
        WorkAreaSavedData.WorkArea area = WorkAreaSavedData.get(player.m_20194_()).findArea(player.m_20148_(), areaId);
        if (area == null || area.type() != WorkAreaType.FARM || !area.dimension().equals(currentDimension(player))) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new FarmManagementDataPacket(false, areaId, "", "", true, false, List.of(), List.of()));
            return;
        }

        List<FarmManagementDataPacket.SeedEntry> seeds = new ArrayList<>();
        for (FarmCropType crop : FarmCropType.values()) {
            int count = countPlayerItem(player, crop.seedItem());
            // Keeps the selected seed visible even after the inventory runs out of it.
            if (count > 0 || crop.seedId().equals(area.selectedSeedId())) {
                seeds.add(new FarmManagementDataPacket.SeedEntry(crop.seedId(), crop.displayName(), count));
            }
        }

        List<RecruitEntity> farmers = new ArrayList<>();
        for (Entity entity : player.m_284548_().m_8583_()) {
            if (entity instanceof RecruitEntity recruit
                    && recruit.m_6084_()
                    && recruit.isOwnedBy(player)
                    && recruit.getRecruitProfession() == RecruitProfession.FARMER) {
                farmers.add(recruit);
            }
        }
        // Sorted by raw display name in case-sensitive String order.
        farmers.sort(Comparator.comparing(recruit -> recruit.m_5446_().getString()));
        List<FarmManagementDataPacket.FarmerEntry> farmerEntries = new ArrayList<>();
        for (RecruitEntity farmer : farmers) {
            String name = ChatFormatting.m_126649_(farmer.m_5446_().getString());
            if (name == null || name.isBlank() || name.equals("Recruit")) {
                name = "Farmer";
            }
            if (name.length() > 24) {
                name = name.substring(0, 21) + "...";
            }
            farmerEntries.add(new FarmManagementDataPacket.FarmerEntry(farmer.m_20148_(), name, area.assignedFarmers().contains(farmer.m_20148_())));
        }

        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new FarmManagementDataPacket(
                true,
                area.id(),
                area.name(),
                area.selectedSeedId(),
                area.allFarmers(),
                area.hideFrame(),
                List.copyOf(seeds),
                List.copyOf(farmerEntries)));
    }

    /**
     * Handles a farm manager action. Unlike the generic and animal-pen handlers it has no
     * reference check: every non-destroy action, unknown ones included, runs the build-height
     * check and replaceArea with the current record, then resends the snapshot and manager.
     * Markers move only when the centre or facing changed.
     */
    public static void handleFarmManagementAction(ServerPlayer player, int areaId, FarmManagementAction action, String value) {
        WorkAreaSavedData data = WorkAreaSavedData.get(player.m_20194_());
        WorkAreaSavedData.WorkArea area = data.findArea(player.m_20148_(), areaId);
        if (area == null || area.type() != WorkAreaType.FARM || !area.dimension().equals(currentDimension(player))) {
            return;
        }

        if (action == FarmManagementAction.REFRESH) {
            openFarmManager(player, areaId);
            return;
        }
        // DESTROY and DELETE both remove markers and the area; the invalid packet tells the client
        // to close its screen.
        if (action == FarmManagementAction.DESTROY || action == FarmManagementAction.DELETE) {
            removeFarmMarkers(player.m_284548_(), area);
            data.deleteArea(player.m_20148_(), areaId);
            sendSnapshot(player, player.m_20183_());
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new FarmManagementDataPacket(false, areaId, "", "", true, false, List.of(), List.of()));
            return;
        }

        WorkAreaSavedData.WorkArea updated = area;
        switch (action) {
            case MOVE_FORWARD,
                 MOVE_BACKWARD,
                 MOVE_LEFT,
                 MOVE_RIGHT -> {
                // Movement is relative to the Direction read from the player, not the area's
                // facing; a Direction whose axis fails the m_122479_ check falls back to NORTH.
                Direction forward = player.m_6350_();
                if (!forward.m_122434_().m_122479_()) {
                    forward = Direction.NORTH;
                }
                Direction direction;
                switch (action) {
                    case MOVE_FORWARD -> direction = forward;
                    case MOVE_BACKWARD -> direction = forward.m_122424_();
                    case MOVE_LEFT -> direction = forward.m_122428_();
                    case MOVE_RIGHT -> direction = forward.m_122427_();
                    default -> direction = forward;
                }
                updated = move(area, direction);
            }
            case ROTATE_COUNTER_CLOCKWISE -> updated = rotateAreaAroundMarker(area, area.facing().m_122428_());
            case ROTATE_CLOCKWISE -> updated = rotateAreaAroundMarker(area, area.facing().m_122427_());
            case SET_SEED -> {
                FarmCropType crop = FarmCropType.fromSeedId(value);
                // The seed must be known and in the inventory when it is selected; using up the
                // seeds later does not clear the choice.
                if (crop == null || countPlayerItem(player, crop.seedItem()) <= 0) {
                    player.m_5661_(Component.m_237113_("That seed is not available in your inventory."), true);
                    openFarmManager(player, areaId);
                    return;
                }
                updated = area.withSelectedSeed(crop.seedId());
            }
            // Same toggle rule as in the generic handler: from all to an explicit empty set,
            // otherwise to all with the explicit set cleared.
            case TOGGLE_ALL_FARMERS -> updated = area.allFarmers()
                    ? area.withAssignments(false, Set.of())
                    : area.withAssignments(true, Set.of());
            case TOGGLE_FARMER -> {
                UUID farmerId;
                try {
                    farmerId = UUID.fromString(value);
                } catch (IllegalArgumentException ignored) {
                    return;
                }
                boolean alreadyAssigned = area.assignedFarmers().contains(farmerId);
                // Proceeds when the farmer is owned, loaded and a FARMER, or is already assigned,
                // so stale ids can still be removed. isOwnedLoadedFarmer skips the m_6084_ check
                // that the list scan applies.
                if (!isOwnedLoadedFarmer(player, farmerId) && !alreadyAssigned) {
                    return;
                }
                // With all farmers on, the toggle starts from every loaded owned FARMER, so one
                // toggle turns "all" into "all but this one".
                Set<UUID> assigned = area.allFarmers()
                        ? loadedOwnedFarmerIds(player)
                        : new HashSet<>(area.assignedFarmers());
                if (!assigned.add(farmerId)) {
                    assigned.remove(farmerId);
                }
                updated = area.withAssignments(false, assigned);
            }
            case TOGGLE_HIDE_FRAME -> updated = area.withHideFrame(!area.hideFrame());
            default -> {
            }
        }
        // Runs for every action, including seed and assignment changes that leave the geometry
        // untouched.
        if (!withinBuildHeight(player, updated)) {
            player.m_5661_(Component.m_237113_("That movement would move the Farm Area outside build height."), true);
            openFarmManager(player, areaId);
            return;
        }
        if (!data.replaceArea(player.m_20148_(), updated)) {
            player.m_5661_(Component.m_237113_("Farm Area cannot overlap another work area."), true);
            openFarmManager(player, areaId);
            return;
        }
        // Farm sizes never change here, so only a changed centre or facing calls for a new marker.
        if (updated.centerX() != area.centerX() || updated.centerZ() != area.centerZ() || updated.facing() != area.facing()) {
            removeFarmMarkers(player.m_284548_(), area);
            ensureFarmMarker(player.m_284548_(), updated);
        }
        sendSnapshot(player, player.m_20183_());
        openFarmManager(player, areaId);
    }

    /**
     * Builds the animal pen manager data: every animal type (not filtered by inventory), loaded
     * owned ANIMAL_FARMER recruits, and size given as length along the facing and width across it.
     * Wrong areas get the placeholder packet.
     */
    public static void openAnimalPenManager(ServerPlayer player, int areaId) {
        WorkAreaSavedData.WorkArea area = WorkAreaSavedData.get(player.m_20194_()).findArea(player.m_20148_(), areaId);
        if (area == null || area.type() != WorkAreaType.ANIMAL_PEN || !area.dimension().equals(currentDimension(player))) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), emptyAnimalPenPacket(areaId));
            return;
        }

        AnimalPenConfigSavedData.Config config = AnimalPenConfigSavedData.get(player.m_20194_()).getOrCreate(player.m_20148_(), areaId);
        List<AnimalPenManagementDataPacket.AnimalEntry> animalEntries = new ArrayList<>();
        for (AnimalPenAnimalType animal : AnimalPenAnimalType.values()) {
            animalEntries.add(new AnimalPenManagementDataPacket.AnimalEntry(animal.id(), animal.displayName(), animal.productLabel()));
        }

        List<RecruitEntity> animalFarmers = new ArrayList<>();
        for (Entity entity : player.m_284548_().m_8583_()) {
            if (entity instanceof RecruitEntity recruit
                    && recruit.m_6084_()
                    && recruit.isOwnedBy(player)
                    && recruit.getRecruitProfession() == RecruitProfession.ANIMAL_FARMER) {
                animalFarmers.add(recruit);
            }
        }
        animalFarmers.sort(Comparator.comparing(recruit -> recruit.m_5446_().getString()));
        List<AnimalPenManagementDataPacket.AnimalFarmerEntry> workerEntries = new ArrayList<>();
        for (RecruitEntity animalFarmer : animalFarmers) {
            String name = ChatFormatting.m_126649_(animalFarmer.m_5446_().getString());
            if (name == null || name.isBlank() || name.equals("Recruit")) {
                name = "Animal Farmer";
            }
            if (name.length() > 24) {
                name = name.substring(0, 21) + "...";
            }
            workerEntries.add(new AnimalPenManagementDataPacket.AnimalFarmerEntry(animalFarmer.m_20148_(), name, area.assignedFarmers().contains(animalFarmer.m_20148_())));
        }
        // A facing that fails the axis check counts as NORTH. Length is the size along the
        // facing's axis: facing on the X axis with sizeX 13 and sizeZ 9 sends length 13 and width
        // 9.
        Direction penFacing = area.facing().m_122434_().m_122479_() ? area.facing() : Direction.NORTH;
        int length = penFacing.m_122434_() == Direction.Axis.X ? area.sizeX() : area.sizeZ();
        int width = penFacing.m_122434_() == Direction.Axis.X ? area.sizeZ() : area.sizeX();
        // Max animals is sent through effectiveMaxAnimals, not as the raw config value.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new AnimalPenManagementDataPacket(
                true,
                areaId,
                area.name(),
                config.selectedAnimalId(),
                AnimalPenConfigSavedData.effectiveMaxAnimals(config),
                config.breed(),
                config.slaughter(),
                config.product(),
                area.hideFrame(),
                length,
                width,
                area.height(),
                area.allFarmers(),
                List.copyOf(animalEntries),
                List.copyOf(workerEntries)));
    }

    /**
     * Handles an animal pen action. The config is read once up front and is always written back at
     * the end, even when unchanged. Geometry and assignment changes are checked and stored only
     * when they produced a new record, and an early return from those checks also drops any config
     * change made in the same call.
     */
    public static void handleAnimalPenManagementAction(ServerPlayer player, int areaId, AnimalPenManagementAction action, String value) {
        WorkAreaSavedData data = WorkAreaSavedData.get(player.m_20194_());
        WorkAreaSavedData.WorkArea area = data.findArea(player.m_20148_(), areaId);
        if (area == null || area.type() != WorkAreaType.ANIMAL_PEN || !area.dimension().equals(currentDimension(player))) {
            return;
        }

        if (action == AnimalPenManagementAction.REFRESH) {
            openAnimalPenManager(player, areaId);
            return;
        }
        // Read before DESTROY is checked, so getOrCreate may create a record that the destroy
        // branch removes again right away.
        AnimalPenConfigSavedData configData = AnimalPenConfigSavedData.get(player.m_20194_());
        AnimalPenConfigSavedData.Config config = configData.getOrCreate(player.m_20148_(), areaId);
        // Destroy clears markers, config and the area, in that order.
        if (action == AnimalPenManagementAction.DESTROY) {
            removeAnimalPenMarkers(player.m_284548_(), area);
            configData.remove(player.m_20148_(), areaId);
            data.deleteArea(player.m_20148_(), areaId);
            sendSnapshot(player, player.m_20183_());
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), emptyAnimalPenPacket(areaId));
            return;
        }

        WorkAreaSavedData.WorkArea updated = area;
        switch (action) {
            case MOVE_FORWARD,
                 MOVE_BACKWARD,
                 MOVE_LEFT,
                 MOVE_RIGHT -> {
                Direction forward = player.m_6350_();
                if (!forward.m_122434_().m_122479_()) {
                    forward = Direction.NORTH;
                }
                Direction direction;
                switch (action) {
                    case MOVE_FORWARD -> direction = forward;
                    case MOVE_BACKWARD -> direction = forward.m_122424_();
                    case MOVE_LEFT -> direction = forward.m_122428_();
                    case MOVE_RIGHT -> direction = forward.m_122427_();
                    default -> direction = forward;
                }
                updated = move(area, direction);
            }
            case TOGGLE_HIDE_FRAME -> updated = area.withHideFrame(!area.hideFrame());
            // The id stored is the one reported by the type byId resolves, so any value string
            // ends up as a known animal id.
            case SET_ANIMAL -> config = config.withAnimal(AnimalPenAnimalType.byId(value).id());
            // Raises the limit by one up to optimizerMaxAnimals. At the cap, the effective value
            // is written back and the player is told the limit.
            case INCREASE_MAX_ANIMALS -> {
                int currentMax = AnimalPenConfigSavedData.effectiveMaxAnimals(config);
                int optimizerMax = AnimalPenConfigSavedData.optimizerMaxAnimals();
                // Example: with a cap of 16 and an effective value of 16, the stored value stays
                // 16 and the message names 16.
                if (currentMax >= optimizerMax) {
                    player.m_5661_(Component.m_237113_("Animal Pen Max Animal is limited to " + optimizerMax + " by the server optimizer."), true);
                    config = config.withMaxAnimals(currentMax);
                } else {
                    config = config.withMaxAnimals(currentMax + 1);
                }
            }
            // Lowers the limit from the effective value; any lower bound is left to withMaxAnimals
            // and effectiveMaxAnimals.
            case DECREASE_MAX_ANIMALS -> config = config.withMaxAnimals(AnimalPenConfigSavedData.effectiveMaxAnimals(config) - 1);
            case TOGGLE_BREED -> config = config.withBreed(!config.breed());
            case TOGGLE_SLAUGHTER -> config = config.withSlaughter(!config.slaughter());
            case TOGGLE_PRODUCT -> config = config.withProduct(!config.product());
            // Length and width change by 2 along and across the facing; resize clamps each side to
            // 9..18 and keeps the marker corner fixed.
            case SHRINK_LENGTH -> updated = resizeAnimalPen(area, -2, 0);
            case EXTEND_LENGTH -> updated = resizeAnimalPen(area, 2, 0);
            case SHRINK_WIDTH -> updated = resizeAnimalPen(area, 0, -2);
            case WIDEN_WIDTH -> updated = resizeAnimalPen(area, 0, 2);
            // Same all/none toggle as the other managers, stored on the area record.
            case TOGGLE_ALL_ANIMAL_FARMERS -> updated = area.allFarmers()
                    ? area.withAssignments(false, Set.of())
                    : area.withAssignments(true, Set.of());
            case TOGGLE_ANIMAL_FARMER -> {
                UUID workerId;
                try {
                    workerId = UUID.fromString(value);
                } catch (IllegalArgumentException ignored) {
                    return;
                }
                boolean alreadyAssigned = area.assignedFarmers().contains(workerId);
                // Stale assignments can be removed; new ones need an owned, loaded ANIMAL_FARMER.
                if (!isOwnedLoadedWorker(player, workerId, RecruitProfession.ANIMAL_FARMER) && !alreadyAssigned) {
                    return;
                }
                Set<UUID> assigned = area.allFarmers()
                        ? loadedOwnedWorkerIds(player, RecruitProfession.ANIMAL_FARMER)
                        : new HashSet<>(area.assignedFarmers());
                if (!assigned.add(workerId)) {
                    assigned.remove(workerId);
                }
                updated = area.withAssignments(false, assigned);
            }
            case ROTATE_COUNTER_CLOCKWISE -> updated = rotateAreaAroundMarker(area, area.facing().m_122428_());
            case ROTATE_CLOCKWISE -> updated = rotateAreaAroundMarker(area, area.facing().m_122427_());
            default -> {
            }
        }

        // Only a new record is checked and stored; config-only actions skip straight to saving the
        // config.
        if (updated != area) {
            if (!withinBuildHeight(player, updated)) {
                player.m_5661_(Component.m_237113_("That adjustment would move the Animal Pen outside build height."), true);
                openAnimalPenManager(player, areaId);
                return;
            }
            if (!data.replaceArea(player.m_20148_(), updated)) {
                player.m_5661_(Component.m_237113_("Animal Pen cannot overlap another work area."), true);
                openAnimalPenManager(player, areaId);
                return;
            }
            // Any change of centre, size or facing moves the marker, because each of them can move
            // the corner.
            if (updated.centerX() != area.centerX()
                    || updated.centerZ() != area.centerZ()
                    || updated.sizeX() != area.sizeX()
                    || updated.sizeZ() != area.sizeZ()
                    || updated.facing() != area.facing()) {
                removeAnimalPenMarkers(player.m_284548_(), area);
                ensureAnimalPenMarker(player.m_284548_(), updated);
            }
        }

        // Saved after the area checks pass or are skipped, so the unchanged config is also written
        // back for geometry actions.
        configData.put(player.m_20148_(), areaId, config);
        sendSnapshot(player, player.m_20183_());
        openAnimalPenManager(player, areaId);
    }

    /**
     * Builds the lumber manager data. Saplings are listed only while the player holds one, so,
     * unlike the farm's seed list, the current selection can be missing from the list. Lumberjacks
     * are loaded, owned LUMBERJACK recruits, and the settings come from the lumber config.
     */
    public static void openLumberAreaManager(ServerPlayer player, int areaId) {
        WorkAreaSavedData.WorkArea area = WorkAreaSavedData.get(player.m_20194_()).findArea(player.m_20148_(), areaId);
        if (area == null || area.type() != WorkAreaType.LUMBER || !area.dimension().equals(currentDimension(player))) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), emptyLumberAreaPacket(areaId));
            return;
        }

        List<LumberAreaManagementDataPacket.SaplingEntry> saplingEntries = new ArrayList<>();
        // Sapling types the player has none of are skipped.
        for (LumberSaplingType sapling : LumberSaplingType.values()) {
            if (countPlayerItem(player, sapling.saplingItem()) <= 0) {
                continue;
            }
            saplingEntries.add(new LumberAreaManagementDataPacket.SaplingEntry(sapling.saplingId(), sapling.displayName()));
        }

        List<RecruitEntity> lumberjacks = new ArrayList<>();
        for (Entity entity : player.m_284548_().m_8583_()) {
            if (entity instanceof RecruitEntity recruit
                    && recruit.m_6084_()
                    && recruit.isOwnedBy(player)
                    && recruit.getRecruitProfession() == RecruitProfession.LUMBERJACK) {
                lumberjacks.add(recruit);
            }
        }
        lumberjacks.sort(Comparator.comparing(recruit -> recruit.m_5446_().getString()));
        List<LumberAreaManagementDataPacket.LumberjackEntry> workerEntries = new ArrayList<>();
        for (RecruitEntity lumberjack : lumberjacks) {
            String name = ChatFormatting.m_126649_(lumberjack.m_5446_().getString());
            if (name == null || name.isBlank() || name.equals("Recruit")) {
                name = "Lumberjack";
            }
            if (name.length() > 24) {
                name = name.substring(0, 21) + "...";
            }
            workerEntries.add(new LumberAreaManagementDataPacket.LumberjackEntry(lumberjack.m_20148_(), name, area.assignedFarmers().contains(lumberjack.m_20148_())));
        }

        // Length and width follow the facing as in the animal pen manager, with NORTH as the
        // fallback.
        Direction facing = area.facing().m_122434_().m_122479_() ? area.facing() : Direction.NORTH;
        int length = facing.m_122434_() == Direction.Axis.X ? area.sizeX() : area.sizeZ();
        int width = facing.m_122434_() == Direction.Axis.X ? area.sizeZ() : area.sizeX();
        // getOrCreate here also creates the config if it was missing.
        LumberAreaConfigSavedData.Config config = LumberAreaConfigSavedData.get(player.m_20194_()).getOrCreate(player.m_20148_(), area.id());
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new LumberAreaManagementDataPacket(
                true,
                area.id(),
                area.name(),
                area.selectedSeedId(),
                area.hideFrame(),
                length,
                width,
                area.height(),
                area.allFarmers(),
                config.replant(),
                config.shearLeaves(),
                config.strippedLog(),
                List.copyOf(saplingEntries),
                List.copyOf(workerEntries)));
    }

    /**
     * Handles a lumber manager action. Like the farm handler, it runs the build-height check and
     * replaceArea for every action, then saves the config read at the start, so config toggles are
     * stored only after those checks pass.
     */
    public static void handleLumberAreaManagementAction(ServerPlayer player, int areaId, LumberAreaManagementAction action, String value) {
        WorkAreaSavedData data = WorkAreaSavedData.get(player.m_20194_());
        WorkAreaSavedData.WorkArea area = data.findArea(player.m_20148_(), areaId);
        if (area == null || area.type() != WorkAreaType.LUMBER || !area.dimension().equals(currentDimension(player))) {
            return;
        }

        if (action == LumberAreaManagementAction.REFRESH) {
            openLumberAreaManager(player, areaId);
            return;
        }

        // Loaded before DESTROY so the destroy branch can remove it.
        LumberAreaConfigSavedData configData = LumberAreaConfigSavedData.get(player.m_20194_());
        LumberAreaConfigSavedData.Config config = configData.getOrCreate(player.m_20148_(), areaId);
        if (action == LumberAreaManagementAction.DESTROY) {
            removeLumberAreaMarkers(player.m_284548_(), area);
            configData.remove(player.m_20148_(), areaId);
            data.deleteArea(player.m_20148_(), areaId);
            sendSnapshot(player, player.m_20183_());
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), emptyLumberAreaPacket(areaId));
            return;
        }

        WorkAreaSavedData.WorkArea updated = area;
        switch (action) {
            case MOVE_FORWARD,
                 MOVE_BACKWARD,
                 MOVE_LEFT,
                 MOVE_RIGHT -> {
                Direction forward = player.m_6350_();
                if (!forward.m_122434_().m_122479_()) {
                    forward = Direction.NORTH;
                }
                Direction direction;
                switch (action) {
                    case MOVE_FORWARD -> direction = forward;
                    case MOVE_BACKWARD -> direction = forward.m_122424_();
                    case MOVE_LEFT -> direction = forward.m_122428_();
                    case MOVE_RIGHT -> direction = forward.m_122427_();
                    default -> direction = forward;
                }
                updated = move(area, direction);
            }
            case TOGGLE_HIDE_FRAME -> updated = area.withHideFrame(!area.hideFrame());
            // The sapling must be known and in the inventory; its id is stored in the area's
            // selectedSeedId field.
            case SET_SAPLING -> {
                LumberSaplingType sapling = LumberSaplingType.fromSaplingId(value);
                if (sapling == null || countPlayerItem(player, sapling.saplingItem()) <= 0) {
                    player.m_5661_(Component.m_237113_("That sapling is not available in your inventory."), true);
                    openLumberAreaManager(player, areaId);
                    return;
                }
                updated = area.withSelectedSeed(sapling.saplingId());
            }
            // Steps of 2, clamped to 9..18 per side by resize, with the marker corner kept in
            // place.
            case SHRINK_LENGTH -> updated = resizeDirectionalFromMarker(area, -2, 0);
            case EXTEND_LENGTH -> updated = resizeDirectionalFromMarker(area, 2, 0);
            case SHRINK_WIDTH -> updated = resizeDirectionalFromMarker(area, 0, -2);
            case WIDEN_WIDTH -> updated = resizeDirectionalFromMarker(area, 0, 2);
            // Same all/none toggle as the other managers.
            case TOGGLE_ALL_LUMBERJACKS -> updated = area.allFarmers()
                    ? area.withAssignments(false, Set.of())
                    : area.withAssignments(true, Set.of());
            case TOGGLE_LUMBERJACK -> {
                UUID workerId;
                try {
                    workerId = UUID.fromString(value);
                } catch (IllegalArgumentException ignored) {
                    return;
                }
                boolean alreadyAssigned = area.assignedFarmers().contains(workerId);
                if (!isOwnedLoadedWorker(player, workerId, RecruitProfession.LUMBERJACK) && !alreadyAssigned) {
                    return;
                }
                Set<UUID> assigned = area.allFarmers()
                        ? loadedOwnedWorkerIds(player, RecruitProfession.LUMBERJACK)
                        : new HashSet<>(area.assignedFarmers());
                if (!assigned.add(workerId)) {
                    assigned.remove(workerId);
                }
                updated = area.withAssignments(false, assigned);
            }
            case TOGGLE_REPLANT -> config = config.withReplant(!config.replant());
            case TOGGLE_SHEAR_LEAVES -> config = config.withShearLeaves(!config.shearLeaves());
            case TOGGLE_STRIPPED_LOG -> config = config.withStrippedLog(!config.strippedLog());
            case ROTATE_COUNTER_CLOCKWISE -> updated = rotateAreaAroundMarker(area, area.facing().m_122428_());
            case ROTATE_CLOCKWISE -> updated = rotateAreaAroundMarker(area, area.facing().m_122427_());
            default -> {
            }
        }

        // An early return here also drops a config toggle from this call, since the config is
        // saved only at the end.
        if (!withinBuildHeight(player, updated)) {
            player.m_5661_(Component.m_237113_("That adjustment would move the Plantation outside build height."), true);
            openLumberAreaManager(player, areaId);
            return;
        }
        if (!data.replaceArea(player.m_20148_(), updated)) {
            player.m_5661_(Component.m_237113_("Plantation cannot overlap another work area."), true);
            openLumberAreaManager(player, areaId);
            return;
        }
        // Moves the marker when centre, size or facing changed.
        if (updated.centerX() != area.centerX()
                || updated.centerZ() != area.centerZ()
                || updated.sizeX() != area.sizeX()
                || updated.sizeZ() != area.sizeZ()
                || updated.facing() != area.facing()) {
            removeLumberAreaMarkers(player.m_284548_(), area);
            ensureLumberAreaMarker(player.m_284548_(), updated);
        }
        configData.put(player.m_20148_(), areaId, config);
        sendSnapshot(player, player.m_20183_());
        openLumberAreaManager(player, areaId);
    }

    /**
     * Builds the fishing manager data. The water profile is computed from the world on each call,
     * so the numbers reflect the current blocks. The fishermen list follows the same rules as the
     * other managers.
     */
    public static void openFishingAreaManager(ServerPlayer player, int areaId) {
        WorkAreaSavedData.WorkArea area = WorkAreaSavedData.get(player.m_20194_()).findArea(player.m_20148_(), areaId);
        if (area == null || area.type() != WorkAreaType.FISHING || !area.dimension().equals(currentDimension(player))) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), emptyFishingAreaPacket(areaId));
            return;
        }

        List<RecruitEntity> fishermen = new ArrayList<>();
        for (Entity entity : player.m_284548_().m_8583_()) {
            if (entity instanceof RecruitEntity recruit
                    && recruit.m_6084_()
                    && recruit.isOwnedBy(player)
                    && recruit.getRecruitProfession() == RecruitProfession.FISHERMAN) {
                fishermen.add(recruit);
            }
        }
        fishermen.sort(Comparator.comparing(recruit -> recruit.m_5446_().getString()));
        List<FishingAreaManagementDataPacket.FishermanEntry> workerEntries = new ArrayList<>();
        for (RecruitEntity fisherman : fishermen) {
            String name = ChatFormatting.m_126649_(fisherman.m_5446_().getString());
            if (name == null || name.isBlank() || name.equals("Recruit")) {
                name = "Fisherman";
            }
            if (name.length() > 24) {
                name = name.substring(0, 21) + "...";
            }
            workerEntries.add(new FishingAreaManagementDataPacket.FishermanEntry(fisherman.m_20148_(), name, area.assignedFarmers().contains(fisherman.m_20148_())));
        }

        FishingWaterProfile profile = analyzeFishingWater(player.m_284548_(), area);
        // Average depth is sent as a rounded count of tenths: an average of 2.46 becomes 25.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new FishingAreaManagementDataPacket(
                true,
                area.id(),
                area.name(),
                area.hideFrame(),
                area.sizeX(),
                area.sizeZ(),
                area.height(),
                profile.valid(),
                profile.surfaceBlocks(),
                profile.spanX(),
                profile.spanZ(),
                profile.maxDepth(),
                (int) Math.round(profile.averageDepth() * 10.0D),
                profile.speedBonusPercent(),
                profile.luckBonusPercent(),
                area.allFarmers(),
                List.copyOf(workerEntries)));
    }

    /**
     * Handles a fishing manager action. There is no resizing. Water validity is checked first, and
     * only when the centre changed; then build height and overlap are checked for every action,
     * and the snapshot and manager are resent.
     */
    public static void handleFishingAreaManagementAction(ServerPlayer player, int areaId, FishingAreaManagementAction action, String value) {
        WorkAreaSavedData data = WorkAreaSavedData.get(player.m_20194_());
        WorkAreaSavedData.WorkArea area = data.findArea(player.m_20148_(), areaId);
        if (area == null || area.type() != WorkAreaType.FISHING || !area.dimension().equals(currentDimension(player))) {
            return;
        }

        if (action == FishingAreaManagementAction.REFRESH) {
            openFishingAreaManager(player, areaId);
            return;
        }
        // Fishing has no config store, so destroy removes only markers and the area.
        if (action == FishingAreaManagementAction.DESTROY) {
            removeFishingAreaMarkers(player.m_284548_(), area);
            data.deleteArea(player.m_20148_(), areaId);
            sendSnapshot(player, player.m_20183_());
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), emptyFishingAreaPacket(areaId));
            return;
        }

        WorkAreaSavedData.WorkArea updated = area;
        switch (action) {
            case MOVE_FORWARD,
                 MOVE_BACKWARD,
                 MOVE_LEFT,
                 MOVE_RIGHT -> {
                // Movement is relative to the Direction read from the player, with NORTH as the
                // fallback.
                Direction forward = player.m_6350_();
                if (!forward.m_122434_().m_122479_()) {
                    forward = Direction.NORTH;
                }
                Direction direction;
                switch (action) {
                    case MOVE_FORWARD -> direction = forward;
                    case MOVE_BACKWARD -> direction = forward.m_122424_();
                    case MOVE_LEFT -> direction = forward.m_122428_();
                    case MOVE_RIGHT -> direction = forward.m_122427_();
                    default -> direction = forward;
                }
                updated = move(area, direction);
            }
            case TOGGLE_HIDE_FRAME -> updated = area.withHideFrame(!area.hideFrame());
            case TOGGLE_ALL_FISHERMEN -> updated = area.allFarmers()
                    ? area.withAssignments(false, Set.of())
                    : area.withAssignments(true, Set.of());
            case TOGGLE_FISHERMAN -> {
                UUID workerId;
                try {
                    workerId = UUID.fromString(value);
                } catch (IllegalArgumentException ignored) {
                    return;
                }
                boolean alreadyAssigned = area.assignedFarmers().contains(workerId);
                if (!isOwnedLoadedWorker(player, workerId, RecruitProfession.FISHERMAN) && !alreadyAssigned) {
                    return;
                }
                Set<UUID> assigned = area.allFarmers()
                        ? loadedOwnedWorkerIds(player, RecruitProfession.FISHERMAN)
                        : new HashSet<>(area.assignedFarmers());
                if (!assigned.add(workerId)) {
                    assigned.remove(workerId);
                }
                updated = area.withAssignments(false, assigned);
            }
            case ROTATE_COUNTER_CLOCKWISE -> updated = rotateAreaAroundMarker(area, area.facing().m_122428_());
            case ROTATE_CLOCKWISE -> updated = rotateAreaAroundMarker(area, area.facing().m_122427_());
            default -> {
            }
        }

        // Rotation counts as a move too, because rotateAreaAroundMarker shifts the centre around
        // the fixed corner.
        boolean moved = updated.centerX() != area.centerX() || updated.centerZ() != area.centerZ();
        if (moved) {
            FishingWaterProfile movedProfile = analyzeFishingWater(player.m_284548_(), updated);
            if (!movedProfile.valid()) {
                player.m_5661_(Component.m_237113_("Fishing Area must still contain one connected body of water at least 3 x 3."), true);
                openFishingAreaManager(player, areaId);
                return;
            }
        }
        // Runs after the water check, so a dry move is reported as missing water rather than a
        // height problem.
        if (!withinBuildHeight(player, updated)) {
            player.m_5661_(Component.m_237113_("That adjustment would move the Fishing Area outside build height."), true);
            openFishingAreaManager(player, areaId);
            return;
        }
        if (!data.replaceArea(player.m_20148_(), updated)) {
            player.m_5661_(Component.m_237113_("Fishing Area cannot overlap another work area."), true);
            openFishingAreaManager(player, areaId);
            return;
        }
        // The marker is moved only for a changed centre or facing; the frame and assignment
        // toggles leave it alone.
        if (moved || updated.facing() != area.facing()) {
            removeFishingAreaMarkers(player.m_284548_(), area);
            ensureFishingAreaMarker(player.m_284548_(), updated);
        }
        sendSnapshot(player, player.m_20183_());
        openFishingAreaManager(player, areaId);
    }

    /**
     * Finds a height at which a 9 x 9 fishing area cornered at the target's x and z would hold
     * valid water. It tries 25 heights at most, offsets 0, +1, -1 up to +12, -12, and takes the
     * first that passes, so an upward offset wins over a downward one at the same distance.
     * Returns null for a null level or target, or when nothing passes.
     */
    public static BlockPos resolveFishingPlacementAnchor(ServerLevel level, BlockPos target, Direction facing, UUID owner, String dimension) {
        if (level == null || target == null) {
            return null;
        }
        // A null facing, or one whose axis fails the check, becomes NORTH, which the preview then
        // uses as its forward direction.
        Direction horizontalFacing = facing != null && facing.m_122434_().m_122479_() ? facing : Direction.NORTH;
        // Search the targeted height first, then alternate above and below it.
        for (int delta = 0; delta <= 12; delta++) {
            // Offset 0 is tried once; each later delta tries the positive offset before the
            // negative one.
            List<Integer> offsets = delta == 0 ? List.of(0) : List.of(delta, -delta);
            for (int offset : offsets) {
                int surfaceY = target.m_123342_() + offset;
                // Heights outside the level's build range are skipped rather than ending the
                // search.
                if (surfaceY < level.m_141937_() || surfaceY >= level.m_151558_()) {
                    continue;
                }

                // The preview is never stored; it exists only to run analyzeFishingWater on the
                // candidate footprint.
                WorkAreaSavedData.WorkArea preview = fishingPlacementPreview(
                        owner,
                        dimension,
                        target.m_123341_(),
                        surfaceY,
                        target.m_123343_(),
                        horizontalFacing,
                        level.m_141937_()
                );
                if (analyzeFishingWater(level, preview).valid()) {
                    // Keeps the target's x and z; only y changes.
                    return new BlockPos(target.m_123341_(), surfaceY, target.m_123343_());
                }
            }
        }
        return null;
    }

    /**
     * Builds a transient 9 x 9 fishing area (id 0, allFarmers true, frame shown) whose marker
     * corner is the given corner. The area reaches four blocks forward and four to the right, and
     * down from surfaceY.
     */
    private static WorkAreaSavedData.WorkArea fishingPlacementPreview(UUID owner,
                                                                      String dimension,
                                                                      int cornerX,
                                                                      int surfaceY,
                                                                      int cornerZ,
                                                                      Direction facing,
                                                                      int minBuildHeight) {
        Direction right = facing.m_122427_();
        int half = 4;
        // Same height rule as deploy: at most 9 layers, at least 1, clipped at minBuildHeight.
        int clippedHeight = Math.max(1, Math.min(9, surfaceY - minBuildHeight + 1));
        // Centre is corner + 4 forward + 4 right. With a forward step of (0, -1) and a right step
        // of (1, 0), a corner at (100, 200) gives a centre of (104, 196); farmCornerBlock maps
        // that back to (100, 200).
        int centerX = cornerX + facing.m_122429_() * half + right.m_122429_() * half;
        int centerZ = cornerZ + facing.m_122431_() * half + right.m_122431_() * half;
        // baseY is set clippedHeight - 1 below surfaceY so the layers end at surfaceY.
        return new WorkAreaSavedData.WorkArea(0, owner, WorkAreaType.FISHING, dimension, centerX, surfaceY - (clippedHeight - 1), centerZ, 9, 9, clippedHeight, facing, "Fishing Area", "", true, Set.of(), false);
    }

    /**
     * A surface block is a water-tagged fluid block with nothing above it: the block above must
     * have an empty fluid state and an empty collision shape. Both positions must pass the level's
     * m_46805_ check, and the checks stop at the first failure.
     */
    public static boolean isWaterSurface(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos) || !level.m_6425_(pos).m_205070_(FluidTags.f_13131_)) {
            return false;
        }
        BlockPos above = pos.m_7494_();
        return level.m_46805_(above)
                && level.m_6425_(above).m_76178_()
                && level.m_8055_(above).m_60812_(level, above).m_83281_();
    }

    /**
     * Scans the area's top layer (maxY) for water surface blocks, splits them into 4-connected
     * regions, and keeps one region. It then measures the water depth below each of that region's
     * columns and turns size and depth into a quality score and two bonus percents.
     */
    public static FishingWaterProfile analyzeFishingWater(ServerLevel level, WorkAreaSavedData.WorkArea area) {
        if (area == null || area.type() != WorkAreaType.FISHING) {
            return FishingWaterProfile.invalid();
        }

        // The top layer of the area is the only layer searched for surface blocks; deploy and the
        // preview both put the water surface there.
        int surfaceY = area.maxY();
        Set<BlockPos> unvisited = new HashSet<>();
        for (int x = area.minX(); x <= area.maxX(); x++) {
            for (int z = area.minZ(); z <= area.maxZ(); z++) {
                BlockPos candidate = new BlockPos(x, surfaceY, z);
                if (isWaterSurface(level, candidate)) {
                    unvisited.add(candidate.m_7949_());
                }
            }
        }
        // A dry top layer gives the invalid profile straight away, so the code below always works
        // on at least one region.
        if (unvisited.isEmpty()) {
            return FishingWaterProfile.invalid();
        }

        Direction[] horizontal = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
        // Starts empty so the first region found is always taken, then later regions compete with
        // it.
        Set<BlockPos> connected = Set.of();
        boolean selectedValid = false;
        // Flood-fill each water surface region; prefer a region with a full 3 x 3 patch, then the larger one.
        while (!unvisited.isEmpty()) {
            // The start point is whatever the set yields first; which region is found first can
            // only matter for ties, where the earlier region is kept.
            BlockPos seed = unvisited.iterator().next();
            ArrayDeque<BlockPos> queue = new ArrayDeque<>();
            Set<BlockPos> component = new HashSet<>();
            queue.add(seed);
            component.add(seed);
            unvisited.remove(seed);
            while (!queue.isEmpty()) {
                BlockPos current = queue.removeFirst();
                for (Direction direction : horizontal) {
                    BlockPos next = current.m_121945_(direction);
                    // remove both tests membership and marks the block visited, so each surface
                    // block joins exactly one region; neighbours on other layers or outside the
                    // footprint are never in the set.
                    if (next.m_123342_() != surfaceY || !unvisited.remove(next)) {
                        continue;
                    }
                    BlockPos immutable = next.m_7949_();
                    component.add(immutable);
                    queue.addLast(immutable);
                }
            }
            // A region with a 3 x 3 patch beats one without; with equal validity the larger wins,
            // and ties keep the earlier. Example: a 12-block strip without a patch loses to a
            // 9-block square that has one.
            boolean componentValid = hasFullThreeByThreeSurface(component, surfaceY);
            if (connected.isEmpty()
                    || (componentValid && !selectedValid)
                    || (componentValid == selectedValid && component.size() > connected.size())) {
                connected = component;
                selectedValid = componentValid;
            }
        }

        // Bounding-box trackers start at the extreme int values, so the first block sets all four.
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        int maxDepth = 0;
        int totalDepth = 0;
        for (BlockPos surface : connected) {
            minX = Math.min(minX, surface.m_123341_());
            maxX = Math.max(maxX, surface.m_123341_());
            minZ = Math.min(minZ, surface.m_123343_());
            maxZ = Math.max(maxZ, surface.m_123343_());
            int depth = 0;
            // Depth counts unbroken water from the surface down to the area's minY, so it never
            // exceeds the area height (at most 9).
            for (int y = surfaceY; y >= area.minY(); y--) {
                BlockPos water = new BlockPos(surface.m_123341_(), y, surface.m_123343_());
                if (!level.m_46805_(water) || !level.m_6425_(water).m_205070_(FluidTags.f_13131_)) {
                    break;
                }
                depth++;
            }
            maxDepth = Math.max(maxDepth, depth);
            totalDepth += depth;
        }

        // surfaceBlocks is the selected region's size, not the total water on the layer.
        int surfaceBlocks = connected.size();
        int spanX = surfaceBlocks == 0 ? 0 : maxX - minX + 1;
        int spanZ = surfaceBlocks == 0 ? 0 : maxZ - minZ + 1;
        double averageDepth = surfaceBlocks == 0 ? 0.0D : ((double) totalDepth) / surfaceBlocks;
        boolean valid = selectedValid;
        // 81 is the full 9 x 9 footprint and 9 the full depth; each score is capped at 1.
        double surfaceScore = Math.min(1.0D, surfaceBlocks / 81.0D);
        double depthScore = Math.min(1.0D, averageDepth / 9.0D);
        // Surface counts 0.55 and depth 0.45. Example: 27 surface blocks with an average depth of
        // 3 give 0.333 * 0.55 + 0.333 * 0.45 = 0.333; times 25 rounds to 8 percent. A full 81 at
        // depth 9 gives 25.
        double quality = Math.max(0.0D, Math.min(1.0D, surfaceScore * 0.55D + depthScore * 0.45D));
        // Both bonuses use the same formula and are 0 when the selected region has no 3 x 3 patch.
        int speedBonus = valid ? Math.min(25, (int) Math.round(quality * 25.0D)) : 0;
        int luckBonusPercent = valid ? Math.min(25, (int) Math.round(quality * 25.0D)) : 0;
        return new FishingWaterProfile(valid, surfaceBlocks, spanX, spanZ, maxDepth, averageDepth, quality, speedBonus, luckBonusPercent);
    }

    /**
     * Tries each block as the minimum-x, minimum-z corner of a 3 x 3 square and returns true at
     * the first complete one. Fewer than 9 blocks can never form one, so those return early.
     */
    private static boolean hasFullThreeByThreeSurface(Set<BlockPos> connected, int surfaceY) {
        if (connected.size() < 9) {
            return false;
        }
        for (BlockPos origin : connected) {
            boolean full = true;
            // The outer loop stops once a missing cell has been found; the inner break only leaves
            // the current row.
            for (int dx = 0; dx < 3 && full; dx++) {
                for (int dz = 0; dz < 3; dz++) {
                    if (!connected.contains(new BlockPos(origin.m_123341_() + dx, surfaceY, origin.m_123343_() + dz))) {
                        full = false;
                        break;
                    }
                }
            }
            if (full) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works out the marker corner from the stored centre by stepping back along the facing and its
     * clockwise-turned side. Every type uses this corner as its anchor. Example: forward step X
     * +1, right step Z +1, sizeX 9, sizeZ 13, centre (50, 64, 20): x = 50 - 4 = 46, z = 20 - 6 =
     * 14, corner (46, 64, 14).
     */
    public static BlockPos farmCornerBlock(WorkAreaSavedData.WorkArea area) {
        // A facing that fails the axis check is treated as NORTH, the same fallback rotate and
        // resize use, so all three agree on the corner.
        Direction forward = area.facing().m_122434_().m_122479_() ? area.facing() : Direction.NORTH;
        Direction right = forward.m_122427_();
        int forwardSize = forward.m_122434_() == Direction.Axis.X ? area.sizeX() : area.sizeZ();
        int rightSize = right.m_122434_() == Direction.Axis.X ? area.sizeX() : area.sizeZ();
        // directionalCenterOffset is 0 for an axis the direction does not step along, so each
        // coordinate is shifted only by the direction that moves on it.
        int x = area.centerX()
                - directionalCenterOffset(forward.m_122429_(), forwardSize)
                - directionalCenterOffset(right.m_122429_(), rightSize);
        int z = area.centerZ()
                - directionalCenterOffset(forward.m_122431_(), forwardSize)
                - directionalCenterOffset(right.m_122431_(), rightSize);
        return new BlockPos(x, area.baseY(), z);
    }

    /**
     * Rotates the area about its marker corner: the corner stays put, the sizes swap when the axis
     * changes, and the centre is recomputed from the corner using the new forward and right.
     * Example: 9 x 13 facing on the Z axis turned to the X axis becomes 13 x 9 with the same
     * corner. baseY, height, name, seed, assignments and frame carry over unchanged.
     */
    private static WorkAreaSavedData.WorkArea rotateAreaAroundMarker(WorkAreaSavedData.WorkArea area, Direction newFacing) {
        Direction horizontalFacing = newFacing.m_122434_().m_122479_() ? newFacing : Direction.NORTH;
        Direction oldFacing = area.facing().m_122434_().m_122479_() ? area.facing() : Direction.NORTH;
        // The corner is taken from the old geometry before anything changes; this fixed point is
        // what keeps the marker in place.
        BlockPos pivot = farmCornerBlock(area);
        // A half turn keeps the axis, so the sizes stay as they are while the area flips to the
        // other side of the corner.
        boolean quarterTurn = oldFacing.m_122434_() != horizontalFacing.m_122434_();
        int newSizeX = quarterTurn ? area.sizeZ() : area.sizeX();
        int newSizeZ = quarterTurn ? area.sizeX() : area.sizeZ();
        Direction right = horizontalFacing.m_122427_();
        int forwardSize = horizontalFacing.m_122434_() == Direction.Axis.X ? newSizeX : newSizeZ;
        int rightSize = right.m_122434_() == Direction.Axis.X ? newSizeX : newSizeZ;
        // The inverse of farmCornerBlock: offsets are added here rather than subtracted.
        int centerX = pivot.m_123341_()
                + directionalCenterOffset(horizontalFacing.m_122429_(), forwardSize)
                + directionalCenterOffset(right.m_122429_(), rightSize);
        int centerZ = pivot.m_123343_()
                + directionalCenterOffset(horizontalFacing.m_122431_(), forwardSize)
                + directionalCenterOffset(right.m_122431_(), rightSize);
        return new WorkAreaSavedData.WorkArea(
                area.id(),
                area.owner(),
                area.type(),
                area.dimension(),
                centerX,
                area.baseY(),
                centerZ,
                newSizeX,
                newSizeZ,
                area.height(),
                horizontalFacing,
                area.name(),
                area.selectedSeedId(),
                area.allFarmers(),
                area.assignedFarmers(),
                area.hideFrame());
    }

    /**
     * Keeps exactly one farm marker per area at its corner. It does nothing if the corner fails
     * the level's m_46805_ check. It searches 4 blocks around the corner for markers matching
     * owner and id and spawns one if none is found; otherwise it repositions the first and ends
     * the rest.
     */
    private static void ensureFarmMarker(ServerLevel level, WorkAreaSavedData.WorkArea area) {
        if (area.type() != WorkAreaType.FARM) {
            return;
        }
        BlockPos corner = farmCornerBlock(area);
        if (!level.m_46805_(corner)) {
            return;
        }
        // The search radius is 4 here but 8 in removeFarmMarkers; a marker more than 4 blocks off
        // is not found here, so a second one can be spawned.
        AABB search = new AABB(corner).m_82400_(4.0D);
        List<FarmMarkerEntity> existing = level.m_6443_(FarmMarkerEntity.class, search, marker -> marker.matches(area.owner(), area.id()));
        if (existing.isEmpty()) {
            FarmMarkerEntity marker = new FarmMarkerEntity(level, area.owner(), area.id());
            setMarkerPosition(marker, corner, FARM_MARKER_BASE_HEIGHT);
            level.m_7967_(marker);
        } else {
            // Only the first match is kept and moved; every later match gets the same per-marker
            // call removeFarmMarkers makes.
            FarmMarkerEntity marker = existing.get(0);
            setMarkerPosition(marker, corner, FARM_MARKER_BASE_HEIGHT);
            for (int i = 1; i < existing.size(); i++) {
                existing.get(i).m_146870_();
            }
        }
    }

    private static void removeFarmMarkers(ServerLevel level, WorkAreaSavedData.WorkArea area) {
        BlockPos corner = farmCornerBlock(area);
        // Wider radius than the ensure search, so markers that drifted somewhat are still caught
        // on removal.
        AABB search = new AABB(corner).m_82400_(8.0D);
        List<FarmMarkerEntity> markers = level.m_6443_(FarmMarkerEntity.class, search, marker -> marker.matches(area.owner(), area.id()));
        for (FarmMarkerEntity marker : markers) {
            marker.m_146870_();
        }
    }

    /**
     * The animal pen, lumber and generic corner helpers all use the farm corner, so every type
     * shares one anchor rule.
     */
    public static BlockPos animalPenCornerBlock(WorkAreaSavedData.WorkArea area) {
        return farmCornerBlock(area);
    }

    /**
     * Same spawn, reposition and dedupe pattern as ensureFarmMarker, with the animal pen marker
     * type and base height.
     */
    private static void ensureAnimalPenMarker(ServerLevel level, WorkAreaSavedData.WorkArea area) {
        if (area.type() != WorkAreaType.ANIMAL_PEN) {
            return;
        }
        BlockPos corner = animalPenCornerBlock(area);
        if (!level.m_46805_(corner)) {
            return;
        }
        AABB search = new AABB(corner).m_82400_(4.0D);
        List<AnimalPenMarkerEntity> existing = level.m_6443_(AnimalPenMarkerEntity.class, search, marker -> marker.matches(area.owner(), area.id()));
        if (existing.isEmpty()) {
            AnimalPenMarkerEntity marker = new AnimalPenMarkerEntity(level, area.owner(), area.id());
            setMarkerPosition(marker, corner, ANIMAL_PEN_MARKER_BASE_HEIGHT);
            level.m_7967_(marker);
        } else {
            AnimalPenMarkerEntity marker = existing.get(0);
            setMarkerPosition(marker, corner, ANIMAL_PEN_MARKER_BASE_HEIGHT);
            for (int i = 1; i < existing.size(); i++) {
                existing.get(i).m_146870_();
            }
        }
    }

    private static void removeAnimalPenMarkers(ServerLevel level, WorkAreaSavedData.WorkArea area) {
        BlockPos corner = animalPenCornerBlock(area);
        AABB search = new AABB(corner).m_82400_(8.0D);
        List<AnimalPenMarkerEntity> markers = level.m_6443_(AnimalPenMarkerEntity.class, search, marker -> marker.matches(area.owner(), area.id()));
        for (AnimalPenMarkerEntity marker : markers) {
            marker.m_146870_();
        }
    }

    /**
     * Same corner as the farm area.
     */
    public static BlockPos lumberAreaCornerBlock(WorkAreaSavedData.WorkArea area) {
        return farmCornerBlock(area);
    }

    private static void ensureLumberAreaMarker(ServerLevel level, WorkAreaSavedData.WorkArea area) {
        if (area.type() != WorkAreaType.LUMBER) {
            return;
        }
        BlockPos corner = lumberAreaCornerBlock(area);
        if (!level.m_46805_(corner)) {
            return;
        }
        AABB search = new AABB(corner).m_82400_(4.0D);
        List<LumberAreaMarkerEntity> existing = level.m_6443_(LumberAreaMarkerEntity.class, search, marker -> marker.matches(area.owner(), area.id()));
        if (existing.isEmpty()) {
            LumberAreaMarkerEntity marker = new LumberAreaMarkerEntity(level, area.owner(), area.id());
            setMarkerPosition(marker, corner, LUMBER_MARKER_BASE_HEIGHT);
            level.m_7967_(marker);
        } else {
            LumberAreaMarkerEntity marker = existing.get(0);
            setMarkerPosition(marker, corner, LUMBER_MARKER_BASE_HEIGHT);
            for (int i = 1; i < existing.size(); i++) {
                existing.get(i).m_146870_();
            }
        }
    }

    private static void removeLumberAreaMarkers(ServerLevel level, WorkAreaSavedData.WorkArea area) {
        BlockPos corner = lumberAreaCornerBlock(area);
        AABB search = new AABB(corner).m_82400_(8.0D);
        List<LumberAreaMarkerEntity> markers = level.m_6443_(LumberAreaMarkerEntity.class, search, marker -> marker.matches(area.owner(), area.id()));
        for (LumberAreaMarkerEntity marker : markers) {
            marker.m_146870_();
        }
    }

    /**
     * Uses the farm corner's x and z but the area's top layer (maxY), where the water surface
     * lies.
     */
    public static BlockPos fishingAreaMarkerBlock(WorkAreaSavedData.WorkArea area) {
        BlockPos corner = farmCornerBlock(area);
        return new BlockPos(corner.m_123341_(), area.maxY(), corner.m_123343_());
    }

    /**
     * Same pattern as ensureFarmMarker, but searches 6 blocks around the surface-level marker
     * block.
     */
    private static void ensureFishingAreaMarker(ServerLevel level, WorkAreaSavedData.WorkArea area) {
        if (area.type() != WorkAreaType.FISHING) {
            return;
        }
        BlockPos markerBlock = fishingAreaMarkerBlock(area);
        if (!level.m_46805_(markerBlock)) {
            return;
        }
        // Radius 6 for the ensure search versus 10 for removal.
        AABB search = new AABB(markerBlock).m_82400_(6.0D);
        List<FishingAreaMarkerEntity> existing = level.m_6443_(FishingAreaMarkerEntity.class, search, markerEntity -> markerEntity.matches(area.owner(), area.id()));
        if (existing.isEmpty()) {
            FishingAreaMarkerEntity markerEntity = new FishingAreaMarkerEntity(level, area.owner(), area.id());
            setMarkerPosition(markerEntity, markerBlock, FISHING_MARKER_BASE_HEIGHT);
            level.m_7967_(markerEntity);
        } else {
            FishingAreaMarkerEntity markerEntity = existing.get(0);
            setMarkerPosition(markerEntity, markerBlock, FISHING_MARKER_BASE_HEIGHT);
            for (int i = 1; i < existing.size(); i++) {
                existing.get(i).m_146870_();
            }
        }
    }

    /**
     * Removes every matching fishing marker within 10 blocks of the marker block.
     */
    private static void removeFishingAreaMarkers(ServerLevel level, WorkAreaSavedData.WorkArea area) {
        BlockPos markerBlock = fishingAreaMarkerBlock(area);
        AABB search = new AABB(markerBlock).m_82400_(10.0D);
        List<FishingAreaMarkerEntity> markers = level.m_6443_(FishingAreaMarkerEntity.class, search, markerEntity -> markerEntity.matches(area.owner(), area.id()));
        for (FishingAreaMarkerEntity markerEntity : markers) {
            markerEntity.m_146870_();
        }
    }

    /**
     * Same corner as the farm area.
     */
    public static BlockPos genericWorkAreaCornerBlock(WorkAreaSavedData.WorkArea area) {
        return farmCornerBlock(area);
    }

    /**
     * Covers the five generic types; any other type returns before touching the world.
     */
    private static void ensureGenericWorkAreaMarker(ServerLevel level, WorkAreaSavedData.WorkArea area) {
        if (area.type() != WorkAreaType.STORAGE
                && area.type() != WorkAreaType.KITCHEN
                && area.type() != WorkAreaType.HOME
                && area.type() != WorkAreaType.MINING
                && area.type() != WorkAreaType.UPKEEP) {
            return;
        }
        BlockPos corner = genericWorkAreaCornerBlock(area);
        if (!level.m_46805_(corner)) {
            return;
        }
        AABB search = new AABB(corner).m_82400_(6.0D);
        List<GenericWorkAreaMarkerEntity> existing = level.m_6443_(GenericWorkAreaMarkerEntity.class, search, marker -> marker.matches(area.owner(), area.id()));
        if (existing.isEmpty()) {
            // The area type is passed into the marker itself, so one marker class serves all five
            // generic types.
            GenericWorkAreaMarkerEntity marker = new GenericWorkAreaMarkerEntity(level, area.owner(), area.id(), area.type());
            setMarkerPosition(marker, corner, GENERIC_MARKER_BASE_HEIGHT);
            level.m_7967_(marker);
        } else {
            GenericWorkAreaMarkerEntity marker = existing.get(0);
            setMarkerPosition(marker, corner, GENERIC_MARKER_BASE_HEIGHT);
            for (int i = 1; i < existing.size(); i++) {
                existing.get(i).m_146870_();
            }
        }
    }

    /**
     * Radius 10 for removal versus 6 for the ensure search.
     */
    private static void removeGenericWorkAreaMarkers(ServerLevel level, WorkAreaSavedData.WorkArea area) {
        BlockPos corner = genericWorkAreaCornerBlock(area);
        AABB search = new AABB(corner).m_82400_(10.0D);
        List<GenericWorkAreaMarkerEntity> markers = level.m_6443_(GenericWorkAreaMarkerEntity.class, search, marker -> marker.matches(area.owner(), area.id()));
        for (GenericWorkAreaMarkerEntity marker : markers) {
            marker.m_146870_();
        }
    }

    /**
     * Adds up stack counts of the item over every inventory slot; returns 0 when the player has
     * none.
     */
    private static int countPlayerItem(ServerPlayer player, Item item) {
        int count = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Builds the label and value rows shown for each area in the snapshot. Every area gets a size
     * row, and all but STORAGE and UPKEEP get a worker row. Type-specific rows follow; HOME and
     * KITCHEN add none. The per-type configs read here are created if missing.
     */
    private static List<WorkAreaDataPacket.DetailEntry> buildAreaDetails(ServerPlayer player, WorkAreaSavedData.WorkArea area) {
        List<WorkAreaDataPacket.DetailEntry> details = new ArrayList<>();
        // Fishing height is shown with a leading minus to mark that it reaches down from the
        // surface: "9 x 9 x -9".
        String verticalSize = area.type() == WorkAreaType.FISHING
                ? "-" + area.height()
                : Integer.toString(area.height());
        details.add(new WorkAreaDataPacket.DetailEntry("Work Area", area.sizeX() + " x " + area.sizeZ() + " x " + verticalSize));
        // STORAGE and UPKEEP take no assigned workers, so they get no worker row.
        if (area.type() != WorkAreaType.STORAGE && area.type() != WorkAreaType.UPKEEP) {
            details.add(new WorkAreaDataPacket.DetailEntry("Worker assigned", workerAssignmentSummary(player, area)));
        }
        switch (area.type()) {
            case FARM -> {
                FarmCropType crop = FarmCropType.fromSeedId(area.selectedSeedId());
                // A crop display name ending in " Seeds" loses that suffix; an unknown or empty
                // selection shows "Not selected".
                String cropName = crop == null ? "Not selected" : crop.displayName().replace(" Seeds", "");
                details.add(new WorkAreaDataPacket.DetailEntry("Crop type", cropName));
            }
            case ANIMAL_PEN -> {
                AnimalPenConfigSavedData.Config config = AnimalPenConfigSavedData.get(player.m_20194_()).getOrCreate(player.m_20148_(), area.id());
                AnimalPenAnimalType animal = AnimalPenAnimalType.byId(config.selectedAnimalId());
                details.add(new WorkAreaDataPacket.DetailEntry("Max Animal", Integer.toString(AnimalPenConfigSavedData.effectiveMaxAnimals(config))));
                details.add(new WorkAreaDataPacket.DetailEntry("Product", animalProductSummary(animal, config)));
            }
            case LUMBER -> {
                LumberSaplingType sapling = LumberSaplingType.fromSaplingId(area.selectedSeedId());
                // " Sapling" is removed from the name and " Wood" appended.
                String treeName = sapling == null ? "Not selected" : sapling.displayName().replace(" Sapling", "") + " Wood";
                details.add(new WorkAreaDataPacket.DetailEntry("Trees", treeName));
            }
            case FISHING -> {
                // The water is analysed again on every snapshot, so the bonuses follow changes to
                // the world.
                FishingWaterProfile profile = analyzeFishingWater(player.m_284548_(), area);
                int luckPercent = profile.valid() ? profile.luckBonusPercent() : 0;
                int lurePercent = profile.valid() ? profile.speedBonusPercent() : 0;
                details.add(new WorkAreaDataPacket.DetailEntry("Luck Bonus", luckPercent + "%"));
                details.add(new WorkAreaDataPacket.DetailEntry("Lure Bonus", lurePercent + "%"));
            }
            case UPKEEP -> {
                UpkeepAreaConfigSavedData.Config config = UpkeepAreaConfigSavedData.get(player.m_20194_())
                        .getOrCreate(player.m_20148_(), area.id());
                // Only counts are shown, not which ranks or groups.
                details.add(new WorkAreaDataPacket.DetailEntry("Granted Ranks", Integer.toString(config.allowedRanks().size())));
                details.add(new WorkAreaDataPacket.DetailEntry("Granted Groups", Integer.toString(config.allowedGroups().size())));
                details.add(new WorkAreaDataPacket.DetailEntry("Supplies", "Food / Armor / Weapons"));
            }
            case MINING -> {
                MiningAreaConfigSavedData.Config config = MiningAreaConfigSavedData.get(player.m_20194_()).getOrCreate(player.m_20148_(), area.id());
                details.add(new WorkAreaDataPacket.DetailEntry("Mine Ores", config.mineOres() ? "Yes" : "No"));
                // With fill floor on, the value is the floor block's display name; otherwise
                // "Off".
                details.add(new WorkAreaDataPacket.DetailEntry("Fill Floor", config.fillFloor() ? MiningFloorBlockType.byId(config.floorBlockId()).displayName() : "Off"));
                details.add(new WorkAreaDataPacket.DetailEntry("Preserve Area", config.preserveArea() ? "Yes" : "No"));
            }
            default -> {
            }
        }
        return List.copyOf(details);
    }

    /**
     * The product text depends on both the animal and the product toggle; animals without a case
     * always show "Not available".
     */
    private static String animalProductSummary(AnimalPenAnimalType animal, AnimalPenConfigSavedData.Config config) {
        return switch (animal) {
            case COW, GOAT -> config.product() ? "Milk" : "Not available";
            case SHEEP -> config.product() ? "Wool" : "Not available";
            case CHICKEN -> config.product() ? "Eggs" : "Not available";
            default -> "Not available";
        };
    }

    /**
     * Sums up who is assigned. It returns "All" when all workers are on, "None" when the set is
     * empty or no assigned id resolves. Otherwise it returns up to four sorted names and a "+N
     * more" suffix.
     */
    private static String workerAssignmentSummary(ServerPlayer player, WorkAreaSavedData.WorkArea area) {
        if (area.allFarmers()) {
            return "All";
        }
        if (area.assignedFarmers().isEmpty()) {
            return "None";
        }

        // HOME and UPKEEP map to null, which accepts any profession below.
        RecruitProfession workerProfession = switch (area.type()) {
            case FARM -> RecruitProfession.FARMER;
            case ANIMAL_PEN -> RecruitProfession.ANIMAL_FARMER;
            case LUMBER -> RecruitProfession.LUMBERJACK;
            case FISHING -> RecruitProfession.FISHERMAN;
            case MINING -> RecruitProfession.MINER;
            case KITCHEN -> RecruitProfession.COOK;
            case STORAGE -> RecruitProfession.COURIER;
            case UPKEEP, HOME -> null;
        };

        List<String> names = new ArrayList<>();
        for (UUID workerId : area.assignedFarmers()) {
            Entity entity = player.m_284548_().m_8791_(workerId);
            // Only loaded, m_6084_-passing, owned recruits of the expected profession are named,
            // so assigned ids that do not resolve are left out and the result can be "None" with a
            // non-empty set.
            if (entity instanceof RecruitEntity recruit
                    && recruit.m_6084_()
                    && recruit.isOwnedBy(player)
                    && (workerProfession == null || recruit.getRecruitProfession() == workerProfession)) {
                String name = ChatFormatting.m_126649_(recruit.m_5446_().getString());
                if (name == null || name.isBlank() || name.equals("Recruit")) {
                    name = workerProfession == null ? "Worker" : workerProfession.displayName();
                }
                names.add(name);
            }
        }
        // Sorted case-insensitively so the first four shown do not depend on set order.
        names.sort(String.CASE_INSENSITIVE_ORDER);

        if (names.isEmpty()) {
            return "None";
        }
        if (names.size() <= 4) {
            return String.join(", ", names);
        }
        // Example: six names give "A, B, C, D +2 more".
        return String.join(", ", names.subList(0, 4)) + " +" + (names.size() - 4) + " more";
    }

    /**
     * Centres the marker on the corner block horizontally and raises it by the type's base height
     * plus the shared icon offset.
     */
    private static void setMarkerPosition(Entity marker, BlockPos corner, double baseHeight) {
        marker.m_6034_(corner.m_123341_() + 0.5D, corner.m_123342_() + baseHeight + WORK_AREA_ICON_VERTICAL_OFFSET, corner.m_123343_() + 0.5D);
    }

    /**
     * Loaded, owned FARMER recruits only.
     */
    private static Set<UUID> loadedOwnedFarmerIds(ServerPlayer player) {
        return loadedOwnedWorkerIds(player, RecruitProfession.FARMER);
    }

    /**
     * Collects UUIDs of owned recruits with exactly this profession that pass m_6084_, from the
     * entities m_8583_ lists on the player's level.
     */
    private static Set<UUID> loadedOwnedWorkerIds(ServerPlayer player, RecruitProfession profession) {
        Set<UUID> workerIds = new HashSet<>();
        for (Entity entity : player.m_284548_().m_8583_()) {
            if (entity instanceof RecruitEntity recruit
                    && recruit.m_6084_()
                    && recruit.isOwnedBy(player)
                    && recruit.getRecruitProfession() == profession) {
                workerIds.add(recruit.m_20148_());
            }
        }
        return workerIds;
    }

    /**
     * FARMER form of isOwnedLoadedWorker.
     */
    private static boolean isOwnedLoadedFarmer(ServerPlayer player, UUID farmerId) {
        return isOwnedLoadedWorker(player, farmerId, RecruitProfession.FARMER);
    }

    /**
     * Checks ownership and profession of the entity found for workerId but not m_6084_, unlike the
     * scans used for the manager lists.
     */
    private static boolean isOwnedLoadedWorker(ServerPlayer player, UUID workerId, RecruitProfession profession) {
        Entity entity = player.m_284548_().m_8791_(workerId);
        return entity instanceof RecruitEntity recruit
                && recruit.isOwnedBy(player)
                && recruit.getRecruitProfession() == profession;
    }

    /**
     * Shifts the area one block by the direction's x and z steps. A direction whose axis fails the
     * check returns the same reference, which callers read as no change.
     */
    private static WorkAreaSavedData.WorkArea move(WorkAreaSavedData.WorkArea area, Direction direction) {
        if (!direction.m_122434_().m_122479_()) {
            return area;
        }
        return area.moved(direction.m_122429_(), direction.m_122431_());
    }

    /**
     * Clamps the requested sizes and applies them. Non-expandable types, and requests that clamp
     * back to the current size, return the same reference so callers see no change. ANIMAL_PEN,
     * LUMBER, STORAGE, KITCHEN, HOME and MINING keep their marker corner in place; other types go
     * through area.resized.
     */
    private static WorkAreaSavedData.WorkArea resize(WorkAreaSavedData.WorkArea area, int sizeX, int sizeZ) {
        if (!area.type().expandable()) {
            return area;
        }
        // Mining sides clamp to 3..32; other types use clampHorizontal, which clamps to 9..18 but
        // leaves larger existing areas room to shrink.
        int clampedX = area.type() == WorkAreaType.MINING ? clampMiningHorizontal(sizeX) : clampHorizontal(area.sizeX(), sizeX);
        int clampedZ = area.type() == WorkAreaType.MINING ? clampMiningHorizontal(sizeZ) : clampHorizontal(area.sizeZ(), sizeZ);
        // Returning the same reference here is what makes a resize at a limit a no-op.
        if (clampedX == area.sizeX() && clampedZ == area.sizeZ()) {
            return area;
        }
        if (area.type() == WorkAreaType.ANIMAL_PEN) {
            return resizeAroundMarker(area, clampedX, clampedZ);
        }
        if (area.type() == WorkAreaType.LUMBER) {
            return resizeAroundMarker(area, clampedX, clampedZ);
        }
        if (area.type() == WorkAreaType.STORAGE
                || area.type() == WorkAreaType.KITCHEN
                || area.type() == WorkAreaType.HOME
                || area.type() == WorkAreaType.MINING) {
            return resizeAroundMarker(area, clampedX, clampedZ);
        }
        // Types outside the corner-anchored list resize through the record's own resized method.
        return area.resized(clampedX, clampedZ);
    }

    /**
     * The animal pen resizes exactly like the other directional types.
     */
    private static WorkAreaSavedData.WorkArea resizeAnimalPen(WorkAreaSavedData.WorkArea area, int lengthDelta, int widthDelta) {
        return resizeDirectionalFromMarker(area, lengthDelta, widthDelta);
    }

    /**
     * Turns length and width deltas into x and z: length follows the facing's axis and width the
     * other. Example: facing on the Z axis with sizeX 9 and sizeZ 11, a length delta of +2 asks
     * for sizeZ 13.
     */
    private static WorkAreaSavedData.WorkArea resizeDirectionalFromMarker(WorkAreaSavedData.WorkArea area, int lengthDelta, int widthDelta) {
        Direction forward = area.facing().m_122434_().m_122479_() ? area.facing() : Direction.NORTH;
        int newSizeX = area.sizeX();
        int newSizeZ = area.sizeZ();
        // A facing that fails the axis check counts as NORTH, so length then runs along z.
        if (forward.m_122434_() == Direction.Axis.X) {
            newSizeX += lengthDelta;
            newSizeZ += widthDelta;
        } else {
            newSizeZ += lengthDelta;
            newSizeX += widthDelta;
        }
        return resize(area, newSizeX, newSizeZ);
    }

    /**
     * Applies new sizes while keeping the marker corner fixed: it takes the corner from the
     * current geometry and recomputes the centre with the same offsets rotateAreaAroundMarker
     * uses.
     */
    private static WorkAreaSavedData.WorkArea resizeAroundMarker(WorkAreaSavedData.WorkArea area, int newSizeX, int newSizeZ) {
        BlockPos markerCorner = farmCornerBlock(area);
        Direction forward = area.facing().m_122434_().m_122479_() ? area.facing() : Direction.NORTH;
        Direction right = forward.m_122427_();
        int forwardSize = forward.m_122434_() == Direction.Axis.X ? newSizeX : newSizeZ;
        int rightSize = right.m_122434_() == Direction.Axis.X ? newSizeX : newSizeZ;
        int centerX = markerCorner.m_123341_()
                + directionalCenterOffset(forward.m_122429_(), forwardSize)
                + directionalCenterOffset(right.m_122429_(), rightSize);
        int centerZ = markerCorner.m_123343_()
                + directionalCenterOffset(forward.m_122431_(), forwardSize)
                + directionalCenterOffset(right.m_122431_(), rightSize);
        // The facing is stored in normalised form, so a facing that failed the axis check becomes
        // NORTH after any resize.
        return new WorkAreaSavedData.WorkArea(
                area.id(),
                area.owner(),
                area.type(),
                area.dimension(),
                centerX,
                area.baseY(),
                centerZ,
                newSizeX,
                newSizeZ,
                area.height(),
                forward,
                area.name(),
                area.selectedSeedId(),
                area.allFarmers(),
                area.assignedFarmers(),
                area.hideFrame());
    }

    /**
     * Invalid animal pen packet: the leading false marks it, and the other values are placeholders
     * (10 animals, 9 x 9 x 9, everything off).
     */
    private static AnimalPenManagementDataPacket emptyAnimalPenPacket(int areaId) {
        return new AnimalPenManagementDataPacket(
                false,
                areaId,
                "",
                "",
                10,
                false,
                false,
                false,
                false,
                9,
                9,
                9,
                false,
                List.of(),
                List.of());
    }

    /**
     * Invalid lumber packet; the placeholders show replant on and a 9 x 9 x 9 size.
     */
    private static LumberAreaManagementDataPacket emptyLumberAreaPacket(int areaId) {
        return new LumberAreaManagementDataPacket(
                false,
                areaId,
                "",
                "",
                false,
                9,
                9,
                9,
                false,
                true,
                false,
                false,
                List.of(),
                List.of());
    }

    /**
     * Invalid fishing packet; every water figure is 0 and the size placeholder is 9 x 9 x 9.
     */
    private static FishingAreaManagementDataPacket emptyFishingAreaPacket(int areaId) {
        return new FishingAreaManagementDataPacket(
                false,
                areaId,
                "",
                false,
                9,
                9,
                9,
                false,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                false,
                List.of());
    }

    /**
     * Distance from the corner to the centre along one direction. A positive step gives size / 2,
     * a negative step gives -((size - 1) / 2), and no step gives 0. Examples: size 9 gives +4 or
     * -4; size 10 gives +5 or -4; size 1 gives 0 either way.
     */
    private static int directionalCenterOffset(int step, int size) {
        if (step > 0) {
            return size / 2;
        }
        if (step < 0) {
            return -((size - 1) / 2);
        }
        return 0;
    }

    /**
     * Clamps a side to 9..18. A side already over 18 may only shrink, and not below 18.
     */
    private static int clampHorizontal(int currentSize, int requestedSize) {
        int minimum = 9;
        int maximum = 18;
        // Example for an oversized side of 24: a request of 26 keeps 24, 22 gives 22, and 16 gives
        // 18.
        if (currentSize > maximum) {
            return requestedSize >= currentSize ? currentSize : Math.max(maximum, requestedSize);
        }
        // Normal case: 17 + 2 = 19 becomes 18, and 9 - 2 = 7 becomes 9.
        return Math.max(minimum, Math.min(maximum, requestedSize));
    }

    /**
     * Mining sides stay within 3..32.
     */
    private static int clampMiningHorizontal(int requestedSize) {
        return Math.max(3, Math.min(32, requestedSize));
    }

    /**
     * Size along the facing's axis, with NORTH as the fallback facing; this is the stair step
     * count.
     */
    private static int miningDirectionalLength(WorkAreaSavedData.WorkArea area) {
        Direction forward = area.facing().m_122434_().m_122479_() ? area.facing() : Direction.NORTH;
        return forward.m_122434_() == Direction.Axis.X ? area.sizeX() : area.sizeZ();
    }

    /**
     * Clamps the mining height to 3..8 and returns the same reference when the height would not
     * change, so no save or marker work follows.
     */
    private static WorkAreaSavedData.WorkArea resizeMiningHeight(WorkAreaSavedData.WorkArea area, int requestedHeight) {
        if (area.type() != WorkAreaType.MINING) {
            return area;
        }
        int height = Math.max(3, Math.min(8, requestedHeight));
        if (height == area.height()) {
            return area;
        }
        return area.resized(area.sizeX(), area.sizeZ(), height);
    }

    /**
     * A mining area with stairs on is judged by its stair span; every other area by its own minY
     * and maxY against the level's limits.
     */
    private static boolean withinBuildHeight(ServerPlayer player, WorkAreaSavedData.WorkArea area) {
        if (area.type() == WorkAreaType.MINING) {
            MiningAreaConfigSavedData.Config config = MiningAreaConfigSavedData.get(player.m_20194_())
                    .getOrCreate(player.m_20148_(), area.id());
            if (config.stairs()) {
                return withinMiningStairBuildHeight(player, area, config);
            }
        }
        // The upper limit is exclusive: maxY must be below the value m_151558_ returns.
        return area.minY() >= player.m_9236_().m_141937_()
                && area.maxY() < player.m_9236_().m_151558_();
    }

    /**
     * Computes the vertical span the stairs would need and checks it against the level's limits.
     * The span depends on baseY, the length along the facing and the stair direction, not on the
     * area's height.
     */
    private static boolean withinMiningStairBuildHeight(ServerPlayer player,
                                                        WorkAreaSavedData.WorkArea area,
                                                        MiningAreaConfigSavedData.Config config) {
        // One step per block of length, at least 1.
        int steps = Math.max(1, miningDirectionalLength(area));
        int entranceY = area.baseY() + 1;
        // Downward stairs reach steps + 1 below the entrance and 2 above it. Example: baseY 10 and
        // length 8 give entrance 11, minY 11 - 8 - 1 = 2 and maxY 13.
        int minY = config.stairsDown() ? entranceY - steps - 1 : area.baseY();
        // Upward stairs start at baseY and rise steps + 3 above the entrance: baseY 10 with length
        // 8 gives maxY 11 + 8 + 3 = 22.
        int maxY = config.stairsDown() ? entranceY + 2 : entranceY + steps + 3;
        return minY >= player.m_9236_().m_141937_()
                && maxY < player.m_9236_().m_151558_();
    }
}
