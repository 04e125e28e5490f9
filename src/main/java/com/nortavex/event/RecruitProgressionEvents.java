/*
 * Tracks how much damage each recruit deals to a victim, and on the victim's death splits kill XP
 * in proportion to those shares. It also rescales recruit outgoing damage and cancels friendly
 * fire. onLivingDamage writes to the static PARTICIPATION_DAMAGE map, keyed by victim UUID;
 * onLivingDeath removes that entry and pays out from it, and cleanupParticipationLedgers prunes
 * idle entries. onLivingHurt applies siege-role, balance and Enderman multipliers plus crossbow
 * heavy-bolt knockback. All three handlers share resolveRecruitAttacker and
 * isFriendlyProjectileTarget to decide who counts as a recruit attacker and which victims are
 * exempt.
 */
package com.nortavex.event;

import com.mojang.logging.LogUtils;
import com.nortavex.config.ServerConfig;
import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitSkill;
import com.nortavex.entity.projectile.SiegeProjectileEntity;
import com.nortavex.faction.FactionService;
import com.nortavex.group.RecruitGroupService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Grants recruit kill XP, split by damage share among the recruits that took part in the kill.
 */
@Mod.EventBusSubscriber(modid = "nortavex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RecruitProgressionEvents {
    public static final int VFH_PROTECTED_PATCH_REVISION = 76;
    /** Damage multiplier applied to recruit damage against Endermen. */
    private static final double ENDERMAN_DAMAGE_MULTIPLIER = 1.1;

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * A ledger is dropped once its last recorded damage is more than this many ticks older than
     * the current game time; this is only checked while cleanup runs from onLivingDamage.
     */
    private static final long PARTICIPATION_LEDGER_TTL_TICKS = 1_200L;

    /**
     * recruitDamage holds per-recruit damage sums, while totalDamage also includes damage from
     * non-recruits and damage the victim already had when the ledger was created, so recruit
     * shares can add up to less than 1.
     */
    private static final class DamageLedger {
        private final Map<UUID, Double> recruitDamage = new HashMap<>();
        private double totalDamage;
        private long lastDamageTick;

        private DamageLedger(double totalDamage, long lastDamageTick) {
            this.totalDamage = Math.max(0.0D, totalDamage);
            this.lastDamageTick = lastDamageTick;
        }
    }

    /**
     * An entry is created only when a recruit first damages a victim, and it is removed when that
     * victim dies or when cleanup finds it stale.
     */
    private static final Map<UUID, DamageLedger> PARTICIPATION_DAMAGE = new HashMap<>();
    /**
     * Starts at 0, so the first damage event that reaches cleanup runs a sweep.
     */
    private static long nextLedgerCleanupTick;

    private RecruitProgressionEvents() {
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_) {
            return;
        }

        // The ledger is removed before the killer checks, so a death without a valid recruit
        // killer still discards the victim's ledger.
        RecruitEntity killer = resolveRecruitAttacker(event.getSource().m_7639_(), event.getSource().m_7640_());
        DamageLedger ledger = PARTICIPATION_DAMAGE.remove(victim.m_20148_());
        // The killer must differ from the victim and pass m_6084_(), otherwise no XP is given.
        if (killer == null || killer == victim || !killer.m_6084_()) {
            return;
        }
        if (isFriendlyProjectileTarget(killer, victim)) {
            return;
        }

        // baseXp serves both as the pool divided by damage share and as the full amount for the
        // fallback paths.
        int baseXp = RecruitEntity.calculateKillExperience(victim);
        // With no usable ledger, the killer alone gets the kill through awardKillExperience and
        // the participation split is skipped.
        if (ledger == null || ledger.recruitDamage.isEmpty() || ledger.totalDamage <= 0.0D) {
            killer.awardKillExperience(victim);
            LOGGER.debug("[RecruitProgression {}][KILL] victim={} xp={} participationLedger=none",
                    killer.m_20148_(),
                    victim.m_6095_().m_20675_(),
                    baseXp);
            return;
        }

        // On the ledger path the kill is counted here explicitly, and XP is then granted per
        // participant through awardExperience.
        killer.recordRecruitKill();
        int participants = 0;
        int totalParticipationXp = 0;
        // Participants are found by UUID in the ServerLevel; if m_9236_() is not a ServerLevel,
        // nobody is paid here and the fallback below gives the killer baseXp.
        if (victim.m_9236_() instanceof ServerLevel serverLevel) {
            for (Map.Entry<UUID, Double> entry : ledger.recruitDamage.entrySet()) {
                Entity entity = serverLevel.m_8791_(entry.getKey());
                // Recruits that can't be found or fail m_6084_() get nothing, and their share is
                // not handed to anyone else.
                if (!(entity instanceof RecruitEntity participant) || !participant.m_6084_()) {
                    continue;
                }

                double damage = Math.max(0.0D, entry.getValue());
                if (damage <= 0.0D) {
                    continue;
                }

                // Example: baseXp 10, a recruit dealt 6 of 20 total damage, so share is 0.3 and
                // the recruit gets round(3.0) = 3 XP.
                double damageShare = Math.min(1.0D, damage / ledger.totalDamage);
                // The minimum of 1 means a recruit with 0.5 of 20 damage (0.25 XP before rounding)
                // still gets 1, so the XP handed out can exceed baseXp.
                int participationXp = Math.max(1, (int) Math.round(baseXp * damageShare));
                participant.awardExperience(participationXp, "participation:" + victim.m_6095_().m_20675_());
                participants++;
                totalParticipationXp += participationXp;
                LOGGER.debug("[RecruitProgression {}][PARTICIPATION] victim={} damage={} totalDamage={} share={}%% xp={}/{} killingBlow={}",
                        participant.m_20148_(),
                        victim.m_6095_().m_20675_(),
                        round2(damage),
                        round2(ledger.totalDamage),
                        round2(damageShare * 100.0D),
                        participationXp,
                        baseXp,
                        participant == killer);
            }
        }

        // The killer gets a full extra baseXp if nobody was paid, or if the killer has no ledger
        // entry, for example when the killing hit went unrecorded.
        if (participants == 0 || !ledger.recruitDamage.containsKey(killer.m_20148_())) {
            killer.awardExperience(baseXp, "kill-fallback:" + victim.m_6095_().m_20675_());
            totalParticipationXp += baseXp;
        }

        LOGGER.debug("[RecruitProgression {}][KILL] victim={} baseXp={} participants={} distributedXp={} trackedDamage={}",
                killer.m_20148_(),
                victim.m_6095_().m_20675_(),
                baseXp,
                participants,
                totalParticipationXp,
                round2(ledger.totalDamage));
    }

    /**
     * LOWEST priority means the amount recorded here already includes changes made by other
     * handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_ || event.getAmount() <= 0.0F) {
            return;
        }

        RecruitEntity attacker = resolveRecruitAttacker(event.getSource().m_7639_(), event.getSource().m_7640_());
        // Self-hits and friendly hits from recruits are not recorded; damage from non-recruits
        // (attacker null) goes on and adds to totalDamage only when a ledger already exists.
        if (attacker != null && (attacker == victim || isFriendlyProjectileTarget(attacker, victim))) {
            return;
        }

        UUID victimId = victim.m_20148_();
        DamageLedger ledger = PARTICIPATION_DAMAGE.get(victimId);
        // Caps the recorded amount at the victim's m_21223_() so overkill does not inflate a
        // share; an amount of 15 against 4 records 4.
        double actualDamage = Math.min(event.getAmount(), Math.max(0.0F, victim.m_21223_()));
        if (actualDamage <= 0.0D) {
            return;
        }
        long gameTime = victim.m_9236_().m_46467_();
        if (ledger == null) {
            // Only recruit damage can open a ledger.
            if (attacker == null) {
                return;
            }
            // Seeds totalDamage with the gap between m_21233_() and m_21223_() before the first
            // recruit hit. Example: 20 and 12 seed 8, so a recruit hit of 4 gives a share of 4/12,
            // not 4/4.
            double priorUnhealedDamage = Math.max(0.0D, victim.m_21233_() - victim.m_21223_());
            ledger = new DamageLedger(priorUnhealedDamage, gameTime);
            PARTICIPATION_DAMAGE.put(victimId, ledger);
        }

        ledger.totalDamage += actualDamage;
        ledger.lastDamageTick = gameTime;
        if (attacker != null) {
            ledger.recruitDamage.merge(attacker.m_20148_(), actualDamage, Double::sum);
        }
        // Cleanup runs only from here, so stale ledgers are pruned only while damage events keep
        // happening.
        cleanupParticipationLedgers(gameTime);
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_) {
            return;
        }

        // Any hit caused by a ServerPlayer is passed to RecruitGroupService with the victim,
        // before any recruit check.
        if (event.getSource().m_7639_() instanceof ServerPlayer player) {
            RecruitGroupService.applyFocusTargetFromOwnerHit(player, victim);
        }

        Entity direct = event.getSource().m_7640_();
        Entity causing = event.getSource().m_7639_();
        Projectile projectile = direct instanceof Projectile p ? p : null;

        // The recruit is either the causing entity or the m_19749_() of a direct projectile;
        // unlike resolveRecruitAttacker, a direct RecruitEntity is not checked.
        RecruitEntity recruit = causing instanceof RecruitEntity sourceRecruit
                ? sourceRecruit
                : projectile != null && projectile.m_19749_() instanceof RecruitEntity projectileOwner
                ? projectileOwner
                : null;
        if (recruit == null) {
            return;
        }

        // Friendly hits are cancelled only when the config flag is set; otherwise they go on
        // through the multipliers below, although onLivingDamage never records them either way.
        if (ServerConfig.DISABLE_FRIENDLY_FIRE.get() && isFriendlyProjectileTarget(recruit, victim)) {
            event.setCanceled(true);
            LOGGER.debug("[RecruitCombat {}][FRIENDLY-FIRE-CANCEL] victim={}#{} direct={} causing={}",
                    recruit.m_20148_(),
                    victim.m_6095_().m_20675_(),
                    victim.m_19879_(),
                    direct == null ? "null" : direct.m_6095_().m_20675_(),
                    causing == null ? "null" : causing.m_6095_().m_20675_());
            return;
        }

        // The Enderman factor applies on both the siege path and the normal path.
        double endermanMultiplier = victim instanceof EnderMan ? ENDERMAN_DAMAGE_MULTIPLIER : 1.0D;

        // Siege projectiles use the role multiplier instead of the balance multiplier, and they
        // return before the heavy-bolt knockback.
        if (direct instanceof SiegeProjectileEntity siegeProjectile) {
            event.setAmount(event.getAmount() * (float) siegeRoleMultiplier(siegeProjectile.getKind(), victim) * (float) endermanMultiplier);
            return;
        }

        // The second argument tells the recruit whether the hit came through a projectile.
        event.setAmount(event.getAmount() * (float) recruit.getBalanceOutgoingDamageMultiplier(victim, projectile != null) * (float) endermanMultiplier);

        if (projectile == null) {
            return;
        }

        // Knockback needs a projectile hit, the CROSSBOW combat style and a positive
        // XBOW_HEAVY_BOLT bonus, which is used as the strength.
        if (recruit.getActiveCombatStyle() != RecruitCombatClass.CombatStyle.CROSSBOW) {
            return;
        }

        double bonus = recruit.getSkillBonus(RecruitSkill.XBOW_HEAVY_BOLT);
        if (bonus <= 0.0D) {
            return;
        }

        // Builds the horizontal vector from the victim toward the recruit; when its squared length
        // is under 1.0E-4, X is set to 0.01 so a non-zero direction is always passed.
        double pushX = recruit.m_20185_() - victim.m_20185_();
        double pushZ = recruit.m_20189_() - victim.m_20189_();
        if (pushX * pushX + pushZ * pushZ < 1.0E-4D) {
            pushX = 0.01D;
        }
        victim.m_147240_(bonus, pushX, pushZ);
    }

    /**
     * Checks, in order, the causing entity, the direct entity and the owner of a direct
     * projectile; the first RecruitEntity found wins.
     */
    private static RecruitEntity resolveRecruitAttacker(Entity causing, Entity direct) {
        if (causing instanceof RecruitEntity recruit) {
            return recruit;
        }
        if (direct instanceof RecruitEntity recruit) {
            return recruit;
        }
        if (direct instanceof Projectile projectile
                && projectile.m_19749_() instanceof RecruitEntity recruit) {
            return recruit;
        }
        return null;
    }

    /**
     * Sweeps at most once every 200 ticks. Example: with last damage at tick 1000, a sweep at 2201
     * removes the ledger (1201 > 1200), while one at 2200 keeps it.
     */
    private static void cleanupParticipationLedgers(long gameTime) {
        if (gameTime < nextLedgerCleanupTick) {
            return;
        }
        nextLedgerCleanupTick = gameTime + 200L;

        Iterator<Map.Entry<UUID, DamageLedger>> iterator = PARTICIPATION_DAMAGE.entrySet().iterator();
        while (iterator.hasNext()) {
            DamageLedger ledger = iterator.next().getValue();
            if (gameTime - ledger.lastDamageTick > PARTICIPATION_LEDGER_TTL_TICKS) {
                iterator.remove();
            }
        }
    }

    /**
     * Rounds to two decimals for log output only.
     */
    private static double round2(double value) {
        return Math.round(value * 100.0D) / 100.0D;
    }

    /**
     * A family is set only for combat recruits, or for a Horse whose m_146895_() is a combat
     * recruit, which counts as CAVALRY; any other victim leaves family null, which makes every
     * case return 1.0.
     */
    private static double siegeRoleMultiplier(SiegeProjectileEntity.Kind kind, LivingEntity victim) {
        RecruitCombatClass.UnitFamily family = null;
        if (victim instanceof RecruitEntity recruitVictim && recruitVictim.getRecruitProfession().isCombat()) {
            family = recruitVictim.getRecruitCombatClass().unitFamily();
        } else if (victim instanceof Horse horse
                && horse.m_146895_() instanceof RecruitEntity rider
                && rider.getRecruitProfession().isCombat()) {
            family = RecruitCombatClass.UnitFamily.CAVALRY;
        }

        // The switch expression has no default, so adding a Kind constant without a case here
        // stops compilation.
        return switch (kind) {
            case BALLISTA -> family == RecruitCombatClass.UnitFamily.CAVALRY ? 1.30D
                    : family == RecruitCombatClass.UnitFamily.COMMAND ? 1.20D : 1.0D;
            case CANNON -> family == RecruitCombatClass.UnitFamily.HEAVY_INFANTRY ? 1.15D : 1.0D;
            case TREBUCHET, TNT_BALL, INCENDIARY, BLOCK_BALL ->
                    family == RecruitCombatClass.UnitFamily.HEAVY_INFANTRY ? 1.30D : 1.0D;
            case MORTAR -> family == RecruitCombatClass.UnitFamily.HEAVY_INFANTRY ? 1.15D : 1.0D;
        };
    }

    /**
     * Recruits without an owner are friendly only to themselves, to their m_20202_() and to
     * faction combat allies; the owner-based checks below need an owner UUID.
     */
    private static boolean isFriendlyProjectileTarget(RecruitEntity recruit, LivingEntity victim) {
        if (victim == recruit || victim == recruit.m_20202_()) {
            return true;
        }

        // Faction combat allies always count as friendly.
        if (FactionService.areCombatAllies(recruit, victim)) {
            return true;
        }

        UUID ownerId = recruit.getOwnerUUID();
        if (ownerId == null) {
            return false;
        }

        if (victim instanceof ServerPlayer player && ownerId.equals(player.m_20148_())) {
            return true;
        }
        if (victim instanceof RecruitEntity other && ownerId.equals(other.getOwnerUUID())) {
            return true;
        }
        return victim instanceof TamableAnimal tame
                && ownerId.equals(tame.m_21805_());
    }

}
