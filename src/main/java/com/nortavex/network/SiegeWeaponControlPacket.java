/*
 * Carries a rider's control of a siege weapon to the server: continuous INPUT, a FIRE trigger, or
 * a CYCLE_PAYLOAD request. The factory methods build each kind, and decode rebuilds FIRE and
 * CYCLE_PAYLOAD through them, so only INPUT carries its floats and flag on the wire. handle
 * accepts the packet only when the sender both rides the weapon and is its m_6688_. It then routes
 * INPUT to setMountedInput, FIRE to fireWeapon, and CYCLE_PAYLOAD to cyclePayload on trebuchets.
 */
package com.nortavex.network;

import com.nortavex.entity.SiegeWeaponEntity;
import com.nortavex.entity.TrebuchetEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraftforge.network.NetworkEvent;

public record SiegeWeaponControlPacket(Action action, int entityId, float forward, float turn,
                                       float aimYaw, float aimPitch, float rangeControl,
                                       boolean aiming) {
    public enum Action { INPUT, FIRE, CYCLE_PAYLOAD }

    public static SiegeWeaponControlPacket input(int id, float forward, float turn, float yaw,
                                                 float pitch, float range, boolean aiming) {
        return new SiegeWeaponControlPacket(Action.INPUT, id, forward, turn, yaw, pitch, range, aiming);
    }

    public static SiegeWeaponControlPacket fire(int id) {
        // Non-input actions fill the unused fields with 0, a rangeControl of 0.5 and aiming false;
        // these values are never sent.
        return new SiegeWeaponControlPacket(Action.FIRE, id, 0.0F, 0.0F, 0.0F, 0.0F, 0.5F, false);
    }

    public static SiegeWeaponControlPacket cyclePayload(int id) {
        return new SiegeWeaponControlPacket(Action.CYCLE_PAYLOAD, id, 0.0F, 0.0F, 0.0F, 0.0F, 0.5F, false);
    }

    public static void encode(SiegeWeaponControlPacket packet, FriendlyByteBuf buf) {
        // The action and id are always written, while the five floats and the boolean follow only
        // for INPUT, matching the branch in decode.
        buf.m_130068_(packet.action);
        buf.m_130130_(packet.entityId);
        if (packet.action == Action.INPUT) {
            buf.writeFloat(packet.forward);
            buf.writeFloat(packet.turn);
            buf.writeFloat(packet.aimYaw);
            buf.writeFloat(packet.aimPitch);
            buf.writeFloat(packet.rangeControl);
            buf.writeBoolean(packet.aiming);
        }
    }

    public static SiegeWeaponControlPacket decode(FriendlyByteBuf buf) {
        final Action action = buf.m_130066_(Action.class);
        int id = buf.m_130242_();
        if (action == Action.INPUT) {
            return input(id, buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readBoolean());
        }
        // Every action other than INPUT and CYCLE_PAYLOAD is rebuilt as fire, which covers FIRE
        // among the three enum values.
        return action == Action.CYCLE_PAYLOAD ? cyclePayload(id) : fire(id);
    }

    /**
     * Only INPUT consults this; it returns false if any of the five floats is NaN or infinite.
     */
    private boolean hasFiniteInput() {
        return java.lang.Float.isFinite(forward) && java.lang.Float.isFinite(turn)
                && java.lang.Float.isFinite(aimYaw) && java.lang.Float.isFinite(aimPitch)
                && java.lang.Float.isFinite(rangeControl);
    }

    public static void handle(SiegeWeaponControlPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        final NetworkEvent.Context context = contextSupplier.get();
        final var sender = context.getSender();
        // With no sender, the packet is marked handled at once and no work is queued.
        if (sender == null) {
            context.setPacketHandled(true);
            return;
        }
        context.enqueueWork(() -> {
            final var level = sender.m_9236_();
            final var entity = level.m_6815_(packet.entityId);
            // Both links must hold: the sender's m_20202_ is this weapon, and the weapon's m_6688_
            // is the sender.
            if (!(entity instanceof SiegeWeaponEntity weapon)
                    || sender.m_20202_() != weapon || weapon.m_6688_() != sender) {
                return;
            }
            // One non-finite value drops the whole input packet rather than just that field.
            if (packet.action == Action.INPUT && !packet.hasFiniteInput()) {
                return;
            }

            if (packet.action == Action.INPUT) {
                // forward and turn are clamped to [-1, 1], so 3.5 becomes 1.0 and -2 becomes -1.0;
                // aimYaw, aimPitch and rangeControl are passed on unclamped.
                weapon.setMountedInput(sender,
                        Mth.m_14036_(packet.forward, -1.0F, 1.0F),
                        Mth.m_14036_(packet.turn, -1.0F, 1.0F),
                        packet.aimYaw, packet.aimPitch, packet.rangeControl, packet.aiming);
            } else if (packet.action == Action.FIRE) {
                weapon.fireWeapon(sender);
            } else if (packet.action == Action.CYCLE_PAYLOAD && weapon instanceof TrebuchetEntity trebuchet) {
                trebuchet.cyclePayload(sender);
            }
        });
        context.setPacketHandled(true);
    }
}
