/*
 * Tells a client whether its player is inside a faction's territory and, if so, which faction's,
 * for the territory HUD. The compact constructor normalises every instance, and an outside packet
 * puts only a false flag on the wire. Handle passes the decoded state to ClientTerritoryHud only
 * on the client side.
 */
package com.nortavex.network;

import com.nortavex.client.ClientTerritoryHud;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * HUD state for territory entry/exit.
 */
public record FactionTerritoryPresencePacket(boolean inside, UUID factionId,
        String factionName, int factionColor, ItemStack factionBanner) {
    /**
     * Runs for every construction, decode included. The colour is masked to its low 24 bits, so
     * 0xFF3366CC becomes 0x3366CC, and a null name or banner is replaced. An outside packet has
     * all faction fields reset so it matches outside().
     */
    public FactionTerritoryPresencePacket {
        factionName = factionName == null ? "" : factionName;
        factionColor &= 0xFFFFFF;
        factionBanner = factionBanner == null ? ItemStack.f_41583_ : factionBanner.m_41777_();
        if (!inside) {
            factionId = null;
            factionName = "";
            factionColor = 0xFFFFFF;
            factionBanner = ItemStack.f_41583_;
        }
    }

    public static FactionTerritoryPresencePacket outside() {
        return new FactionTerritoryPresencePacket(false, null, "", 0xFFFFFF,
                ItemStack.f_41583_);
    }

    public static void encode(FactionTerritoryPresencePacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.inside());
        // Outside packets stop after the flag; decode mirrors this by returning outside() when the
        // flag is false.
        if (!msg.inside()) return;
        buf.m_130077_(msg.factionId());
        // The name limit of 32 must match the one decode uses, and the field order must match
        // decode's reads.
        buf.m_130072_(msg.factionName(), 32);
        buf.writeInt(msg.factionColor() & 0xFFFFFF);
        buf.m_130055_(msg.factionBanner());
    }

    public static FactionTerritoryPresencePacket decode(FriendlyByteBuf buf) {
        if (!buf.readBoolean()) return outside();
        return new FactionTerritoryPresencePacket(true, buf.m_130259_(),
                buf.m_130136_(32), buf.readInt() & 0xFFFFFF, buf.m_130267_());
    }

    public static void handle(FactionTerritoryPresencePacket msg,
            Supplier<NetworkEvent.Context> contextSupplier) {
        var ctx = contextSupplier.get();
        // DistExecutor keeps ClientTerritoryHud from being invoked anywhere but the client
        // distribution.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientTerritoryHud.handle(msg)));
        ctx.setPacketHandled(true);
    }
}
