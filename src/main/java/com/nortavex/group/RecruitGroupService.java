/*
 * Server-side handling of a player's recruit groups and the commands issued to them. sendSnapshot
 * counts the player's loaded recruits per saved group and sends the totals and a per-recruit list
 * to that player's client. The public apply methods first check the group selection and gather the
 * selected recruits, usually widened to their command hierarchy. They then release commanders from
 * autonomous control and change orders, stances, tactical commands, mounts, weapon modes or
 * formation slots. Command-group ids live both on RecruitGroupSavedData and on each recruit, and
 * the dead-commander reconciliation and ensureCommanderGroup keep the two in line.
 */
package com.nortavex.group;

import com.mojang.logging.LogUtils;
import com.nortavex.compat.SmallShipsCompat;
import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitCombatStance;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitFormation;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.entity.RecruitTacticalCommand;
import com.nortavex.entity.ai.RecruitSmartCommandAI;
import com.nortavex.faction.FactionService;
import com.nortavex.network.GroupManagementDataPacket;
import com.nortavex.network.ModNetwork;
import com.nortavex.sound.RecruitOrderVoiceService;
import com.nortavex.util.RecruitMountSafety;
import com.nortavex.util.RecruitOrderUtil;
import com.nortavex.util.RecruitPathingUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;

public final class RecruitGroupService {
    public static final int VFH_PROTECTED_PATCH_REVISION = 91;
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Radius in blocks of the box used for selecting recruits to command and for the recruit rows
     * in the snapshot; a recruit counts as "active" when its squared distance is at most this
     * value squared (4096).
     */
    public static final double MANAGEMENT_RANGE = 64.0D;
    /**
     * Wider radius used for the per-group totals, for checking that a group has members, and for
     * finding recruits armed for Focus Target.
     */
    public static final double SNAPSHOT_TOTAL_RANGE = 512.0D;

    /**
     * Holds static methods only and is never instantiated.
     */
    private RecruitGroupService() {}

    /**
     * Same as the two-argument form with the 64-block management radius.
     */
    public static List<RecruitEntity> findOwnedLoadedRecruits(ServerPlayer player) {
        return findOwnedLoadedRecruits(player, MANAGEMENT_RANGE);
    }

    /**
     * Returns a new mutable list of the player's recruits inside the query box, nearest first;
     * callers such as assignFormationSlots rely on being able to sort or extend it.
     */
    private static List<RecruitEntity> findOwnedLoadedRecruits(ServerPlayer player, double range) {
        // The box is built from the player's box with the given range on two axes and a fixed 64
        // on the third, so the vertical reach stays the same for both 64 and 512 horizontal
        // ranges.
        AABB area = player.m_20191_().m_82377_(range, 64.0D, range);
        List<RecruitEntity> recruits = new ArrayList<>(player.m_9236_().m_6443_(RecruitEntity.class, area,
                recruit -> recruit.m_6084_() && recruit.isOwnedBy(player)));
        // Sorting by squared distance gives the same order as sorting by distance and avoids a
        // square root per recruit.
        recruits.sort(Comparator.comparingDouble(recruit -> player.m_20280_(recruit)));
        return recruits;
    }

    /**
     * The snapshot sent to the client has one GroupEntry for Unassigned (id 0) followed by one per
     * saved group of this player, plus one RecruitEntry per recruit in management range. A recruit
     * in snapshot range whose group id is neither 0 nor a saved group of this player is not
     * counted in any entry.
     */
    public static void sendSnapshot(ServerPlayer player) {
        RecruitGroupSavedData data = RecruitGroupSavedData.get(player.m_20194_());
        // Group counts use the wider snapshot radius; the recruit list uses the management radius.
        // Both are reconciled first so subordinates of a dead commander are counted as Unassigned.
        List<RecruitEntity> managementLoaded = findOwnedLoadedRecruits(player);
        // Both lists come from separate queries, so a recruit within 64 blocks appears in both.
        List<RecruitEntity> snapshotLoaded = findOwnedLoadedRecruits(player, SNAPSHOT_TOTAL_RANGE);
        reconcileDeadCommanderAssignments(managementLoaded);
        // The second pass mostly finds recruits already cleared by the first, because clearing
        // drops their commander UUID and the loop skips them.
        reconcileDeadCommanderAssignments(snapshotLoaded);
        // Immutable copies are taken after reconciliation so the counts and rows reflect the
        // cleared group ids.
        List<RecruitEntity> recruits = List.copyOf(managementLoaded);
        List<RecruitEntity> snapshotRecruits = List.copyOf(snapshotLoaded);

        List<GroupManagementDataPacket.GroupEntry> groups = new ArrayList<>();
        int unassignedWorkerActive = 0;
        int unassignedWorkerTotal = 0;
        int unassignedCombatActive = 0;
        int unassignedCombatTotal = 0;
        // Example: with three unassigned combat recruits at 10, 70 and 300 blocks,
        // unassignedCombatTotal is 3 and unassignedCombatActive is 1, because only the first is
        // within 64 blocks.
        for (RecruitEntity recruit : snapshotRecruits) {
            if (recruit.getRecruitGroupId() != 0) {
                continue;
            }
            boolean combat = recruit.getRecruitProfession().isCombat();
            boolean active = player.m_20280_(recruit) <= MANAGEMENT_RANGE * MANAGEMENT_RANGE;
            if (combat) {
                unassignedCombatTotal++;
                if (active) {
                    unassignedCombatActive++;
                }
            } else {
                unassignedWorkerTotal++;
                if (active) {
                    unassignedWorkerActive++;
                }
            }
        }
        // The Unassigned entry uses id 0, the GENERIC icon ordinal and a fixed panel value of 2,
        // since it has no saved group to read these from.
        groups.add(new GroupManagementDataPacket.GroupEntry(0,
                "Unassigned", RecruitGroupIcon.GENERIC.ordinal(), 2,
                unassignedWorkerActive, unassignedWorkerTotal, unassignedCombatActive, unassignedCombatTotal));

        // Each saved group is matched against the snapshot list by id, so the loop runs once per
        // group over every loaded recruit.
        for (RecruitGroupSavedData.RecruitGroup group : data.getGroups(player.m_20148_())) {
            int workerActive = 0;
            int workerTotal = 0;
            int combatActive = 0;
            int combatTotal = 0;
            for (RecruitEntity recruit : snapshotRecruits) {
                if (recruit.getRecruitGroupId() != group.id()) {
                    continue;
                }
                boolean combat = recruit.getRecruitProfession().isCombat();
                boolean active = player.m_20280_(recruit) <= MANAGEMENT_RANGE * MANAGEMENT_RANGE;
                if (combat) {
                    combatTotal++;
                    if (active) {
                        combatActive++;
                    }
                } else {
                    workerTotal++;
                    if (active) {
                        workerActive++;
                    }
                }
            }
            groups.add(new GroupManagementDataPacket.GroupEntry(group.id(), group.name(), group.icon().ordinal(),
                    group.panel().ordinal(), workerActive, workerTotal, combatActive, combatTotal));
        }

        // Rows carry enum ordinals rather than names, so the client must decode them with the same
        // enum order.
        List<GroupManagementDataPacket.RecruitEntry> recruitEntries = new ArrayList<>();
        for (RecruitEntity recruit : recruits) {
            recruitEntries.add(new GroupManagementDataPacket.RecruitEntry(recruit.m_19879_(),
                    recruit.getRecruitProfession().ordinal(), recruit.getRecruitGroupId(),
                    recruit.getRecruitOrder().ordinal(), recruit.getTacticalCommand().ordinal(),
                    recruit.getFormation().ordinal(), (int) Math.round(Math.sqrt(player.m_20280_(recruit))),
                    recruit.isHoldFire(), recruit.isVolleyFire(), recruit.isShieldWallStance(),
                    hasUsableRangedWeapon(recruit), recruit.getRecruitCombatClass().allowsShield() && hasUsableShield(recruit),
                    recruit.isMeleeOnlyStrategy(), recruit.isArrowsOnlyStrategy()));
        }

        // The packet goes only to this player through the PLAYER distributor.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new GroupManagementDataPacket(groups, recruitEntries));
    }

    /**
     * Clears assignments to commanders that are dead or not loaded, moves those subordinates to
     * Unassigned and, once per commander, deletes the stale system-managed command group.
     */
    private static void reconcileDeadCommanderAssignments(List<RecruitEntity> recruits) {
        // Null or empty lists return at once, so callers can pass query results without checking
        // them.
        if (recruits == null || recruits.isEmpty()) {
            return;
        }
        // Commander UUIDs already handled, so the saved-data lookup, deletion and log happen once
        // per commander even when many subordinates point at it.
        Set<UUID> checked = new HashSet<>();
        for (RecruitEntity recruit : recruits) {
            UUID commanderId = recruit.getAssignedCommanderUuid();
            if (commanderId == null) {
                continue;
            }
            RecruitEntity commander = recruit.getAssignedCommanderEntity();
            // A commander that can be resolved and passes the liveness check keeps its
            // subordinates; a null result covers a commander that is not loaded.
            if (commander != null && commander.m_6084_()) {
                continue;
            }

            // The group id and owner are read before the assignment is cleared, because clearing
            // and the reset to 0 below would otherwise lose them.
            int staleCommandGroupId = recruit.getRecruitGroupId();
            UUID ownerId = recruit.getOwnerUUID();
            // Every stale subordinate is cleared and moved to group 0, including later
            // subordinates of a commander that is already in the checked set.
            recruit.clearCommanderAssignment(commanderId);
            recruit.setRecruitGroupId(0);

            // Set.add returns true only on the first sighting of this commander, so the group id
            // of the first subordinate met is the one considered for deletion.
            if (checked.add(commanderId)) {
                boolean deletedGroup = false;
                // Deletion needs a known owner, a positive group id and a server level to reach
                // the saved data.
                if (ownerId != null && staleCommandGroupId > 0
                        && recruit.m_9236_() instanceof ServerLevel level) {
                    RecruitGroupSavedData data = RecruitGroupSavedData.get(level.m_7654_());
                    // Only system-managed groups are deleted; a player-made group that the
                    // subordinate happened to be in is left in place.
                    if (data.isSystemManagedGroup(ownerId, staleCommandGroupId)) {
                        deletedGroup = data.deleteGroup(ownerId, staleCommandGroupId);
                    }
                }
                LOGGER.debug("[RecruitGroup][COMMANDER-DEAD-RESTORE] commander={} staleCommandGroup={} "
                        + "deletedGroup={} | stale loaded subordinates moved to Unassigned",
                        commanderId, staleCommandGroupId, deletedGroup);
            }
        }
    }

    /**
     * Creates or refreshes the persistent command group of a command-rank recruit and returns its id,
     * or 0 when no group can be used.
     */
    public static int ensureCommanderGroup(RecruitEntity commander) {
        // Returns 0 right away when the commander is null, fails the liveness check, or its combat
        // class is not command rank.
        if (commander == null || !commander.m_6084_() || !commander.getRecruitCombatClass().isCommandRank()) {
            return 0;
        }
        if (!(commander.m_9236_() instanceof ServerLevel level)) {
            return 0;
        }
        UUID owner = commander.getOwnerUUID();
        if (owner == null) {
            return 0;
        }
        RecruitGroupSavedData data = RecruitGroupSavedData.get(level.m_7654_());
        // The group is named after the commander's displayed name, falling back to the combat
        // class display name when that text is null or blank.
        String name = commander.m_7755_().getString();
        if (name == null || name.isBlank()) {
            name = commander.getRecruitCombatClass().displayName();
        }
        int groupId = commander.getCommandGroupId();
        boolean createdGroup = false;
        // A stored id of 0 or less, or one that no longer exists in saved data, leads to a new
        // command group; if creation returns null the method gives up and returns 0 without
        // touching the commander.
        if (groupId <= 0 || !data.groupExists(owner, groupId)) {
            RecruitGroupSavedData.RecruitGroup created = data.createCommandGroup(owner, name);
            if (created == null) {
                return 0;
            }
            groupId = created.id();
            commander.setCommandGroupId(groupId);
            createdGroup = true;
        } else {
            // An existing group is refreshed every call, so a renamed commander renames its group
            // and the icon is reset to BANNER.
            data.updateGroup(owner, groupId, name, RecruitGroupIcon.BANNER);
        }
        // A commander that is itself assigned to a higher commander keeps its current group id and
        // only records its own command group id.
        if (!commander.isAssignedToCommander()) {
            commander.setRecruitGroupId(groupId);
        }

        // A newly created group is pushed to loaded subordinates within 128 blocks.
        if (createdGroup) {
            // Subordinates are found by a 128-block query around the commander and matched by
            // assigned commander UUID, so subordinates further away or not loaded are not updated
            // here.
            List<RecruitEntity> assigned = level.m_6443_(RecruitEntity.class,
                    commander.m_20191_().m_82400_(128.0D), candidate -> candidate != commander && candidate.m_6084_()
                            && commander.m_20148_().equals(candidate.getAssignedCommanderUuid()));
            for (RecruitEntity unit : assigned) {
                unit.syncCommanderGroup(groupId);
            }
        }
        return groupId;
    }

    /**
     * Widens a selection into full command chains: seeds plus each seed's own commander, then, for
     * every command-rank recruit in the growing list, its subordinates within 128 blocks. The seen
     * set of UUIDs keeps each recruit once and stops cycles. Seeds are not checked with
     * FactionService, but the commanders and subordinates added here are. A null base is treated
     * as empty.
     */
    private static List<RecruitEntity> expandCommandHierarchy(ServerPlayer player,
            List<RecruitEntity> base, boolean combatOnly) {
        List<RecruitEntity> result = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        List<RecruitEntity> seed = base == null ? List.of() : base;
        // A seed that fails the liveness check or, when combatOnly is set, is not combat is
        // skipped entirely, so its commander is not added through it either.
        for (RecruitEntity recruit : seed) {
            if (recruit == null || !recruit.m_6084_()) continue;
            if (combatOnly && !recruit.getRecruitProfession().isCombat()) continue;
            if (seen.add(recruit.m_20148_())) result.add(recruit);
            // The assigned commander is appended right after its subordinate, and only if this
            // player may command it and it matches the combat filter.
            RecruitEntity assignedCommander = recruit.getAssignedCommanderEntity();
            if (assignedCommander != null && FactionService.canCommandRecruit(player, assignedCommander)
                    && (!combatOnly || assignedCommander.getRecruitProfession().isCombat())
                    && seen.add(assignedCommander.m_20148_())) {
                result.add(assignedCommander);
            }
        }
        // The size is re-read each pass, so recruits appended during the loop are visited too; a
        // commander added through a subordinate then pulls in that commander's other subordinates,
        // and so on down the chain.
        for (int i = 0; i < result.size(); i++) {
            RecruitEntity commander = result.get(i);
            if (!commander.getRecruitCombatClass().isCommandRank() || !(commander.m_9236_() instanceof ServerLevel level)) {
                continue;
            }
            // Example: a captain seeded from one soldier adds every other loaded soldier within
            // 128 blocks whose assigned commander UUID equals the captain's, if the player may
            // command them.
            List<RecruitEntity> assigned = level.m_6443_(RecruitEntity.class,
                    commander.m_20191_().m_82400_(128.0D),
                    candidate -> candidate != commander && candidate.m_6084_()
                            && commander.m_20148_().equals(candidate.getAssignedCommanderUuid())
                            && FactionService.canCommandRecruit(player, candidate)
                            && (!combatOnly || candidate.getRecruitProfession().isCombat()));
            for (RecruitEntity unit : assigned) {
                if (seen.add(unit.m_20148_())) result.add(unit);
            }
        }
        return result;
    }

    /**
     * Takes each recruit's controlling commander (itself when command rank, otherwise its assigned
     * commander) and, once per commander, turns off autonomous command mode and releases it from
     * RecruitSmartCommandAI. Every caller runs this before changing orders or settings; recruits
     * with no commander are skipped.
     */
    private static void prepareManualCommanderOverride(List<RecruitEntity> recruits, String reason) {
        if (recruits == null || recruits.isEmpty()) return;
        Set<UUID> processed = new HashSet<>();
        for (RecruitEntity recruit : recruits) {
            RecruitEntity commander = recruit.getRecruitCombatClass().isCommandRank()
                    ? recruit : recruit.getAssignedCommanderEntity();
            // The processed set stops a commander shared by many subordinates from being released
            // more than once in one call.
            if (commander == null || !processed.add(commander.m_20148_())) continue;
            commander.disableAutonomousCommandMode(reason);
            RecruitSmartCommandAI.releaseForManualOverride(commander);
        }
    }

    /**
     * Returns true if at least one unit accepted the order. Selecting a subordinate targets its
     * commander, and the order then goes to the whole hierarchy including non-combat units, since
     * combatOnly is false here.
     */
    public static boolean applyIndividualCommanderOrder(ServerPlayer player, RecruitEntity selected,
            RecruitOrder order) {
        if (selected == null || order == null) return false;
        // A recruit that is neither command rank nor assigned to a commander gives null here and
        // the method returns false.
        RecruitEntity commander = selected.getRecruitCombatClass().isCommandRank()
                ? selected : selected.getAssignedCommanderEntity();
        if (commander == null || !FactionService.canCommandRecruit(player, commander)) return false;
        // The hierarchy includes the commander itself, so the commander also receives the order.
        List<RecruitEntity> hierarchy = expandCommandHierarchy(player, List.of(commander), false);
        prepareManualCommanderOverride(hierarchy, "INDIVIDUAL_ORDER_" + order.name());
        boolean any = false;
        for (RecruitEntity unit : hierarchy) {
            RecruitOrderUtil.Result result = RecruitOrderUtil.apply(unit, order);
            if (result == RecruitOrderUtil.Result.SUCCESS) {
                unit.showHeadChat(order.displayName() + ".", 50);
                any = true;
            }
        }
        // The voice acknowledgement plays from the selected recruit, not from the commander, and
        // only when at least one unit succeeded.
        if (any) RecruitOrderVoiceService.playOrderAcknowledgement(selected, order);
        return any;
    }

    /**
     * Applies a stance to a commander's combat hierarchy and returns true when that hierarchy is
     * non-empty; every unit in it is changed without a success check.
     */
    public static boolean applyIndividualCommanderStance(ServerPlayer player, RecruitEntity selected,
            RecruitCombatStance stance) {
        if (selected == null || stance == null) return false;
        RecruitEntity commander = selected.getRecruitCombatClass().isCommandRank()
                ? selected : selected.getAssignedCommanderEntity();
        if (commander == null || !FactionService.canCommandRecruit(player, commander)) return false;
        // With combatOnly set, a commander whose profession is not combat is dropped at the
        // seeding step, and since the later pass walks only the result list, none of its
        // subordinates are reached either.
        List<RecruitEntity> hierarchy = expandCommandHierarchy(player, List.of(commander), true);
        prepareManualCommanderOverride(hierarchy, "INDIVIDUAL_STANCE_" + stance.name());
        for (RecruitEntity unit : hierarchy) {
            unit.setCombatStance(stance);
            unit.showHeadChat(stance.displayName() + " stance.", 55);
        }
        return !hierarchy.isEmpty();
    }

    /**
     * Dismount sets a hold on every selected recruit and drops riders. Mount clears those holds
     * and then boards recruits onto one targeted entity, nearest first, until its known capacity
     * is reached. Chat feedback goes to the player only on rejection or when nothing boarded.
     */
    public static void applyGroupMountCommand(ServerPlayer player, int groupId, boolean mount, int targetEntityId) {
        if (!validGroupSelection(player, groupId)) return;
        List<RecruitEntity> recruits = expandCommandHierarchy(player, selectedRecruits(player, groupId, true), true);
        if (recruits.isEmpty()) return;
        prepareManualCommanderOverride(recruits, mount ? "GROUP_MOUNT" : "GROUP_DISMOUNT");

        // The dismount branch never reads targetEntityId.
        if (!mount) {
            int dismounted = 0;
            int held = 0;
            for (RecruitEntity recruit : recruits) {
                // The hold is set even on recruits that are not riding.
                recruit.setManualCavalryDismountHold(true, "GROUP_DISMOUNT_COMMAND");
                held++;
                // A recruit that is not riding still gets the hold and is counted in held, so held
                // equals the selection size.
                if (!recruit.m_20159_()) {
                    recruit.showHeadChat("Dismount hold.", 40);
                    continue;
                }
                Entity vehicle = recruit.m_20202_();
                recruit.m_8127_();
                RecruitMountSafety.noteDismount(recruit, "GROUP_COMMAND");
                dismounted++;
                recruit.showHeadChat("Dismount.", 40);
                LOGGER.debug("[RecruitCommand][DISMOUNT] recruit={} group={} vehicle={}",
                        recruit.m_20148_(), groupId, vehicle == null ? "none" : vehicle.m_20148_());
            }
            LOGGER.debug("[RecruitCommand][DISMOUNT-SUMMARY] owner={} group={} selected={} holdEnabled={} dismounted={}",
                    player.m_20148_(), groupId, recruits.size(), held, dismounted);
            return;
        }

        // Clear any dismount hold so the mount command can proceed.
        for (RecruitEntity recruit : recruits) recruit.setManualCavalryDismountHold(false, "GROUP_MOUNT_COMMAND");

        // The target is looked up by entity id in the player's level and must pass the liveness
        // check; players, the commanding player and other recruits are not accepted as mounts.
        Entity target = player.m_9236_().m_6815_(targetEntityId);
        if (target == null || !target.m_6084_() || target == player || target instanceof Player
                || target instanceof RecruitEntity) {
            player.m_5661_(Component.m_237113_("No valid mountable entity is targeted."), true);
            return;
        }
        // The player must be within 32 blocks of the target (squared distance 1024); recruits get
        // a tighter 12-block limit further down.
        if (player.m_20280_(target) > 32.0D * 32.0D) {
            player.m_5661_(Component.m_237113_("The target mount is too far away."), true);
            return;
        }

        // A capacity of -1 means the vehicle sets its own limit, so all capacity checks below are
        // skipped for it.
        int capacity = knownMountCapacity(target);
        if (capacity >= 0 && target.m_20197_().size() >= capacity) {
            player.m_5661_(Component.m_237113_("That mount is full."), true);
            LOGGER.debug("[RecruitCommand][MOUNT-SUMMARY] owner={} group={} selected={} mounted=0 tooFar=0 full=true target={} targetType={} passengers={}/{}",
                    player.m_20148_(), groupId, recruits.size(), target.m_20148_(), target.m_6095_(), target.m_20197_().size(), capacity);
            return;
        }

        // Recruits nearest to the mount are tried first.
        List<RecruitEntity> ordered = new ArrayList<>(recruits);
        // The copy is sorted so the recruits closest to the mount fill the free seats first.
        ordered.sort(Comparator.comparingDouble(candidate -> candidate.m_20280_(target)));
        int mounted = 0;
        int tooFar = 0;
        int alreadyMounted = 0;
        int refused = 0;
        boolean becameFull = false;
        // Example: a boat with capacity 2 and one passenger lets one recruit board, then the check
        // at the top of the next pass sets becameFull and stops the loop.
        for (RecruitEntity recruit : ordered) {
            if (capacity >= 0 && target.m_20197_().size() >= capacity) {
                becameFull = true;
                break;
            }
            // A recruit riding a horse may move onto a boat; any other recruit that is already
            // riding is counted as alreadyMounted and skipped.
            boolean horseToBoatTransfer = recruit.m_20202_() instanceof AbstractHorse && target instanceof Boat;
            if (recruit.m_20159_() && !horseToBoatTransfer) {
                alreadyMounted++;
                continue;
            }
            if (capacity >= 0 && target.m_20197_().size() >= capacity) {
                becameFull = true;
                break;
            }
            // Recruits more than 12 blocks from the mount (squared distance above 144) are skipped
            // and counted, not moved toward it.
            if (recruit.m_20280_(target) > 12.0D * 12.0D) {
                tooFar++;
                continue;
            }
            // Horse-to-boat transfers use the transfer safety check and transferMount; plain
            // boarding uses the mount check and tryMount.
            boolean safeCandidate = horseToBoatTransfer
                    ? RecruitMountSafety.isSafeTransferCandidate(recruit, target)
                    : RecruitMountSafety.isSafeMountCandidate(recruit, target);
            if (!safeCandidate) {
                refused++;
                continue;
            }
            boolean mountedSuccessfully = horseToBoatTransfer
                    ? RecruitMountSafety.transferMount(recruit, target, false, "GROUP_HORSE_TO_BOAT")
                    : RecruitMountSafety.tryMount(recruit, target, false, "GROUP_COMMAND_TARGET");
            if (mountedSuccessfully) {
                mounted++;
                recruit.showHeadChat("Mount.", 40);
                LOGGER.debug("[RecruitCommand][MOUNT] recruit={} group={} target={} targetType={} passengers={}/{}",
                        recruit.m_20148_(), groupId, target.m_20148_(), target.m_6095_(), target.m_20197_().size(), displayMountCapacity(target));
            } else {
                refused++;
            }
        }
        // Re-checked after the loop so a mount filled by the last boarding recruit is reported as
        // full in the summary.
        if (capacity >= 0 && target.m_20197_().size() >= capacity) becameFull = true;
        // The player only sees a reason when nobody boarded, chosen in order: full, then any
        // recruit too far, then a general refusal.
        if (mounted == 0) {
            String reason;
            if (becameFull) {
                reason = "That mount is full.";
            } else if (tooFar > 0) {
                reason = "Selected Recruits must be within 12 blocks of the mount.";
            } else {
                reason = "That entity cannot accept another Recruit passenger.";
            }
            player.m_5661_(Component.m_237113_(reason), true);
        }
        LOGGER.debug("[RecruitCommand][MOUNT-SUMMARY] owner={} group={} selected={} mounted={} tooFar={} alreadyMounted={} refused={} full={} target={} targetType={} passengers={}/{}",
                player.m_20148_(), groupId, recruits.size(), mounted, tooFar, alreadyMounted, refused, becameFull,
                target.m_20148_(), target.m_6095_(), target.m_20197_().size(), displayMountCapacity(target));
    }

    /**
     * Passenger limit used for the capacity checks: boats ask SmallShipsCompat with 2 passed in,
     * horses and any Saddleable 1, minecarts 1, and -1 for other entities.
     */
    private static int knownMountCapacity(Entity target) {
        if (target instanceof Boat) return SmallShipsCompat.passengerCapacity(target, 2);
        if (target instanceof AbstractHorse || target instanceof Saddleable) return 1;
        if (target instanceof AbstractMinecart) return 1;
        return -1; // Other vehicles define their own passenger limits.
    }

    /**
     * Text used only in log lines, so unknown limits print as "vehicle-defined" instead of -1.
     */
    private static String displayMountCapacity(Entity target) {
        int capacity = knownMountCapacity(target);
        return capacity < 0 ? "vehicle-defined" : Integer.toString(capacity);
    }

    /**
     * Same as the four-argument form with workersOnly set to false.
     */
    public static void applyGroupOrder(ServerPlayer player, int groupId, RecruitOrder order) {
        applyGroupOrder(player, groupId, order, false);
    }

    /**
     * Worker scope takes non-combat recruits of the group directly, with no hierarchy widening, no
     * commander release and no fire stop; combat scope widens the selection to command chains and
     * does all three.
     */
    public static void applyGroupOrder(ServerPlayer player, int groupId, RecruitOrder order, boolean workersOnly) {
        if (!validGroupSelection(player, groupId)) {
            LOGGER.debug("[RecruitCommand][ORDER-REJECT] owner={} group={} order={} | invalid group",
                    player.m_20148_(), groupId, order);
            return;
        }
        // selectedWorkers and selectedRecruits only look within the 64-block management radius,
        // even though validGroupSelection accepts members found within 512.
        List<RecruitEntity> recruits = workersOnly
                ? selectedWorkers(player, groupId)
                : expandCommandHierarchy(player, selectedRecruits(player, groupId, true), true);
        if (!workersOnly) prepareManualCommanderOverride(recruits, "GROUP_ORDER_" + order.name());
        LOGGER.debug("[RecruitCommand][ORDER-ISSUE] owner={} group={} order={} selected={}",
                player.m_20148_(), groupId, order, recruits.size());
        // Volley targets are cleared before any order is applied, for every combat-scope order and
        // not only movement orders.
        int stoppedVolleys = workersOnly ? 0 : stopStrategicFireForMovement(recruits, "ORDER_" + order.name());
        int applied = 0;
        List<RecruitEntity> voiceCandidates = new ArrayList<>();
        for (RecruitEntity recruit : recruits) {
            RecruitOrder previous = recruit.getRecruitOrder();
            RecruitOrderUtil.Result result = RecruitOrderUtil.apply(recruit, order);
            if (result == RecruitOrderUtil.Result.SUCCESS) {
                // A successful STAY on a recruit in a formation moves that formation's anchor to
                // the player's current block.
                if (order == RecruitOrder.STAY && recruit.getFormation() != RecruitFormation.NONE) {
                    recruit.setFormationAnchor(player.m_20183_());
                    LOGGER.debug("[RecruitCommand][FORMATION-REANCHOR] recruit={} reason=ORDER_STAY anchor={} formation={}",
                            recruit.m_20148_(), player.m_20183_(), recruit.getFormation());
                }
                applied++;
                voiceCandidates.add(recruit);
                recruit.showHeadChat(order.displayName() + ".", 50);
            }
            LOGGER.debug("[RecruitCommand][ORDER-APPLIED] recruit={} previous={} requested={} result={} finalOrder={} formation={} tactical={}",
                    recruit.m_20148_(), previous, order, result, recruit.getRecruitOrder(),
                    recruit.getFormation(), recruit.getTacticalCommand());
        }
        // Called even when no recruit succeeded, with an empty candidate list.
        RecruitOrderVoiceService.playGroupOrderAcknowledgement(voiceCandidates, order);
        LOGGER.debug("[RecruitCommand][ORDER-SUMMARY] owner={} group={} order={} scope={} selected={} applied={} stoppedVolleys={}",
                player.m_20148_(), groupId, order, workersOnly ? "WORKER" : "COMBAT", recruits.size(), applied, stoppedVolleys);
    }

    /**
     * Sets a stance on the group's combat hierarchy while keeping each recruit's order, tactical
     * command and anchor as they were.
     */
    public static void applyGroupCombatStance(ServerPlayer player, int groupId, RecruitCombatStance stance) {
        if (!validGroupSelection(player, groupId) || stance == null) {
            return;
        }
        List<RecruitEntity> recruits = expandCommandHierarchy(player, selectedRecruits(player, groupId, true), true);
        prepareManualCommanderOverride(recruits, "GROUP_STANCE_" + stance.name());
        for (RecruitEntity recruit : recruits) {
            RecruitCombatStance previous = recruit.getCombatStance();
            // The values are captured before setCombatStance so anything it changes about movement
            // can be put back right after.
            RecruitOrder preservedOrder = recruit.getRecruitOrder();
            RecruitTacticalCommand preservedCommand = recruit.getTacticalCommand();
            BlockPos preservedAnchor = recruit.getTacticalAnchor();
            recruit.setCombatStance(stance);
            // The anchor is written back only when the tactical command changed; an anchor changed
            // on its own by setCombatStance is left as is.
            if (recruit.getRecruitOrder() != preservedOrder) recruit.setRecruitOrder(preservedOrder);
            if (recruit.getTacticalCommand() != preservedCommand) {
                recruit.setTacticalCommand(preservedCommand);
                recruit.setTacticalAnchor(preservedAnchor);
            }
            recruit.showHeadChat(stance.displayName() + " stance.", 55);
            LOGGER.debug("[RecruitCommand][STANCE] recruit={} group={} previous={} final={} order={} command={} anchor={} movementPreserved=true",
                    recruit.m_20148_(), groupId, previous, stance, recruit.getRecruitOrder(), recruit.getTacticalCommand(), recruit.getTacticalAnchor());
        }
        LOGGER.debug("[RecruitCommand][STANCE-SUMMARY] owner={} group={} stance={} selected={} movementPreserved=true",
                player.m_20148_(), groupId, stance, recruits.size());
    }

    /**
     * Same as the five-argument form with workersOnly set to false.
     */
    public static void applyGroupTacticalCommand(ServerPlayer player, int groupId,
            RecruitTacticalCommand command, int targetEntityId) {
        applyGroupTacticalCommand(player, groupId, command, targetEntityId, false);
    }

    /**
     * Dispatches a tactical command. Check order matters: null returns, the worker tab allows only
     * FACE_DIRECTION, GUARD_OWNER skips group checks entirely, then the group is validated and
     * recruits are gathered. Commands with their own handler return early; the rest share a
     * per-recruit switch. For TOGGLE_FIRE, STRATEGIC_FIRE and SHIELD_WALL, targetEntityId carries
     * a desired state instead of an entity id.
     */
    public static void applyGroupTacticalCommand(ServerPlayer player, int groupId,
            RecruitTacticalCommand command, int targetEntityId, boolean workersOnly) {
        if (command == null) {
            return;
        }
        if (workersOnly && command != RecruitTacticalCommand.FACE_DIRECTION) {
            LOGGER.debug("[RecruitCommand][WORKER-REJECT] owner={} group={} command={} | Worker tab only permits Face Direction tactical command",
                    player.m_20148_(), groupId, command);
            return;
        }

        // Guard Owner works on all of the player's eligible recruits and ignores groupId.
        if (command == RecruitTacticalCommand.GUARD_OWNER) {
            applyGuardOwner(player);
            return;
        }

        if (!validGroupSelection(player, groupId)) {
            return;
        }

        List<RecruitEntity> recruits = workersOnly
                ? selectedWorkers(player, groupId)
                : expandCommandHierarchy(player, selectedRecruits(player, groupId, true), true);
        if (recruits.isEmpty()) {
            LOGGER.debug("[RecruitCommand][REJECT] owner={} group={} command={} targetEntityId={} scope={} | no matching recruits selected",
                    player.m_20148_(), groupId, command, targetEntityId, workersOnly ? "WORKER" : "COMBAT");
            player.m_5661_(Component.m_237113_(workersOnly
                    ? "No workers are available in the selected group."
                    : "No combat recruits are available in the selected group."), true);
            return;
        }
        LOGGER.debug("[RecruitCommand][ISSUE] owner={} group={} command={} targetEntityId={} selected={} playerPos={} facing={}",
                player.m_20148_(), groupId, command, targetEntityId, recruits.size(), player.m_20183_(), player.m_20154_());

        // COMMAND_AUTO returns before prepareManualCommanderOverride, so the commanders it enables
        // are not released again. Non-command-rank recruits in the selection are skipped.
        if (command == RecruitTacticalCommand.COMMAND_AUTO) {
            int commanders = 0;
            int subordinates = 0;
            for (RecruitEntity recruit : recruits) {
                if (!recruit.getRecruitCombatClass().isCommandRank()) continue;
                recruit.enableAutonomousCommandMode(player.m_20183_());
                // resetForAuto returns how many subordinates were restored, summed across
                // commanders for the final message.
                int restored = RecruitSmartCommandAI.resetForAuto(recruit);
                commanders++;
                subordinates += restored;
                recruit.showHeadChat("Ground to Defend set.", 60);
                LOGGER.debug("[RecruitCommand][COMMAND-AUTO] commander={} rank={} restoredSubordinates={} group={} groundToDefend={}",
                        recruit.m_20148_(), recruit.getRecruitCombatClass(), restored, groupId, player.m_20183_());
            }
            if (commanders == 0) {
                player.m_5661_(Component.m_237113_("No command-rank Recruit is selected."), true);
                return;
            }
            LOGGER.debug("[RecruitCommand][COMMAND-AUTO-SUMMARY] owner={} group={} commanders={} restoredSubordinates={}",
                    player.m_20148_(), groupId, commanders, subordinates);
            BlockPos defend = player.m_20183_();
            player.m_5661_(Component.m_237113_("Auto Command: Ground to Defend set at " + defend.m_123341_() + ", "
                    + defend.m_123342_() + ", " + defend.m_123343_() + ". " + commanders + " commander(s), " + subordinates + " subordinate(s) active."), true);
            return;
        }

        // From here on every combat-scope command first releases the selection's commanders from
        // autonomous control.
        if (!workersOnly) prepareManualCommanderOverride(recruits, "TACTICAL_" + command.name());
        // Fire commands do not go through the movement precheck, so volley targets set by this
        // toggle are not cleared first.
        if (command == RecruitTacticalCommand.TOGGLE_FIRE || command == RecruitTacticalCommand.STRATEGIC_FIRE) {
            applyFireAtWillToggle(player, recruits, targetEntityId);
            return;
        }
        // Movement commands clear volley targets before the recruits move; FACE_DIRECTION, shield
        // wall and weapon modes keep them.
        if (isMovementCommand(command)) {
            int stoppedVolleys = stopStrategicFireForMovement(recruits, command.name());
            LOGGER.debug("[RecruitCommand][MOVEMENT-PRECHECK] owner={} group={} command={} stoppedVolleys={}",
                    player.m_20148_(), groupId, command, stoppedVolleys);
        }
        // Recruits copy the player's yaw on three rotation setters and look at one point 24 blocks
        // along the player's look vector from the eyes, so the whole group faces one shared point.
        if (command == RecruitTacticalCommand.FACE_DIRECTION) {
            Vec3 look = player.m_20154_();
            Vec3 point = player.m_146892_().m_82549_(look.m_82490_(24.0D));
            for (RecruitEntity recruit : recruits) {
                recruit.m_146922_(player.m_146908_());
                recruit.m_5616_(player.m_146908_());
                recruit.m_5618_(player.m_146908_());
                recruit.m_21563_().m_24950_(point.f_82479_, point.f_82480_, point.f_82481_, 90.0F, 90.0F);
                recruit.showHeadChat("Face direction.", 40);
                LOGGER.debug("[RecruitCommand][FACE-DIRECTION] recruit={} yaw={} lookPoint={}",
                        recruit.m_20148_(), player.m_146908_(), point);
            }
            LOGGER.debug("[RecruitCommand][FACE-DIRECTION-SUMMARY] owner={} group={} selected={}",
                    player.m_20148_(), groupId, recruits.size());
            player.m_5661_(Component.m_237113_("Strategy: Face Direction"), true);
            return;
        }
        // FOLLOW_ME also goes through the movement precheck above, so volley targets are already
        // cleared here.
        if (command == RecruitTacticalCommand.FOLLOW_ME) {
            for (RecruitEntity recruit : recruits) {
                RecruitOrder previous = recruit.getRecruitOrder();
                recruit.setRecruitOrder(RecruitOrder.FOLLOW);
                // Only the order and the follow directive change; formation and shield-wall settings stay.
                recruit.setTacticalCommand(RecruitTacticalCommand.FOLLOW_ME);
                recruit.setTacticalAnchor(null);
                recruit.showHeadChat("Follow me.", 45);
                LOGGER.debug("[RecruitCommand][FOLLOW-ME] recruit={} previous={} final={} formation={} shieldWall={} commanderAssigned={} tactical={}",
                        recruit.m_20148_(), previous, recruit.getRecruitOrder(), recruit.getFormation(),
                        recruit.isShieldWallStance(), recruit.isAssignedToCommander(), recruit.getTacticalCommand());
            }
            LOGGER.debug("[RecruitCommand][FOLLOW-ME-SUMMARY] owner={} group={} selected={}",
                    player.m_20148_(), groupId, recruits.size());
            player.m_5661_(Component.m_237113_("Movement: Follow Me"), true);
            return;
        }
        // Only recruits whose class allows a shield and who hold or store one take part; others in
        // the selection keep their stance.
        if (command == RecruitTacticalCommand.SHIELD_WALL) {
            List<RecruitEntity> shieldUsers = recruits.stream()
                    .filter(recruit -> recruit.getRecruitCombatClass().allowsShield() && hasUsableShield(recruit))
                    .toList();
            if (shieldUsers.isEmpty()) {
                player.m_5661_(Component.m_237113_("No selected Recruit can use a Shield."), true);
                return;
            }
            // targetEntityId 1 turns the wall on, 0 turns it off, and any other value toggles: on
            // if at least one shield user is not yet in the stance, off if all are.
            boolean enable = targetEntityId == 1 || (targetEntityId != 0
                    && shieldUsers.stream().anyMatch(recruit -> !recruit.isShieldWallStance()));
            for (RecruitEntity recruit : shieldUsers) {
                recruit.setShieldWallStance(enable);
                recruit.showHeadChat(enable ? "Shield wall!" : "Shields down.", 50);
                LOGGER.debug("[RecruitCommand][SHIELD-STANCE] recruit={} enabled={} offhand={} usingItem={}",
                        recruit.m_20148_(), enable, recruit.m_21206_(), recruit.m_6117_());
            }
            LOGGER.debug("[RecruitCommand][SHIELD-SUMMARY] owner={} group={} selected={} shieldUsers={} enabled={}",
                    player.m_20148_(), groupId, recruits.size(), shieldUsers.size(), enable);
            player.m_5661_(Component.m_237113_(enable ? "Strategy: Shield Wall" : "Strategy: Shield Wall released"), true);
            return;
        }

        if (command == RecruitTacticalCommand.AUTO_WEAPON) {
            applyAutoWeaponStrategy(player, recruits);
            return;
        }
        if (command == RecruitTacticalCommand.MELEE_ONLY) {
            applyMeleeOnlyStrategy(player, recruits);
            return;
        }
        if (command == RecruitTacticalCommand.ARROWS_ONLY) {
            applyArrowsOnlyStrategy(player, recruits);
            return;
        }
        if (command == RecruitTacticalCommand.FOCUS_TARGET) {
            LOGGER.debug("[RecruitCommand][FOCUS-ARM] owner={} group={} selected={} | waiting for owner to hit a target",
                    player.m_20148_(), groupId, recruits.size());
        }

        // Bases are computed once for the whole group: charge 15 blocks ahead of the player, fall
        // back at the player's block, retreat 10 blocks behind.
        BlockPos chargeBase = command == RecruitTacticalCommand.CHARGE ? chargeBase(player, 15.0D) : null;
        BlockPos fallbackBase = command == RecruitTacticalCommand.FALL_BACK ? player.m_20183_() : null;
        BlockPos retreatBase = command == RecruitTacticalCommand.RETREAT ? retreatBase(player, 10.0D) : null;
        // Anchors already in use by other charging recruits of this player are reserved, so a
        // second charge spreads its unformed units away from the first one's spots.
        Set<BlockPos> reservedChargeAnchors = new HashSet<>();
        // Only recruits within the management radius are looked at, and recruits of the current
        // selection are excluded because their anchors are about to be replaced.
        if (chargeBase != null) {
            for (RecruitEntity other : findOwnedLoadedRecruits(player)) {
                if (!recruits.contains(other) && other.getTacticalCommand() == RecruitTacticalCommand.CHARGE
                        && other.getTacticalAnchor() != null) {
                    reservedChargeAnchors.add(other.getTacticalAnchor());
                }
            }
            LOGGER.debug("[RecruitCommand][CHARGE-BASE] owner={} group={} selected={} playerPos={} facing={} destination={} reservedExisting={}",
                    player.m_20148_(), groupId, recruits.size(), player.m_20183_(), player.m_20154_(), chargeBase, reservedChargeAnchors.size());
        }
        for (RecruitEntity recruit : recruits) {
            // Each recruit's anchor is cleared first, so ENGAGE, FOCUS_TARGET and commands falling
            // to the default case end without an anchor.
            recruit.setTacticalAnchor(null);
            switch (command) {
                case ENGAGE -> {
                    recruit.setTacticalCommand(RecruitTacticalCommand.ENGAGE);
                    recruit.showHeadChat("Engage.", 50);
                }
                case CHARGE -> {
                    recruit.setTacticalCommand(RecruitTacticalCommand.CHARGE);
                    BlockPos assignedAnchor;
                    // Each new anchor is added to the reserved set, so later recruits in this loop
                    // also avoid it.
                    if (recruit.getFormation() == RecruitFormation.NONE) {
                        // Unformed recruits get spaced anchors that avoid already reserved ones;
                        // formed recruits keep their formation offset around the charge point.
                        assignedAnchor = smartSpacedChargeAnchor(player, recruit, chargeBase, reservedChargeAnchors);
                    } else {
                        Vec3 desired = Vec3.m_82539_(chargeBase).m_82549_(recruit.getFormationOffsetWorld());
                        assignedAnchor = resolveSafeMoveAnchor(recruit, desired);
                    }
                    recruit.setTacticalAnchor(assignedAnchor);
                    reservedChargeAnchors.add(assignedAnchor);
                    recruit.showHeadChat("Charge!", 50);
                    LOGGER.debug("[RecruitCommand][CHARGE-ASSIGN] recruit={} formation={} anchor={} smartSpacing={} reserved={}",
                            recruit.m_20148_(), recruit.getFormation(), recruit.getTacticalAnchor(),
                            recruit.getFormation() == RecruitFormation.NONE, reservedChargeAnchors.size());
                }
                case FOCUS_TARGET -> {
                    recruit.armFocusTargetMode();
                    recruit.showHeadChat("Focus ready.", 55);
                }
                // The anchor is the recruit's own current block, not a shared point.
                case HOLD_GROUND -> {
                    recruit.setTacticalCommand(RecruitTacticalCommand.HOLD_GROUND);
                    recruit.setTacticalAnchor(recruit.m_20183_());
                    recruit.showHeadChat("Hold ground.", 55);
                }
                // Fall back gathers around where the player stood, with unformed recruits 2 blocks
                // out.
                case FALL_BACK -> {
                    recruit.setTacticalCommand(RecruitTacticalCommand.FALL_BACK);
                    BlockPos assignedAnchor = fixedRallyAnchor(recruit, fallbackBase, 2.0D);
                    recruit.setTacticalAnchor(assignedAnchor);
                    recruit.showHeadChat("Fallback!", 55);
                    LOGGER.debug("[RecruitCommand][FALLBACK-ASSIGN] recruit={} formation={} anchor={} issuedFrom={}",
                            recruit.m_20148_(), recruit.getFormation(), assignedAnchor, fallbackBase);
                }
                // Retreat uses a point 10 blocks behind the player's facing, with unformed
                // recruits 2.5 blocks out.
                case RETREAT -> {
                    recruit.setTacticalCommand(RecruitTacticalCommand.RETREAT);
                    BlockPos assignedAnchor = fixedRallyAnchor(recruit, retreatBase, 2.5D);
                    recruit.setTacticalAnchor(assignedAnchor);
                    recruit.showHeadChat("Retreat!", 55);
                    LOGGER.debug("[RecruitCommand][RETREAT-ASSIGN] recruit={} formation={} anchor={} issuedFrom={} playerFacing={}",
                            recruit.m_20148_(), recruit.getFormation(), assignedAnchor, player.m_20183_(), player.m_146908_());
                }
                default -> {
                }
            }
            LOGGER.debug("[RecruitCommand][APPLIED] recruit={} profession={} command={} order={} formation={} anchor={} focus={} shieldWall={} meleeOnly={} arrowsOnly={} volleyFire={} holdFire={} volleyPaused={}",
                    recruit.m_20148_(), recruit.getRecruitProfession(), recruit.getTacticalCommand(), recruit.getRecruitOrder(),
                    recruit.getFormation(), recruit.getTacticalAnchor(),
                    recruit.getFocusTarget() == null ? "null" : recruit.getFocusTarget().m_6095_().m_20675_() + "#" + recruit.getFocusTarget().m_19879_(),
                    recruit.isShieldWallStance(), recruit.isMeleeOnlyStrategy(), recruit.isArrowsOnlyStrategy(),
                    recruit.isVolleyFire(), recruit.isHoldFire(), recruit.isStrategicFireTemporarilyPaused());
        }
        RecruitOrderVoiceService.playGroupTacticalAcknowledgement(recruits, command);
        // FOCUS_TARGET only arms the recruits; the redirect happens later in
        // applyFocusTargetFromOwnerHit when the player hits something.
        if (command == RecruitTacticalCommand.FOCUS_TARGET) {
            player.m_5661_(Component.m_237113_("Focus Target armed - hit an enemy to redirect in-range recruits."), true);
        }
    }

    /**
     * Toggles Fire at Will for the ranged part of the selection; desiredState 1 forces fire, 0
     * forces hold, and any other value toggles.
     */
    private static void applyFireAtWillToggle(ServerPlayer player, List<RecruitEntity> recruits, int desiredState) {
        // Engineers count as ranged here only when a siege weapon is assigned to them, even
        // without a bow or crossbow.
        List<RecruitEntity> ranged = recruits.stream()
                .filter(recruit -> hasUsableRangedWeapon(recruit)
                        || (recruit.getRecruitCombatClass() == RecruitCombatClass.ENGINEER
                        && recruit.getAssignedSiegeWeaponUuid() != null))
                .toList();
        if (ranged.isEmpty()) {
            player.m_5661_(Component.m_237113_("The selected group has no ranged Recruit or assigned Siege Engineer."), true);
            return;
        }

        // The group counts as firing if any ranged recruit has volley fire on without hold fire.
        boolean currentlyFiring = ranged.stream().anyMatch(recruit -> recruit.isVolleyFire() && !recruit.isHoldFire());
        // Example: desiredState 2 with one recruit currently firing gives requestFire false, so
        // the whole ranged set switches to hold fire.
        boolean requestFire = desiredState == 1 || (desiredState != 0 && !currentlyFiring);
        if (!requestFire) {
            for (RecruitEntity recruit : ranged) {
                recruit.setStrategicFireTarget(null);
                recruit.setHoldFire(true);
                recruit.showHeadChat("Hold fire.", 50);
                LOGGER.debug("[RecruitCommand][HOLD-FIRE-APPLIED] recruit={} class={} order={} formation={}",
                        recruit.m_20148_(), recruit.getRecruitCombatClass(), recruit.getRecruitOrder(), recruit.getFormation());
            }
            LOGGER.debug("[RecruitCommand][HOLD-FIRE] owner={} ranged={} desiredState={} previouslyFiring={}",
                    player.m_20148_(), ranged.size(), desiredState, currentlyFiring);
            player.m_5661_(Component.m_237113_("Hold Fire."), true);
            return;
        }

        // One target point is computed for the whole group and given to each ranged recruit.
        BlockPos target = strategicFireTarget(player);
        for (RecruitEntity recruit : ranged) {
            recruit.setMeleeOnlyStrategy(false);
            recruit.setHoldFire(false);
            // The aimed point is assigned directly; no line of sight from the recruit is required.
            recruit.setStrategicFireTarget(target);
            recruit.showHeadChat("Fire at will!", 55);
            LOGGER.debug("[RecruitCommand][FIRE-AT-WILL-APPLIED] recruit={} class={} target={} normalRange={} order={} formation={}",
                    recruit.m_20148_(), recruit.getRecruitCombatClass(), target, focusCombatRange(recruit),
                    recruit.getRecruitOrder(), recruit.getFormation());
        }
        LOGGER.debug("[RecruitCommand][FIRE-AT-WILL] owner={} target={} ranged={} desiredState={} previouslyFiring={} recruitLosRequired=false",
                player.m_20148_(), target, ranged.size(), desiredState, currentlyFiring);
        player.m_5661_(Component.m_237113_("Fire at Will: " + target.m_123341_() + ", "
                + target.m_123342_() + ", " + target.m_123343_()), true);
    }

    /**
     * Commands listed here trigger stopStrategicFireForMovement before they are applied.
     */
    private static boolean isMovementCommand(RecruitTacticalCommand command) {
        return command == RecruitTacticalCommand.FOLLOW_ME
                || command == RecruitTacticalCommand.CHARGE
                || command == RecruitTacticalCommand.FALL_BACK
                || command == RecruitTacticalCommand.RETREAT
                || command == RecruitTacticalCommand.HOLD_GROUND;
    }

    /**
     * Clears strategic fire targets of volley-firing recruits before a movement order and returns how
     * many were stopped.
     */
    private static int stopStrategicFireForMovement(List<RecruitEntity> recruits, String reason) {
        int stopped = 0;
        for (RecruitEntity recruit : recruits) {
            // Recruits with neither volley fire nor a target are skipped and not counted; the
            // others have their target cleared and hold fire turned off, not on.
            if (!recruit.isVolleyFire() && recruit.getStrategicFireTarget() == null) continue;
            BlockPos previousTarget = recruit.getStrategicFireTarget();
            recruit.setStrategicFireTarget(null);
            recruit.setHoldFire(false);
            stopped++;
            LOGGER.debug("[RecruitCommand][FIRE-STOP-MOVEMENT] recruit={} reason={} previousTarget={} order={} formation={}",
                    recruit.m_20148_(), reason, previousTarget, recruit.getRecruitOrder(), recruit.getFormation());
        }
        return stopped;
    }

    /**
     * Point a set distance ahead of the player along the horizontal part of the look vector, at
     * the player's height.
     */
    private static BlockPos chargeBase(ServerPlayer player, double distance) {
        Vec3 look = player.m_20154_();
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        // Looking almost straight up or down leaves a horizontal part with squared length under
        // 0.0001, so the direction falls back to one built from yaw.
        if (horizontal.m_82556_() < 0.0001D) {
            double yaw = Math.toRadians(player.m_146908_());
            horizontal = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        }
        // Normalising makes the distance exact whatever the pitch; without it a steep look would
        // shorten the charge.
        horizontal = horizontal.m_82541_();
        Vec3 target = player.m_20182_().m_82549_(horizontal.m_82490_(distance));
        // The height is the player's own, so the base may be inside terrain; anchors built from it
        // go through resolveSafeMoveAnchor.
        return BlockPos.m_274561_(target.f_82479_, player.m_20186_(), target.f_82481_);
    }


    /**
     * Point the given distance behind the player's yaw; negative distances are clamped to 0,
     * giving the player's own position.
     */
    private static BlockPos retreatBase(ServerPlayer player, double distance) {
        // The retreat point lies behind the player's yaw at the player's height.
        double yaw = Math.toRadians(player.m_146908_());
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        Vec3 target = player.m_20182_().m_82546_(forward.m_82490_(Math.max(0.0D, distance)));
        return BlockPos.m_274561_(target.f_82479_, player.m_20186_(), target.f_82481_);
    }

    /**
     * Gathering point for one recruit around a shared base; a null base gives the recruit's own
     * block.
     */
    private static BlockPos fixedRallyAnchor(RecruitEntity recruit, BlockPos base, double unformedRadius) {
        if (base == null) return recruit.m_20183_();
        Vec3 center = Vec3.m_82539_(base);
        Vec3 offset;
        if (recruit.getFormation() != RecruitFormation.NONE) {
            // Formed recruits keep a slightly compressed formation offset around the rally point.
            offset = recruit.getFormationOffsetWorld().m_82490_(0.75D);
        } else {
            // Unformed recruits take one of 8 spots 45 degrees apart, chosen from the UUID hash;
            // example: slot 3 is 135 degrees, giving an offset near (-0.71r, 0, 0.71r). Recruits
            // with the same slot share one spot.
            int slot = Math.floorMod(recruit.m_20148_().hashCode(), 8);
            double angle = slot * (Math.PI / 4.0D);
            offset = new Vec3(Math.cos(angle) * unformedRadius, 0.0D, Math.sin(angle) * unformedRadius);
        }
        return resolveSafeMoveAnchor(recruit, center.m_82549_(offset));
    }

    /**
     * Searches a grid behind the charge point for the first spot not near a reserved anchor, then
     * falls back to a ring 8 blocks out. A null base gives the recruit's own block.
     */
    private static BlockPos smartSpacedChargeAnchor(ServerPlayer player, RecruitEntity recruit,
            BlockPos base, Set<BlockPos> reserved) {
        if (base == null) return recruit.m_20183_();
        double yaw = Math.toRadians(player.m_146908_());
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        Vec3 right = new Vec3(Math.cos(yaw), 0.0D, Math.sin(yaw));
        Vec3 center = Vec3.m_82539_(base);
        // Columns fan out from the center, alternating left and right, 1.8 blocks apart.
        int[] columnOrder = {0, -1, 1, -2, 2};
        double spacing = 1.8D;
        // 40 attempts cover 8 rows of 5 columns; example: attempt 7 is row 1, column 1, one
        // spacing to the right and one spacing back from the base.
        for (int attempt = 0; attempt < 40; attempt++) {
            int row = attempt / columnOrder.length;
            int column = columnOrder[attempt % columnOrder.length];
            Vec3 desired = center.m_82549_(right.m_82490_(column * spacing)).m_82546_(forward.m_82490_(row * spacing));
            BlockPos candidate = resolveSafeMoveAnchor(recruit, desired);
            // The occupancy test runs on the resolved block, so two desired spots that resolve to
            // the same block are treated as one.
            if (!anchorOccupied(candidate, reserved)) return candidate;
        }
        // Every nearby slot is taken: use a radial spot derived from the recruit's UUID.
        int salt = Math.floorMod(recruit.m_20148_().hashCode(), 16);
        double angle = salt * (Math.PI / 8.0D);
        Vec3 fallback = center.m_82520_(Math.cos(angle) * 8.0D, 0.0D, Math.sin(angle) * 8.0D);
        return resolveSafeMoveAnchor(recruit, fallback);
    }

    /**
     * A candidate is taken when a reserved anchor lies within one block horizontally, diagonals
     * included (dx squared plus dz squared at most 2), and within 2 blocks vertically.
     */
    private static boolean anchorOccupied(BlockPos candidate, Set<BlockPos> reserved) {
        for (BlockPos used : reserved) {
            int dx = candidate.m_123341_() - used.m_123341_();
            int dz = candidate.m_123343_() - used.m_123343_();
            if (dx * dx + dz * dz <= 2 && Math.abs(candidate.m_123342_() - used.m_123342_()) <= 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the desired x and z and searches vertically for a block RecruitPathingUtil accepts as
     * a stand. The search is done twice: around the desired height, then around the recruit's
     * height, each clamped to the level limits. Outside a ServerLevel the raw position is returned
     * unchecked.
     */
    private static BlockPos resolveSafeMoveAnchor(RecruitEntity recruit, Vec3 desired) {
        BlockPos raw = BlockPos.m_274561_(desired.f_82479_, desired.f_82480_, desired.f_82481_);
        if (!(recruit.m_9236_() instanceof ServerLevel level)) return raw;
        // The clamp limits sit one block above the lower value and two below the upper value
        // returned by the level.
        int minY = level.m_141937_() + 1;
        int maxY = level.m_151558_() - 2;
        int[] centers = {raw.m_123342_(), recruit.m_20183_().m_123342_()};
        for (int center : centers) {
            center = Math.max(minY, Math.min(maxY, center));
            // Each radius checks above before below, so the higher block wins a tie; up to 33
            // blocks are checked per center.
            for (int radius = 0; radius <= 16; radius++) {
                int up = center + radius;
                if (up <= maxY) {
                    BlockPos candidate = new BlockPos(raw.m_123341_(), up, raw.m_123343_());
                    if (RecruitPathingUtil.isNavigableStand(level, candidate)) return candidate;
                }
                // Radius 0 would check the center twice, so the downward probe starts at radius 1.
                if (radius == 0) continue;
                int down = center - radius;
                if (down >= minY) {
                    BlockPos candidate = new BlockPos(raw.m_123341_(), down, raw.m_123343_());
                    if (RecruitPathingUtil.isNavigableStand(level, candidate)) return candidate;
                }
            }
        }
        // No standable block found nearby; use the raw position.
        return raw;
    }

    /**
     * Casts a 180-block ray from the player's eyes along the look vector against block colliders,
     * ignoring fluids, and returns the block hit.
     */
    private static BlockPos strategicFireTarget(ServerPlayer player) {
        double commandRange = 180.0D;
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(commandRange));
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A miss uses the far endpoint of the look ray.
        Vec3 location = hit.m_6662_() == HitResult.Type.MISS ? end : hit.m_82450_();
        return BlockPos.m_274561_(location.f_82479_, location.f_82480_, location.f_82481_);
    }

    /**
     * Clears each recruit's weapon strategy; the order, command and anchor read beforehand are
     * only written to the log, not restored.
     */
    private static void applyAutoWeaponStrategy(ServerPlayer player, List<RecruitEntity> recruits) {
        for (RecruitEntity recruit : recruits) {
            RecruitOrder preservedOrder = recruit.getRecruitOrder();
            RecruitTacticalCommand preservedCommand = recruit.getTacticalCommand();
            BlockPos preservedAnchor = recruit.getTacticalAnchor();
            recruit.clearWeaponStrategy();
            recruit.showHeadChat("Weapons: Auto.", 45);
            LOGGER.debug("[RecruitCommand][WEAPON-MODE] recruit={} mode=AUTO order={} command={} anchor={} movementPreserved=true",
                    recruit.m_20148_(), preservedOrder, preservedCommand, preservedAnchor);
        }
        LOGGER.debug("[RecruitCommand][WEAPON-MODE-SUMMARY] owner={} mode=AUTO selected={} movementPreserved=true",
                player.m_20148_(), recruits.size());
        player.m_5661_(Component.m_237113_("Weapon Mode: Auto / Smart Weapon Use"), true);
    }

    /**
     * Turns on melee-only for every recruit, even one with no usable sword, then puts the order,
     * tactical command and anchor back if they changed.
     */
    private static void applyMeleeOnlyStrategy(ServerPlayer player, List<RecruitEntity> recruits) {
        int meleeUsers = 0;
        int missingWeapon = 0;
        for (RecruitEntity recruit : recruits) {
            RecruitOrder preservedOrder = recruit.getRecruitOrder();
            RecruitTacticalCommand preservedCommand = recruit.getTacticalCommand();
            BlockPos preservedAnchor = recruit.getTacticalAnchor();
            recruit.setMeleeOnlyStrategy(true);
            // A usable melee weapon needs a class that allows swords and a sword in the main hand
            // or storage.
            boolean usableMelee = hasUsableMeleeWeapon(recruit);
            if (usableMelee) {
                recruit.ensureMainHandItem(stack -> stack.m_41720_() instanceof SwordItem);
                // Only shield-capable classes are given a shield in the offhand.
                if (recruit.getRecruitCombatClass().allowsShield()) {
                    recruit.ensureOffhandItem(stack -> stack.m_41720_() instanceof ShieldItem);
                }
                meleeUsers++;
                recruit.showHeadChat("Melee only.", 50);
            } else {
                missingWeapon++;
                recruit.showHeadChat("No melee weapon.", 50);
            }
            // Order and command are restored after the equipment calls, which could otherwise have
            // changed them.
            if (recruit.getRecruitOrder() != preservedOrder) {
                recruit.setRecruitOrder(preservedOrder);
            }
            if (recruit.getTacticalCommand() != preservedCommand) {
                recruit.setTacticalCommand(preservedCommand);
                recruit.setTacticalAnchor(preservedAnchor);
            }
            LOGGER.debug("[RecruitCommand][WEAPON-MODE] recruit={} mode=MELEE_ONLY usableMelee={} order={} command={} anchor={} movementPreserved=true",
                    recruit.m_20148_(), usableMelee, recruit.getRecruitOrder(),
                    recruit.getTacticalCommand(), recruit.getTacticalAnchor());
        }
        LOGGER.debug("[RecruitCommand][WEAPON-MODE-SUMMARY] owner={} mode=MELEE_ONLY selected={} meleeUsers={} missingWeapon={} movementPreserved=true",
                player.m_20148_(), recruits.size(), meleeUsers, missingWeapon);
        player.m_5661_(Component.m_237113_("Weapon Mode: Melee Only"), true);
    }

    /**
     * Ranged counterpart of the melee mode: every recruit gets arrows-only, and those with a
     * usable bow or crossbow switch to their preferred ranged weapon.
     */
    private static void applyArrowsOnlyStrategy(ServerPlayer player, List<RecruitEntity> recruits) {
        int rangedUsers = 0;
        int missingWeapon = 0;
        for (RecruitEntity recruit : recruits) {
            RecruitOrder preservedOrder = recruit.getRecruitOrder();
            RecruitTacticalCommand preservedCommand = recruit.getTacticalCommand();
            BlockPos preservedAnchor = recruit.getTacticalAnchor();
            recruit.setArrowsOnlyStrategy(true);
            boolean usableRanged = hasUsableRangedWeapon(recruit);
            if (usableRanged) {
                equipPreferredRanged(recruit);
                rangedUsers++;
                recruit.showHeadChat("Range only.", 50);
            } else {
                missingWeapon++;
                recruit.showHeadChat("No ranged weapon.", 50);
            }
            // Keep the current order, tactical command and anchor; only the weapon mode changes.
            if (recruit.getRecruitOrder() != preservedOrder) recruit.setRecruitOrder(preservedOrder);
            if (recruit.getTacticalCommand() != preservedCommand) {
                recruit.setTacticalCommand(preservedCommand);
                recruit.setTacticalAnchor(preservedAnchor);
            }
            LOGGER.debug("[RecruitCommand][WEAPON-MODE] recruit={} mode=RANGE_ONLY usableRanged={} order={} command={} anchor={} movementPreserved=true",
                    recruit.m_20148_(), usableRanged, recruit.getRecruitOrder(),
                    recruit.getTacticalCommand(), recruit.getTacticalAnchor());
        }
        LOGGER.debug("[RecruitCommand][WEAPON-MODE-SUMMARY] owner={} mode=RANGE_ONLY selected={} rangedUsers={} missingWeapon={} movementPreserved=true",
                player.m_20148_(), recruits.size(), rangedUsers, missingWeapon);
        player.m_5661_(Component.m_237113_("Weapon Mode: Range Only"), true);
    }

    /**
     * Chooses up to 16 combat recruits of the player that are not under a commander, preferring
     * shields, then swords, bows, crossbows, then others, with distance breaking ties, and gives
     * each a slot around the player.
     */
    private static void applyGuardOwner(ServerPlayer player) {
        List<RecruitEntity> all = findOwnedLoadedRecruits(player).stream()
                .filter(recruit -> recruit.getRecruitProfession().isCombat())
                .filter(recruit -> !recruit.isAssignedToCommander())
                .sorted(Comparator
                        .comparingInt(RecruitGroupService::guardOwnerRolePriority)
                        .thenComparingDouble(recruit -> player.m_20280_(recruit)))
                .toList();
        // Example: 20 eligible recruits give limit 16 and the last four in sort order keep their
        // current commands.
        int limit = Math.min(16, all.size());
        Set<UUID> selected = new HashSet<>();
        for (int i = 0; i < limit; i++) selected.add(all.get(i).m_20148_());

        // Replace only the previous guard set, preserving every unrelated tactical command.
        for (RecruitEntity recruit : findOwnedLoadedRecruits(player)) {
            if (recruit.isAssignedToCommander()) continue;
            if (recruit.getTacticalCommand() == RecruitTacticalCommand.GUARD_OWNER
                    && !selected.contains(recruit.m_20148_())) {
                recruit.clearTacticalDirective();
            }
        }
        // Slot i follows sort order, so shield bearers fill the first side before melee recruits.
        for (int i = 0; i < limit; i++) {
            RecruitEntity recruit = all.get(i);
            double[] slot = guardOwnerOffset(i);
            recruit.setGuardOwnerSlot(slot[0], slot[1]);
            recruit.setTacticalCommand(RecruitTacticalCommand.GUARD_OWNER);
            recruit.showHeadChat("Guarding owner.", 55);
        }
        LOGGER.debug("[RecruitCommand][GUARD-OWNER] owner={} eligible={} assigned={}",
                player.m_20148_(), all.size(), limit);
        player.m_5661_(Component.m_237113_("Guard Owner: " + limit + "/16 protectors assigned."), true);
    }

    /**
     * Lower values are picked first for guarding; 4 means no shield, sword, bow or crossbow the
     * class can use.
     */
    private static int guardOwnerRolePriority(RecruitEntity recruit) {
        boolean hasShield = recruit.getRecruitCombatClass().allowsShield() && hasUsableShield(recruit);
        if (hasShield) return 0;
        if (hasUsableMeleeWeapon(recruit)) return 1;
        boolean hasBow = recruit.getRecruitCombatClass().allowsBowWeapon()
                && recruit.hasMainHandOrStorageItem(stack -> stack.m_41720_() instanceof BowItem);
        if (hasBow) return 2;
        boolean hasCrossbow = recruit.getRecruitCombatClass().allowsCrossbowWeapon()
                && recruit.hasMainHandOrStorageItem(stack -> stack.m_41720_() instanceof CrossbowItem);
        return hasCrossbow ? 3 : 4;
    }

    /** Four closely spaced protectors per cardinal side, pushed outward side-by-side. */
    private static double[] guardOwnerOffset(int index) {
        // Side is capped at 3, so indexes of 16 and above would stack on the last side. Example:
        // index 5 is side 1, lane 1, along -0.625, giving {3.2, 0.625}.
        int side = Math.min(3, index / 4);
        int lane = index % 4;
        double along = (lane - 1.5D) * 1.25D;
        double edge = 3.2D;
        return switch (side) {
            case 0 -> new double[]{along, edge};
            case 1 -> new double[]{edge, -along};
            case 2 -> new double[]{-along, -edge};
            default -> new double[]{-edge, along};
        };
    }

    /**
     * Redirects the owner's armed Focus Target combat recruits that are in range and have line of
     * sight to the entity the owner hit.
     */
    public static void applyFocusTargetFromOwnerHit(ServerPlayer player, LivingEntity target) {
        // Hits on null, non-living, or allied targets (per FactionService.areCombatAllies) are
        // ignored.
        if (player == null || target == null || !target.m_6084_() || isFriendlyToOwner(player, target)) return;
        int armed = 0;
        int accepted = 0;
        int outOfRange = 0;
        int noSight = 0;
        int incompatible = 0;
        for (RecruitEntity recruit : findOwnedLoadedRecruits(player, SNAPSHOT_TOTAL_RANGE)) {
            // Recruits under a commander and non-combat recruits are never redirected, even if
            // armed.
            if (recruit.isAssignedToCommander() || !recruit.getRecruitProfession().isCombat()) continue;
            if (recruit.getTacticalCommand() != RecruitTacticalCommand.FOCUS_TARGET) continue;
            armed++;
            boolean rangedCapable = hasUsableRangedWeapon(recruit);
            // Creepers are only handed to recruits that can use a ranged weapon.
            if (target instanceof Creeper && !rangedCapable) {
                incompatible++;
                continue;
            }
            // Example: a max attack range of 16 allows targets up to squared distance 256.
            double range = focusCombatRange(recruit);
            if (recruit.m_20280_(target) > range * range) {
                outOfRange++;
                continue;
            }
            // Recruits failing this check are counted as noSight and keep their previous target.
            if (!recruit.m_21574_().m_148306_(target)) {
                noSight++;
                continue;
            }
            recruit.setFocusTarget(target);
            recruit.showHeadChat("Focus target!", 45);
            accepted++;
        }
        // The log line is skipped when no recruit was armed, which keeps ordinary hits quiet.
        if (armed > 0) {
            LOGGER.debug("[RecruitCommand][FOCUS-HIT] owner={} target={}#{} armed={} accepted={} outOfRange={} noSight={} incompatible={}",
                    player.m_20148_(), target.m_6095_().m_20675_(), target.m_19879_(), armed, accepted, outOfRange, noSight, incompatible);
        }
    }

    /**
     * Range used both for the Focus Target distance check and for the Fire at Will log.
     */
    private static double focusCombatRange(RecruitEntity recruit) {
        return recruit.getCombatMaxAttackRange();
    }

    /**
     * True when the class allows a bow and one is in the main hand or storage, or the same for a
     * crossbow.
     */
    private static boolean hasUsableRangedWeapon(RecruitEntity recruit) {
        RecruitCombatClass combatClass = recruit.getRecruitCombatClass();
        return (combatClass.allowsBowWeapon()
                && recruit.hasMainHandOrStorageItem(stack -> stack.m_41720_() instanceof BowItem))
                || (combatClass.allowsCrossbowWeapon()
                && recruit.hasMainHandOrStorageItem(stack -> stack.m_41720_() instanceof CrossbowItem));
    }

    private static boolean hasUsableMeleeWeapon(RecruitEntity recruit) {
        return recruit.getRecruitCombatClass().allowsSwordWeapon()
                && recruit.hasMainHandOrStorageItem(stack -> stack.m_41720_() instanceof SwordItem);
    }

    /**
     * Does not check the combat class; callers combine it with allowsShield.
     */
    private static boolean hasUsableShield(RecruitEntity recruit) {
        return recruit.m_21206_().m_41720_() instanceof ShieldItem
                || recruit.findStorageSlot(stack -> stack.m_41720_() instanceof ShieldItem) >= 0;
    }

    /**
     * Crossbowmen by skill profession take a crossbow when they have one; otherwise a bow is
     * preferred over a crossbow. Nothing is equipped when neither is usable.
     */
    private static void equipPreferredRanged(RecruitEntity recruit) {
        RecruitCombatClass combatClass = recruit.getRecruitCombatClass();
        boolean hasBow = combatClass.allowsBowWeapon()
                && recruit.hasMainHandOrStorageItem(stack -> stack.m_41720_() instanceof BowItem);
        boolean hasCrossbow = combatClass.allowsCrossbowWeapon()
                && recruit.hasMainHandOrStorageItem(stack -> stack.m_41720_() instanceof CrossbowItem);
        if (recruit.getRecruitSkillProfession() == RecruitProfession.CROSSBOWMAN && hasCrossbow) {
            recruit.ensureMainHandItem(stack -> stack.m_41720_() instanceof CrossbowItem);
        } else if (hasBow) {
            recruit.ensureMainHandItem(stack -> stack.m_41720_() instanceof BowItem);
        } else if (hasCrossbow) {
            recruit.ensureMainHandItem(stack -> stack.m_41720_() instanceof CrossbowItem);
        }
    }

    /**
     * Single-group formation: validates the group, widens to the combat hierarchy, releases
     * commanders and applies the toggle. An invalid group or null formation does nothing without a
     * message.
     */
    public static void applyGroupFormation(ServerPlayer player, int groupId, RecruitFormation formation) {
        if (validGroupSelection(player, groupId) && formation != null) {
            List<RecruitEntity> recruits = expandCommandHierarchy(player, selectedRecruits(player, groupId, true), true);
            if (recruits.isEmpty()) {
                player.m_5661_(Component.m_237113_("No combat recruits are available in the selected group."), true);
                return;
            }
            prepareManualCommanderOverride(recruits, "FORMATION_" + formation.name());
            applyFormationToggle(player, recruits, formation);
        }
    }

    /**
     * Same as the four-argument form with workersOnly set to false.
     */
    public static void applyGroupsFormation(ServerPlayer player, int[] groupIds, RecruitFormation formation) {
        applyGroupsFormation(player, groupIds, formation, false);
    }

    /**
     * Applies or cancels a formation for every loaded recruit of the given groups at once; a group id
     * of -1 selects all groups.
     */
    public static void applyGroupsFormation(ServerPlayer player, int[] groupIds, RecruitFormation formation,
            boolean workersOnly) {
        // The request log needs a non-null player, since it runs before any group checks.
        if (formation == null || groupIds == null || groupIds.length == 0) return;
        LOGGER.debug("[RecruitCommand][FORMATION-ISSUE] owner={} groups={} requested={}",
                player.m_20148_(), Arrays.toString(groupIds), formation);
        Set<Integer> requested = new LinkedHashSet<>();
        for (int groupId : groupIds) {
            if (validGroupSelection(player, groupId)) requested.add(groupId);
        }
        if (requested.isEmpty()) return;
        List<RecruitEntity> recruits = new ArrayList<>();
        for (RecruitEntity recruit : findOwnedLoadedRecruits(player)) {
            // With workersOnly set, combat recruits are skipped; otherwise non-combat recruits are
            // skipped.
            if (workersOnly == recruit.getRecruitProfession().isCombat()) continue;
            if (requested.contains(-1) || requested.contains(recruit.getRecruitGroupId())) {
                recruits.add(recruit);
            }
        }
        // Only combat scope is widened to command chains; workers are used as found.
        if (!workersOnly) recruits = expandCommandHierarchy(player, recruits, true);
        if (recruits.isEmpty()) {
            player.m_5661_(Component.m_237113_(workersOnly
                    ? "No workers are available in the selected groups."
                    : "No combat recruits are available in the selected groups."), true);
            return;
        }
        if (!workersOnly) prepareManualCommanderOverride(recruits, "MULTI_FORMATION_" + formation.name());
        applyFormationToggle(player, recruits, formation);
    }

    /**
     * Applies, switches or cancels a formation. NONE always cancels; LOOSE and TIGHT flip between
     * each other; any other formation cancels when every recruit already holds it with STAY and no
     * tactical command, and otherwise replaces the current one.
     */
    private static void applyFormationToggle(ServerPlayer player, List<RecruitEntity> recruits, RecruitFormation requested) {
        if (requested == RecruitFormation.NONE) {
            clearFormationOnly(recruits);
            LOGGER.debug("[RecruitCommand][FORMATION-CANCEL] owner={} selected={} requested=NONE", player.m_20148_(), recruits.size());
            RecruitOrderVoiceService.playGroupFormationAcknowledgement(recruits);
            player.m_5661_(Component.m_237113_("Formation cancelled."), true);
            return;
        }
        RecruitFormation target = requested;
        // Example: a group that is all LOOSE becomes TIGHT; a mixed or all-TIGHT group becomes
        // LOOSE, whichever of the two was requested.
        if (requested == RecruitFormation.LOOSE || requested == RecruitFormation.TIGHT) {
            boolean allLoose = recruits.stream().allMatch(recruit -> recruit.getFormation() == RecruitFormation.LOOSE);
            boolean allTight = recruits.stream().allMatch(recruit -> recruit.getFormation() == RecruitFormation.TIGHT);
            target = allLoose ? RecruitFormation.TIGHT : allTight ? RecruitFormation.LOOSE : RecruitFormation.LOOSE;
        } else {
            // Re-issuing the same formation is a convenient cancel toggle; changing to a new formation replaces it.
            boolean alreadyActive = recruits.stream().allMatch(recruit ->
                    recruit.getFormation() == requested
                            && recruit.getRecruitOrder() == RecruitOrder.STAY
                            && recruit.getTacticalCommand() == RecruitTacticalCommand.NONE);
            if (alreadyActive) {
                clearFormationOnly(recruits);
                LOGGER.debug("[RecruitCommand][FORMATION-CANCEL] owner={} selected={} requested={} | already active",
                        player.m_20148_(), recruits.size(), requested);
                RecruitOrderVoiceService.playGroupFormationAcknowledgement(recruits);
                player.m_5661_(Component.m_237113_("Formation cancelled: " + requested.displayName()), true);
                return;
            }
        }

        // The anchor is where the player is looking, read once for all recruits.
        BlockPos formationAnchor = formationTarget(player);
        for (RecruitEntity recruit : recruits) {
            // Order and directive are reset before slots are assigned, so the cancel check above
            // matches on a repeat of the same request.
            recruit.setRecruitOrder(RecruitOrder.STAY);
            recruit.clearTacticalDirective();
        }
        // This sorts the recruits list in place, so the caller's list is reordered too.
        assignFormationSlots(player, recruits, target, formationAnchor);
        int pausedVolleys = 0;
        for (RecruitEntity recruit : recruits) {
            recruit.showHeadChat(target.displayName() + ".", 45);
            // Pause active volley fire briefly so the formation can settle first.
            if (recruit.isVolleyFire() && !recruit.isHoldFire()) {
                recruit.pauseStrategicFire(30);
                pausedVolleys++;
            }
        }
        LOGGER.debug("[RecruitCommand][FORMATION-APPLIED] owner={} formation={} selected={} pointedAnchor={} order=STAY pausedVolleys={} | Fire at Will waits for formation settlement",
                player.m_20148_(), target, recruits.size(), formationAnchor, pausedVolleys);
        RecruitOrderVoiceService.playGroupFormationAcknowledgement(recruits);
        player.m_5661_(Component.m_237113_("Formation: " + target.displayName() + " (" + recruits.size() + ")"), true);
    }

    /**
     * Clears only formation data and leaves orders and tactical commands unchanged.
     */
    private static void clearFormationOnly(List<RecruitEntity> recruits) {
        for (RecruitEntity recruit : recruits) {
            recruit.clearFormation();
            recruit.showHeadChat("Formation cancelled.", 40);
        }
    }

    /**
     * Gives each recruit a slot in role order, nearest first within a role, using the player's yaw
     * and the shared anchor. The list must be mutable.
     */
    private static void assignFormationSlots(ServerPlayer player, List<RecruitEntity> recruits,
            RecruitFormation formation, BlockPos anchor) {
        recruits.sort(Comparator.comparingInt(RecruitGroupService::formationRolePriority)
                .thenComparingDouble(recruit -> player.m_20280_(recruit)));
        int count = recruits.size();
        for (int i = 0; i < count; i++) {
            RecruitEntity recruit = recruits.get(i);
            double[] offset = formationOffset(formation, i, count, recruit);
            recruit.setFormationSlot(formation, offset[0], offset[1], player.m_146908_(), anchor);
            LOGGER.debug("[RecruitCommand][FORMATION-SLOT] recruit={} formation={} index={}/{} right={} forward={} yaw={} pointedAnchor={} order={} tactical={}",
                    recruit.m_20148_(), formation, i + 1, count, offset[0], offset[1], player.m_146908_(), anchor, recruit.getRecruitOrder(), recruit.getTacticalCommand());
        }
    }

    /**
     * Block the player is looking at within 64 blocks; a miss gives the player's own block.
     */
    private static BlockPos formationTarget(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(MANAGEMENT_RANGE));
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.m_6662_() == HitResult.Type.MISS) {
            return player.m_20183_();
        }
        // The anchor is the block adjacent to the face that was hit.
        return hit.m_82425_().m_121945_(hit.m_82434_());
    }

    /**
     * Non-combat recruits within 64 blocks; any negative groupId selects every group.
     */
    private static List<RecruitEntity> selectedWorkers(ServerPlayer player, int groupId) {
        List<RecruitEntity> result = new ArrayList<>();
        for (RecruitEntity recruit : findOwnedLoadedRecruits(player)) {
            if (groupId >= 0 && recruit.getRecruitGroupId() != groupId) continue;
            if (recruit.getRecruitProfession().isCombat()) continue;
            result.add(recruit);
        }
        return result;
    }

    /**
     * Recruits within 64 blocks, filtered by group unless groupId is negative, and to combat
     * professions when combatOnly is set.
     */
    private static List<RecruitEntity> selectedRecruits(ServerPlayer player, int groupId, boolean combatOnly) {
        List<RecruitEntity> result = new ArrayList<>();
        for (RecruitEntity recruit : findOwnedLoadedRecruits(player)) {
            if (groupId >= 0 && recruit.getRecruitGroupId() != groupId) continue;
            if (combatOnly && !recruit.getRecruitProfession().isCombat()) continue;
            result.add(recruit);
        }
        return result;
    }

    private static boolean validGroupSelection(ServerPlayer player, int groupId) {
        // Group membership is checked within the wider snapshot range.
        if (groupId < -1) return false;
        // Ids below -1 are rejected; -1 (all groups) is valid whenever any owned recruit is loaded
        // within 512 blocks.
        List<RecruitEntity> owned = findOwnedLoadedRecruits(player, SNAPSHOT_TOTAL_RANGE);
        if (groupId == -1) {
            return !owned.isEmpty();
        }
        boolean hasMember = owned.stream().anyMatch(recruit -> recruit.getRecruitGroupId() == groupId);
        if (!hasMember) return false;
        // Group 0 needs no saved entry; other ids must have at least one member in range and still
        // exist in saved data for this player.
        if (groupId == 0) return true;
        RecruitGroupSavedData data = RecruitGroupSavedData.get(player.m_20194_());
        return data.groupExists(player.m_20148_(), groupId);
    }

    private static boolean isRangedCombatRecruit(RecruitEntity recruit) {
        return recruit.isRangedCombatClass() || hasUsableRangedWeapon(recruit);
    }

    /**
     * Allied targets as reported by FactionService are never used as focus targets.
     */
    private static boolean isFriendlyToOwner(ServerPlayer owner, LivingEntity target) {
        return FactionService.areCombatAllies(owner, target);
    }

    /**
     * Sort key for formation slots: non-combat and shield users first, then swords and flex,
     * crossbows, bows.
     */
    private static int formationRolePriority(RecruitEntity recruit) {
        if (!recruit.getRecruitProfession().isCombat()) return 0;
        return switch (recruit.getActiveCombatStyle()) {
            case SHIELD -> 0; // Front line.
            case SWORD, FLEX -> 1; // Main line.
            case CROSSBOW -> 2; // Second line.
            case BOW -> 3; // Supporting line.
        };
    }

    /** Positive values move troops toward the player/front; negative values place them behind it. */
    private static double roleForward(RecruitEntity recruit, double shield, double sword, double crossbow, double bow) {
        // Non-combat recruits get 0 whatever values are passed.
        if (!recruit.getRecruitProfession().isCombat()) return 0.0D;
        return switch (recruit.getActiveCombatStyle()) {
            case SHIELD -> shield;
            case SWORD, FLEX -> sword;
            case CROSSBOW -> crossbow;
            case BOW -> bow;
        };
    }

    /**
     * Returns {right, forward} for slot index of count in the given formation; setFormationSlot
     * turns these into world positions.
     */
    private static double[] formationOffset(RecruitFormation formation, int index, int count,
            RecruitEntity recruit) {
        return switch (formation) {
            case NONE -> new double[]{0.0D, 0.0D};
            case COLUMN -> {
                double spacing = 1.45D;
                // Column is centered on the anchor along the forward axis; example: count 4 gives
                // 2.175 for index 0 and -2.175 for index 3.
                double forward = ((count - 1) / 2.0D - index) * spacing;
                yield new double[]{0.0D, forward};
            }
            case LINE -> {
                // Line is centered sideways; example: count 4 gives -2.625, -0.875, 0.875, 2.625.
                double lateral = (index - (count - 1) / 2.0D) * 1.75D;
                yield new double[]{lateral, 0.0D};
            }
            case WEDGE -> {
                double[] base = wedgeOffset(index);
                // Wedge rows are nudged by role: shields 0.75 forward, crossbows 1 back, bows 2
                // back.
                yield new double[]{base[0], base[1] + roleForward(recruit, 0.75D, 0.0D, -1.0D, -2.0D)};
            }
            // Shield wall, loose and tight are the same square grid, only with 1.75, 3.25 and 1.15
            // spacing.
            case SHIELD_WALL -> squareGridOffset(index, count, 1.75D);
            case LOOSE -> squareGridOffset(index, count, 3.25D);
            case TIGHT -> squareGridOffset(index, count, 1.15D);
            case CIRCLE -> {
                // Radius grows with group size; example: count 10 gives 6.5, with shields at 5.5
                // and bows at 10.
                double baseRadius = Math.max(4.5D, count * 0.65D);
                double styleRadius = !recruit.getRecruitProfession().isCombat() ? baseRadius
                        : switch (recruit.getActiveCombatStyle()) {
                            case SHIELD -> Math.max(3.5D, baseRadius - 1.0D);
                            case SWORD, FLEX -> baseRadius;
                            case CROSSBOW -> baseRadius + 2.0D;
                            case BOW -> baseRadius + 3.5D;
                        };
                // Angles are spread evenly by index; Math.max guards against a count of 0.
                double angle = (Math.PI * 2.0D * index) / Math.max(1, count);
                yield new double[]{Math.cos(angle) * styleRadius, Math.sin(angle) * styleRadius};
            }
            case SCATTER -> {
                double angle = index * 2.399963229728653D; // Golden angle spread.
                // Radius grows with the square root of the index; example: index 0 sits 3.55 out.
                double radius = 2.0D + Math.sqrt(index + 1.0D) * 1.55D;
                yield new double[]{Math.cos(angle) * radius, Math.sin(angle) * radius};
            }
        };
    }

    /**
     * Square-ish grid centered on the anchor, with a shorter last row centered as well. Example:
     * count 5 and spacing 1.75 gives 3 columns and 2 rows; index 4 is row 1, col 1 in a row of 2,
     * at {0.875, -0.875}.
     */
    private static double[] squareGridOffset(int index, int count, double spacing) {
        int columns = Math.max(1, (int) Math.ceil(Math.sqrt(count)));
        int rows = Math.max(1, (int) Math.ceil(count / (double) columns));
        int row = index / columns;
        int col = index % columns;
        // Only the last row can be shorter, and its lateral centering uses its own length.
        int rowCount = Math.min(columns, count - row * columns);
        double lateral = (col - (rowCount - 1) / 2.0D) * spacing;
        double forward = ((rows - 1) / 2.0D - row) * spacing;
        return new double[]{lateral, forward};
    }

    /**
     * Triangular rows: row r holds r + 1 slots, each row 1.75 further back starting 4.5 ahead.
     * Example: index 4 is row 2, middle slot, at {0.0, 1.0}.
     */
    private static double[] wedgeOffset(int index) {
        int row = 0;
        int consumed = 0;
        // Walks rows until the index fits; indexes 0, 1 to 2, 3 to 5 and so on land in rows 0, 1
        // and 2.
        while (index >= consumed + row + 1) {
            consumed += row + 1;
            row++;
        }
        int rowSize = row + 1;
        int inRow = index - consumed;
        double lateral = (inRow - (rowSize - 1) / 2.0D) * 1.8D;
        double forward = 4.5D - row * 1.75D;
        return new double[]{lateral, forward};
    }
}
