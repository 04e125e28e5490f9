/*
 * Sends a resume request to recruits that are alive, non-combat and on the WORK order. It fires
 * when such a recruit joins a server level while getOwnerPlayer returns a player, and when an
 * owner logs in and the level they log into holds their recruits. Each path passes its own reason
 * string.
 */
package com.nortavex.event;

import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Resumes work workers when they join a server level or their owner logs in. */
@Mod.EventBusSubscriber(modid = "nortavex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WorkerResumeEvents {
    public static final int VFH_PROTECTED_PATCH_REVISION = 89;

    private WorkerResumeEvents() {
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Both checks are needed: m_5776_ must be false and the level must be a ServerLevel before
        // the handler goes on.
        if (event.getLevel().m_5776_()) return;
        if (!(event.getLevel() instanceof ServerLevel)) return;
        if (!(event.getEntity() instanceof RecruitEntity recruit)) return;
        if (!isWorkWorker(recruit)) return;
        // A recruit whose owner player is not present is not resumed here; the owner-login handler
        // resumes it later.
        if (recruit.getOwnerPlayer() != null) {
            recruit.requestWorkResume("ENTITY_RELOAD");
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ServerLevel level = player.m_284548_();
        // Only entities in the level returned by m_284548_ are scanned, so recruits held in other
        // levels are not resumed by this loop.
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof RecruitEntity recruit
                    && player.m_20148_().equals(recruit.getOwnerUUID())
                    && isWorkWorker(recruit)) {
                recruit.requestWorkResume("OWNER_LOGIN");
            }
        }
    }

    /**
     * Requires a live recruit whose profession is not combat and whose current order is WORK.
     */
    private static boolean isWorkWorker(RecruitEntity recruit) {
        return recruit != null
                && recruit.m_6084_()
                && !recruit.getRecruitProfession().isCombat()
                && recruit.getRecruitOrder() == RecruitOrder.WORK;
    }
}
