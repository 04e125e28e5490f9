package com.nortavex.network;

import com.nortavex.entity.SiegeEngineerService;
import com.nortavex.entity.SiegeWeaponEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client request to dismount the engineer from a siege weapon, found by entity id in the sender's
 * level.
 */
public record DismountSiegeEngineerPacket(int weaponEntityId) {

    public static void encode(DismountSiegeEngineerPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.weaponEntityId());
    }

    public static DismountSiegeEngineerPacket decode(FriendlyByteBuf buf) {
        return new DismountSiegeEngineerPacket(buf.m_130242_());
    }

    public static void handle(DismountSiegeEngineerPacket msg, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            Entity entity = player.m_9236_().m_6815_(msg.weaponEntityId());
            if (!(entity instanceof SiegeWeaponEntity weapon)) return;
            // This limit is much looser than the 64.0 used for dismissal. Any checks beyond type
            // and distance are left to dismountEngineer.
            if (player.m_20280_(weapon) > 1024.0D) return;
            SiegeEngineerService.dismountEngineer(player, weapon);
        });
        context.setPacketHandled(true);
    }
}
