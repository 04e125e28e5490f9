/*
 * When a combat recruit blocks with a shield, makes the block absorb the full original blocked
 * damage and turns off the default shield wear. It then applies its own durability cost: a raw
 * cost from the damage, lowered by skill and aura bonuses capped at 50%, then divided by 1.25 in
 * shield-wall stance. A debug line compares blocked and incoming damage and records durability
 * before and after.
 */
package com.nortavex.event;

import com.nortavex.NortaVex;
import com.nortavex.entity.RecruitAdvancementSkill;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitSkill;
import com.nortavex.util.RecruitWeaponCompat;

import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "nortavex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RecruitShieldBlockEvents {
    /**
     * Caps the sum of all durability-reduction bonuses.
     */
    private static final double MAX_DURABILITY_DAMAGE_REDUCTION = 0.50D;
    /**
     * Used as a divisor, so shield wall lets the same durability take 25% more; the log reports
     * this as 25.
     */
    private static final double SHIELD_WALL_DURABILITY_CAPACITY_MULTIPLIER = 1.25D;

    private RecruitShieldBlockEvents() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRecruitShieldBlock(ShieldBlockEvent event) {
        if (!(event.getEntity() instanceof RecruitEntity recruit)) {
            return;
        }

        if (!recruit.getRecruitProfession().isCombat()) {
            return;
        }

        ItemStack shield = recruit.m_21211_();
        // Tries m_21211_() first, with hand m_7655_() when m_6117_() is true and the off hand
        // otherwise, then falls back to the m_21206_() stack in the off hand.
        InteractionHand shieldHand = recruit.m_6117_()
                ? recruit.m_7655_()
                : InteractionHand.OFF_HAND;
        if (shield.m_41619_() || !RecruitWeaponCompat.isShield(shield)) {
            shield = recruit.m_21206_();
            shieldHand = InteractionHand.OFF_HAND;
        }
        if (shield.m_41619_() || !RecruitWeaponCompat.isShield(shield)) {
            return;
        }

        float incoming = event.getOriginalBlockedDamage();
        if (incoming <= 0.0F) {
            return;
        }

        // Blocked damage is set to the full incoming amount, and default shield damage is turned
        // off so the cost applied below is the only wear.
        event.setBlockedDamage(incoming);
        event.setShieldTakesDamage(false);

        double durabilityReduction = getDurabilityDamageReduction(recruit);
        int rawDurabilityCost = durabilityCost(incoming);
        int durabilityAfterEfficiency = reducedDurabilityCost(rawDurabilityCost, durabilityReduction);
        boolean shieldWall = recruit.isShieldWallStance();
        int durabilityCost = shieldWall
                ? shieldWallDurabilityCost(durabilityAfterEfficiency)
                : durabilityAfterEfficiency;
        // -1 marks a shield that fails m_41763_() and has no durability to report.
        int durabilityBefore = shield.m_41763_()
                ? Math.max(0, shield.m_41776_() - shield.m_41773_())
                : -1;
        // Wear is applied only when the level's f_46443_ flag is false; breakHand is a copy
        // because shieldHand is reassigned and a lambda can only capture an effectively final
        // variable.
        if (!recruit.m_9236_().f_46443_ && durabilityCost > 0 && shield.m_41763_()) {
            InteractionHand breakHand = shieldHand;
            shield.m_41622_(durabilityCost, recruit, entity -> entity.m_21190_(breakHand));
        }

        int durabilityAfter = shield.m_41619_()
                ? 0
                : shield.m_41763_()
                ? Math.max(0, shield.m_41776_() - shield.m_41773_())
                : -1;
        float blocked = event.getBlockedDamage();
        float healthDamage = Math.max(0.0F, incoming - blocked);
        double mitigationPercent = incoming <= 0.0F ? 0.0D : (blocked / incoming) * 100.0D;
        // The 0.0001 tolerance lets float rounding still count as a full block.
        boolean fullBlockWorked = healthDamage <= 0.0001F && blocked + 0.0001F >= incoming;
        NortaVex.LOGGER.debug(
                "[RecruitShield][BLOCK-VERIFY] recruit={} class={} result={} incoming={} blocked={} healthDamage={} mitigation={}%% durabilityEfficiency={}%% rawShieldDamage={} afterEfficiency={} shieldWall={} shieldWallCapacityBonus={}%% finalShieldDamage={} durabilityBefore={} durabilityAfter={}",
                recruit.m_20148_(),
                recruit.getRecruitCombatClass(),
                fullBlockWorked ? "PASS" : "FAIL",
                round2(incoming),
                round2(blocked),
                round2(healthDamage),
                round2(mitigationPercent),
                round2(durabilityReduction * 100.0D),
                rawDurabilityCost,
                durabilityAfterEfficiency,
                shieldWall,
                shieldWall ? 25 : 0,
                durabilityCost,
                durabilityBefore,
                durabilityAfter);
    }

    /**
     * Adds the advancement bonus, the command aura and the vanguard skill, then clamps the sum to
     * between 0 and 0.5.
     */
    private static double getDurabilityDamageReduction(RecruitEntity recruit) {
        double reduction = recruit.getCombatAdvancementBonus(RecruitAdvancementSkill.SHIELD_EFFICIENCY);
        reduction += recruit.getCommandShieldAura();
        reduction += recruit.getSkillBonus(RecruitSkill.VANGUARD_SHIELD_MASTERY);
        return Mth.m_14008_(reduction, 0.0D, MAX_DURABILITY_DAMAGE_REDUCTION);
    }

    private static double round2(double value) {
        return Math.round(value * 100.0D) / 100.0D;
    }

    /**
     * Any positive blocked damage costs at least 1 durability.
     */
    private static int durabilityCost(float blockedDamage) {
        if (blockedDamage <= 0.0F) {
            return 0;
        }
        return Math.max(1, Mth.m_14167_(blockedDamage));
    }

    /**
     * Clamps the reduction again, so any value passed in can't cut more than 50%. Example: a raw
     * cost of 6 with reduction 0.3 gives 4.2 before m_14165_, with a floor of 1.
     */
    private static int reducedDurabilityCost(int rawCost, double reduction) {
        if (rawCost <= 0) {
            return 0;
        }
        double multiplier = 1.0D - Mth.m_14008_(reduction, 0.0D, MAX_DURABILITY_DAMAGE_REDUCTION);
        return Math.max(1, Mth.m_14165_(rawCost * multiplier));
    }

    /**
     * Example: a normal cost of 4 becomes 3.2 before m_14165_, with a floor of 1, so a positive
     * cost never drops to 0.
     */
    private static int shieldWallDurabilityCost(int normalCost) {
        if (normalCost <= 0) {
            return 0;
        }
        return Math.max(1, Mth.m_14165_(normalCost / SHIELD_WALL_DURABILITY_CAPACITY_MULTIPLIER));
    }
}
