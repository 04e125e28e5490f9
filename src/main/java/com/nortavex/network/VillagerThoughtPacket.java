/*
 * Carries one speech line for one entity to the client. encode writes the entity id, the text and
 * a clamped duration. decode reads them back in the same order, and handle defers the display to
 * the client's main thread.
 */
package com.nortavex.network;

import com.nortavex.client.ClientVillagerThoughts;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record VillagerThoughtPacket(int entityId, String text, int durationTicks) {
    public static void encode(final VillagerThoughtPacket message, final FriendlyByteBuf buf) {
        buf.m_130130_(message.entityId);
        buf.m_130072_(message.text == null ? "" : message.text, 120);
        // The duration is held to 20..160 on both write and read, so 5 becomes 20 and 300 becomes
        // 160.
        buf.m_130130_(Math.max(20, Math.min(160, message.durationTicks)));
    }

    public static VillagerThoughtPacket decode(final FriendlyByteBuf buf) {
        return new VillagerThoughtPacket(buf.m_130242_(), buf.m_130136_(120), Math.max(20, Math.min(160, buf.m_130242_())));
    }

    public static void handle(final VillagerThoughtPacket message, final Supplier<NetworkEvent.Context> contextSupplier) {
        final NetworkEvent.Context context = contextSupplier.get();
        // DistExecutor runs this only on the client dist, so the client thought class is never
        // touched on a dedicated server; enqueueWork moves it off the network thread.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientVillagerThoughts.show(message.entityId(), message.text(), message.durationTicks())));
        context.setPacketHandled(true);
    }
}
