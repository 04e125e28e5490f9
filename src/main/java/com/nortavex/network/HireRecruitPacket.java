package com.nortavex.network;

import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.faction.FactionSavedData;
import com.nortavex.faction.FactionService;
import com.nortavex.group.RecruitGroupSavedData;
import com.nortavex.menu.HireVillagerMenu;
import com.nortavex.registry.ModEntities;
import com.nortavex.sound.RecruitOrderVoiceService;
import com.nortavex.util.InventoryUtils;
import com.nortavex.util.RecruitLoadoutHelper;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent by the Hire button of HireVillagerScreen: turns the villager behind the open hire menu into
 * a recruit of the chosen profession, owned by the sender, for the profession's emerald cost.
 */
public record HireRecruitPacket(int villagerId, int professionOrdinal, int groupId) {
    public static final int VFH_PROTECTED_PATCH_REVISION = 93;

    /**
     * The village POI memories a villager holds a ticket for. Each is given back when the villager
     * turns into a recruit, or a recruit back into a villager, so the bed or workstation is free
     * for others.
     */
    private static final List<MemoryModuleType<GlobalPos>> POI_MEMORIES = List.of(
            MemoryModuleType.f_26359_,
            MemoryModuleType.f_26360_,
            MemoryModuleType.f_26361_,
            MemoryModuleType.f_26362_);

    public static void encode(HireRecruitPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.villagerId());
        buf.m_130130_(msg.professionOrdinal());
        buf.m_130130_(msg.groupId());
    }

    public static HireRecruitPacket decode(FriendlyByteBuf buf) {
        return new HireRecruitPacket(buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(HireRecruitPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> hire(context.getSender(), msg));
        context.setPacketHandled(true);
    }

    /**
     * Every check runs before anything is taken, cheapest first; the emeralds are taken only once
     * the recruit is in the level.
     */
    private static void hire(ServerPlayer player, HireRecruitPacket msg) {
        // Accepted only while the sender has the hire menu for this same villager open.
        if (player == null || player.m_20194_() == null
                || !(player.f_36096_ instanceof HireVillagerMenu menu) || menu.getVillagerId() != msg.villagerId()) {
            return;
        }
        Entity entity = player.m_9236_().m_6815_(msg.villagerId());
        // The same villager rules as the right-click that opened the menu: a live adult villager
        // with no profession that is not already a recruit, within the menu's 64.0 distance check.
        if (!(entity instanceof Villager villager) || entity instanceof RecruitEntity
                || !villager.m_6084_() || villager.m_6162_()
                || villager.m_7141_().m_35571_() != VillagerProfession.f_35585_
                || player.m_20280_(villager) > 64.0D) {
            player.m_6915_();
            return;
        }
        RecruitProfession[] professions = RecruitProfession.values();
        // Out-of-range ordinals and professions that cannot be hired are dropped without a reply.
        if (msg.professionOrdinal() < 0 || msg.professionOrdinal() >= professions.length) return;
        RecruitProfession profession = professions[msg.professionOrdinal()];
        if (!profession.isHireable()) return;

        int groupId = Math.max(0, msg.groupId());
        RecruitGroupSavedData groups = RecruitGroupSavedData.get(player.m_20194_());
        if (!groups.groupExists(player.m_20148_(), groupId)
                || !groups.groupAcceptsCombat(player.m_20148_(), groupId, profession.isCombat())) {
            player.m_5661_(Component.m_237113_("That group cannot take a " + profession.displayName() + "."), true);
            return;
        }
        // Recruits count as faction members, so a full faction cannot hire more.
        FactionSavedData.Faction faction = FactionSavedData.get(player.m_20194_()).getFactionForPlayer(player.m_20148_());
        if (faction != null && FactionService.populationForPlayerFaction(player) >= faction.memberLimit()) {
            player.m_5661_(Component.m_237113_("Your Faction has reached its population limit of "
                    + faction.memberLimit() + "."), true);
            return;
        }
        int cost = profession.emeraldCost();
        if (!InventoryUtils.hasEmeralds(player, cost)) {
            player.m_5661_(Component.m_237113_("You need " + cost + " Emeralds to hire a "
                    + profession.displayName() + "."), true);
            return;
        }

        ServerLevel level = player.m_284548_();
        RecruitEntity recruit = ModEntities.RECRUIT.get().m_20615_(level);
        // If the recruit cannot be created, the villager and the emeralds are left untouched.
        if (recruit == null) return;
        recruit.m_7678_(villager.m_20185_(), villager.m_20186_(), villager.m_20189_(),
                villager.m_146908_(), villager.m_146909_());
        if (villager.m_8077_()) {
            recruit.m_6593_(villager.m_7770_());
        }
        recruit.setOwnerUUID(player.m_20148_());
        recruit.setRecruitProfession(profession);
        if (profession.isCombat()) {
            recruit.rollInitialBowEffectiveRange();
            RecruitLoadoutHelper.grantHireLoadout(recruit);
        }
        recruit.setRecruitGroupId(groupId);
        recruit.setRecruitOrder(RecruitOrder.FOLLOW);
        // A wounded villager stays wounded, capped at the recruit's maximum.
        recruit.m_21153_(Math.min(villager.m_21223_(), recruit.m_21233_()));
        recruit.m_21530_();
        if (!level.m_7967_(recruit)) return;

        InventoryUtils.consumeEmeralds(player, cost);
        // The villager's bed and meeting point go back to the village before it is removed.
        releaseVillagerPois(villager);
        villager.m_146870_();
        player.m_6915_();
        RecruitOrderVoiceService.playHireAcknowledgement(recruit);
        player.m_5661_(Component.m_237113_("Hired a " + profession.displayName() + " for " + cost + " Emeralds."), true);
        FactionService.log("HIRE owner={} recruit={} profession={} group={} emeraldCost={}",
                player.m_20148_(), recruit.m_20148_(), profession, groupId, cost);
    }

    /**
     * Releases the POI tickets named in the entity's village memories (home, job site, potential
     * job site, meeting point) and clears those memories. A memory in another dimension, or whose
     * POI is gone, is only cleared.
     */
    public static void releaseVillagerPois(LivingEntity entity) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) return;
        Brain<?> brain = entity.m_6274_();
        PoiManager poiManager = level.m_8904_();
        for (MemoryModuleType<GlobalPos> type : POI_MEMORIES) {
            if (!brain.m_21874_(type)) continue;
            brain.m_21952_(type).ifPresent(memory -> {
                if (memory.m_122640_().equals(level.m_46472_()) && poiManager.m_27177_(memory.m_122646_()).isPresent()) {
                    poiManager.m_27154_(memory.m_122646_());
                }
            });
            brain.m_21936_(type);
        }
    }
}
