/*
 * Lets a siege weapon's owner list, assign and dismount Siege Engineer recruits while keeping a
 * two-sided link: the weapon stores the engineer's UUID and the recruit stores the weapon's UUID.
 * Each public entry point first passes canManage and finds the current engineer through
 * resolveAssignedEngineer, a UUID lookup in the server level. openSelection and assignEngineer
 * treat a recruit's link to another weapon as live only when that weapon also names the recruit,
 * and clear it otherwise. assignEngineer and dismountEngineer update both sides and report the
 * outcome to the player.
 */
package com.nortavex.entity;

import com.nortavex.network.ModNetwork;
import com.nortavex.network.SiegeEngineerSelectionDataPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.PacketDistributor;

/** Server-side validation/synchronization for Siege Engineer crew assignment. */
public final class SiegeEngineerService {
    private SiegeEngineerService() {
    }

    public static void openSelection(ServerPlayer player, SiegeWeaponEntity weapon) {
        if (!canManage(player, weapon)) {
            return;
        }
        List<SiegeEngineerSelectionDataPacket.EngineerEntry> entries = new ArrayList<>();
        RecruitEntity current = resolveAssignedEngineer(weapon);
        // A recruit linked to this same weapon stays eligible; only links to a different weapon
        // are examined below.
        for (Entity entity : player.m_284548_().m_8583_()) {
            if (!(entity instanceof RecruitEntity recruit)
                    || !recruit.m_6084_()
                    || !recruit.isOwnedBy(player)
                    || recruit.getRecruitCombatClass() != RecruitCombatClass.ENGINEER
                    || recruit.m_20202_() instanceof SiegeWeaponEntity) {
                continue;
            }
            UUID assignedWeapon = recruit.getAssignedSiegeWeaponUuid();
            if (assignedWeapon != null && !assignedWeapon.equals(weapon.m_20148_())) {
                Entity assignedEntity = player.m_284548_().m_8791_(assignedWeapon);
                // The link counts only if that weapon is found in this level and names the recruit
                // back; such recruits are left out of the list.
                if (assignedEntity instanceof SiegeWeaponEntity assigned
                        && assigned.isAssignedToEngineer(recruit.m_20148_())) {
                    continue;
                }
                // Stale assignment: the referenced weapon no longer claims this engineer.
                recruit.clearAssignedSiegeWeapon(assignedWeapon);
            }
            String name = ChatFormatting.m_126649_(recruit.m_5446_().getString());
            // Uses the combat class label when the name from m_126649_ is null, blank or exactly
            // "Recruit".
            if (name == null || name.isBlank() || name.equals("Recruit")) {
                name = recruit.getRecruitCombatClass().displayName();
            }
            // Caps names at 32 characters: a 40-character name becomes its first 29 characters
            // plus "...", exactly 32.
            if (name.length() > 32) {
                name = name.substring(0, 29) + "...";
            }
            entries.add(new SiegeEngineerSelectionDataPacket.EngineerEntry(recruit.m_20148_(), name));
        }
        // Case-insensitive ordering keeps capitalisation from splitting similar names apart in the
        // list.
        entries.sort(Comparator.comparing(SiegeEngineerSelectionDataPacket.EngineerEntry::displayName,
                String.CASE_INSENSITIVE_ORDER));
        // Sent only to this player; a null engineer UUID with an empty name encodes the case where
        // no engineer is assigned.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new SiegeEngineerSelectionDataPacket(weapon.m_19879_(), weapon.getSiegeWeaponDisplayName(),
                        current == null ? null : current.m_20148_(), current == null ? "" : current.m_5446_().getString(),
                        List.copyOf(entries)));
    }

    public static void assignEngineer(ServerPlayer player, SiegeWeaponEntity weapon, UUID engineerUuid) {
        if (!canManage(player, weapon) || engineerUuid == null) {
            return;
        }
        // A UUID that resolves to nothing or to a non-recruit yields null and the generic
        // unavailable message.
        RecruitEntity engineer = findRecruit(player.m_284548_(), engineerUuid);
        if (engineer == null || !engineer.m_6084_() || !engineer.isOwnedBy(player)
                || engineer.getRecruitCombatClass() != RecruitCombatClass.ENGINEER) {
            player.m_5661_(Component.m_237113_("That Recruit is not an available Siege Engineer.")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        // Identity comparison, so an engineer whose m_20202_ is this same weapon may still be
        // assigned to it.
        if (engineer.m_20202_() instanceof SiegeWeaponEntity other && other != weapon) {
            player.m_5661_(Component.m_237113_("That Siege Engineer is already operating another weapon.")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        UUID assignedWeapon = engineer.getAssignedSiegeWeaponUuid();
        // Mirrors openSelection: a live link to another weapon blocks assignment, while a
        // one-sided link is cleared so the new link replaces it.
        if (assignedWeapon != null && !assignedWeapon.equals(weapon.m_20148_())) {
            Entity assignedEntity = player.m_284548_().m_8791_(assignedWeapon);
            if (assignedEntity instanceof SiegeWeaponEntity assigned && assigned.isAssignedToEngineer(engineer.m_20148_())) {
                player.m_5661_(Component.m_237113_(
                        "That Siege Engineer is already assigned to another weapon.")
                        .m_130940_(ChatFormatting.RED), true);
                return;
            }
            engineer.clearAssignedSiegeWeapon(assignedWeapon);
        }
        // The previous engineer is released before the new links are written: m_8127_ is called
        // only when its m_20202_ is this weapon, then its link is cleared by this weapon's UUID;
        // reassigning the same engineer skips this.
        RecruitEntity previous = resolveAssignedEngineer(weapon);
        if (previous != null && previous != engineer) {
            if (previous.m_20202_() == weapon) {
                previous.m_8127_();
            }
            previous.clearAssignedSiegeWeapon(weapon.m_20148_());
        }
        // Both sides are written so later resolveAssignedEngineer lookups and the two-sided link
        // checks agree.
        weapon.assignEngineer(engineer.m_20148_());
        engineer.assignSiegeWeapon(weapon.m_20148_());
        engineer.getActiveNavigation().m_26573_();
        player.m_5661_(Component.m_237113_(engineer.m_5446_().getString()
                + " assigned to " + weapon.getSiegeWeaponDisplayName() + ".").m_130940_(ChatFormatting.GOLD), true);
    }

    public static void dismountEngineer(ServerPlayer player, SiegeWeaponEntity weapon) {
        if (!canManage(player, weapon)) {
            return;
        }
        // Read before any clearing so the weapon side is cleared by the UUID it held.
        UUID assignedUuid = weapon.getAssignedEngineerUuid();
        RecruitEntity assigned = resolveAssignedEngineer(weapon);
        // A recruit found through m_6688_ is released even if it is not the assigned engineer, and
        // names the message when the stored UUID resolves to nothing.
        if (weapon.m_6688_() instanceof RecruitEntity mounted) {
            mounted.m_8127_();
            mounted.clearAssignedSiegeWeapon(weapon.m_20148_());
            if (assigned == null) {
                assigned = mounted;
            }
        }
        if (assigned != null) {
            if (assigned.m_20202_() == weapon) {
                assigned.m_8127_();
            }
            assigned.clearAssignedSiegeWeapon(weapon.m_20148_());
        }
        weapon.clearAssignedEngineer(assignedUuid);
        if (assigned != null) {
            player.m_5661_(Component.m_237113_(assigned.m_5446_().getString()
                    + " dismounted from " + weapon.getSiegeWeaponDisplayName() + ".").m_130940_(ChatFormatting.GOLD), true);
        } else {
            player.m_5661_(Component.m_237113_(weapon.getSiegeWeaponDisplayName()
                    + " Engineer assignment cleared.").m_130940_(ChatFormatting.GOLD), true);
        }
    }

    private static boolean canManage(ServerPlayer player, SiegeWeaponEntity weapon) {
        // Null inputs and a weapon for which m_213877_ is true fail silently; only an owner
        // mismatch sends a message, and Objects.equals lets a null owner UUID compare without
        // throwing.
        if (player == null || weapon == null || weapon.m_213877_()) {
            return false;
        }
        if (!Objects.equals(weapon.getOwnerUuid(), player.m_20148_())) {
            player.m_5661_(Component.m_237113_("Only the siege weapon owner can assign an Engineer.")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }
        return true;
    }

    private static RecruitEntity findRecruit(ServerLevel level, UUID uuid) {
        Entity entity = level.m_8791_(uuid);
        return entity instanceof RecruitEntity recruit ? recruit : null;
    }

    public static RecruitEntity resolveAssignedEngineer(SiegeWeaponEntity weapon) {
        // Returns null when m_9236_ is not a ServerLevel, when no engineer UUID is stored, or when
        // the UUID does not resolve to a RecruitEntity.
        if (!(weapon.m_9236_() instanceof ServerLevel level) || weapon.getAssignedEngineerUuid() == null) {
            return null;
        }
        return findRecruit(level, weapon.getAssignedEngineerUuid());
    }
}
