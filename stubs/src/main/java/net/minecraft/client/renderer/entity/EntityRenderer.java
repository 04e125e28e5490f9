// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.EntityRenderer, only what the mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

/**
 * Draws one kind of entity. The base render asks RenderNameTagEvent whether to draw the name tag
 * (ALLOW forces it, DENY hides it, DEFAULT draws it for a custom name) and then draws it.
 */
public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;
    private final Font font;
    protected float f_114477_;
    protected float f_114478_ = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.dispatcher();
        this.font = context.font();
    }

    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer,
                        int packedLight) {
        RenderNameTagEvent event = new RenderNameTagEvent(entity, entity.m_5446_());
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResult() != Event.Result.DENY
                && (event.getResult() == Event.Result.ALLOW || shouldShowName(entity))) {
            m_7649_(entity, event.getContent(), poseStack, buffer, packedLight);
        }
    }

    /** Whether the name tag is drawn when no event listener decides: entities that show their name, or have a custom one. */
    protected boolean shouldShowName(T entity) {
        return entity.m_6052_() || entity.m_8077_();
    }

    public abstract ResourceLocation m_5478_(T entity);

    public Vec3 m_7860_(T entity, float partialTick) {
        return Vec3.f_82478_;
    }

    public Font m_114481_() {
        return font;
    }

    /** Draws the name above the entity, facing the camera, if the camera is within 64 blocks. */
    protected void m_7649_(T entity, Component displayName, PoseStack poseStack, MultiBufferSource buffer,
                           int packedLight) {
        if (f_114476_.distanceToSqr(entity) > 4096.0D) {
            return;
        }
        poseStack.m_85836_();
        poseStack.m_252880_(0.0F, entity.m_20206_() + 0.5F, 0.0F);
        poseStack.m_252781_(f_114476_.m_253208_());
        poseStack.m_85841_(-0.025F, -0.025F, 0.025F);
        float x = -font.m_92852_(displayName) / 2.0F;
        font.m_272077_(displayName, x, 0.0F, 0x20FFFFFF, false, poseStack.m_85850_().m_252922_(), buffer,
                Font.DisplayMode.SEE_THROUGH, 0x40000000, packedLight);
        font.m_272077_(displayName, x, 0.0F, -1, false, poseStack.m_85850_().m_252922_(), buffer,
                Font.DisplayMode.NORMAL, 0, packedLight);
        poseStack.m_85849_();
    }
}
