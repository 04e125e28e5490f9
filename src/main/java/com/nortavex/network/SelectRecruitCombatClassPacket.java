/*
 * Carries a client request to move one owned recruit into another combat class, then checks and
 * applies it on the server. handle queues a fixed chain of checks: the sender exists; the entity
 * is a RecruitEntity owned by the sender that passes m_6084_ and the 64.0 m_20280_ limit; the
 * profession is combat; the transition is allowed; the level cap is reached; mounted classes have
 * a nearby horse; and the emeralds and materials are held. Most failures send the player a message
 * and stop. Costs are taken only after rankUpCombatClass succeeds, followed by the loadout swap
 * and mounting.
 */
package com.nortavex.network;

import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.util.InventoryUtils;
import com.nortavex.util.RecruitLoadoutHelper;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.NetworkEvent;

/** Server-authoritative ranking change for an owned combat recruit. */
public record SelectRecruitCombatClassPacket(int recruitId, int classOrdinal) {
    /**
     * Both ints are written in record order, and decode reads them back in that same order.
     */
    public static void encode(SelectRecruitCombatClassPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.recruitId);
        buf.m_130130_(msg.classOrdinal);
    }

    public static SelectRecruitCombatClassPacket decode(FriendlyByteBuf buf) {
        return new SelectRecruitCombatClassPacket(buf.m_130242_(), buf.m_130242_());
    }

    /**
     * The validation and the rank-up run inside enqueueWork, while the packet is marked handled
     * straight away.
     */
    public static void handle(SelectRecruitCombatClassPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            Entity entity = player.m_9236_().m_6815_(msg.recruitId);
            // A stale or foreign id is dropped with no message: no entity, not a RecruitEntity,
            // failing m_6084_, owned by someone else, m_20280_ above 64.0, or a non-combat
            // profession.
            if (!(entity instanceof RecruitEntity recruit) || !recruit.m_6084_() || !recruit.isOwnedBy(player)
                    || player.m_20280_(recruit) > 64.0D || !recruit.getRecruitProfession().isCombat()) {
                return;
            }
            RecruitCombatClass current = recruit.getRecruitCombatClass();
            RecruitCombatClass target = RecruitCombatClass.byOrdinal(msg.classOrdinal);
            // Whatever byOrdinal returns for the client's number must pass canAdvanceTo, so the
            // client cannot pick a class outside the allowed transitions.
            if (!current.canAdvanceTo(target)) {
                player.m_5661_(Component.m_237113_("That class is not available from "
                        + current.displayName() + "."), true);
                return;
            }
            // The recruit must be at or above the current class cap: with a levelCap of 10, a
            // recruit at level 9 is refused and one at level 10 passes.
            if (recruit.getRecruitLevel() < current.levelCap()) {
                player.m_5661_(Component.m_237113_(current.displayName()
                        + " must reach its level cap of " + current.levelCap() + " before ranking up."), true);
                return;
            }
            Horse rankUpHorse = null;
            if (target == RecruitCombatClass.HORSE_ARCHER || target == RecruitCombatClass.KNIGHT) {
                // The horse found here is kept so the same horse is later saddled and mounted;
                // without one, mounted classes stop before any cost is checked.
                rankUpHorse = recruit.findCombatHorse(12.0D, false);
                if (rankUpHorse == null) {
                    player.m_5661_(Component.m_237113_("Requires a nearby, unoccupied Horse."), true);
                    return;
                }
            }
            // Costs are checked before the rank-up so that nothing is spent on a request that
            // would fail.
            if (!hasRankUpRequirements(player, target)) {
                player.m_5661_(Component.m_237113_("Requires: " + target.requirementSummary() + "."), true);
                return;
            }
            // If rankUpCombatClass returns false, nothing is consumed and no message is sent.
            if (recruit.rankUpCombatClass(target)) {
                consumeRankUpRequirements(player, target, rankUpHorse);
                // The old granted loadout is removed before the new one is granted, so the
                // previous class's items do not linger; restrictions are enforced after both
                // steps.
                RecruitLoadoutHelper.removeGrantedLoadout(recruit);
                RecruitLoadoutHelper.grantLoadout(recruit, target);
                recruit.enforceCombatEquipmentRestrictions();
                // Mounting comes after consumeRankUpRequirements, which saddles the horse when it
                // needs a saddle.
                if (rankUpHorse != null) recruit.mountCombatHorse(rankUpHorse);
                player.m_5661_(Component.m_237113_(recruit.m_7755_().getString()
                        + " ranked up to " + target.displayName() + "."), true);
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * Requires enough emeralds and every listed material in its full count; a material whose item
     * is null or Items.f_41852_ makes the whole check return false.
     */
    private static boolean hasRankUpRequirements(ServerPlayer player, RecruitCombatClass target) {
        if (player == null || target == null || !InventoryUtils.hasEmeralds(player, target.emeraldCost())) {
            return false;
        }
        for (RecruitCombatClass.PromotionMaterial material : target.promotionMaterials()) {
            Item item = material.item();
            if (item == null || item == Items.f_41852_
                    || !InventoryUtils.hasItem(player, item, material.count())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mirrors hasRankUpRequirements but skips null or f_41852_ materials instead of failing. It
     * takes no fresh count, so it depends on that check having passed earlier in the same queued
     * task.
     */
    private static void consumeRankUpRequirements(ServerPlayer player,
                                                  RecruitCombatClass target,
                                                  Horse rankUpHorse) {
        if (player == null || target == null) {
            return;
        }
        InventoryUtils.consumeEmeralds(player, target.emeraldCost());
        for (RecruitCombatClass.PromotionMaterial material : target.promotionMaterials()) {
            Item item = material.item();
            if (item != null && item != Items.f_41852_) {
                InventoryUtils.consumeItem(player, item, material.count());
            }
        }
        // Mounted classes get their horse saddled if it isn't already.
        if ((target == RecruitCombatClass.HORSE_ARCHER || target == RecruitCombatClass.KNIGHT)
                && rankUpHorse != null && !rankUpHorse.m_6254_()) {
            // Runs only for HORSE_ARCHER or KNIGHT, only with a found horse, and only when m_6254_
            // is false.
            rankUpHorse.m_5853_(SoundSource.NEUTRAL);
        }
    }
}
