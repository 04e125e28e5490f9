/*
 * Mounts an owned recruit on a chosen entity, or dismounts it, at the client's request. A dismount
 * sets a manual dismount hold and, if the recruit is riding, unseats it with RecruitMountSafety
 * bookkeeping. A mount clears that hold, then checks that the target exists, is within reach,
 * passes isMountCandidate and has a seat by hasAvailableMountSeat before RecruitMountSafety seats
 * the recruit. knownCapacity is the shared seat count behind the seat check, the log lines and
 * displayCapacity, and once the recruit passes its own checks each refusal sends the player a
 * reason.
 */
package com.nortavex.network;

import com.mojang.logging.LogUtils;
import com.nortavex.compat.SmallShipsCompat;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.ai.RecruitBoatController;
import com.nortavex.util.RecruitMountSafety;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

public record RecruitMountCommandPacket(int recruitId, boolean mount, int targetEntityId) {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Both limits are squared to match m_20280_ without a square root: 4096 for owner-to-recruit
     * and 144 for recruit-to-target, the 12 blocks named in the refusal message.
     */
    private static final double COMMAND_RANGE_SQR = 64.0 * 64.0;
    private static final double TARGET_MOUNT_RANGE_SQR = 12.0 * 12.0;

    public static void encode(RecruitMountCommandPacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.recruitId());
        buffer.writeBoolean(message.mount());
        buffer.m_130130_(message.targetEntityId());
    }

    public static RecruitMountCommandPacket decode(FriendlyByteBuf buffer) {
        return new RecruitMountCommandPacket(buffer.m_130242_(), buffer.readBoolean(), buffer.m_130242_());
    }

    public static void handle(RecruitMountCommandPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            Entity entity = player.m_9236_().m_6815_(message.recruitId());
            if (!(entity instanceof RecruitEntity recruit) || !recruit.m_6084_() || !recruit.isOwnedBy(player)) {
                return;
            }
            if (player.m_20280_(recruit) > COMMAND_RANGE_SQR) {
                return;
            }

            if (!message.mount()) {
                // The hold is set even when the recruit is on foot, so it stays dismounted until a
                // later Mount or Wander command, as the message says.
                recruit.setManualCavalryDismountHold(true, "INDIVIDUAL_DISMOUNT_COMMAND");
                if (!recruit.m_20159_()) {
                    recruit.showHeadChat("Dismount hold.", 40);
                    player.m_5661_(Component.m_237113_("Recruit will remain dismounted until Mount or Wander."), true);
                    return;
                }
                // The vehicle is taken before m_8127_ runs so the debug log can still name it.
                Entity vehicle = recruit.m_20202_();
                recruit.m_8127_();
                RecruitMountSafety.noteDismount(recruit, "INDIVIDUAL_COMMAND");
                recruit.showHeadChat("Dismount.", 40);
                LOGGER.debug("[RecruitCommand][INDIVIDUAL-DISMOUNT] owner={} recruit={} vehicle={}",
                        player.m_20148_(), recruit.m_20148_(), vehicle == null ? "none" : vehicle.m_20148_());
                return;
            }

            // A mount command clears the dismount hold first, even if a later check refuses the
            // mount.
            recruit.setManualCavalryDismountHold(false, "INDIVIDUAL_MOUNT_COMMAND");

            // The target id is resolved in the player's level, and a stale or dead target is
            // reported to the player rather than ignored.
            Entity target = player.m_9236_().m_6815_(message.targetEntityId());
            if (target == null || !target.m_6084_()) {
                player.m_5661_(Component.m_237113_("The targeted mount is no longer available."), true);
                return;
            }
            if (recruit.m_20280_(target) > TARGET_MOUNT_RANGE_SQR) {
                player.m_5661_(Component.m_237113_("Recruit must be within 12 blocks of the targeted mount."), true);
                return;
            }
            if (!isMountCandidate(player, recruit, target)) {
                player.m_5661_(Component.m_237113_("That target cannot be used as a Recruit mount."), true);
                return;
            }

            // Example: a horse with one rider has capacity 1 and one passenger, so 1 < 1 fails and
            // the mount is refused as full, while a target of unknown type gets -1 and always
            // passes.
            if (!hasAvailableMountSeat(target)) {
                player.m_5661_(Component.m_237113_("That mount is full."), true);
                LOGGER.debug("[RecruitCommand][INDIVIDUAL-MOUNT-FULL] owner={} recruit={} target={} type={} passengers={} capacity={}",
                        player.m_20148_(), recruit.m_20148_(), target.m_20148_(), target.m_6095_(), target.m_20197_().size(), knownCapacity(target));
                return;
            }

            // This is the one case where an already-riding recruit may mount: from a horse into a
            // boat, which goes through transferMount instead of tryMount.
            boolean horseToBoatTransfer = recruit.m_20202_() instanceof AbstractHorse && target instanceof Boat;
            if (recruit.m_20159_() && !horseToBoatTransfer) {
                player.m_5661_(Component.m_237113_("Recruit is already mounted."), true);
                return;
            }
            LOGGER.debug("[RecruitCommand][INDIVIDUAL-MOUNT-TARGET] owner={} recruit={} target={} type={} class={} distance={} passengers={} capacity={}",
                    player.m_20148_(), recruit.m_20148_(), target.m_20148_(), target.m_6095_(), target.getClass().getSimpleName(),
                    Math.sqrt(recruit.m_20280_(target)), target.m_20197_().size(), knownCapacity(target));
            boolean mounted = horseToBoatTransfer
                    ? RecruitMountSafety.transferMount(recruit, target, false, "INDIVIDUAL_HORSE_TO_BOAT")
                    : RecruitMountSafety.tryMount(recruit, target, false, "INDIVIDUAL_COMMAND_TARGET");
            // A false result means RecruitMountSafety did not seat the recruit, and the player
            // gets one generic refusal whatever the cause.
            if (!mounted) {
                player.m_5661_(Component.m_237113_("That entity cannot accept this Recruit as a passenger."), true);
                LOGGER.debug("[RecruitCommand][INDIVIDUAL-MOUNT-REJECT] recruit={} target={} reason=vehicle-refused-passenger passengers={} capacity={}",
                        recruit.m_20148_(), target.m_20148_(), target.m_20197_().size(), knownCapacity(target));
                return;
            }
            recruit.showHeadChat("Mount.", 40);
            // A small ship still accepts a recruit that cannot drive it; that case is only logged
            // as a passenger-only role, not refused.
            if (target instanceof Boat smallShip && SmallShipsCompat.isSmallShip(smallShip)
                    && !RecruitBoatController.canDriveSmallShip(recruit)) {
                LOGGER.debug("[RecruitCommand][SHIP-PASSENGER] recruit={} rank={} ship={} type={} role=passenger-only",
                        recruit.m_20148_(), recruit.getRecruitCombatClass(), smallShip.m_20148_(),
                        SmallShipsCompat.vehicleName(smallShip, smallShip.getClass().getSimpleName()));
            }
            LOGGER.debug("[RecruitCommand][INDIVIDUAL-MOUNT] owner={} recruit={} target={} targetType={} distance={} passengers={}/{}",
                    player.m_20148_(), recruit.m_20148_(), target.m_20148_(), target.m_6095_(), Math.sqrt(recruit.m_20280_(target)),
                    target.m_20197_().size(), displayCapacity(target));
        });
        context.setPacketHandled(true);
    }

    /**
     * Rejects a missing or dead target, the recruit itself, the player, any other recruit and any
     * player, then applies the matching RecruitMountSafety check: the transfer check for a
     * horse-to-boat move, the normal mount check otherwise.
     */
    private static boolean isMountCandidate(ServerPlayer player, RecruitEntity recruit, Entity target) {
        if (target == null || !target.m_6084_() || target == recruit || target == player) return false;
        if (target instanceof RecruitEntity) return false;
        if (target instanceof Player) return false;

        boolean horseToBoatTransfer = recruit.m_20202_() instanceof AbstractHorse && target instanceof Boat;
        if (horseToBoatTransfer) {
            if (!RecruitMountSafety.isSafeTransferCandidate(recruit, target)) return false;
        } else if (!RecruitMountSafety.isSafeMountCandidate(recruit, target)) return false;

        if (target instanceof Boat) return true;
        if (target instanceof AbstractHorse) return true;
        if (target instanceof Saddleable) return true;
        if (target instanceof AbstractMinecart) return true;

        String className = target.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        String packageName = target.getClass().getPackageName().toLowerCase(Locale.ROOT);
        boolean vfhPassengerObject = packageName.startsWith("com.nortavex")
                && (className.contains("siege")
                || className.contains("ballista")
                || className.contains("catapult")
                || className.contains("trebuchet")
                || className.contains("vehicle")
                || className.contains("mount"));
        if (vfhPassengerObject) return true;

        // Any other target that passed the safety checks above is accepted as well.
        return true;
    }

    /**
     * A negative capacity from knownCapacity means the seat count is unknown, and such targets
     * count as having a free seat.
     */
    private static boolean hasAvailableMountSeat(Entity target) {
        if (!target.m_6084_()) return false;
        int capacity = knownCapacity(target);
        return capacity < 0 || target.m_20197_().size() < capacity;
    }

    /**
     * Boats ask SmallShipsCompat with 2 as the default, horses, other Saddleable entities and
     * minecarts count as one seat, and anything else gets -1. Boat is tested first, so a boat that
     * is also Saddleable uses the ship count.
     */
    private static int knownCapacity(Entity target) {
        if (target instanceof Boat) return SmallShipsCompat.passengerCapacity(target, 2);
        if (target instanceof AbstractHorse || target instanceof Saddleable) return 1;
        if (target instanceof AbstractMinecart) return 1;
        return -1;
    }

    /**
     * Formats the capacity for the logs, printing vehicle-defined in place of -1.
     */
    private static String displayCapacity(Entity target) {
        int capacity = knownCapacity(target);
        return capacity < 0 ? "vehicle-defined" : Integer.toString(capacity);
    }
}
