/*
 * Replaces vanilla overhead labels with a health plate drawn after each living entity renders.
 * shouldRenderHealthPlate gates both listeners, so the name-tag listener and the post-render
 * listener agree on which entities get a plate. The bar is a row of space glyphs whose text
 * background forms a dark track, with a shorter red row drawn over it from the same left edge.
 * Recruits keep their normal name tag and may get an aura badge beside the bar. Other entities
 * have their tag suppressed and their name redrawn under the bar in their faction colour.
 */
package com.nortavex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.nortavex.entity.RecruitEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws an overhead health plate for living entities:
 *   - a compact segmented health bar overhead
 *   - a name label below the bar for non-recruits, tinted by faction color
 *   - a command aura badge beside the bar when the recruit has an active command aura
 */
@Mod.EventBusSubscriber(modid = "nortavex", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientHealthBarEvents {

    /**
     * Compared against a squared distance, so the 32-block limit needs no square root per entity.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 32.0 * 32.0;
    private static final int BAR_SEGMENTS = 12;
    /**
     * One space per segment; its length must be at least BAR_SEGMENTS or the substring below
     * throws.
     */
    private static final String BAR_SPACES = "            ";
    private static final int BAR_BACKGROUND = 0xC0101010;
    private static final int BAR_HEALTH = 0xE0D02020;
    private static final int NAME_BACKGROUND = 0x60000000;
    private static final int NAME_COLOR = 0xFFFFFFFF;
    private static final int AURA_IV_BACKGROUND = 0xD0356A9A;
    private static final int AURA_V_BACKGROUND = 0xD0B8860B;
    private static final int AURA_TEXT = 0xFFFFFFFF;

    private ClientHealthBarEvents() {}

    @SubscribeEvent
    public static void onRenderNameTag(RenderNameTagEvent event) {
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        // Denying here also hides the vanilla tag for entities that get no plate at all.
        if (!shouldRenderHealthPlate(living)) {
            event.setResult(Event.Result.DENY);
            return;
        }
        // Recruits fall through with the result untouched, so their vanilla name tag still
        // renders.
        if (!(living instanceof RecruitEntity)) {
            // Non-recruits get their name drawn below the health bar instead.
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
        LivingEntity living = event.getEntity();
        if (!shouldRenderHealthPlate(living)) return;

        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        PoseStack poseStack = event.getPoseStack();

        // The 0.01 floor keeps the division finite even if this method is reached without the
        // gate's positive-value check.
        float maxHealth = Math.max(0.01F, living.m_21233_());
        float healthRate = Mth.m_14036_(living.m_21223_() / maxHealth, 0.0F, 1.0F);
        // Rounding up means any positive fraction shows at least one segment: 0.05 gives ceil(0.6)
        // = 1, 0.5 gives 6, and 1.0 gives all 12.
        int filledSegments = Mth.m_14045_((int) Math.ceil(healthRate * BAR_SEGMENTS), 0, BAR_SEGMENTS);

        String fullBar = BAR_SPACES;
        String filledBar = BAR_SPACES.substring(0, filledSegments);
        float fullWidth = font.m_92895_(fullBar);
        float x = -fullWidth / 2.0F;

        poseStack.m_85836_();
        poseStack.m_252880_(0.0F, living.m_20206_() + 0.68F, 0.0F);
        poseStack.m_252781_(mc.m_91290_().m_253208_());
        // The y factor, under a third of x, flattens the glyph row into a thin bar rather than a
        // text-height band.
        poseStack.m_85841_(-0.025F, -0.0075F, 0.025F);
        // The text colour is irrelevant for spaces; only the BAR_BACKGROUND fill shows, forming
        // the full-width track.
        font.m_271703_(fullBar, x, 0.0F, 0xFFFFFF, false, poseStack.m_85850_().m_252922_(),
                event.getMultiBufferSource(), Font.DisplayMode.NORMAL, BAR_BACKGROUND, event.getPackedLight());
        // At zero segments the substring is empty, so the overlay is skipped.
        if (filledSegments > 0) {
            font.m_271703_(filledBar, x, 0.0F, 0xFFFFFF, false, poseStack.m_85850_().m_252922_(),
                    event.getMultiBufferSource(), Font.DisplayMode.NORMAL, BAR_HEALTH, event.getPackedLight());
        }
        // Popping here lets the badge and the name each push their own transform from the entity
        // origin.
        poseStack.m_85849_();

        if (living instanceof RecruitEntity recruit && recruit.hasActiveCommandAura()) {
            renderCommandAuraBadge(recruit, poseStack, event, mc, font);
        }

        // Recruits stop here because their name tag was left to vanilla rendering.
        if (living instanceof RecruitEntity) return;

        poseStack.m_85836_();
        // The smaller offset (0.45 against 0.68) puts the name just under the bar.
        poseStack.m_252880_(0.0F, living.m_20206_() + 0.45F, 0.0F);
        poseStack.m_252781_(mc.m_91290_().m_253208_());
        poseStack.m_85841_(-0.025F, -0.025F, 0.025F);
        Component name = living.m_5446_();
        float nameX = -font.m_92852_(name) / 2.0F;
        var owner = ClientFactionHandler.getFactionColorForMember(living.m_20148_());
        // Faction colours keep only their RGB bits and get full alpha, so 0x3366CC becomes
        // 0xFF3366CC; entities with no faction colour stay white.
        int nameColor = owner == null ? NAME_COLOR : (0xFF000000 | (owner & 0xFFFFFF));
        font.m_272077_(name, nameX, 0.0F, nameColor, false, poseStack.m_85850_().m_252922_(),
                event.getMultiBufferSource(), Font.DisplayMode.NORMAL, NAME_BACKGROUND, event.getPackedLight());
        poseStack.m_85849_();
    }

    private static void renderCommandAuraBadge(RecruitEntity recruit, PoseStack poseStack,
                                               RenderLivingEvent.Post<?, ?> event,
                                               Minecraft mc, Font font) {
        int generation = recruit.getActiveCommandAuraGeneration();
        // Any generation below 5, including values under 4, is shown as "IV".
        String text = generation >= 5 ? "V" : "IV";
        int background = generation >= 5 ? AURA_V_BACKGROUND : AURA_IV_BACKGROUND;
        poseStack.m_85836_();
        // The 0.24 sideways offset is applied before the camera rotation, so it runs along world x
        // rather than toward the viewer's right.
        poseStack.m_252880_(0.24F, recruit.m_20206_() + 0.68F, 0.0F);
        poseStack.m_252781_(mc.m_91290_().m_253208_());
        poseStack.m_85841_(-0.018F, -0.018F, 0.018F);
        float badgeX = -font.m_92895_(text) / 2.0F;
        font.m_271703_(text, badgeX, -4.0F, AURA_TEXT, false, poseStack.m_85850_().m_252922_(),
                event.getMultiBufferSource(), Font.DisplayMode.NORMAL, background, event.getPackedLight());
        poseStack.m_85849_();
    }

    /**
     * Checks run in order and the first failing one hides the plate; with no local player nothing
     * is shown.
     */
    public static boolean shouldRenderHealthPlate(LivingEntity living) {
        if (living == null || !living.m_6084_() || living.m_21233_() <= 0.0F) return false;
        if (living instanceof AbstractHorse horse && horse.m_20160_()) return false;

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) return false;

        if (living == player && mc.f_91066_.m_92176_().m_90612_()) return false;
        // 1024 is 32 squared.
        if (player.m_20280_(living) > MAX_RENDER_DISTANCE_SQR) return false;

        if (living.m_20177_(player)) return false;

        return player.m_142582_(living);
    }
}
