/*
 * Sets up one Forge SimpleChannel and binds each message record to a numeric id together with its
 * encode, decode and handle methods. The channel object is built when the class is first loaded,
 * while register() adds the messages afterwards. A counter numbers the messages from 0 upward, so
 * a message's id is simply its position in register(). When a packet arrives, the id picks the
 * record class, decode rebuilds the record, and handle runs it. Because ids come only from
 * position, the two sides read each other's packets correctly only when both run the same list in
 * the same order.
 */
package com.nortavex.network;

import com.nortavex.NortaVex;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The mod's one network channel. Every packet class in this package is registered here exactly
 * once, with its own encode, decode and handle, in a fixed order so both sides agree on the ids.
 */
public final class ModNetwork {
    public static final int VFH_PROTECTED_PATCH_REVISION = 110;
    /**
     * Client and server must carry the same protocol string, or the connection is refused.
     */
    private static final String PROTOCOL_VERSION = "1";

    /**
     * The channel is named "main" under the mod id. The first lambda supplies the local version,
     * and the two method references accept a peer only if its version string equals
     * PROTOCOL_VERSION exactly; one checks the version a client reports and the other the version
     * a server reports. Since the ids below are positional, a change to the list or to any wire
     * layout is only caught at connect time if PROTOCOL_VERSION changes with it; otherwise
     * mismatched builds connect and misread each other's bytes.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation(NortaVex.MOD_ID, "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals);

    /**
     * A plain static flag that lives for the whole run. It is set before any message is
     * registered, so if a registerMessage call throws partway through, a later call to register()
     * still returns at once and leaves the rest of the list unregistered.
     */
    private static boolean registered;

    /**
     * ModNetwork holds only static members and is never instantiated.
     */
    private ModNetwork() {
    }

    /**
     * Called once from the mod constructor. A second call does nothing, so no packet is ever
     * registered twice.
     */
    public static void register() {
        // The guard runs before id is reset, so a repeated call cannot register the first message
        // again under id 0.
        if (registered) return;
        registered = true;
        // Post-increment hands out the current value and then adds one: the first line gets 0, the
        // second 1, and so on. Inserting, removing or reordering a line shifts the id of every
        // message after it.
        int id = 0;
        // The registrations run in alphabetical order of class name. The five-argument
        // registerMessage sets no network direction, so the channel accepts each message from
        // either side; handlers that act on a ServerPlayer return early when getSender() is null.
        CHANNEL.registerMessage(id++, AdminAddRecruitExperiencePacket.class, AdminAddRecruitExperiencePacket::encode, AdminAddRecruitExperiencePacket::decode, AdminAddRecruitExperiencePacket::handle);
        CHANNEL.registerMessage(id++, AdminMaxRecruitLevelPacket.class, AdminMaxRecruitLevelPacket::encode, AdminMaxRecruitLevelPacket::decode, AdminMaxRecruitLevelPacket::handle);
        CHANNEL.registerMessage(id++, AnimalPenManagementActionPacket.class, AnimalPenManagementActionPacket::encode, AnimalPenManagementActionPacket::decode, AnimalPenManagementActionPacket::handle);
        CHANNEL.registerMessage(id++, AnimalPenManagementDataPacket.class, AnimalPenManagementDataPacket::encode, AnimalPenManagementDataPacket::decode, AnimalPenManagementDataPacket::handle);
        CHANNEL.registerMessage(id++, AssignRecruitGroupPacket.class, AssignRecruitGroupPacket::encode, AssignRecruitGroupPacket::decode, AssignRecruitGroupPacket::handle);
        CHANNEL.registerMessage(id++, AssignSiegeEngineerPacket.class, AssignSiegeEngineerPacket::encode, AssignSiegeEngineerPacket::decode, AssignSiegeEngineerPacket::handle);
        CHANNEL.registerMessage(id++, CourierTradeConfigPacket.class, CourierTradeConfigPacket::encode, CourierTradeConfigPacket::decode, CourierTradeConfigPacket::handle);
        CHANNEL.registerMessage(id++, CreateFactionPacket.class, CreateFactionPacket::encode, CreateFactionPacket::decode, CreateFactionPacket::handle);
        CHANNEL.registerMessage(id++, CreateRecruitGroupPacket.class, CreateRecruitGroupPacket::encode, CreateRecruitGroupPacket::decode, CreateRecruitGroupPacket::handle);
        CHANNEL.registerMessage(id++, DeleteRecruitGroupPacket.class, DeleteRecruitGroupPacket::encode, DeleteRecruitGroupPacket::decode, DeleteRecruitGroupPacket::handle);
        CHANNEL.registerMessage(id++, DeployWorkAreaPacket.class, DeployWorkAreaPacket::encode, DeployWorkAreaPacket::decode, DeployWorkAreaPacket::handle);
        CHANNEL.registerMessage(id++, DisbandFactionPacket.class, DisbandFactionPacket::encode, DisbandFactionPacket::decode, DisbandFactionPacket::handle);
        CHANNEL.registerMessage(id++, DismissRecruitPacket.class, DismissRecruitPacket::encode, DismissRecruitPacket::decode, DismissRecruitPacket::handle);
        CHANNEL.registerMessage(id++, DismountSiegeEngineerPacket.class, DismountSiegeEngineerPacket::encode, DismountSiegeEngineerPacket::decode, DismountSiegeEngineerPacket::handle);
        // FactionDataPacket gets id 14. JoinFactionPacket and the faction handlers send it back to
        // refresh the client's faction view.
        CHANNEL.registerMessage(id++, FactionDataPacket.class, FactionDataPacket::encode, FactionDataPacket::decode, FactionDataPacket::handle);
        CHANNEL.registerMessage(id++, FactionMemberActionPacket.class, FactionMemberActionPacket::encode, FactionMemberActionPacket::decode, FactionMemberActionPacket::handle);
        CHANNEL.registerMessage(id++, FactionTerritoryActionPacket.class, FactionTerritoryActionPacket::encode, FactionTerritoryActionPacket::decode, FactionTerritoryActionPacket::handle);
        CHANNEL.registerMessage(id++, FactionTerritoryPresencePacket.class, FactionTerritoryPresencePacket::encode, FactionTerritoryPresencePacket::decode, FactionTerritoryPresencePacket::handle);
        CHANNEL.registerMessage(id++, FarmManagementActionPacket.class, FarmManagementActionPacket::encode, FarmManagementActionPacket::decode, FarmManagementActionPacket::handle);
        CHANNEL.registerMessage(id++, FarmManagementDataPacket.class, FarmManagementDataPacket::encode, FarmManagementDataPacket::decode, FarmManagementDataPacket::handle);
        CHANNEL.registerMessage(id++, FishingAreaManagementActionPacket.class, FishingAreaManagementActionPacket::encode, FishingAreaManagementActionPacket::decode, FishingAreaManagementActionPacket::handle);
        CHANNEL.registerMessage(id++, FishingAreaManagementDataPacket.class, FishingAreaManagementDataPacket::encode, FishingAreaManagementDataPacket::decode, FishingAreaManagementDataPacket::handle);
        CHANNEL.registerMessage(id++, GenericWorkAreaManagementActionPacket.class, GenericWorkAreaManagementActionPacket::encode, GenericWorkAreaManagementActionPacket::decode, GenericWorkAreaManagementActionPacket::handle);
        CHANNEL.registerMessage(id++, GenericWorkAreaManagementDataPacket.class, GenericWorkAreaManagementDataPacket::encode, GenericWorkAreaManagementDataPacket::decode, GenericWorkAreaManagementDataPacket::handle);
        CHANNEL.registerMessage(id++, GroupCombatStancePacket.class, GroupCombatStancePacket::encode, GroupCombatStancePacket::decode, GroupCombatStancePacket::handle);
        CHANNEL.registerMessage(id++, GroupFormationPacket.class, GroupFormationPacket::encode, GroupFormationPacket::decode, GroupFormationPacket::handle);
        CHANNEL.registerMessage(id++, GroupManagementDataPacket.class, GroupManagementDataPacket::encode, GroupManagementDataPacket::decode, GroupManagementDataPacket::handle);
        CHANNEL.registerMessage(id++, GroupMountCommandPacket.class, GroupMountCommandPacket::encode, GroupMountCommandPacket::decode, GroupMountCommandPacket::handle);
        CHANNEL.registerMessage(id++, GroupOrderPacket.class, GroupOrderPacket::encode, GroupOrderPacket::decode, GroupOrderPacket::handle);
        CHANNEL.registerMessage(id++, GroupTacticalCommandPacket.class, GroupTacticalCommandPacket::encode, GroupTacticalCommandPacket::decode, GroupTacticalCommandPacket::handle);
        CHANNEL.registerMessage(id++, HireRecruitPacket.class, HireRecruitPacket::encode, HireRecruitPacket::decode, HireRecruitPacket::handle);
        CHANNEL.registerMessage(id++, InviteFactionPlayerPacket.class, InviteFactionPlayerPacket::encode, InviteFactionPlayerPacket::decode, InviteFactionPlayerPacket::handle);
        // JoinFactionPacket gets id 32. It carries a single UUID, and its handler repeats the
        // membership and capacity checks on the server.
        CHANNEL.registerMessage(id++, JoinFactionPacket.class, JoinFactionPacket::encode, JoinFactionPacket::decode, JoinFactionPacket::handle);
        // id 33. Its layout matches the farm and fishing action packets, but each class keeps its
        // own id, so the server can tell them apart without reading the payload.
        CHANNEL.registerMessage(id++, LumberAreaManagementActionPacket.class, LumberAreaManagementActionPacket::encode, LumberAreaManagementActionPacket::decode, LumberAreaManagementActionPacket::handle);
        // id 34. Its encode and decode both clamp the sapling and lumberjack counts to the same
        // caps, so a count that is over the cap or negative cannot push the reader past the
        // entries that were written.
        CHANNEL.registerMessage(id++, LumberAreaManagementDataPacket.class, LumberAreaManagementDataPacket::encode, LumberAreaManagementDataPacket::decode, LumberAreaManagementDataPacket::handle);
        // id 35. Its handler bounds-checks the action ordinal before calling
        // WorkAreaService.modify.
        CHANNEL.registerMessage(id++, ModifyWorkAreaPacket.class, ModifyWorkAreaPacket::encode, ModifyWorkAreaPacket::decode, ModifyWorkAreaPacket::handle);
        // id 36. Its decode clamps the group count to MAX_GROUP_IDS before allocating the array.
        CHANNEL.registerMessage(id++, MultiGroupFormationPacket.class, MultiGroupFormationPacket::encode, MultiGroupFormationPacket::decode, MultiGroupFormationPacket::handle);
        // id 37. Its reply opens FactionCreationMenu through NetworkHooks.openScreen, not through
        // this channel; the five config values travel in the extra-data buffer of that call.
        CHANNEL.registerMessage(id++, OpenFactionCreationPacket.class, OpenFactionCreationPacket::encode, OpenFactionCreationPacket::decode, OpenFactionCreationPacket::handle);
        CHANNEL.registerMessage(id++, OpenFactionManagePacket.class, OpenFactionManagePacket::encode, OpenFactionManagePacket::decode, OpenFactionManagePacket::handle);
        // id 39. The message has no fields, so its encode writes nothing and only the id on the
        // wire marks the request.
        CHANNEL.registerMessage(id++, OpenGroupManagementPacket.class, OpenGroupManagementPacket::encode, OpenGroupManagementPacket::decode, OpenGroupManagementPacket::handle);
        CHANNEL.registerMessage(id++, OpenSuperuserPanelPacket.class, OpenSuperuserPanelPacket::encode, OpenSuperuserPanelPacket::decode, OpenSuperuserPanelPacket::handle);
        CHANNEL.registerMessage(id++, OpenWorkAreaManagementPacket.class, OpenWorkAreaManagementPacket::encode, OpenWorkAreaManagementPacket::decode, OpenWorkAreaManagementPacket::handle);
        CHANNEL.registerMessage(id++, RecruitCombatStancePacket.class, RecruitCombatStancePacket::encode, RecruitCombatStancePacket::decode, RecruitCombatStancePacket::handle);
        CHANNEL.registerMessage(id++, RecruitCommandPacket.class, RecruitCommandPacket::encode, RecruitCommandPacket::decode, RecruitCommandPacket::handle);
        CHANNEL.registerMessage(id++, RecruitHoldPositionPacket.class, RecruitHoldPositionPacket::encode, RecruitHoldPositionPacket::decode, RecruitHoldPositionPacket::handle);
        CHANNEL.registerMessage(id++, RecruitMountCommandPacket.class, RecruitMountCommandPacket::encode, RecruitMountCommandPacket::decode, RecruitMountCommandPacket::handle);
        CHANNEL.registerMessage(id++, RenameWorkAreaPacket.class, RenameWorkAreaPacket::encode, RenameWorkAreaPacket::decode, RenameWorkAreaPacket::handle);
        // id 47. Request packets like this one carry little or no payload; the server answers by
        // sending a data packet back on the same channel.
        CHANNEL.registerMessage(id++, RequestFactionDataPacket.class, RequestFactionDataPacket::encode, RequestFactionDataPacket::decode, RequestFactionDataPacket::handle);
        CHANNEL.registerMessage(id++, SelectRecruitCombatClassPacket.class, SelectRecruitCombatClassPacket::encode, SelectRecruitCombatClassPacket::decode, SelectRecruitCombatClassPacket::handle);
        CHANNEL.registerMessage(id++, SelectRecruitSpecializationPacket.class, SelectRecruitSpecializationPacket::encode, SelectRecruitSpecializationPacket::decode, SelectRecruitSpecializationPacket::handle);
        CHANNEL.registerMessage(id++, SetFactionBannerPacket.class, SetFactionBannerPacket::encode, SetFactionBannerPacket::decode, SetFactionBannerPacket::handle);
        CHANNEL.registerMessage(id++, SetFactionRelationPacket.class, SetFactionRelationPacket::encode, SetFactionRelationPacket::decode, SetFactionRelationPacket::handle);
        CHANNEL.registerMessage(id++, SiegeEngineerSelectionDataPacket.class, SiegeEngineerSelectionDataPacket::encode, SiegeEngineerSelectionDataPacket::decode, SiegeEngineerSelectionDataPacket::handle);
        CHANNEL.registerMessage(id++, SiegeWeaponControlPacket.class, SiegeWeaponControlPacket::encode, SiegeWeaponControlPacket::decode, SiegeWeaponControlPacket::handle);
        CHANNEL.registerMessage(id++, SuperuserGiveItemPacket.class, SuperuserGiveItemPacket::encode, SuperuserGiveItemPacket::decode, SuperuserGiveItemPacket::handle);
        // id 55. Panel data packets sent to the client are queued onto the main thread, where the
        // handlers in this package do their work.
        CHANNEL.registerMessage(id++, SuperuserPanelDataPacket.class, SuperuserPanelDataPacket::encode, SuperuserPanelDataPacket::decode, SuperuserPanelDataPacket::handle);
        CHANNEL.registerMessage(id++, SuperuserSelectFactionPacket.class, SuperuserSelectFactionPacket::encode, SuperuserSelectFactionPacket::decode, SuperuserSelectFactionPacket::handle);
        CHANNEL.registerMessage(id++, SuperuserSetAllDiplomacyPacket.class, SuperuserSetAllDiplomacyPacket::encode, SuperuserSetAllDiplomacyPacket::decode, SuperuserSetAllDiplomacyPacket::handle);
        CHANNEL.registerMessage(id++, SuperuserSpawnRecruitPacket.class, SuperuserSpawnRecruitPacket::encode, SuperuserSpawnRecruitPacket::decode, SuperuserSpawnRecruitPacket::handle);
        CHANNEL.registerMessage(id++, UpdateFactionPermissionsPacket.class, UpdateFactionPermissionsPacket::encode, UpdateFactionPermissionsPacket::decode, UpdateFactionPermissionsPacket::handle);
        CHANNEL.registerMessage(id++, UpdateFactionSettingsPacket.class, UpdateFactionSettingsPacket::encode, UpdateFactionSettingsPacket::decode, UpdateFactionSettingsPacket::handle);
        CHANNEL.registerMessage(id++, UpdateRecruitCommandAuthorityPacket.class, UpdateRecruitCommandAuthorityPacket::encode, UpdateRecruitCommandAuthorityPacket::decode, UpdateRecruitCommandAuthorityPacket::handle);
        CHANNEL.registerMessage(id++, UpdateRecruitGroupPacket.class, UpdateRecruitGroupPacket::encode, UpdateRecruitGroupPacket::decode, UpdateRecruitGroupPacket::handle);
        CHANNEL.registerMessage(id++, UpdateRecruitManagementPacket.class, UpdateRecruitManagementPacket::encode, UpdateRecruitManagementPacket::decode, UpdateRecruitManagementPacket::handle);
        CHANNEL.registerMessage(id++, UpgradeFactionMemberLimitPacket.class, UpgradeFactionMemberLimitPacket::encode, UpgradeFactionMemberLimitPacket::decode, UpgradeFactionMemberLimitPacket::handle);
        CHANNEL.registerMessage(id++, UpgradeRecruitAdvancementPacket.class, UpgradeRecruitAdvancementPacket::encode, UpgradeRecruitAdvancementPacket::decode, UpgradeRecruitAdvancementPacket::handle);
        CHANNEL.registerMessage(id++, UpgradeRecruitSkillPacket.class, UpgradeRecruitSkillPacket::encode, UpgradeRecruitSkillPacket::decode, UpgradeRecruitSkillPacket::handle);
        CHANNEL.registerMessage(id++, VillagerThoughtPacket.class, VillagerThoughtPacket::encode, VillagerThoughtPacket::decode, VillagerThoughtPacket::handle);
        // The last line gets id 68, so 69 messages are registered in total. A new message appended
        // here takes id 69 and leaves every earlier id unchanged; that keeps existing ids stable,
        // but both sides still need the same build.
        CHANNEL.registerMessage(id++, WorkAreaDataPacket.class, WorkAreaDataPacket::encode, WorkAreaDataPacket::decode, WorkAreaDataPacket::handle);
    }
}
