/*
 * Sets or deletes a daily trade routine on a courier recruit, after checking that the sender owns
 * the recruit, that it is a COURIER and that it is within range. The amount to save comes from
 * CourierTradeAmounts, using the requested amount, the previous routine at that index and whether
 * the item changed. The result is echoed to the player as head chat above the recruit.
 */
package com.nortavex.network;

import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.util.CourierTradeAmounts;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

public record CourierTradeConfigPacket(int recruitId, int routineIndex, String itemId, int amount, boolean tradeAll) {
    public static final int VFH_PROTECTED_PATCH_REVISION = 103;

    public static void encode(CourierTradeConfigPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.recruitId);
        // routineIndex goes through writeInt and readInt, so a negative index such as -1 comes
        // back as -1.
        buf.writeInt(msg.routineIndex);
        buf.m_130072_(msg.itemId == null ? "" : msg.itemId, 128);
        buf.m_130130_(msg.amount);
        buf.writeBoolean(msg.tradeAll);
    }

    public static CourierTradeConfigPacket decode(FriendlyByteBuf buf) {
        return new CourierTradeConfigPacket(buf.m_130242_(), buf.readInt(), buf.m_130136_(128), buf.m_130242_(), buf.readBoolean());
    }

    public static void handle(CourierTradeConfigPacket msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            Entity entity = player.m_9236_().m_6815_(msg.recruitId);
            if (!(entity instanceof RecruitEntity recruit) || !recruit.m_6084_()) return;
            if (!recruit.isOwnedBy(player) || recruit.getRecruitProfession() != RecruitProfession.COURIER || player.m_20280_(recruit) > 64.0D * 64.0D) return;
            // A blank item for an existing routine index deletes that routine
            if ((msg.itemId == null || msg.itemId.isBlank()) && msg.routineIndex >= 0) {
                if (recruit.removeCourierTradeRoutine(msg.routineIndex)) {
                    recruit.showHeadChat("Trade routine deleted.", 60);
                }
                return;
            }
            // Nothing is saved if m_135820_ gives null, if the registry has no item for the id, or
            // if the item is Items.f_41852_.
            ResourceLocation id = msg.itemId == null ? null : ResourceLocation.m_135820_(msg.itemId);
            Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
            if (item == null || item == Items.f_41852_) return;

            List<RecruitEntity.CourierTradeRoutine> routes = recruit.getCourierTradeRoutines();
            // An index outside the current list, including a negative one, yields no previous
            // routine, so the request counts as a changed item.
            RecruitEntity.CourierTradeRoutine previous = msg.routineIndex >= 0 && msg.routineIndex < routes.size()
                    ? routes.get(msg.routineIndex) : null;
            boolean itemChanged = previous == null || previous.item() != item;
            // The courier's default amount is used as the minimum only for a zero amount on a new
            // or changed item; otherwise the minimum is 1. Example: switching from wheat to
            // carrots with amount 0 passes defaultAmount(recruit, carrots), while keeping wheat
            // with amount 0 passes 1 along with the previous amount.
            int minimum = msg.amount == 0 && itemChanged ? CourierTradeAmounts.defaultAmount(recruit, item) : 1;
            int amount = CourierTradeAmounts.configuredAmount(
                    msg.amount,
                    itemChanged,
                    previous == null ? 1 : previous.amount(),
                    minimum);
            recruit.setCourierTradeRoutine(msg.routineIndex, item, amount, msg.tradeAll);
            // For a negative index the message numbers the routine as the last in the list,
            // counting from 1, so three routines after saving show as Trade 3.
            int savedIndex = msg.routineIndex >= 0 ? msg.routineIndex : recruit.getCourierTradeRoutines().size() - 1;
            recruit.showHeadChat("Trade " + (savedIndex + 1) + ": " + item.m_41466_().getString()
                    + (msg.tradeAll ? " - All." : " x" + amount + "/day."), 80);
        });
        ctx.setPacketHandled(true);
    }
}
