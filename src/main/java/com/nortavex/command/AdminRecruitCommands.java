/*
 * Registers two operator-only chat commands and implements the simpler one. spawnrec places ten
 * guard recruits, owned by the calling player, in one ring around them; each gets a hire loadout
 * and a follow order. superuser hands off to SuperuserService to open the admin panel. Both
 * commands gate the source with a level-2 check and resolve it to a server player before acting.
 */
package com.nortavex.command;

import com.mojang.logging.LogUtils;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitOrder;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.registry.ModEntities;
import com.nortavex.util.RecruitLoadoutHelper;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "nortavex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AdminRecruitCommands {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Number of recruits spawnrec attempts, and also the divisor that spaces them evenly, so with
     * 10 each neighbour is 36 degrees apart on the ring.
     */
    private static final int SPAWN_COUNT = 10;

    private AdminRecruitCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The command's result is the count of recruits the level actually accepted, so failed
        // spawns show up as a lower return value.
        event.getDispatcher().register(Commands.m_82127_("spawnrec")
                .requires(source -> source.m_6761_(2))
                .executes(context -> spawnTestRecruits(context.getSource().m_81375_())));

        event.getDispatcher().register(Commands.m_82127_("superuser")
                .requires(source -> source.m_6761_(2))
                .executes(context -> {
                    // Always reports 1; openPanel repeats the permission check and silently
                    // returns if it fails.
                    SuperuserService.openPanel(context.getSource().m_81375_());
                    return 1;
                }));
    }

    /**
     * Returns how many of the SPAWN_COUNT attempts were added to the player's level; every recruit
     * is configured fully before being added.
     */
    private static int spawnTestRecruits(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        int spawned = 0;
        double ringRadius = 3.25D;

        for (int i = 0; i < SPAWN_COUNT; i++) {
            RecruitEntity recruit = ModEntities.RECRUIT.get().m_20615_(level);
            // A null from entity creation skips that slot, leaving a gap in the ring rather than
            // shifting later recruits.
            if (recruit == null) continue;

            // Place recruits evenly on a circle around the player, facing along the ring
            double angle = (Math.PI * 2.0D * i) / SPAWN_COUNT;
            // Example: i = 0 gives angle 0, so x is the player's x plus 3.25, z is unchanged and
            // yaw starts from 90; i = 5 gives angle pi, putting the recruit 3.25 on the other
            // side.
            double x = player.m_20185_() + Math.cos(angle) * ringRadius;
            double z = player.m_20189_() + Math.sin(angle) * ringRadius;
            float yaw = Mth.m_14177_((float) Math.toDegrees(angle) + 90.0F);
            recruit.m_7678_(x, player.m_20186_(), z, yaw, 0.0F);

            // Owner, profession, bow range and group are set before the hire loadout is granted,
            // and the follow order comes after it.
            recruit.setOwnerUUID(player.m_20148_());
            recruit.setRecruitProfession(RecruitProfession.GUARD);
            recruit.rollInitialBowEffectiveRange();
            recruit.setRecruitGroupId(0);
            RecruitLoadoutHelper.grantHireLoadout(recruit);
            recruit.setRecruitOrder(RecruitOrder.FOLLOW);
            recruit.m_21153_(recruit.m_21233_());
            recruit.m_21530_();

            // Only recruits the level accepts are counted and logged; a rejected one is dropped
            // without a message.
            if (level.m_7967_(recruit)) {
                spawned++;
                LOGGER.debug("[RecruitAdmin][SPAWNREC] owner={} recruit={} index={}/{} pos={} class={} group={} order={}",
                        player.m_20148_(),
                        recruit.m_20148_(),
                        i + 1,
                        SPAWN_COUNT,
                        recruit.m_20183_(),
                        recruit.getRecruitCombatClass(),
                        recruit.getRecruitGroupId(),
                        recruit.getRecruitOrder());
            }
        }

        player.m_5661_(Component.m_237113_("Spawned " + spawned + " test Recruits."), false);
        LOGGER.info("[RecruitAdmin][SPAWNREC-SUMMARY] owner={} requested={} spawned={} pos={}",
                player.m_20148_(),
                SPAWN_COUNT,
                spawned,
                player.m_20183_());
        return spawned;
    }
}
