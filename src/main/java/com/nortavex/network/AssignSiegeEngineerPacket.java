/*
 * Asks the server to assign an engineer, named by UUID, to a siege weapon entity. The handler
 * looks up the weapon by entity id in the sender's m_9236_ and rejects it when m_20280_ exceeds
 * 32.0 * 32.0. Every further decision is passed to SiegeEngineerService.assignEngineer along with
 * the sender, the weapon and the UUID.
 */
package com.nortavex.network;

import com.nortavex.entity.SiegeEngineerService;
import com.nortavex.entity.SiegeWeaponEntity;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public record AssignSiegeEngineerPacket(int weaponEntityId, UUID engineerUuid) {
    public static void encode(AssignSiegeEngineerPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.weaponEntityId());
        // The UUID follows the entity id and decode reads them back in the same order.
        buffer.m_130077_(packet.engineerUuid());
    }

    public static AssignSiegeEngineerPacket decode(FriendlyByteBuf buffer) {
        return new AssignSiegeEngineerPacket(buffer.m_130242_(), buffer.m_130259_());
    }

    public static void handle(AssignSiegeEngineerPacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            Entity entity = player.m_9236_().m_6815_(packet.weaponEntityId());
            if (!(entity instanceof SiegeWeaponEntity siegeWeaponEntity)) return;
            if (player.m_20280_(siegeWeaponEntity) > 32.0D * 32.0D) return;
            SiegeEngineerService.assignEngineer(player, siegeWeaponEntity, packet.engineerUuid());
        });
        // The packet is marked handled at once, while the queued work runs later on the server
        // thread.
        ctx.setPacketHandled(true);
    }
}
