/*
 * Checks, in one call to verify, that each of 71 listed classes exposes a
 * VFH_PROTECTED_PATCH_REVISION value at least as high as the minimum written beside it, and throws
 * IllegalStateException naming the first class that falls short. The checks run in source order
 * through require, so nothing after the first failure is checked, and the success message is
 * logged only when every check passes. The class holds no state and cannot be instantiated;
 * BASELINE_PATCH and PROTECTED_FILE_COUNT only feed that log message and take no part in any
 * comparison.
 */
package com.nortavex.guard;

import com.nortavex.NortaVex;
import com.nortavex.client.screen.CourierTradeConfigScreen;
import com.nortavex.client.screen.GenericWorkAreaManagementScreen;
import com.nortavex.client.screen.GroupManagementScreen;
import com.nortavex.client.screen.HireVillagerScreen;
import com.nortavex.client.screen.RecruitGroupEditScreen;
import com.nortavex.client.screen.RecruitGroupListScreen;
import com.nortavex.client.screen.RecruitInventoryScreen;
import com.nortavex.config.ServerConfig;
import com.nortavex.config.UnitMatrixConfig;
import com.nortavex.diagnostic.DistantUnitOptimizer;
import com.nortavex.diagnostic.PerformanceDebug;
import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.SiegeWeaponEntity;
import com.nortavex.entity.ai.AnimalFarmerGateGoal;
import com.nortavex.entity.ai.AnimalFarmerWorkGoal;
import com.nortavex.entity.ai.CookWorkGoal;
import com.nortavex.entity.ai.CourierTradeGoal;
import com.nortavex.entity.ai.FarmerWorkGoal;
import com.nortavex.entity.ai.FishermanWorkGoal;
import com.nortavex.entity.ai.LumberjackWorkGoal;
import com.nortavex.entity.ai.ManagedEggHatchService;
import com.nortavex.entity.ai.MinerWorkGoal;
import com.nortavex.entity.ai.RecruitCombatGoal;
import com.nortavex.entity.ai.RecruitFollowOwnerGoal;
import com.nortavex.entity.ai.RecruitHoldPositionGoal;
import com.nortavex.entity.ai.RecruitIdleWorkGoal;
import com.nortavex.entity.ai.RecruitSiegeWeaponGoal;
import com.nortavex.entity.ai.RecruitSleepAtHomeGoal;
import com.nortavex.entity.ai.RecruitSmartCommandAI;
import com.nortavex.entity.ai.RecruitStayGoal;
import com.nortavex.entity.ai.RecruitStorageGoal;
import com.nortavex.entity.ai.RecruitStrategicFireGoal;
import com.nortavex.entity.ai.RecruitTacticalMoveGoal;
import com.nortavex.entity.ai.RecruitThreatEvaluator;
import com.nortavex.entity.ai.RecruitUpkeepGoal;
import com.nortavex.entity.ai.RecruitWanderGoal;
import com.nortavex.entity.ai.RecruitWorkAreaMoveGoal;
import com.nortavex.entity.ai.WorkerFleeHostileGoal;
import com.nortavex.event.HostileMobRecruitTargetEvents;
import com.nortavex.event.ManagedEggEvents;
import com.nortavex.event.PersistentUnitActivityService;
import com.nortavex.event.RecruitProgressionEvents;
import com.nortavex.event.RecruitProjectileCleanupEvents;
import com.nortavex.event.VillagerInteractionHandler;
import com.nortavex.event.WorkerGateSafetyService;
import com.nortavex.event.WorkerResumeEvents;
import com.nortavex.group.RecruitGroupSavedData;
import com.nortavex.group.RecruitGroupService;
import com.nortavex.menu.RecruitInventoryMenu;
import com.nortavex.network.CourierTradeConfigPacket;
import com.nortavex.network.CreateRecruitGroupPacket;
import com.nortavex.network.GroupManagementDataPacket;
import com.nortavex.network.GroupOrderPacket;
import com.nortavex.network.GroupTacticalCommandPacket;
import com.nortavex.network.HireRecruitPacket;
import com.nortavex.network.ModNetwork;
import com.nortavex.network.MultiGroupFormationPacket;
import com.nortavex.network.RecruitCommandPacket;
import com.nortavex.network.RecruitHoldPositionPacket;
import com.nortavex.registry.ModSounds;
import com.nortavex.sound.RecruitOrderVoiceService;
import com.nortavex.util.RecruitOrderUtil;
import com.nortavex.util.RecruitPathingUtil;
import com.nortavex.util.WorkerChestUtil;
import com.nortavex.workarea.AnimalPenConfigSavedData;
import com.nortavex.workarea.WorkAreaSavedData;
import com.nortavex.workarea.WorkAreaService;
import com.nortavex.workarea.WorkerGateLedger;
import com.nortavex.workarea.WorkerRouteMemorySavedData;

/**
 * Enforces the cumulative patch baseline and verifies that every
 * protected source file has not been reverted to an older embedded patch revision.
 */
public final class ProtectedPatchGuard {
    /**
     * Only appears in the success message; nothing compares revisions against it. It equals the
     * highest minimum in verify, 131 for AnimalFarmerGateGoal.
     */
    public static final int BASELINE_PATCH = 131;
    /**
     * Hand-kept count that matches the 71 require calls in verify; it is not computed, so adding
     * or removing a check needs this changed too for the log line to stay accurate.
     */
    public static final int PROTECTED_FILE_COUNT = 71;

    /**
     * Private constructor: the class is only a holder for static checks.
     */
    private ProtectedPatchGuard() {
    }

    /**
     * Each minimum is the lowest accepted value, not an exact match. To add a class, import it,
     * add a require line with its name and minimum, and adjust PROTECTED_FILE_COUNT.
     */
    public static void verify() {
        // Call order only decides which failure gets reported, since the first one throws and ends
        // verify.
        require("CourierTradeConfigScreen", CourierTradeConfigScreen.VFH_PROTECTED_PATCH_REVISION, 103);
        require("GenericWorkAreaManagementScreen", GenericWorkAreaManagementScreen.VFH_PROTECTED_PATCH_REVISION, 99);
        require("GroupManagementScreen", GroupManagementScreen.VFH_PROTECTED_PATCH_REVISION, 74);
        require("HireVillagerScreen", HireVillagerScreen.VFH_PROTECTED_PATCH_REVISION, 86);
        require("RecruitGroupEditScreen", RecruitGroupEditScreen.VFH_PROTECTED_PATCH_REVISION, 74);
        require("RecruitGroupListScreen", RecruitGroupListScreen.VFH_PROTECTED_PATCH_REVISION, 74);
        require("RecruitInventoryScreen", RecruitInventoryScreen.VFH_PROTECTED_PATCH_REVISION, 86);
        require("ServerConfig", ServerConfig.VFH_PROTECTED_PATCH_REVISION, 117);
        require("UnitMatrixConfig", UnitMatrixConfig.VFH_PROTECTED_PATCH_REVISION, 77);
        require("DistantUnitOptimizer", DistantUnitOptimizer.VFH_PROTECTED_PATCH_REVISION, 119);
        require("PerformanceDebug", PerformanceDebug.VFH_PROTECTED_PATCH_REVISION, 119);
        require("RecruitCombatClass", RecruitCombatClass.VFH_PROTECTED_PATCH_REVISION, 77);
        require("RecruitEntity", RecruitEntity.VFH_PROTECTED_PATCH_REVISION, 105);
        require("RecruitOrder", RecruitOrder.VFH_PROTECTED_PATCH_REVISION, 68);
        require("SiegeWeaponEntity", SiegeWeaponEntity.VFH_PROTECTED_PATCH_REVISION, 75);
        // The highest minimum in the list, 131, the same number as BASELINE_PATCH.
        require("AnimalFarmerGateGoal", AnimalFarmerGateGoal.VFH_PROTECTED_PATCH_REVISION, 131);
        require("AnimalFarmerWorkGoal", AnimalFarmerWorkGoal.VFH_PROTECTED_PATCH_REVISION, 122);
        require("ManagedEggHatchService", ManagedEggHatchService.VFH_PROTECTED_PATCH_REVISION, 122);
        require("ManagedEggEvents", ManagedEggEvents.VFH_PROTECTED_PATCH_REVISION, 122);
        require("CookWorkGoal", CookWorkGoal.VFH_PROTECTED_PATCH_REVISION, 115);
        require("CourierTradeGoal", CourierTradeGoal.VFH_PROTECTED_PATCH_REVISION, 116);
        require("FarmerWorkGoal", FarmerWorkGoal.VFH_PROTECTED_PATCH_REVISION, 96);
        require("FishermanWorkGoal", FishermanWorkGoal.VFH_PROTECTED_PATCH_REVISION, 72);
        require("LumberjackWorkGoal", LumberjackWorkGoal.VFH_PROTECTED_PATCH_REVISION, 120);
        require("MinerWorkGoal", MinerWorkGoal.VFH_PROTECTED_PATCH_REVISION, 95);
        require("RecruitCombatGoal", RecruitCombatGoal.VFH_PROTECTED_PATCH_REVISION, 84);
        require("RecruitFollowOwnerGoal", RecruitFollowOwnerGoal.VFH_PROTECTED_PATCH_REVISION, 72);
        require("RecruitHoldPositionGoal", RecruitHoldPositionGoal.VFH_PROTECTED_PATCH_REVISION, 72);
        require("RecruitIdleWorkGoal", RecruitIdleWorkGoal.VFH_PROTECTED_PATCH_REVISION, 72);
        require("RecruitSiegeWeaponGoal", RecruitSiegeWeaponGoal.VFH_PROTECTED_PATCH_REVISION, 72);
        require("RecruitSleepAtHomeGoal", RecruitSleepAtHomeGoal.VFH_PROTECTED_PATCH_REVISION, 99);
        require("RecruitSmartCommandAI", RecruitSmartCommandAI.VFH_PROTECTED_PATCH_REVISION, 75);
        require("RecruitStayGoal", RecruitStayGoal.VFH_PROTECTED_PATCH_REVISION, 75);
        require("RecruitStorageGoal", RecruitStorageGoal.VFH_PROTECTED_PATCH_REVISION, 129);
        require("RecruitStrategicFireGoal", RecruitStrategicFireGoal.VFH_PROTECTED_PATCH_REVISION, 82);
        require("RecruitTacticalMoveGoal", RecruitTacticalMoveGoal.VFH_PROTECTED_PATCH_REVISION, 72);
        require("RecruitThreatEvaluator", RecruitThreatEvaluator.VFH_PROTECTED_PATCH_REVISION, 75);
        require("RecruitUpkeepGoal", RecruitUpkeepGoal.VFH_PROTECTED_PATCH_REVISION, 96);
        require("RecruitWanderGoal", RecruitWanderGoal.VFH_PROTECTED_PATCH_REVISION, 72);
        require("RecruitWorkAreaMoveGoal", RecruitWorkAreaMoveGoal.VFH_PROTECTED_PATCH_REVISION, 123);
        require("WorkerFleeHostileGoal", WorkerFleeHostileGoal.VFH_PROTECTED_PATCH_REVISION, 81);
        require("HostileMobRecruitTargetEvents", HostileMobRecruitTargetEvents.VFH_PROTECTED_PATCH_REVISION, 82);
        require("PersistentUnitActivityService", PersistentUnitActivityService.VFH_PROTECTED_PATCH_REVISION, 117);
        require("RecruitProgressionEvents", RecruitProgressionEvents.VFH_PROTECTED_PATCH_REVISION, 76);
        require("RecruitProjectileCleanupEvents", RecruitProjectileCleanupEvents.VFH_PROTECTED_PATCH_REVISION, 82);
        require("VillagerInteractionHandler", VillagerInteractionHandler.VFH_PROTECTED_PATCH_REVISION, 110);
        require("WorkerResumeEvents", WorkerResumeEvents.VFH_PROTECTED_PATCH_REVISION, 89);
        // RecruitGroupSavedData declares exactly 74, so this line passes with no margin; raising
        // the minimum to 75 would make verify throw here.
        require("RecruitGroupSavedData", RecruitGroupSavedData.VFH_PROTECTED_PATCH_REVISION, 74);
        require("RecruitGroupService", RecruitGroupService.VFH_PROTECTED_PATCH_REVISION, 91);
        require("RecruitInventoryMenu", RecruitInventoryMenu.VFH_PROTECTED_PATCH_REVISION, 86);
        require("CourierTradeConfigPacket", CourierTradeConfigPacket.VFH_PROTECTED_PATCH_REVISION, 103);
        require("CreateRecruitGroupPacket", CreateRecruitGroupPacket.VFH_PROTECTED_PATCH_REVISION, 74);
        require("GroupManagementDataPacket", GroupManagementDataPacket.VFH_PROTECTED_PATCH_REVISION, 74);
        // 52 is the lowest minimum in the list; GroupTacticalCommandPacket and
        // MultiGroupFormationPacket use the same floor.
        require("GroupOrderPacket", GroupOrderPacket.VFH_PROTECTED_PATCH_REVISION, 52);
        require("GroupTacticalCommandPacket", GroupTacticalCommandPacket.VFH_PROTECTED_PATCH_REVISION, 52);
        require("HireRecruitPacket", HireRecruitPacket.VFH_PROTECTED_PATCH_REVISION, 93);
        require("ModNetwork", ModNetwork.VFH_PROTECTED_PATCH_REVISION, 110);
        require("MultiGroupFormationPacket", MultiGroupFormationPacket.VFH_PROTECTED_PATCH_REVISION, 52);
        require("RecruitCommandPacket", RecruitCommandPacket.VFH_PROTECTED_PATCH_REVISION, 79);
        require("RecruitHoldPositionPacket", RecruitHoldPositionPacket.VFH_PROTECTED_PATCH_REVISION, 79);
        require("ModSounds", ModSounds.VFH_PROTECTED_PATCH_REVISION, 110);
        require("RecruitOrderVoiceService", RecruitOrderVoiceService.VFH_PROTECTED_PATCH_REVISION, 94);
        require("RecruitOrderUtil", RecruitOrderUtil.VFH_PROTECTED_PATCH_REVISION, 98);
        require("RecruitPathingUtil", RecruitPathingUtil.VFH_PROTECTED_PATCH_REVISION, 73);
        require("WorkerChestUtil", WorkerChestUtil.VFH_PROTECTED_PATCH_REVISION, 95);
        require("AnimalPenConfigSavedData", AnimalPenConfigSavedData.VFH_PROTECTED_PATCH_REVISION, 84);
        require("WorkAreaSavedData", WorkAreaSavedData.VFH_PROTECTED_PATCH_REVISION, 97);
        require("WorkAreaService", WorkAreaService.VFH_PROTECTED_PATCH_REVISION, 84);
        require("WorkerRouteMemorySavedData", WorkerRouteMemorySavedData.VFH_PROTECTED_PATCH_REVISION, 123);
        // WorkerGateLedger and WorkerGateSafetyService share the minimum 130.
        require("WorkerGateLedger", WorkerGateLedger.VFH_PROTECTED_PATCH_REVISION, 130);
        require("WorkerGateSafetyService", WorkerGateSafetyService.VFH_PROTECTED_PATCH_REVISION, 130);

        // Reached only when all 71 checks pass; the two {} placeholders take BASELINE_PATCH and
        // PROTECTED_FILE_COUNT in that order.
        NortaVex.LOGGER.info(
                "[PatchGuard] cumulative patch baseline a51-a{} verified across {} protected source files",
                BASELINE_PATCH,
                PROTECTED_FILE_COUNT);
    }

    /**
     * The file argument is used only in the message; the check is a plain integer comparison, so
     * equal values pass. Example: actual 72 against minimum 72 passes, while actual 71 throws.
     */
    private static void require(String file, int actualRevision, int minimumRevision) {
        if (actualRevision < minimumRevision) {
                // Unchecked, so it leaves verify and reaches the caller without any throws clause;
                // the message gives the class name, its value and the required minimum.
                throw new IllegalStateException(
                    "Protected patch regression in " + file
                        + ": revision " + actualRevision
                        + " is older than required " + minimumRevision
                        + ". Merge the latest cumulative replacement instead of overwriting the file.");
        }
    }
}
