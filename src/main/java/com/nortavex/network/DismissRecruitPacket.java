/*
 * Turns a player's recruit back into a plain villager. handle checks that the entity exists, is a
 * live RecruitEntity owned by the sender and passes the distance check. If the recruit's
 * lumberjack pillar is active, dismissal is handed to the recruit with the player's id. Otherwise
 * finishDismissal runs at once. finishDismissal spawns the replacement villager, clears work-area
 * assignments and the siege weapon, and removes the recruit.
 */
package com.nortavex.network;

import com.nortavex.entity.RecruitEntity;
import com.nortavex.workarea.WorkAreaSavedData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraftforge.network.NetworkEvent;

public record DismissRecruitPacket(int recruitId) {

    public static void encode(DismissRecruitPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.recruitId);
    }

    public static DismissRecruitPacket decode(FriendlyByteBuf buf) {
        return new DismissRecruitPacket(buf.m_130242_());
    }

    public static void handle(DismissRecruitPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            Entity entity = player.m_9236_().m_6815_(msg.recruitId);
            if (!(entity instanceof RecruitEntity recruit) || !recruit.m_6084_() || !recruit.isOwnedBy(player)) return;
            // Recruits whose distance value from the sender exceeds 64.0 are ignored.
            if (player.m_20280_(recruit) > 64.0) return;
            // While the pillar is active the recruit is not converted here; it is given the
            // owner's id so the dismissal can be completed once its cleanup ends.
            if (recruit.getLumberjackPillar().isActive()) {
                recruit.dismissAfterPillarCleanup(player.m_20148_());
                player.m_6915_();
                return;
            }
            finishDismissal(player, recruit);
        });
        context.setPacketHandled(true);
    }

    /**
     * Public and reachable without handle's checks, so it repeats the liveness and ownership tests
     * and also requires the recruit and player to share a level.
     */
    public static void finishDismissal(ServerPlayer player, RecruitEntity recruit) {
        if (!recruit.m_6084_() || !recruit.isOwnedBy(player) || recruit.m_9236_() != player.m_9236_()) return;
        ServerLevel level = player.m_284548_();
        Villager villager = EntityType.f_20492_.m_20615_(level);
        // The villager is created before any state is cleared, so if creation yields null the
        // recruit keeps its work areas and siege weapon.
        if (villager == null) return;
        WorkAreaSavedData.get(player.m_20194_()).unassignWorkerEverywhere(player.m_20148_(), recruit.m_20148_());
        recruit.releaseAssignedSiegeWeapon();
        villager.m_7678_(recruit.m_20185_(), recruit.m_20186_(), recruit.m_20189_(),
                recruit.m_146908_(), recruit.m_146909_());
        villager.m_34375_(recruit.m_7141_().m_35565_(VillagerProfession.f_35585_));
        // Math.min keeps the copied value within the new villager's own limit.
        villager.m_21153_(Math.min(recruit.m_21223_(), villager.m_21233_()));
        // The recruit keeps its carried equipment: every equipment slot moves to the villager.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            villager.m_8061_(slot, recruit.m_6844_(slot).m_41777_());
        }
        villager.m_6593_(null);
        villager.m_20340_(false);
        villager.m_21530_();
        // The villager is added to the level before the recruit is discarded, so the entity is
        // replaced rather than briefly missing.
        level.m_7967_(villager);
        HireRecruitPacket.releaseVillagerPois(recruit);
        recruit.m_146870_();
        player.m_6915_();
    }
}
