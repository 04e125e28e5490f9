/*
 * Keeps short text bubbles per entity on the client and draws them above villagers after each
 * villager is rendered. `show` stores trimmed text under an entity id with an expiry in game
 * ticks. The render handler looks that entry up, drops it once it has expired, and otherwise draws
 * the wrapped lines facing the camera, fading them over the last 20 ticks. The map is shared
 * static state and is emptied whenever no level is loaded.
 */
package com.nortavex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.nortavex.entity.RecruitEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.npc.Villager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "nortavex", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientVillagerThoughts {
    /**
     * Keyed by entity id, so a new `show` for the same id replaces the old bubble; entries are
     * removed only when rendered after expiry or when the level is gone.
     */
    private static final Map<Integer, Thought> THOUGHTS = new HashMap<>();

    private ClientVillagerThoughts() {
    }

    public static void show(int entityId, String text, int durationTicks) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || text == null || text.isBlank()) {
            return;
        }
        String clean = text.strip();
        // Text over 120 characters is cut to 117 plus three dots, so the result is exactly 120
        // long.
        if (clean.length() > 120) {
            clean = clean.substring(0, 117) + "...";
        }
        // Duration is clamped to 20..160 ticks, e.g. 5 becomes 20 and 400 becomes 160.
        int duration = Mth.m_14045_(durationTicks, 20, 160);
        THOUGHTS.put(entityId, new Thought(clean, minecraft.f_91073_.m_46467_() + duration, duration));
    }

    @SubscribeEvent
    public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
        // Recruits are villagers here too, but never get bubbles.
        if (!(event.getEntity() instanceof Villager villager) || villager instanceof RecruitEntity) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            THOUGHTS.clear();
            return;
        }
        Thought thought = THOUGHTS.get(villager.m_19879_());
        if (thought == null) {
            return;
        }
        long remaining = thought.expiresAtTick() - minecraft.f_91073_.m_46467_();
        if (remaining <= 0L) {
            THOUGHTS.remove(villager.m_19879_());
            return;
        }
        // The entry is still kept, so the bubble reappears if the plate becomes visible before
        // expiry.
        if (!ClientHealthBarEvents.shouldRenderHealthPlate(villager)) {
            // Hide thought bubbles whenever villager health UI would be hidden.
            return;
        }

        Font font = minecraft.f_91062_;
        List<FormattedCharSequence> lines = font.m_92923_(Component.m_237113_(thought.text()), 170);
        if (lines.isEmpty()) {
            return;
        }

        // Fully opaque until the last 20 ticks, then linear; e.g. remaining 10 gives alpha 0.5,
        // text alpha 127 and background alpha 95.
        float alpha = remaining > 20L ? 1.0F : Mth.m_14036_(remaining / 20.0F, 0.0F, 1.0F);
        int textAlpha = Math.max(4, Math.min(255, (int) (255.0F * alpha)));
        // Packs ARGB colours: white text over a near-black background, both sharing the faded
        // alpha.
        int textColor = (textAlpha << 24) | 0x00FFFFFF;
        int bgAlpha = Math.max(2, Math.min(210, (int) (190.0F * alpha)));
        int background = (bgAlpha << 24) | 0x00101010;

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        // Raised above the head by 1.02 plus 0.08 per extra line, so taller bubbles clear the
        // villager.
        poseStack.m_252880_(0.0F, villager.m_20206_() + 1.02F + (lines.size() - 1) * 0.08F, 0.0F);
        poseStack.m_252781_(minecraft.m_91290_().m_253208_());
        // Negative x and y scale flips the text upright in world space, with 0.018 blocks per font
        // pixel.
        poseStack.m_85841_(-0.018F, -0.018F, 0.018F);

        // Lines stack upward from y 0; with 3 lines startY is -30 and lines sit at -30, -20 and
        // -10.
        float startY = -(lines.size() * 10.0F);
        for (int i = 0; i < lines.size(); i++) {
            FormattedCharSequence line = lines.get(i);
            float x = -font.m_92724_(line) / 2.0F;
            float y = startY + i * 10.0F;
            font.m_272191_(line, x, y, textColor, false, poseStack.m_85850_().m_252922_(),
                    event.getMultiBufferSource(), Font.DisplayMode.NORMAL, background, event.getPackedLight());
        }
        poseStack.m_85849_();
    }

    private record Thought(String text, long expiresAtTick, int durationTicks) {
    }
}
