/*
 * Gives villagers spoken reactions to nearby players and opens a hire menu for one profession. A
 * right-click on a villager plays a random voice line, sends a matching thought packet to that
 * player, and opens the hire menu when the profession matches. A scan every fourth player tick
 * casts the player's view ray and voices a villager the first time the ray lands on it. Two static
 * maps keyed by player UUID hold the last looked-at villager and the game time of the last voice.
 * The logout handler clears both entries for that player.
 */
package com.nortavex.event;

import com.nortavex.entity.RecruitEntity;
import com.nortavex.group.RecruitGroupSavedData;
import com.nortavex.menu.HireVillagerMenu;
import com.nortavex.registry.ModSounds;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "nortavex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VillagerInteractionHandler {
public static final int VFH_PROTECTED_PATCH_REVISION = 110;
    private static final double LOOK_DISTANCE = 8.0D;
    private static final int LOOK_SCAN_INTERVAL_TICKS = 4;
    /**
     * The look and interact cooldowns read the same per-player timestamp. After a look voice at
     * tick 1000, a click at 1015 stays silent (15 < 20) and a click at 1025 plays. A new look
     * target at 1050 stays silent (50 < 100).
     */
    private static final long LOOK_VOICE_COOLDOWN_TICKS = 100L;
    private static final long INTERACT_VOICE_COOLDOWN_TICKS = 20L;
    private static final float VILLAGER_VOICE_VOLUME = 0.85F;
    private static final float VILLAGER_VOICE_PITCH = 1.0F;
    private static final int VILLAGER_THOUGHT_DURATION_TICKS = 80;
    /**
     * Pairs a lazily resolved sound with the text sent in the thought packet, so the spoken clip
     * and the shown text always match.
     */
    private record VillagerVoiceLine(Supplier<SoundEvent> sound, String thought) {}

    /**
     * One entry is chosen at random for each voice, so order has no effect; an empty list would
     * silence voices instead of throwing.
     */
    private static final List<VillagerVoiceLine> VILLAGER_VOICE_LINES = List.of(
            new VillagerVoiceLine(ModSounds.VOICE_VILLAGER_AHHHHHHHHH, "Aahhhhhhhhh!"),
            new VillagerVoiceLine(ModSounds.VOICE_VILLAGER_CHA_CHING, "Cha-ching!"),
            new VillagerVoiceLine(ModSounds.VOICE_VILLAGER_HELLO, "Hello."),
            new VillagerVoiceLine(ModSounds.VOICE_VILLAGER_HOW_ARE_YOU_SWEETIE, "How are you, sweetie?"),
            new VillagerVoiceLine(ModSounds.VOICE_VILLAGER_I_GO_THEN, "I go then."),
            new VillagerVoiceLine(ModSounds.VOICE_VILLAGER_NO_ONE_ELSE_AVAILABLE, "No one else available?"),
            new VillagerVoiceLine(ModSounds.VOICE_VILLAGER_OH_OK, "Oh, okay."),
            new VillagerVoiceLine(ModSounds.VOICE_VILLAGER_READY_TO_WORK, "Ready to work."),
            new VillagerVoiceLine(ModSounds.VOICE_VILLAGER_THATS_IT_IM_DEAD, "That's it, I'm dead."),
            new VillagerVoiceLine(ModSounds.VOICE_VILLAGER_WHATS_THE_PLAN, "What's the plan?"),
            new VillagerVoiceLine(ModSounds.VOICE_VILLAGER_WHAT, "What?"),
            new VillagerVoiceLine(ModSounds.VOICE_VILLAGER_YOU_REQUIRE_MY_ASSISTANCE, "You require my assistance?")
    );

    /**
     * Maps a player UUID to the UUID of the villager that player's ray last hit; an entry is
     * removed when the ray hits nothing or the player logs out.
     */
    private static final java.util.Map<java.util.UUID, java.util.UUID> LAST_LOOK_TARGET = new java.util.HashMap<>();
    /**
     * Maps a player UUID to the game time of the last voice that player triggered, from any
     * villager.
     */
    private static final java.util.Map<java.util.UUID, Long> LAST_VOICE_TICK = new java.util.HashMap<>();

    private VillagerInteractionHandler() {
    }

    @SubscribeEvent
    public static void onRightClickEntity(PlayerInteractEvent.EntityInteract event) {
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (!(event.getTarget() instanceof Villager villager)) {
            return;
        }
        if (villager instanceof RecruitEntity) {
            return;
        }
        // Villagers whose m_6162_ returns true get neither a voice nor the menu, which matches the
        // filter in isEligibleVillager.
        if (villager.m_6162_()) {
            return;
        }

        // The voice is tried before the profession check, so villagers that never open the menu
        // still answer a click.
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof ServerPlayer player) {
            tryPlayVillagerVoice(player, villager, INTERACT_VOICE_COOLDOWN_TICKS);
        }

        // For any other profession the event is left uncancelled, so the villager's normal
        // interaction still runs.
        if (villager.m_7141_().m_35571_() != VillagerProfession.f_35585_) {
            return;
        }

        // Cancelling with a result stops the default villager interaction and reports the click as
        // handled.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.m_19078_(event.getLevel().f_46443_));

        if (!event.getLevel().f_46443_ && event.getEntity() instanceof ServerPlayer player) {
            // Groups come from saved data for this player's UUID, with the panel enum reduced to
            // its ordinal so it can be written as an int.
            List<HireVillagerMenu.GroupOption> groups = RecruitGroupSavedData.get(player.m_20194_())
                    .getGroups(player.m_20148_())
                    .stream()
                    .map(o -> new HireVillagerMenu.GroupOption(o.id(), o.name(), o.panel().ordinal()))
                    .toList();
            // The server menu and the client buffer share the same groups list. The buffer order
            // is villager id, group count, then for each group its id, its name (capped at 32) and
            // its panel ordinal, and the reading side must follow that order.
            NetworkHooks.openScreen(player, new SimpleMenuProvider(
                            (id, inv, p) -> new HireVillagerMenu(id, inv, villager.m_19879_(), groups),
                            Component.m_237115_("menu.nortavex.hire")),
                    buf -> {
                        buf.m_130130_(villager.m_19879_());
                        buf.m_130130_(groups.size());
                        for (HireVillagerMenu.GroupOption o : groups) {
                            buf.m_130130_(o.id());
                            buf.m_130072_(o.name(), 32);
                            buf.m_130130_(o.panelOrdinal());
                        }
                    });
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled, so the scan runs once per tick, not twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }
        // Players for whom m_6084_ is false or m_5833_ is true are never scanned.
        if (!player.m_6084_() || player.m_5833_()) {
            return;
        }

        // Scans run when f_19797_ is 0, 4, 8 and so on, so ray casts happen on a quarter of ticks.
        if ((player.f_19797_ % LOOK_SCAN_INTERVAL_TICKS) != 0) {
            return;
        }

        java.util.UUID playerId = player.m_20148_();
        Villager lookedAt = findLookedAtVillager(player);
        if (lookedAt == null) {
            // Forgetting the target means that looking away and back counts as a new target,
            // though the 100-tick cooldown still applies.
            LAST_LOOK_TARGET.remove(playerId);
            return;
        }

        java.util.UUID lookedAtId = lookedAt.m_20148_();
        // put returns the previous target, so holding the gaze on one villager triggers no repeat
        // voices.
        java.util.UUID previous = LAST_LOOK_TARGET.put(playerId, lookedAtId);
        if (lookedAtId.equals(previous)) {
            return;
        }

        tryPlayVillagerVoice(player, lookedAt, LOOK_VOICE_COOLDOWN_TICKS);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        java.util.UUID playerId = event.getEntity().m_20148_();
        LAST_LOOK_TARGET.remove(playerId);
        LAST_VOICE_TICK.remove(playerId);
    }

    /**
     * Casts a block ray up to 8 blocks from the eye and, when it hits, cuts the ray at the hit
     * point so villagers behind walls are not found. It then searches for an entity along the
     * shortened ray.
     */
    private static Villager findLookedAtVillager(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20252_(1.0F);
        Vec3 requestedEnd = eye.m_82549_(look.m_82490_(LOOK_DISTANCE));

        HitResult blockHit = player.m_9236_().m_45547_(new ClipContext(
                eye,
                requestedEnd,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player));

        Vec3 end = blockHit.m_6662_() == HitResult.Type.MISS ? requestedEnd : blockHit.m_82450_();
        Vec3 ray = end.m_82546_(eye);
        // A ray of almost zero length, for example a block right at the eye, would give no usable
        // search, so null is returned.
        if (ray.m_82556_() <= 1.0E-6D) {
            return null;
        }

        // The box spans the player's bounds swept along the ray and grown by 1 so entities beside
        // the path are candidates.
        AABB searchBox = player.m_20191_()
                .m_82369_(ray)
                .m_82400_(1.0D);

        EntityHitResult entityHit = ProjectileUtil.m_37287_(
                player,
                eye,
                end,
                searchBox,
                VillagerInteractionHandler::isEligibleVillager,
                eye.m_82557_(end));

        if (entityHit != null && entityHit.m_82443_() instanceof Villager villager) {
            return villager;
        }
        return null;
    }

    /**
     * Limits hits to live villagers that are not recruits and whose m_6162_ returns false.
     */
    private static boolean isEligibleVillager(net.minecraft.world.entity.Entity entity) {
        return entity instanceof Villager villager
                && !(villager instanceof RecruitEntity)
                && villager.m_6084_()
                && !villager.m_6162_();
    }

    private static void tryPlayVillagerVoice(ServerPlayer player, Villager villager, long cooldownTicks) {
        if (player == null || villager == null) {
            return;
        }
        if (!villager.m_6084_() || villager.m_6162_()) {
            return;
        }

        long now = player.m_284548_().m_46467_();
        // With no entry the default is a quarter of Long.MIN_VALUE, so now - last is hugely
        // positive without overflow and the first voice always passes; Long.MIN_VALUE itself would
        // overflow to a negative value.
        long last = LAST_VOICE_TICK.getOrDefault(player.m_20148_(), Long.MIN_VALUE / 4);
        if (now - last < cooldownTicks) {
            return;
        }

        if (VILLAGER_VOICE_LINES.isEmpty()) {
            return;
        }

        // The index is drawn from the villager's m_217043_ random source and is bounded by the
        // list size, giving 0 to 11 for the twelve lines.
        VillagerVoiceLine line = VILLAGER_VOICE_LINES.get(villager.m_217043_().m_188503_(VILLAGER_VOICE_LINES.size()));
        // The timestamp is stored per player, not per villager, so one voice delays voices from
        // every villager for that player.
        LAST_VOICE_TICK.put(player.m_20148_(), now);
        player.m_284548_().m_6263_(
                null,
                villager.m_20185_(),
                villager.m_20186_(),
                villager.m_20189_(),
                line.sound().get(),
                SoundSource.NEUTRAL,
                VILLAGER_VOICE_VOLUME,
                VILLAGER_VOICE_PITCH);

        // The thought text goes to this player only and carries the villager's entity id and an
        // 80-tick display duration.
        com.nortavex.network.ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new com.nortavex.network.VillagerThoughtPacket(
                        villager.m_19879_(),
                        line.thought(),
                        VILLAGER_THOUGHT_DURATION_TICKS
                ));
    }
}
