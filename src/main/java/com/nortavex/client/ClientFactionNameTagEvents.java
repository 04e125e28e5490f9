/*
 * Applies a faction colour to name tags of RecruitEntity and Player entities, taken from the
 * recruit itself when set, otherwise from the cached faction member list.
 */
package com.nortavex.client;

import com.nortavex.entity.RecruitEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Renders recruit and player name tags in their faction's colour.
 */
@Mod.EventBusSubscriber(modid = "nortavex", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientFactionNameTagEvents {

    private ClientFactionNameTagEvents() {}

    @SubscribeEvent
    public static void onRenderNameTag(RenderNameTagEvent event) {
        if (!(event.getEntity() instanceof RecruitEntity) && !(event.getEntity() instanceof Player)) {
            return;
        }
        Integer color;
        // A negative recruit colour, such as -1, means none is set. The recruit then falls through
        // to the member lookup by its UUID, the same path players take.
        if (event.getEntity() instanceof RecruitEntity recruit && recruit.getFactionUnitColor() >= 0) {
            color = recruit.getFactionUnitColor() & 0xFFFFFF;
        } else {
            color = ClientFactionHandler.getFactionColorForMember(event.getEntity().m_20148_());
        }
        // With no colour found, the name tag stays untouched.
        if (color == null) {
            return;
        }
        Component original = event.getContent();
        // The lambda changes only the colour in the style, and the text comes from the original
        // content.
        event.setContent(original.m_6881_().m_130938_(style -> style.m_178520_(color)));
    }
}
