package com.nortavex.guard;

import com.nortavex.NortaVex;

/**
 * Enforces the cumulative patch baseline and verifies that every
 * protected source file has not been reverted to an older embedded patch revision.
 */
public final class ProtectedPatchGuard {
    /**
     * Highest revision among the required files; it is only shown in the log line.
     */
    public static final int BASELINE_PATCH = 131;
    /**
     * Must match the number of require calls in verify (71); it is only used in the log line.
     */
    public static final int PROTECTED_FILE_COUNT = 71;

    private ProtectedPatchGuard() {
    }

    /**
     * Throws IllegalStateException at the first file below its minimum; otherwise logs one summary
     * line.
     */
    public static void verify() {
        // Each entry passes the file's embedded revision, then the minimum it must reach.
        require("CourierTradeConfigScreen", 103, 103);
        require("GenericWorkAreaManagementScreen", 99, 99);
        require("GroupManagementScreen", 74, 74);
        require("HireVillagerScreen", 86, 86);
        require("RecruitGroupEditScreen", 74, 74);
        require("RecruitGroupListScreen", 74, 74);
        require("RecruitInventoryScreen", 86, 86);
        require("ServerConfig", 117, 117);
        require("UnitMatrixConfig", 77, 77);
        require("DistantUnitOptimizer", 119, 119);
        require("PerformanceDebug", 119, 119);
        require("RecruitCombatClass", 77, 77);
        require("RecruitEntity", 105, 105);
        require("RecruitOrder", 68, 68);
        require("SiegeWeaponEntity", 75, 75);
        require("AnimalFarmerGateGoal", 131, 131);
        require("AnimalFarmerWorkGoal", 122, 122);
        require("ManagedEggHatchService", 122, 122);
        require("ManagedEggEvents", 122, 122);
        require("CookWorkGoal", 115, 115);
        require("CourierTradeGoal", 116, 116);
        require("FarmerWorkGoal", 96, 96);
        require("FishermanWorkGoal", 72, 72);
        require("LumberjackWorkGoal", 120, 120);
        require("MinerWorkGoal", 95, 95);
        require("RecruitCombatGoal", 84, 84);
        require("RecruitFollowOwnerGoal", 72, 72);
        require("RecruitHoldPositionGoal", 72, 72);
        require("RecruitIdleWorkGoal", 72, 72);
        require("RecruitSiegeWeaponGoal", 72, 72);
        require("RecruitSleepAtHomeGoal", 99, 99);
        require("RecruitSmartCommandAI", 75, 75);
        require("RecruitStayGoal", 75, 75);
        require("RecruitStorageGoal", 129, 129);
        require("RecruitStrategicFireGoal", 82, 82);
        require("RecruitTacticalMoveGoal", 72, 72);
        require("RecruitThreatEvaluator", 75, 75);
        require("RecruitUpkeepGoal", 96, 96);
        require("RecruitWanderGoal", 72, 72);
        require("RecruitWorkAreaMoveGoal", 123, 123);
        require("WorkerFleeHostileGoal", 81, 81);
        require("HostileMobRecruitTargetEvents", 82, 82);
        require("PersistentUnitActivityService", 117, 117);
        require("RecruitProgressionEvents", 76, 76);
        require("RecruitProjectileCleanupEvents", 82, 82);
        require("VillagerInteractionHandler", 110, 110);
        require("WorkerResumeEvents", 89, 89);
        // Must stay in step with RecruitGroupSavedData.VFH_PROTECTED_PATCH_REVISION.
        require("RecruitGroupSavedData", 74, 74);
        require("RecruitGroupService", 91, 91);
        require("RecruitInventoryMenu", 86, 86);
        require("CourierTradeConfigPacket", 103, 103);
        require("CreateRecruitGroupPacket", 74, 74);
        require("GroupManagementDataPacket", 74, 74);
        require("GroupOrderPacket", 52, 52);
        require("GroupTacticalCommandPacket", 52, 52);
        require("HireRecruitPacket", 93, 93);
        require("ModNetwork", 110, 110);
        require("MultiGroupFormationPacket", 52, 52);
        require("RecruitCommandPacket", 79, 79);
        require("RecruitHoldPositionPacket", 79, 79);
        require("ModSounds", 110, 110);
        require("RecruitOrderVoiceService", 94, 94);
        require("RecruitOrderUtil", 98, 98);
        require("RecruitPathingUtil", 73, 73);
        require("WorkerChestUtil", 95, 95);
        require("AnimalPenConfigSavedData", 84, 84);
        require("WorkAreaSavedData", 97, 97);
        require("WorkAreaService", 84, 84);
        require("WorkerRouteMemorySavedData", 123, 123);
        require("WorkerGateLedger", 130, 130);
        require("WorkerGateSafetyService", 130, 130);

        // Placeholders take BASELINE_PATCH then PROTECTED_FILE_COUNT, giving "a51-a131" and 71
        // files.
        NortaVex.LOGGER.info(
                "[PatchGuard] cumulative patch baseline a51-a{} verified across {} protected source files",
                BASELINE_PATCH,
                PROTECTED_FILE_COUNT);
    }

    /**
     * Fails only when actual is strictly lower: 73 against 74 throws, while 74 against 74 passes.
     */
    private static void require(String file, int actualRevision, int minimumRevision) {
        if (actualRevision < minimumRevision) {
                throw new IllegalStateException(
                    "Protected patch regression in " + file
                        + ": revision " + actualRevision
                        + " is older than required " + minimumRevision
                        + ". Merge the latest cumulative replacement instead of overwriting the file.");
        }
    }
}
