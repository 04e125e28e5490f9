/*
 * Keeps a one-field wire format, a recruit id written with m_130130_ and read with m_130242_, but
 * its handle only marks the packet handled and changes nothing on either side.
 */
package com.nortavex.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

@Deprecated
public record AdminMaxRecruitLevelPacket(int recruitId) {

    public static void encode(AdminMaxRecruitLevelPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.recruitId);
    }

    public static AdminMaxRecruitLevelPacket decode(FriendlyByteBuf buf) {
        return new AdminMaxRecruitLevelPacket(buf.m_130242_());
    }

    public static void handle(AdminMaxRecruitLevelPacket msg, Supplier<NetworkEvent.Context> supplier) {
        supplier.get().setPacketHandled(true);
    }
}
