package com.nortavex.entity.ai;

import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Spreads mounted melee recruits that attack the same target over evenly spaced slots on a ring
 * around it, so the riders come in from several sides instead of piling onto one point.
 */
public final class RecruitCavalryCoordinator {
    /**
     * Slots sit this far from the target's centre, within a mounted strike.
     */
    private static final double SLOT_RADIUS = 2.75D;
    /**
     * Riders farther than this from the target are not counted in its ring.
     */
    private static final double GROUP_RANGE = 32.0D;

    /**
     * The riders of one target, ordered around it, found once per game tick and reused by every
     * rider that asks in the same tick.
     */
    private record Ring(LivingEntity target, long gameTime, List<RecruitEntity> riders, double baseAngle) {
    }

    private static final Map<Integer, Ring> RINGS = new HashMap<>();

    private RecruitCavalryCoordinator() {
    }

    /**
     * A live combat recruit riding a horse whose active weapon style is not a bow or crossbow.
     */
    public static boolean isMountedMelee(RecruitEntity recruit) {
        if (recruit == null || !recruit.m_6084_() || !recruit.getRecruitProfession().isCombat()) return false;
        if (!(recruit.m_20202_() instanceof AbstractHorse)) return false;
        RecruitCombatClass.CombatStyle style = recruit.getActiveCombatStyle();
        return style != RecruitCombatClass.CombatStyle.BOW && style != RecruitCombatClass.CombatStyle.CROSSBOW;
    }

    /**
     * The slot this rider should steer for, or null when it rides alone at the target (or is not
     * mounted melee), in which case it aims at the target itself. With n riders the slots are
     * 360/n degrees apart, centred on the side the riders come from, and handed out in the order
     * the riders stand around the target, so nobody has to cross the others.
     */
    public static Vec3 coordinatedMeleeSlot(RecruitEntity recruit, LivingEntity target) {
        if (!isMountedMelee(recruit) || target == null || !target.m_6084_()) return null;
        Ring ring = ringFor(recruit.m_9236_(), target);
        int count = ring.riders().size();
        int index = ring.riders().indexOf(recruit);
        if (count <= 1 || index < 0) return null;
        double angle = ring.baseAngle() + (Math.PI * 2.0D) * (index - (count - 1) / 2.0D) / count;
        Vec3 center = target.m_20182_();
        return new Vec3(center.f_82479_ + Math.cos(angle) * SLOT_RADIUS, center.f_82480_,
                center.f_82481_ + Math.sin(angle) * SLOT_RADIUS);
    }

    private static Ring ringFor(Level level, LivingEntity target) {
        long now = level.m_46467_();
        Ring cached = RINGS.get(target.m_19879_());
        if (cached != null && cached.target() == target && cached.gameTime() == now) return cached;
        if (RINGS.size() > 256) RINGS.values().removeIf(ring -> ring.gameTime() != now);

        Vec3 center = target.m_20182_();
        List<RecruitEntity> riders = new ArrayList<>(level.m_6443_(RecruitEntity.class,
                target.m_20191_().m_82400_(GROUP_RANGE),
                rider -> rider.m_5448_() == target && isMountedMelee(rider)));
        double sumX = 0.0D;
        double sumZ = 0.0D;
        for (RecruitEntity rider : riders) {
            sumX += rider.m_20185_() - center.f_82479_;
            sumZ += rider.m_20189_() - center.f_82481_;
        }
        // The ring is centred on the bearing of the riders' average position.
        double baseAngle = Math.atan2(sumZ, sumX);
        riders.sort(Comparator.comparingDouble((RecruitEntity rider) -> relativeBearing(rider, center, baseAngle))
                .thenComparing(RecruitEntity::m_20148_));
        Ring ring = new Ring(target, now, List.copyOf(riders), baseAngle);
        RINGS.put(target.m_19879_(), ring);
        return ring;
    }

    /**
     * The rider's bearing around the centre relative to baseAngle, in -pi..pi.
     */
    private static double relativeBearing(RecruitEntity rider, Vec3 center, double baseAngle) {
        double bearing = Math.atan2(rider.m_20189_() - center.f_82481_, rider.m_20185_() - center.f_82479_);
        double relative = bearing - baseAngle;
        while (relative > Math.PI) relative -= Math.PI * 2.0D;
        while (relative < -Math.PI) relative += Math.PI * 2.0D;
        return relative;
    }
}
